/*
 * Checks the Gradle onboarder. For an Android build script, it computes edits that the test
 * applies to the file, and the test then re-parses the result to confirm each added line appears
 * once and inside its proper block. Running the onboarder again on the edited file must find
 * nothing left to change, and a script without the android plugin line gets null instead of a
 * change set.
 */
package com.crashlytics.tools.android.onboard;

import com.crashlytics.tools.utils.GradleParser;
import com.crashlytics.tools.utils.GradleTokenizer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class AndroidGradleOnboarderTest {

    /**
     * These are the exact lines the onboarder is expected to insert; the counts below match them
     * as literal text.
     */
    private static final String REPOSITORY = "maven { url 'https://download.crashlytics.com/maven' }";
    private static final String CLASSPATH = "classpath 'com.crashlytics.tools.gradle:crashlytics-gradle:1.+'";
    private static final String DEPENDENCY = "compile 'com.crashlytics.android:crashlytics:1.+'";

    @TempDir
    File dir;

    /**
     * The parser and the FileCode both read the same file; the result is null when the script is
     * not an Android project.
     */
    private CodeChange changesFor(File buildFile) throws IOException {
        return new AndroidGradleOnboarder(new GradleParser(GradleTokenizer.create(buildFile)), new FileCode(buildFile))
                .getGradleCodeChanges();
    }

    /** The text of the closure named by path, as the parser finds it. */
    private static String block(String text, String... path) throws IOException {
        // Cuts the text from the start position of the nested closure to its ending position, as
        // the parser reports them, so placement is judged the same way the onboarder finds blocks.
        GradleParser parser = new GradleParser(new GradleTokenizer(text));
        return text.substring(parser.findNestedClosures(path).getPosition(),
                parser.findNestedClosuresEnding(path).getPosition());
    }

    private static int count(String text, String part) {
        // Pattern.quote is needed because the lines contain regex characters such as dots, braces
        // and plus signs; limit -1 keeps trailing empty parts so parts minus one equals the number
        // of matches.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @ParameterizedTest
    @ValueSource(strings = {
            // every block present
            "buildscript {\n    repositories {\n        mavenCentral()\n    }\n    dependencies {\n"
                    + "        classpath 'com.android.tools.build:gradle:0.5.+'\n    }\n}\n"
                    + "apply plugin: 'android'\n\nrepositories {\n    mavenCentral()\n}\n\n"
                    + "dependencies {\n    compile 'com.android.support:support-v4:13.0.+'\n}\n\n"
                    + "android {\n    compileSdkVersion 17\n}\n",
            // no blocks at all
            "apply plugin: 'android'\n\nandroid {\n    compileSdkVersion 17\n}\n",
            // an empty buildscript
            "buildscript {\n}\napply plugin: 'android'\n",
            // an empty buildscript before the blocks of the build
            "buildscript {\n}\napply plugin: 'android'\n\nrepositories {\n    mavenCentral()\n}\n\ndependencies {\n}\n"})
    void addsEachEntryOnceInItsBlockAndThenNothing(String original) throws Exception {
        File buildFile = new File(dir, "build.gradle");
        Files.writeString(buildFile.toPath(), original);

        changesFor(buildFile).applyChange(new FileCode(buildFile));

        String text = Files.readString(buildFile.toPath());
        // The repository must appear twice: once in buildscript's repositories and once in the
        // top-level repositories.
        assertEquals(2, count(text, REPOSITORY));
        assertEquals(1, count(text, CLASSPATH));
        assertEquals(1, count(text, "apply plugin: 'crashlytics'"));
        assertEquals(1, count(text, DEPENDENCY));
        assertTrue(block(text, "buildscript", "repositories").contains(REPOSITORY));
        assertTrue(block(text, "buildscript", "dependencies").contains(CLASSPATH));
        assertTrue(block(text, "buildscript").contains(REPOSITORY) && block(text, "buildscript").contains(CLASSPATH));
        assertTrue(block(text, "repositories").contains(REPOSITORY));
        assertTrue(block(text, "dependencies").contains(DEPENDENCY));
        // The edited script must still be recognised as an Android project.
        assertTrue(new GradleParser(new GradleTokenizer(text)).isAndroidGradleProject());

        // Computing changes again on the edited file must give an empty set, which shows the edit
        // is idempotent.
        assertTrue(changesFor(buildFile).isEmpty());
    }

    @Test
    void givesNullWithoutTheAndroidPluginLine() throws Exception {
        File buildFile = new File(dir, "build.gradle");
        // This script applies only the java plugin.
        Files.writeString(buildFile.toPath(), "apply plugin: 'java'\n\ndependencies {\n}\n");

        assertNull(changesFor(buildFile));
    }
}
