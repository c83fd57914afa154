/*
 * Builds an AppVersion from one JSON object by reading four keys: a display version, a build
 * number parsed from a string, a UTC creation timestamp and a distribution count. A build number
 * that does not parse falls back to 0, and a date that does not parse is logged and replaced by
 * the current time. The remaining fields are cast directly, so they must already have the expected
 * JSON types.
 */
package com.crashlytics.api.ota;

import com.crashlytics.tools.android.DeveloperTools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.simple.JSONObject;

/**
 *
 * Converts JSONObjects from the Crashlytics API into AppVersion POJOs.
 *
 */
public class AppVersionJsonTransform {
    static final String CREATED_AT = "created_at";
    static final String MAJOR = "major";
    static final String MINOR = "minor";
    static final String DISTRIBUTION_COUNT = "distribution_count";
    /**
     * Matches strings such as "2015-03-01T12:00:00Z"; the trailing Z is a quoted literal rather
     * than a zone pattern, so the parser is given its zone separately.
     */
    static final String JSON_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    public AppVersion transform(JSONObject jsonAppVersion) {
        final String displayVersion = (String) jsonAppVersion.get(MAJOR);
        int buildVersion = 0;
        try {
            // Integer.parseInt also throws NumberFormatException on null, so a missing "minor" key
            // leaves the build number at 0 as well.
            buildVersion = Integer.parseInt((String) jsonAppVersion.get(MINOR));
        } catch (NumberFormatException e) { /* do nothing - buildVersion stays 0 */
        }

        final String timestampString = (String) jsonAppVersion.get(CREATED_AT);
        final SimpleDateFormat jsonDateFormat = new SimpleDateFormat(JSON_DATE_FORMAT);
        // Without this, the literal Z would be ignored and the time would be read in the JVM's
        // default zone, shifting the timestamp.
        jsonDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date timestamp;
        try {
            timestamp = jsonDateFormat.parse(timestampString);
        } catch (ParseException e) {
            DeveloperTools.logE("Could not parse date string: " + timestampString, e);
            // use current time if we can't parse the date
            timestamp = new Date();
        }

        // Unboxed straight to a primitive, so "distribution_count" must be present and be a JSON
        // integer, which json-simple parses as Long.
        final long distributionCount = (Long) jsonAppVersion.get(DISTRIBUTION_COUNT);

        return new AppVersion(displayVersion, buildVersion, timestamp, distributionCount);
    }
}
