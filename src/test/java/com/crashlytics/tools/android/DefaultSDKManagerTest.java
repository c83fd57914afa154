/*
 * Tests DefaultSDKManager against a new WebApiServer for each test: caching the SDK jar under
 * dir/sdks/<key>, downloading release notes and notifying listeners once, copying the cached jar
 * over a project's jar only when that jar is older or comes from OldSDKFactory, and SdkOnboarder
 * waiting for the cached SDK. ReleaseNotesManager is subclassed so the notes URL and the update
 * flag come from fields a test can change after setup.
 */
package com.crashlytics.tools.android;

import com.crashlytics.api.RestfulWebApi;
import com.crashlytics.api.WebApi;
import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.android.onboard.SdkOnboarder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.webapi.WebApiServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class DefaultSDKManagerTest {

    /** The first organization's key in stubs/webapi/seed.json. */
    static final String API_KEY = "3df145e747a6bd537b6e44b3b54e92603818e738";

    /**
     * Holds the SDK cache and the downloaded release notes for one test.
     */
    @TempDir
    File dir;

    private WebApiServer server;
    private WebApi api;
    /**
     * Both fields are read by the ReleaseNotesManager subclass, so a test can point it at a
     * missing page or clear the update flag.
     */
    private String releaseNotesUrl;
    private boolean hasReleaseNotesUpdate;
    private DefaultSDKManager manager;

    @BeforeEach
    void startWebApi() throws Exception {
        server = WebApiServer.start(0, new File("stubs/webapi/seed.json"));
        api = new RestfulWebApi("http://127.0.0.1:" + server.getPort());
        // the release notes are fetched through the shared web API
        DeveloperTools.setWebApi(api);
        releaseNotesUrl = api.getBaseApiUrl() + "/downloads/com.crashlytics.android/release_notes.html";
        // The built-in notes path is null so only downloaded notes are used.
        ReleaseNotesManager notes = new ReleaseNotesManager(dir) {
            public String getReleaseNotesUrl() {
                return releaseNotesUrl;
            }

            public String getBuiltInReleaseNotesPath() {
                return null;
            }

            public boolean hasReleaseNotesUpdate() {
                return hasReleaseNotesUpdate;
            }

            public void setHasReleaseNotesUpdate(boolean hasUpdate) {
                hasReleaseNotesUpdate = hasUpdate;
            }
        };
        manager = new DefaultSDKManager(new File(dir, "sdks"), notes);
    }

    @AfterEach
    void stopWebApi() {
        server.stop();
    }

    /** A jar whose Crashlytics manifest section holds the version. */
    static File jar(File file, String version) throws Exception {
        // Writes an empty jar whose manifest has a section named SDK.CRASHLYTICS_ATTRIBUTES_KEY
        // with the given Specification-Version, which is where FileBasedSDK reads the version;
        // parent folders are made because the paths are nested.
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        Attributes section = new Attributes();
        section.put(Attributes.Name.SPECIFICATION_VERSION, version);
        manifest.getEntries().put(SDK.CRASHLYTICS_ATTRIBUTES_KEY, section);
        file.getParentFile().mkdirs();
        new JarOutputStream(new FileOutputStream(file), manifest).close();
        return file;
    }

    @Test
    void downloadsTheSdkAndNotesAndTellsListenersOfNewNotesOnce() throws Exception {
        AtomicInteger heard = new AtomicInteger();
        // The listener counts calls and clears the update flag, so a later update notifies again
        // only if the notes change.
        manager.addSDKManagerListener(() -> {
            heard.incrementAndGet();
            hasReleaseNotesUpdate = false; // the notes are read
        });
        assertFalse(manager.isSdkAvailable(API_KEY));

        assertTrue(manager.updateCachedSDK(api, API_KEY));

        File cached = new File(dir, "sdks/" + API_KEY + "/crashlytics.jar");
        assertTrue(manager.isSdkAvailable(API_KEY));
        assertEquals("1.1.13", new FileBasedSDK(cached).getVersion());
        assertTrue(Files.readString(new File(dir, ".release_notes/release_notes.html").toPath())
                .contains("Faster start-up"));
        assertEquals(1, heard.get());

        // A second update still succeeds, but the listener count stays 1.
        assertTrue(manager.updateCachedSDK(api, API_KEY));
        assertEquals(1, heard.get());
    }

    @Test
    void failedNotesOrUnknownKeyCacheNothing() throws Exception {
        // An unknown key caches nothing; then a known key with a notes URL that is missing also
        // returns false and leaves no jar, so a failed notes download blocks caching.
        assertFalse(manager.updateCachedSDK(api, "0000000000000000000000000000000000000001"));

        releaseNotesUrl = api.getBaseApiUrl() + "/downloads/missing.html";
        assertFalse(manager.updateCachedSDK(api, API_KEY));
        assertFalse(manager.isSdkAvailable(API_KEY));
    }

    @Test
    void replacesOnlyAnOlderOrForcedOldProjectSdk() throws Exception {
        manager.updateCachedSDK(api, API_KEY);
        // The cached bytes, compared against the project jar after a copy.
        byte[] cached = Files.readAllBytes(new File(dir, "sdks/" + API_KEY + "/crashlytics.jar").toPath());

        File older = jar(new File(dir, "older/libs/crashlytics.jar"), "1.1.12");
        // A project jar at 1.1.12 is older than the cached 1.1.13, so it is overwritten with the
        // cached bytes.
        assertTrue(manager.copyCachedSDK(API_KEY, new FileBasedSDK(older)));
        assertArrayEquals(cached, Files.readAllBytes(older.toPath()));

        // Equal or newer project jars are left as they are and copyCachedSDK returns false.
        for (String version : new String[] { "1.1.13", "1.2.0" }) {
            File kept = jar(new File(dir, version + "/libs/crashlytics.jar"), version);
            assertFalse(manager.copyCachedSDK(API_KEY, new FileBasedSDK(kept)));
            assertEquals(version, new FileBasedSDK(kept).getVersion());
        }

        File newer = jar(new File(dir, "forced/libs/crashlytics.jar"), "1.2.0");
        // An SDK made by OldSDKFactory is replaced even at 1.2.0, leaving the cached 1.1.13 in its
        // place.
        assertTrue(manager.copyCachedSDK(API_KEY, new OldSDKFactory().createFromFile(newer)));
        assertEquals("1.1.13", new FileBasedSDK(newer).getVersion());
    }

    @Test
    void sdkOnboarderReturnsOnceTheSdkForTheKeyIsCachedOrThrowsWhenTheWebApiIsDown() {
        // The timeout fails the test instead of hanging if updateBuildSystem keeps waiting; once
        // it returns, the SDK for the key is cached.
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> new SdkOnboarder(API_KEY, manager).updateBuildSystem());
        assertTrue(manager.isSdkAvailable(API_KEY));

        // With the server stopped, onboarding a key that is not yet cached throws OnboardException
        // within the same time limit.
        server.stop();
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> assertThrows(OnboardException.class,
                () -> new SdkOnboarder("37efd98dbc9b20e45c97ea2693ede329c5a9ff39", manager).updateBuildSystem()));
    }
}
