/*
 * Converts epoch seconds to a Date, e.g. 2 seconds becomes 2000 ms.
 */
package com.crashlytics.api;

import java.util.Date;

public class ApiUtils {

    public static Date dateFromEpochSeconds (long epochSeconds) {
        return new Date(1000L * epochSeconds);
    }
}
