/*
 * Null-tolerant string helpers: capitalize title-cases the first character, and equals compares
 * two strings, treating two nulls as equal.
 */
package com.crashlytics.tools.utils;

public class StringUtils {

    public static String capitalize(String s) {
        if (s != null) {
            int strLen = s.length();
            if (strLen != 0) {
                char firstChar = s.charAt(0);
                // Null, empty or already title-cased input comes back as the same instance.
                if (!Character.isTitleCase(firstChar)) {
                    s = new StringBuilder(strLen).append(Character.toTitleCase(firstChar)).append(s.substring(1)).toString();
                }
            }
        }
        return s;
    }

    public static boolean equals(String s1, String s2) {
        return (s1 == s2) ? true : (s1 == null || s2 == null) ? false : s1.equals(s2);
    }

}
