package com.crashlytics.tools.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.crashlytics.api.AppRelease;
import com.crashlytics.tools.utils.abx.AbxParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * apk/app.apk was made by Debian's aapt from the manifest and strings below:
 *   aapt package -M AndroidManifest.xml -S res -I /usr/share/android-framework-res/framework-res.apk -F app.apk
 * apk/app-utf16.apk by the same command with --utf16 (UTF-16 string pools instead of UTF-8).
 *
 *   <manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.example.sample"
 *       android:versionCode="42" android:versionName="1.4.2">
 *     <uses-sdk android:minSdkVersion="14" />
 *     <application android:label="@string/app_name"><activity android:name=".MainActivity" /></application>
 *   </manifest>
 *   res/values/strings.xml: app_name = "Sample Änd App",
 *     com.crashlytics.android.build_id = "3f2b8c1e-5d4a-4b6f-9e7d-1a2b3c4d5e6f"
 */
public class ApkUtilsTest {

    private static final String BUILD_ID = "3f2b8c1e-5d4a-4b6f-9e7d-1a2b3c4d5e6f";

    @TempDir
    File tempDir;

    private static File apk(String name) throws Exception {
        return new File(ApkUtilsTest.class.getResource("/apk/" + name).toURI());
    }

    private static void assertRelease(AppRelease release, String appName, String packageName, String buildId,
            String displayVersion, String buildVersion) {
        assertArrayEquals(new String[] { appName, packageName, buildId, displayVersion, buildVersion },
                new String[] { release.appName, release.packageName, release.instanceIdentifier,
                        release.displayVersion, release.buildVersion });
    }

    @Test
    public void readsReleaseFromCompiledManifestAndResources() throws Exception {
        // UTF-8 pools: the UTF-16 pass misses, the UTF-8 retry reads them.
        assertRelease(ApkUtils.extractAppDataFromApk(apk("app.apk")),
                "Sample Änd App", "com.example.sample", BUILD_ID, "1.4.2", "42");
        // UTF-16 pools are read by the first pass.
        assertRelease(ApkUtils.extractAppDataFromApk(apk("app-utf16.apk")),
                "Sample Änd App", "com.example.sample", BUILD_ID, "1.4.2", "42");
        // aapt's APK has no build properties.
        assertNull(ApkUtils.readBuildPropertiesFromApk(apk("app.apk")));
    }

    @Test
    public void readsReleaseFromBuildProperties() throws Exception {
        File apk = new File(tempDir, "props.apk");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            out.putNextEntry(new ZipEntry("assets/crashlytics-build.properties"));
            out.write(("app_name=Props App\npackage_name=com.example.props\nbuild_id=" + BUILD_ID
                    + "\nversion_code=7\nversion_name=0.7\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        assertRelease(ApkUtils.readBuildPropertiesFromApk(apk), "Props App", "com.example.props", BUILD_ID, "0.7", "7");
    }

    @Test
    public void unreadableBytesGiveIOException() throws Exception {
        byte[] manifest;
        byte[] table;
        try (ZipFile zip = new ZipFile(apk("app.apk"))) {
            manifest = zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readAllBytes();
            table = zip.getInputStream(zip.getEntry("resources.arsc")).readAllBytes();
        }
        byte[] truncatedManifest = Arrays.copyOf(manifest, manifest.length / 2);
        byte[] truncatedTable = Arrays.copyOf(table, table.length / 2);
        assertThrows(IOException.class, () -> new AbxParser(truncatedManifest).parseManifest());
        assertThrows(IOException.class, () -> new AbxParser(truncatedTable).parseResourceTable(new Utf8ParseStringStrategy()));
        // A table is not a manifest, nor the other way round.
        assertThrows(IOException.class, () -> new AbxParser(table).parseManifest());
        assertThrows(IOException.class, () -> new AbxParser(manifest).parseResourceTable(new Utf8ParseStringStrategy()));
        // A chunk claiming a size below its own header would never end.
        byte[] zeroSize = { 3, 0, 8, 0, 16, 0, 0, 0, (byte) 0x80, 1, 8, 0, 0, 0, 0, 0 };
        assertThrows(IOException.class, () -> new AbxParser(zeroSize).parseManifest());

        // An APK whose manifest cannot be read gives no release.
        File apk = new File(tempDir, "broken.apk");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            out.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            out.write(truncatedManifest);
            out.putNextEntry(new ZipEntry("resources.arsc"));
            out.write(table);
        }
        assertNull(ApkUtils.extractAppDataFromApk(apk));
    }
}
