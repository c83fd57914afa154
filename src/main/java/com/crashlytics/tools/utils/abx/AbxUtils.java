package com.crashlytics.tools.utils.abx;

/**
 * A resource id is 0xPPTTEEEE: package byte, type byte, entry index.
 */
public class AbxUtils {

    public static boolean verifyPackageIdFromResIdIsDefault(int resId) {
        return (resId >>> 24) == AbxConstants.DEFAULT_PACKAGE_ID;
    }

    public static int entryIndexFromResId(int resId) {
        return resId & 0xFFFF;
    }

}
