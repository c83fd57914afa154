/*
 * Holds release notes as a body plus a format, with the format string mapped case-insensitively
 * onto the TEXT or MARKDOWN enum.
 */
package com.crashlytics.api.ota;

import org.json.simple.JSONObject;

public class ReleaseNotes {
    private final Format format;
    private final String body;

    public ReleaseNotes(JSONObject json) {
        this((String) json.get("format"), (String) json.get("body"));
    }

    public ReleaseNotes(String format, String body) {
        // "markdown" maps to MARKDOWN; any name outside the enum makes valueOf throw
        // IllegalArgumentException, and a null format fails on toUpperCase.
        this.format = Format.valueOf(format.toUpperCase());
        this.body = body;
    }

    public Format getFormat() {
        return format;
    }

    public String getBody() {
        return body;
    }

    public static enum Format {
        TEXT, MARKDOWN
    }
}
