package com.crashlytics.api.ota;

import java.util.Date;

/**
 * One version of an app on the web API and how many times it was distributed.
 */
public class AppVersion {
    public final String displayVersion;
    public final int buildVersion;
    public final Date timestamp;
    public final long distributionCount;

    public AppVersion(String displayVersion, int buildVersion, Date timestamp, long distributionCount) {
        this.displayVersion = displayVersion;
        this.buildVersion = buildVersion;
        this.timestamp = timestamp;
        this.distributionCount = distributionCount;
    }
}
