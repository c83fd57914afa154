/*
 * Checks which source-set paths the reader takes from the android block's main source set, and
 * that a resPath set inside a crashlytics block overrides the res directory. When the android
 * block has no sourceSets, each path comes back as null.
 */
package com.crashlytics.tools.android.onboard;

import com.crashlytics.tools.utils.GradleParser;
import com.crashlytics.tools.utils.GradleTokenizer;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

public class AndroidGradlePropertyReaderTest {

    /**
     * res and assets each list two directories, so the tests can show which entry is picked: the
     * first for res ("res") and the last for assets ("more").
     */
    private static final String SOURCE_SETS = "apply plugin: 'android'\n\nandroid {\n    sourceSets {\n        main {\n"
            + "            manifest.srcFile 'AndroidManifest.xml'\n"
            + "            res.srcDirs = ['res', 'res-extra']\n"
            + "            assets.srcDirs = ['assets', 'more']\n"
            + "        }\n    }\n}\n";

    private static AndroidGradlePropertyReader reader(String buildFile) {
        return new AndroidGradlePropertyReader(new GradleParser(new GradleTokenizer(buildFile)));
    }

    @Test
    void readsManifestFirstResAndLastAssetsDirectory() {
        AndroidGradlePropertyReader reader = reader(SOURCE_SETS);

        assertEquals("AndroidManifest.xml", reader.getManifestPath());
        assertEquals("res", reader.getResPath());
        assertEquals("more", reader.getAssetsPath());
    }

    @Test
    void crashlyticsResPathWinsAndAbsentPathsAreNull() {
        // A resPath set inside the crashlytics block replaces "res" from sourceSets.
        assertEquals("other/res", reader(SOURCE_SETS + "crashlytics {\n    resPath = \"other/res\"\n}\n").getResPath());
        // a resPath outside the crashlytics block is not its setting
        assertEquals("res", reader(SOURCE_SETS + "crashlytics {\n    enableDebug true\n}\ndef resPath = 'gen'\n").getResPath());

        // There is no sourceSets block here, so every path is null.
        AndroidGradlePropertyReader bare = reader("apply plugin: 'android'\n\nandroid {\n    compileSdkVersion 17\n}\n");
        assertNull(bare.getManifestPath());
        assertNull(bare.getResPath());
        assertNull(bare.getAssetsPath());
    }
}
