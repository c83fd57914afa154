/*
 * Tests onboarding of a manifest file. Each step writes or reuses AndroidManifest.xml in a
 * temporary directory, builds the project from that directory, asks FileAndroidOnboarder for its
 * block changes, wraps them in a CodeChange for the manifest, and applies it. The test then
 * compares the file text exactly, which covers keeping or replacing an existing key and opening a
 * self-closing application element.
 */
package com.crashlytics.tools.android.onboard;

import com.crashlytics.tools.android.project.AndroidProject;
import com.crashlytics.tools.android.project.StandardAndroidProjectFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class FileAndroidOnboarderTest {

    private static final String OLD_KEY = "0123456789abcdef0123456789abcdef01234567";
    private static final String NEW_KEY = "fedcba9876543210fedcba9876543210fedcba98";

    @TempDir
    File dir;

    /** Applies the onboarder's changes the way DeveloperTools does; gives how many there were. */
    private int onboard(String apiKey, boolean keepExistingApiKey) throws Exception {
        // Only projectPath is set; the project then finds the manifest file itself.
        Properties options = new Properties();
        options.setProperty("projectPath", dir.getAbsolutePath());
        AndroidProject project = new StandardAndroidProjectFactory().create(options);
        File manifest = project.getManifestFile();
        CodeChange change = new CodeChange(manifest.getName(), new FileCode(manifest),
                new FileAndroidOnboarder(apiKey, project).getBlockChanges(keepExistingApiKey));
        change.applyChange(new FileCode(manifest));
        // Returns 1 for any non-empty change, however many blocks it holds, and 0 when there is
        // nothing to do.
        return change.isEmpty() ? 0 : 1;
    }

    private String manifest(String application) throws Exception {
        File manifest = new File(dir, "AndroidManifest.xml");
        // INTERNET is already declared, with single quotes, so the self-closing test can check
        // that the permission is not added a second time.
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\"\n"
                + "    package=\"com.example.app\">\n"
                + "    <uses-permission android:name='android.permission.INTERNET' />\n"
                + application + "</manifest>\n");
        return Files.readString(manifest.toPath());
    }

    private String read() throws Exception {
        return Files.readString(new File(dir, "AndroidManifest.xml").toPath());
    }

    @Test
    void replacesAnExistingKeyUnlessAskedToKeepIt() throws Exception {
        String original = manifest("    <application android:label=\"App\">\n"
                + "        <meta-data android:value=\"" + OLD_KEY + "\" android:name=\"com.crashlytics.ApiKey\" />\n"
                + "    </application>\n");

        // With keepExistingApiKey set to true, the file must stay byte-for-byte the same.
        onboard(NEW_KEY, true);
        assertEquals(original, read());

        onboard(NEW_KEY, false);
        // Only the key value changes; the attribute order (value before name) and the spacing are
        // kept.
        assertEquals(original.replace(OLD_KEY, NEW_KEY), read());
        // Once the key matches, a further run produces no change.
        assertEquals(0, onboard(NEW_KEY, false));
    }

    @Test
    void opensASelfClosingApplicationForTheKey() throws Exception {
        manifest("    <application android:label=\"App\"/>\n");

        onboard(NEW_KEY, false);

        String text = read();
        // The expected text is the opened tag, a newline, the meta-data element indented by eight
        // spaces, and the closing tag at the application's own four-space indent.
        assertTrue(text.contains("    <application android:label=\"App\">\n        "
                + String.format(Onboarder.METADATA_ELEMENT_FORMAT, NEW_KEY) + "\n    </application>\n"), text);
        // The permission must still appear exactly once.
        assertEquals(1, text.split("uses-permission").length - 1);
    }
}
