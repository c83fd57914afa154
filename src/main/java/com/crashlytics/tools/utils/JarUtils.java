/*
 * Reads Specification-Version values from named sections of JAR manifests and orders them as
 * version strings. getVersion looks up the attribute in one section. extractManifestVersion and
 * getMaybeManifest open a JAR file and log a warning and give null when it cannot be read.
 * getVersionComparator applies VERSION_STRING_COMPARATOR to the versions that two manifests hold
 * for the same section, so both must have that value.
 */
package com.crashlytics.tools.utils;

import com.crashlytics.tools.android.DeveloperTools;

import java.io.File;
import java.util.Comparator;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class JarUtils {

    private static final String VERSION_ATTRIBUTE = "Specification-Version";

    /**
     * Compares the first three dot-separated parts as integers, then anything after the third dot
     * as a plain string. Each version needs at least three numeric parts or parsing throws.
     * Example: 1.2.10 > 1.2.9 since 10 > 9, and 1.2.3.beta > 1.2.3 since beta sorts after the
     * empty qualifier.
     */
    public static final Comparator<String> VERSION_STRING_COMPARATOR = new Comparator<String>() {

        @Override
        public int compare(String v1, String v2) {
            String[] v1parts = v1.split("\\.", 4);
            String[] v2parts = v2.split("\\.", 4);
            for (int index = 0; index < 3; index++) {
                int v1Part = Integer.parseInt(v1parts[index]);
                int v2Part = Integer.parseInt(v2parts[index]);
                if (v1Part < v2Part) {
                    return -1;
                } else if (v1Part > v2Part) {
                    return 1;
                }
            }
            String v1Qualifier = (v1parts.length > 3) ? v1parts[3] : "";
            return v1Qualifier.compareTo((v2parts.length > 3) ? v2parts[3] : "");
        }
    };

    public static final Comparator<Manifest> getVersionComparator(final String attributeKey) {
        return new Comparator<Manifest>() {
            @Override
            public int compare(Manifest m1, Manifest m2) {
                return VERSION_STRING_COMPARATOR.compare(getVersion(m1, attributeKey), getVersion(m2, attributeKey));
            }
        };
    }

    public static String getVersion(Manifest manifest, String attributesKey) {
        // getAttributes with a name reads a per-entry section rather than the main attributes; a
        // missing section gives null.
        Attributes attrs = manifest.getAttributes(attributesKey);
        return (attrs != null) ? attrs.getValue(VERSION_ATTRIBUTE) : null;
    }

    public static String extractManifestVersion(File jarFile, String attributesKey) {
        String thisVersion = null;
        if (jarFile != null && jarFile.exists()) {
            try (JarFile jar = new JarFile(jarFile)) {
                thisVersion = getVersion(jar.getManifest(), attributesKey);
            } catch (Exception e) {
                DeveloperTools.logW("Exception while retrieving version from " + jarFile + ".", e);
                thisVersion = null;
            }
        }
        return thisVersion;
    }

    public static Manifest getMaybeManifest(File jarFile) {
        try {
            if(jarFile.exists()) {
                try (JarFile jar = new JarFile(jarFile)) {
                    return jar.getManifest();
                }
            }
        }
        catch(Exception e) {
            DeveloperTools.logW("Could not read manifest from " + jarFile, e);
        }
        return null;
    }

}
