/*
 * Exercises the command-line entry point against a small Android project that is written into a
 * fresh JUnit temporary directory before each test. Most tests call processArgs in the same JVM
 * through run, which always puts -projectPath first, so a failure shows up as a PluginException.
 * Tests of paths that end the JVM (help, refused options, console output) instead start a child
 * JVM through runProcess and check its exit code and merged output. The assertions read back what
 * the tool leaves behind: the generated resource file and its build ID, the deobs cache under the
 * project's data directory, and the rewritten manifest.
 */
package com.crashlytics.tools.android;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.crashlytics.tools.android.DeveloperTools.PluginException;
import com.crashlytics.tools.android.project.AndroidProject;
import com.crashlytics.tools.android.project.StandardAndroidProjectFactory;
import com.crashlytics.tools.android.project.XmlBuildIdManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command-line options, run through DeveloperTools as a build plugin (processArgs) or, for the
 * paths that end the JVM, as its own process.
 */
public class DeveloperToolsTest {
    /**
     * Forty lowercase hex characters, which the tests treat as a well-formed key; the shorter key
     * in the malformed-key test is refused.
     */
    static final String API_KEY = "0123456789abcdef0123456789abcdef01234567";
    /**
     * A String.format template with a single %s inside the application element, so writeProject
     * can inject meta-data; package com.example.demo, versionCode 7 and versionName 1.2 are the
     * values later assertions expect to find copied into the tool's outputs.
     */
    static final String MANIFEST = "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
            + " package=\"com.example.demo\" android:versionCode=\"7\" android:versionName=\"1.2\">\n"
            + "  <application android:label=\"@string/app_name\">%s</application>\n</manifest>\n";

    /**
     * JUnit makes a new directory for each test and removes it afterwards, so resource files and
     * cached deobs never carry over from one test to the next.
     */
    @TempDir
    File dir;
    File project;

    @BeforeEach
    void writeProject() throws IOException {
        // Each test starts from a manifest whose application element is empty.
        project = new File(dir, "app");
        writeProject(project, "");
    }

    static void writeProject(File project, String applicationContent) throws IOException {
        write(new File(project, "AndroidManifest.xml"), String.format(MANIFEST, applicationContent));
        write(new File(project, "res/values/strings.xml"),
                "<resources><string name=\"app_name\">Demo App</string></resources>");
    }

