/*
 * Runs the options that contact the web API in the same JVM, against a local server that is
 * started once for the class from a seed file. Before each test, the crashlytics.webApiUrl system
 * property points the tool at that server and any signed-in session is logged out, so sign-in from
 * one test cannot leak into another; after each test the property is cleared. run always supplies
 * the project path and ORG_KEY. The tests then confirm results by querying the server or by
 * listing the project's data directory.
 */
package com.crashlytics.tools.android;

import static com.crashlytics.tools.android.DeveloperToolsTest.dataDir;
import static com.crashlytics.tools.android.DeveloperToolsTest.read;
import static com.crashlytics.tools.android.DeveloperToolsTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.crashlytics.api.App;
import com.crashlytics.api.RestfulWebApi;
import com.crashlytics.api.ota.ReleaseSummary;
import com.crashlytics.tools.android.DeveloperTools.PluginException;
import com.crashlytics.tools.android.project.AndroidProject;
import com.crashlytics.tools.android.project.XmlBuildIdManager;
import com.crashlytics.tools.utils.PropertiesUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.webapi.WebApiServer;

/**
 * The command-line options that reach the web API, run against the web API stand-in.
 */
public class DeveloperToolsUploadTest {
    /**
     * ORG_KEY and ORG_SECRET are the pair the seeded server accepts; OTHER_SECRET is well-formed
     * but differs from ORG_SECRET, so the tests can tell which secret the tool used.
     */
    static final String ORG_KEY = "3dbe22ac12db030e176a5ad8754a16ec845592e2";
    static final String ORG_SECRET = "818c9c2a1ec18efaa2e53cdf6cf26fc4de7a61e1ce848527774c3fb6168f247b";
    static final String OTHER_SECRET = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    static WebApiServer server;
    static String baseUrl;

    @TempDir
    File dir;
    File project;

