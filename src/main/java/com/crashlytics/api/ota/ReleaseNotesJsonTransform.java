/*
 * Pulls the nested "release_notes" object out of a response and builds ReleaseNotes from its
 * format and body. It returns null when either the response or the nested object is missing.
 */
package com.crashlytics.api.ota;

import org.json.simple.JSONObject;

public class ReleaseNotesJsonTransform {
    private static final String RELEASE_NOTES = "release_notes";
    private static final String FORMAT = "format";
    private static final String BODY = "body";

    public ReleaseNotesJsonTransform() {
    }

    public ReleaseNotes createReleaseNotesFrom(JSONObject jsonObj) {
        ReleaseNotes notes = null;
        if (jsonObj != null) {
            final JSONObject releaseNotesJson = (JSONObject) jsonObj.get(RELEASE_NOTES);
            if (releaseNotesJson != null) {
                String format = (String) releaseNotesJson.get(FORMAT);
                String body = (String) releaseNotesJson.get(BODY);
                // Format parsing happens in the ReleaseNotes constructor, so an unrecognized
                // format string throws here rather than returning null.
                notes = new ReleaseNotes(format, body);
            }
        }

        return notes;
    }
}