    static void write(File file, String text) throws IOException {
        // mkdirs creates res/values on the first write, and its false result is ignored because
        // the directory may already exist.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * The tests check whether this file exists to tell whether the tool generated a build ID.
     */
    File resourceFile() {
        return new File(project, "res/values/com_crashlytics_export_strings.xml");
    }

    void run(String... args) {
        List<String> all = new ArrayList<String>(Arrays.asList("-projectPath", project.getPath()));
        all.addAll(Arrays.asList(args));
        DeveloperTools.processArgs(all.toArray(new String[0]));
    }

    /** Runs the program as its own process; returns its exit code followed by its output. */
    String runProcess(String... args) throws Exception {
        // Starts the child with the same java executable and class path as the test JVM, and
        // passes on this JVM's user.home.
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + System.getProperty("user.home"),
                "-cp", System.getProperty("java.class.path"), DeveloperTools.class.getName(),
                "-projectPath", project.getPath()));
        command.addAll(Arrays.asList(args));
        // redirectErrorStream merges stderr into stdout, so a single read captures both and the
        // child cannot stall on an unread error pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // readAllBytes returns only once the child closes its output, so waitFor then just
        // collects the exit code; callers match the prefix, for example "0\n" on success or
        // "255\n" on a refused option.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return process.waitFor() + "\n" + output;
    }

    File deobsDir() throws IOException {
        return new File(dataDir(project), AndroidProject.DEOBS_SUBDIR);
    }

    /**
     * Resolves the data directory through the same factory the tool uses, given only the project
     * path, so the tests need no hard-coded location.
     */
    static File dataDir(File project) throws IOException {
        Properties options = new Properties();
        options.setProperty(DeveloperTools.OPT_PATH, project.getPath());
        return new StandardAndroidProjectFactory().create(options).getDataDirectory();
    }

    @Test
    void helpPrintsUsageOfEveryOptionAndDoesNothing() throws Exception {
        // The other options are given alongside -help; the expected exit 0, usage text and absent
        // resource file show that help runs instead of them.
        String result = runProcess("-help", "-apiKey", API_KEY, "-generateResourceFile");
        assertTrue(result.startsWith("0\n"));
        for (String option : new String[] {"-generateResourceFile", "-storeDeobs", "-uploadDist", "-verbose",
                "-quiet", "-properties", "-apiKey", "-resourceCheck"}) {
            assertTrue(result.contains(option), option);
        }
        assertFalse(resourceFile().exists());
    }

    @Test
    void generateWritesNewBuildIdAndCleanupRemovesIt() throws Exception {
        run("-apiKey", API_KEY, "-generateResourceFile");
        UUID first = XmlBuildIdManager.createManager(resourceFile()).getBuildId();
        assertNotNull(first);
        // A second generation must yield a different UUID, so an existing file's ID is never
        // reused.
        run("-apiKey", API_KEY, "-generateResourceFile");
        assertNotEquals(first, XmlBuildIdManager.createManager(resourceFile()).getBuildId());

        run("-apiKey", API_KEY, "-cleanupResourceFile");
        assertFalse(resourceFile().exists());
    }

    @Test
    void resourceCheckFailsNamingThePackageOnlyWhenFileIsAbsent() {
        // With no resource file present, the check throws, and its message must name the package
        // taken from the manifest.
        PluginException e = assertThrows(PluginException.class, () -> run("-apiKey", API_KEY, "-resourceCheck"));
        assertTrue(e.getMessage().contains("com.example.demo"));

        run("-apiKey", API_KEY, "-generateResourceFile");
        // Once the file exists, the same check passes without an exception.
        run("-apiKey", API_KEY, "-resourceCheck");
        assertTrue(resourceFile().exists());
    }

    @Test
    void storeDeobsCachesZipAndMetaUnderBuildId() throws Exception {
        File mapping = new File(dir, "mapping.txt");
        write(mapping, "com.example.Demo -> a:\n");
        // Generating first gives the build ID that names the cache entries: <id>.zip and
        // <id>.meta.
        run("-apiKey", API_KEY, "-generateResourceFile");
        String buildId = XmlBuildIdManager.createManager(resourceFile()).getBuildId().toString();
        run("-apiKey", API_KEY, "-storeDeobs", mapping.getPath(), "-obfuscating", "-obfuscator", "proguard",
                "-obVer", "4.7");

        assertTrue(new File(deobsDir(), buildId + ".zip").isFile());
        String meta = read(new File(deobsDir(), buildId + ".meta"));
        assertTrue(meta.contains("obfuscator_id=proguard") && meta.contains("package_name=com.example.demo"));
    }

    @Test
    void storeDeobsWithoutObfuscatorIsRefused() throws Exception {
        File mapping = new File(dir, "mapping.txt");
        write(mapping, "com.example.Demo -> a:\n");
        String result = runProcess("-apiKey", API_KEY, "-storeDeobs", mapping.getPath(), "-obfuscating", "-obVer", "4.7");
        assertTrue(result.startsWith("255\n"));
        assertTrue(result.contains("storeDeobs requires obfuscator and obVer"));
        // Passes when the cache directory is missing or empty; nothing may be cached after a
        // refused store.
        assertFalse(deobsDir().exists() && deobsDir().list().length > 0);
    }

    @Test
    void optionsFileActsAsOptionsAndCommandLineWins() throws Exception {
        File options = new File(dir, "options.properties");
        // The file's key on its own would be malformed, so the resource file can only appear if
        // the command-line key overrides it while the file's generateResourceFile flag still
        // applies.
        write(options, "apiKey=not-a-key\ngenerateResourceFile=true\n");
        run("-properties", options.getPath(), "-apiKey", API_KEY);
        assertTrue(resourceFile().exists());
    }

    @Test
    void verboseAndQuietChangeConsoleOutput() throws Exception {
        File mapping = new File(dir, "other-name.txt");
        write(mapping, "com.example.Demo -> a:\n");
        String[] store = {"-apiKey", API_KEY, "-generateResourceFile", "-storeDeobs", mapping.getPath(),
                "-obfuscating", "-obfuscator", "proguard", "-obVer", "4.7"};
        String normal = runProcess(store);
        // At the default level, INFO lines are printed and DEBUG lines are not.
        assertTrue(normal.contains("[CLSLOG INFO] Crashlytics is caching deobs file"));
        assertFalse(normal.contains("DEBUG"));
        assertTrue(runProcess(append(store, "-verbose")).contains("[CLSLOG DEBUG] apiKey is " + API_KEY));
        // With -quiet, the output is exactly the exit code line and nothing else.
        assertEquals("0\n", runProcess(append(store, "-quiet")));
    }

    /**
     * Copies rather than changes the array, so store stays the same base for each call.
     */
    static String[] append(String[] args, String arg) {
        String[] all = Arrays.copyOf(args, args.length + 1);
        all[args.length] = arg;
        return all;
    }

    @Test
    void apiKeyComesFromManifestAndZeroKeyDoesNothing() throws Exception {
        // The key appears only in manifest meta-data, with no -apiKey, and generation must still
        // succeed.
        writeProject(project, "<meta-data android:name=\"com.crashlytics.ApiKey\" android:value=\"" + API_KEY + "\"/>");
        run("-generateResourceFile");
        // delete returns true only if the file existed, which proves generation ran and also
        // clears the way for the next step.
        assertTrue(resourceFile().delete());

        // Here the test expects no resource file and no exception from the in-process run.
        run("-apiKey", "0000000000", "-generateResourceFile");
        assertFalse(resourceFile().exists());
    }

    @Test
    void injectableManifestGainsKeyAndPermissionOnce() throws Exception {
        run("-apiKey", API_KEY, "-generateResourceFile", "-injectableManifest");
        // Running twice checks that a second injection adds nothing more.
        run("-apiKey", API_KEY, "-generateResourceFile", "-injectableManifest");
        String manifest = read(new File(project, "AndroidManifest.xml"));
        // Splitting with limit -1 keeps trailing empty parts, so parts minus one counts the
        // occurrences even at the end of the text; for example, "aXb" split on "X" gives 2 parts,
        // which is 1 occurrence.
        assertEquals(1, manifest.split("com.crashlytics.ApiKey", -1).length - 1);
        assertTrue(manifest.contains("android:value=\"" + API_KEY + "\""));
        assertEquals(1, manifest.split("android.permission.INTERNET", -1).length - 1);
    }

    @Test
    void malformedKeyOrSecretPrintsErrorAndUsageAndExits() throws Exception {
        // A three-character key must stop the child with 255 and print both the error and the
        // usage text.
        String badKey = runProcess("-apiKey", "ABC", "-generateResourceFile");
        assertTrue(badKey.startsWith("255\n"));
        assertTrue(badKey.contains("Invalid API key: ABC") && badKey.contains("usage:"));

        String badSecret = runProcess("-apiKey", API_KEY, "-apiSecret", "0123", "-generateResourceFile");
        assertTrue(badSecret.startsWith("255\n") && badSecret.contains("Invalid secret API key"));
        // Neither refused run may leave a resource file behind.
        assertFalse(resourceFile().exists());
    }
}