    @BeforeAll
    static void startServer() throws IOException {
        // Port 0 lets the system pick a free port, and getPort reports which one was chosen.
        server = WebApiServer.start(0, new File("stubs/webapi/seed.json"));
        baseUrl = "http://127.0.0.1:" + server.getPort();
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @BeforeEach
    void writeProject() throws IOException {
        // This is set again before each test because a test may point it at an unreachable
        // address.
        System.setProperty("crashlytics.webApiUrl", baseUrl);
        // Clears the session that betaBuildWritesBuildPropertiesAndSecret opens by signing in.
        new RestfulWebApi(baseUrl).logout();
        project = new File(dir, "app");
        DeveloperToolsTest.writeProject(project, "");
    }

    @AfterEach
    void forgetServer() {
        System.clearProperty("crashlytics.webApiUrl");
    }

    void run(String... args) {
        List<String> all = new ArrayList<String>(Arrays.asList("-projectPath", project.getPath(), "-apiKey", ORG_KEY));
        all.addAll(Arrays.asList(args));
        DeveloperTools.processArgs(all.toArray(new String[0]));
    }

    @Test
    void betaBuildWritesBuildPropertiesAndSecret() throws Exception {
        File options = new File(dir, "options.properties");
        // Beta distribution is switched on only through the options file; it is what makes
        // generation also write the build properties and the secrets file.
        write(options, "betaDistributionEnabled=true\n");
        run("-properties", options.getPath(), "-apiSecret", OTHER_SECRET, "-generateResourceFile");

        // The build properties must carry the generated build ID, the label resolved from
        // strings.xml, and the package, version code and version name from the manifest.
        Properties build = PropertiesUtils.read(new File(project, "assets/crashlytics-build.properties"));
        File resourceFile = new File(project, "res/values/com_crashlytics_export_strings.xml");
        assertEquals(XmlBuildIdManager.createManager(resourceFile).getBuildId().toString(), build.getProperty("build_id"));
        assertEquals("Demo App", build.getProperty("app_name"));
        assertEquals("com.example.demo", build.getProperty("package_name"));
        assertEquals("7", build.getProperty("version_code"));
        assertEquals("1.2", build.getProperty("version_name"));
        File secrets = new File(project, "crashlytics.properties");
        // While not signed in, the secret given on the command line is the one written.
        assertEquals(OTHER_SECRET, PropertiesUtils.read(secrets).getProperty("apiSecret"));

        // Signed in, the organization's own secret is written.
        new RestfulWebApi(baseUrl).authenticateUser("dev@example.com", "s3cret-pass");
        // OTHER_SECRET is passed again here, so a change to ORG_SECRET can only come from the
        // signed-in session.
        run("-properties", options.getPath(), "-apiSecret", OTHER_SECRET, "-generateResourceFile");
        assertEquals(ORG_SECRET, PropertiesUtils.read(secrets).getProperty("apiSecret"));
    }

    @Test
    void uploadDeobsSendsCachedMappingsOnce() throws Exception {
        File mapping = new File(dir, "mapping.txt");
        write(mapping, "com.example.Demo -> a:\n");
        // A single run generates the ID, caches the mapping and uploads it.
        run("-generateResourceFile", "-storeDeobs", mapping.getPath(), "-obfuscating", "-obfuscator", "proguard",
                "-obVer", "4.7", "-uploadDeobs");

        File deobs = new File(dataDir(project), AndroidProject.DEOBS_SUBDIR);
        // After a successful upload, the cache directory is empty and its two files (the zip and
        // the meta) are in the storage directory.
        assertEquals(0, deobs.list().length);
        assertEquals(2, new File(dataDir(project), AndroidProject.DEOBS_STORAGE_DIR).list().length);
    }

    @Test
    void failedDeobsUploadHaltsOnlyWhenSuccessIsRequired() throws Exception {
        File mapping = new File(dir, "mapping.txt");
        write(mapping, "com.example.Demo -> a:\n");
        run("-generateResourceFile", "-storeDeobs", mapping.getPath(), "-obfuscating", "-obfuscator", "proguard",
                "-obVer", "4.7");
        // Nothing is expected to answer on port 1, so every upload attempt fails.
        System.setProperty("crashlytics.webApiUrl", "http://127.0.0.1:1");
        // Without -requireUploadSuccess, the failed upload must not throw.
        run("-uploadDeobs");
        assertThrows(PluginException.class, () -> run("-uploadDeobs", "-requireUploadSuccess"));

        // An API key the web API does not know is refused as well.
        System.setProperty("crashlytics.webApiUrl", baseUrl);
        // This list is built by hand rather than through run, because run always adds ORG_KEY.
        List<String> unknownKey = Arrays.asList("-projectPath", project.getPath(), "-apiKey",
                "ffffffffffffffffffffffffffffffffffffffff", "-uploadDeobs", "-requireUploadSuccess");
        assertThrows(PluginException.class, () -> DeveloperTools.processArgs(unknownKey.toArray(new String[0])));
        // Both cached files remain, since none of the uploads succeeded.
        assertEquals(2, new File(dataDir(project), AndroidProject.DEOBS_SUBDIR).list().length);
    }

    @Test
    void uploadDistCreatesReleaseAndWrongSecretHalts() throws Exception {
        // The release details are read from this APK (package com.example.sample, version 1.4.2),
        // not from the project's manifest.
        String apk = new File("src/test/resources/apk/app.apk").getPath();
        run("-uploadDist", apk, "-apiSecret", ORG_SECRET);

        List<ReleaseSummary> releases = new RestfulWebApi(baseUrl).getReleaseSummaries(ORG_KEY, "com.example.sample");
        assertEquals(1, releases.size());
        assertEquals("1.4.2", releases.get(0).displayVersion);

        // The same upload with a secret other than ORG_SECRET must throw, with a message about the
        // distribution upload.
        PluginException e = assertThrows(PluginException.class, () -> run("-uploadDist", apk, "-apiSecret", OTHER_SECRET));
        assertTrue(e.getMessage().contains("problem uploading the distribution"));
    }

    @Test
    void buildEventReachesTheWebApi() throws Exception {
        // Renames the package to one the seeded server can look up as an app.
        write(new File(project, "AndroidManifest.xml"), read(new File(project, "AndroidManifest.xml"))
                .replace("com.example.demo", "com.example.weather"));
        run("-generateResourceFile", "-buildEvent");

        RestfulWebApi api = new RestfulWebApi(baseUrl);
        api.authenticateUser("dev@example.com", "s3cret-pass");
        App.Status status = null;
        // Polls up to 50 times at 100 ms, about five seconds, so the test passes even if the
        // status reaches BUILT only after run returns.
        for (int i = 0; i < 50 && status != App.Status.BUILT; i++) {
            Thread.sleep(100);
            status = api.getApp("com.example.weather").getStatus();
        }
        assertEquals(App.Status.BUILT, status);
    }
}
