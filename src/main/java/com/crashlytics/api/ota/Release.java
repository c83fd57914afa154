/*
 * Represents a release as its summary, the ids of its authorized devices and its people, with both
 * lists copied into unmodifiable lists. The people count comes from the summary, and the accepted
 * count combines summary figures with a scan of the people.
 */
package com.crashlytics.api.ota;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Release {
    public final ReleaseSummary summary;
    public final List<String> authorizedDevices;
    public final List<Person> people;

    public Release(ReleaseSummary summary, List<String> authorizedDevices, List<Person> entries) {
        this.summary = summary;
        this.authorizedDevices = Collections.unmodifiableList(new ArrayList<String>(authorizedDevices));
        this.people = Collections.unmodifiableList(new ArrayList<Person>(entries));
    }

    public long getPeopleCount() {
        return summary.getPeopleCount();
    }

    public long getAcceptedCount() {
        long count = 0;
        for (Person p : people) {
            if (p.isStatusAccepted())
                count++;
        }

        // Adds the summary's count of testers with installs to the number of entries whose status
        // is "accepted"; for example, 3 installed plus 2 accepted entries gives 5.
        return getInstalledCount() + count;
    }

    public long getInstalledCount() {
        // For a summary built by the access-release constructor, this is the -1 sentinel.
        return summary.testerWithInstallCount;
    }
}
