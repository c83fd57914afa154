package com.crashlytics.tools.android.project;

import com.crashlytics.tools.utils.PropertiesUtils;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * The .meta file stored beside each cached mapping: what its upload sends with it.
 */
public class DeobsMetadata {
    public static final String BUILD_ID = "build_id";
    public static final String OBFUSCATOR_ID = "obfuscator_id";
    public static final String OBFUSCATOR_VERSION = "obfuscator_version";
    public static final String PACKAGE_NAME = "package_name";

    private final Properties _properties = new Properties();

    /**
     * A missing manifest yields no package name and so no package_name key, while an unreadable
     * one throws here. Properties refuses null values, so buildId and the setters' arguments must
     * be non-null.
     */
    public DeobsMetadata(String buildId, File manifestFile) throws IOException {
        _properties.setProperty(BUILD_ID, buildId);
        String packageName = new ManifestData(manifestFile).getPackageName();
        if (packageName != null) {
            _properties.setProperty(PACKAGE_NAME, packageName);
        }
    }

    public void setObfuscatorId(String obfuscatorId) {
        _properties.setProperty(OBFUSCATOR_ID, obfuscatorId);
    }

    public void setObfuscatorVersion(String obfuscatorVersion) {
        _properties.setProperty(OBFUSCATOR_VERSION, obfuscatorVersion);
    }

    public void store(File metaFile) throws IOException {
        PropertiesUtils.write(metaFile, _properties, null);
    }
}
