/*
 * Describes a release summary with only final fields, filled by three public constructors for the
 * list, single-release and access shapes. All three delegate to one private constructor. Counts a
 * shape doesn't supply are set to -1 and absent strings or dates to null. The build version is
 * also parsed into an int, with 0 passed as the fallback.
 */
package com.crashlytics.api.ota;

import com.crashlytics.tools.utils.NumberUtils;

import java.util.Date;

/**
 * This represents a summary of a release
 */
public class ReleaseSummary {

    private static final String RELEASE = "release";

    /**
     * Marks counts that the source JSON did not include. On an access summary, all counts are -1,
     * so getPeopleCount returns -2 there.
     */
    private static final int UNINITIALIZED_NUMBER = -1;

    public final String externalId;
    public final String instanceIdentifier;
    public final long testerCount;
    public final long testerWithInstallCount;
    public final long openInvitationCount;
    public final Date receivedAt;
    public final Date lastActivityAt;
    public final String displayVersion;
    public final String buildVersion;
    public final int buildVersionAsInt;
    public final String accessEnabledFrom;


    /**
     * The list-entry form: the install count is set to -1 and accessEnabledFrom to null.
     */
    public ReleaseSummary(String externalId, String instanceIdentifier, long testerCount, long openInvitationCount, Date receivedAt, Date lastActivityAt, String displayVersion, String buildVersion) {
        this(externalId, instanceIdentifier, testerCount, UNINITIALIZED_NUMBER, openInvitationCount, receivedAt, lastActivityAt, displayVersion, buildVersion, null);
    }

    /**
     * The single-release form: no external id or last-activity date, and no accessEnabledFrom.
     */
    public ReleaseSummary(String instanceIdentifier, long testerCount, long testerWithInstallCount, long openInvitationCount, Date receivedAt, String displayVersion, String buildVersion) {
        this(null, instanceIdentifier, testerCount, testerWithInstallCount, openInvitationCount, receivedAt, null, displayVersion, buildVersion, null);
    }

    /* used for access releases */
    public ReleaseSummary(String instanceIdentifier, Date receivedAt, String displayVersion, String buildVersion, String accessEnabledFrom) {
        this(null, instanceIdentifier, UNINITIALIZED_NUMBER, UNINITIALIZED_NUMBER, UNINITIALIZED_NUMBER, receivedAt, null, displayVersion, buildVersion, accessEnabledFrom);
    }

    private ReleaseSummary(String externalId, String instanceIdentifier, long testerCount, long testerWithInstallCount, long openInvitationCount, Date receivedAt, Date lastActivityAt, String displayVersion, String buildVersion, String accessEnabledFrom) {
        this.externalId = externalId;
        this.instanceIdentifier = instanceIdentifier;
        this.testerCount = testerCount;
        this.testerWithInstallCount = testerWithInstallCount;
        this.openInvitationCount = openInvitationCount;
        this.receivedAt = receivedAt;
        this.lastActivityAt = lastActivityAt;
        this.displayVersion = displayVersion;
        this.buildVersion = buildVersion;
        // A build version of "42" gives 42; 0 is passed to NumberUtils.toInt as the fallback
        // value.
        this.buildVersionAsInt = NumberUtils.toInt(buildVersion, 0);
        this.accessEnabledFrom = accessEnabledFrom;
    }

    public long getPeopleCount() {
        // Sums testers and open invitations; for example, 10 testers and 3 open invitations give
        // 13.
        return testerCount + openInvitationCount;
    }

    public boolean isAccessEnabledFromRelease() {
        // True only when accessEnabledFrom is exactly "release"; a null value, as set by the
        // non-access constructors, gives false.
        return RELEASE.equals(accessEnabledFrom);
    }
}
