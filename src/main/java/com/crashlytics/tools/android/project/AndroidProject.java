/*
 * Describes an Android project to the build tools: the files and directories they read or write,
 * and the keys, names and flags taken from its configuration. getLauncherIcon is the only method
 * that declares IOException.
 */
package com.crashlytics.tools.android.project;

import java.io.File;
import java.io.IOException;

public interface AndroidProject {
    public static final String GRADLE_PREFIX = "src/main/";

    public static final String ANDROID_MANIFEST_FILENAME = "AndroidManifest.xml";

    public static final String ANDROID_RESOURCE_DIRECTORY = "res";

    public static final String ANDROID_ASSETS_DIRECTORY = "assets";

    public static final String PROPERTY_FILENAME = "crashlytics.properties";

    /**
     * DataDirDeobsManager resolves DEOBS_SUBDIR and DEOBS_STORAGE_DIR under getDataDirectory() for
     * its zip cache and its storage directory.
     */
    public static final String DEOBS_SUBDIR = "deobs";

    public static final String DEOBS_STORAGE_DIR = "deobs_uploaded";

    File getResourceFile();

    File getIcon();
    
    File getLauncherIcon() throws IOException;

    File getAssetsDir();

    File getRootPath();

    File getPropertiesPath();

    File getManifestFile();

    File getDataDirectory();

    String getApiKey();

    String getBuildSecret();

    String getPackageName();

    String getApplicationName();

    String getProjectType();

    /**
     * DefaultAndroidBuildHandler maintains the build secret and writes or removes build properties
     * only when this returns true.
     */
    boolean isBetaDistributionEnabled();

    ManifestData getManifestData();
}
