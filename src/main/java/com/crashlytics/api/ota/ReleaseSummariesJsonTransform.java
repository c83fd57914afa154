/*
 * Builds ReleaseSummary objects from three JSON shapes: list entries grouped under arbitrary keys,
 * a single release summary, and an access-release summary. Each shape maps to its own
 * ReleaseSummary constructor, and counts that a shape lacks become -1 while absent fields become
 * null. Timestamps are epoch seconds converted by ApiUtils, and count fields are unboxed, so they
 * must be present.
 */
package com.crashlytics.api.ota;

import com.crashlytics.api.ApiUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ReleaseSummariesJsonTransform {
    private static final String EXTERNAL_ID = "external_id";
    private static final String INSTANCE_IDENTIFIER = "instance_identifier";
    private static final String TESTER_COUNT = "tester_count";
    private static final String TESTER_WITH_INSTALL_COUNT = "tester_with_install_count";
    private static final String OPEN_INVITATION_COUNT = "open_invitation_count";
    private static final String RECEIVED_AT = "received_at";
    private static final String LAST_ACTIVITY_AT = "last_activity_at";
    private static final String DISTRIBUTED_AT = "distributed_at";
    private static final String DISPLAY_VERSION = "display_version";
    private static final String BUILD_VERSION = "build_version";
    private static final String ACCESS_ENABLED_FROM = "access_enabled_from";

    public ReleaseSummariesJsonTransform() {
    }

    @SuppressWarnings("unchecked")
    public List<ReleaseSummary> createReleaseSummariesFrom(JSONObject jsonObj) {
        final List<ReleaseSummary> releaseSummaries;
        // A null input yields null rather than an empty list, so callers can tell a missing result
        // apart from an empty one.
        if (jsonObj == null) {
            // no summaries in the result
            releaseSummaries = null;
        } else {
            releaseSummaries = new ArrayList<>();
            // Every key's value is treated as an array of summaries, and the group keys themselves
            // are dropped; json-simple's JSONObject is a HashMap, so the order of the groups is
            // not defined.
            for (Object key : jsonObj.keySet()) {
                JSONArray releaseSummariesJson = (JSONArray) jsonObj.get(key);
                for (Object releaseSummaryObj : releaseSummariesJson) {
                    releaseSummaries.add(createListReleaseSummaryFrom((JSONObject) releaseSummaryObj));
                }
            }
        }
        return releaseSummaries;
    }

    /**
     * In list entries the version sits in a nested "build_version" object holding both
     * "display_version" and "build_version"; the install count is not in this shape and stays -1.
     */
    @SuppressWarnings("unchecked")
    public ReleaseSummary createListReleaseSummaryFrom(JSONObject jsonObj) {
        final String externalId = (String) jsonObj.get(EXTERNAL_ID);
        final String instanceIdentifier = (String) jsonObj.get(INSTANCE_IDENTIFIER);
        final long testerCount = (Long) jsonObj.get(TESTER_COUNT);
        final long openInvitationCount = (Long) jsonObj.get(OPEN_INVITATION_COUNT);
        final Date receivedAt = ApiUtils.dateFromEpochSeconds((Long) jsonObj.get(RECEIVED_AT));
        final Date lastActivityAt = ApiUtils.dateFromEpochSeconds((Long) jsonObj.get(LAST_ACTIVITY_AT));

        final JSONObject versionJson = (JSONObject) jsonObj.get(BUILD_VERSION);
        final String displayVersion = (String) versionJson.get(DISPLAY_VERSION);
        final String buildVersion = (String) versionJson.get(BUILD_VERSION);

        return new ReleaseSummary(externalId, instanceIdentifier, testerCount, openInvitationCount, receivedAt, lastActivityAt, displayVersion, buildVersion);
    }

    /**
     * The single-release shape keeps the version fields at the top level and has no external id or
     * last-activity time; its received date is read from "distributed_at".
     */
    public ReleaseSummary createSingleReleaseSummaryFrom(JSONObject jsonObj) {
        final String instanceIdentifier = (String) jsonObj.get(INSTANCE_IDENTIFIER);
        final long testerCount = (Long) jsonObj.get(TESTER_COUNT);
        final long testerWithInstallCount = (Long) jsonObj.get(TESTER_WITH_INSTALL_COUNT);
        final long openInvitationCount = (Long) jsonObj.get(OPEN_INVITATION_COUNT);
        final Date receivedAt = ApiUtils.dateFromEpochSeconds((Long) jsonObj.get(DISTRIBUTED_AT));
        final String displayVersion = (String) jsonObj.get(DISPLAY_VERSION);
        final String buildVersion = (String) jsonObj.get(BUILD_VERSION);

        return new ReleaseSummary(instanceIdentifier, testerCount, testerWithInstallCount, openInvitationCount, receivedAt, displayVersion, buildVersion);
    }

    /**
     * The access shape carries no counts, so all three counts on the result are the -1 sentinel,
     * and only this shape sets accessEnabledFrom.
     */
    public ReleaseSummary createAccessReleaseSummaryFrom(JSONObject jsonObj) {
        final String instanceIdentifier = (String) jsonObj.get(INSTANCE_IDENTIFIER);
        final Date distributedAt = ApiUtils.dateFromEpochSeconds((Long) jsonObj.get(DISTRIBUTED_AT));
        final String displayVersion = (String) jsonObj.get(DISPLAY_VERSION);
        final String buildVersion = (String) jsonObj.get(BUILD_VERSION);
        final String accessEnabledFrom = (String) jsonObj.get(ACCESS_ENABLED_FROM);

        return new ReleaseSummary(instanceIdentifier, distributedAt, displayVersion, buildVersion, accessEnabledFrom);
    }
}
