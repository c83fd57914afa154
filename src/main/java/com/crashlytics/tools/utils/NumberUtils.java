package com.crashlytics.tools.utils;

public class NumberUtils {

    /**
     * Null for null, so an absent number stays absent.
     */
    public static String toString(Integer value) {
        return (value == null) ? null : value.toString();
    }

    /**
     * Null for null, so an absent number stays absent.
     */
    public static String toString(Long value) {
        return (value == null) ? null : value.toString();
    }

    /**
     * Returns the fallback for null or for text that is not a decimal int.
     */
    public static int toInt(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

}
