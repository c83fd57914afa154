/*
 * Writes and removes build properties; DefaultAndroidBuildHandler substitutes "0" and "0.0" for
 * missing version strings before calling.
 */
package com.crashlytics.tools.android.project;

import java.io.IOException;
import java.util.Properties;

public interface BuildPropertiesManager {

    public boolean buildPropertiesExist();

    public Properties updateBuildProperties(String buildId, String appName, String packageName,
            String versionCode, String versionName) throws IOException;

    public void removeBuildProperties();
}
