/*
 * Runs RestfulWebApi end to end against a WebApiServer that is started once for the class on a
 * free port and filled from seed.json, so every count and name asserted here comes from that seed.
 * The signed-in session is kept on disk under DeveloperTools.CRASHLYTICS_DATA_ROOT and shared by
 * every RestfulWebApi instance, so each test begins by logging out, and tests that need a user get
 * one from signedIn. The tests cover password, async and token sign-in and session restore,
 * organizations and apps, issue caching, SDK and kit lookups with downloads and uploads, beta
 * releases, build events and app icons.
 */
package com.crashlytics.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.crashlytics.api.ota.AppVersion;
import com.crashlytics.api.ota.Person;
import com.crashlytics.api.ota.Release;
import com.crashlytics.api.ota.ReleaseNotes;
import com.crashlytics.api.ota.ReleaseSummary;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.FileBasedSDK;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.webapi.WebApiServer;

/**
 * The library calls through RestfulWebApi against the web API stand-in, started in this JVM
 * with the example seed.
 */
public class RestfulWebApiTest {
    /**
     * Credentials of the seeded account used by signedIn; KEY and SECRET must match an
     * organization in the seed, since the organization's build secret is compared to SECRET and
     * KEY addresses the SDK, kit, upload and release calls.
     */
    private static final String EMAIL = "dev@example.com";
    private static final String PASSWORD = "s3cret-pass";
    private static final String KEY = "3dbe22ac12db030e176a5ad8754a16ec845592e2";
    private static final String SECRET = "818c9c2a1ec18efaa2e53cdf6cf26fc4de7a61e1ce848527774c3fb6168f247b";

    /**
     * Shared by all tests: started once in startServer and stopped once in stopServer.
     */
    private static WebApiServer server;
    /**
     * Every RestfulWebApi in this class is built on this base URL.
     */
    private static String base;

    /**
     * A new folder for each test, holding the downloaded SDK jar, the uploaded archive and the
     * release APK.
     */
    @TempDir
    Path tmp;

    @BeforeAll
    static void startServer() throws Exception {
        // DeveloperTools makes its data folder with mkdir, so the home surefire points at must exist.
        new File(System.getProperty("user.home")).mkdirs();
        // Port 0 lets the server pick a free port, which getPort reads back so base points at it.
        server = WebApiServer.start(0, new File("stubs/webapi/seed.json"));
        base = "http://127.0.0.1:" + server.getPort();
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @BeforeEach
    void signedOut() {
        // A throwaway instance clears the on-disk session a previous test may have left, so a new
        // RestfulWebApi does not restore a user.
        new RestfulWebApi(base).logout();
    }

    /**
     * Signs in with the seeded account and fails the test at once if authenticateUser returns
     * null.
     */
    private static RestfulWebApi signedIn() throws Exception {
        RestfulWebApi api = new RestfulWebApi(base);
        assertNotNull(api.authenticateUser(EMAIL, PASSWORD));
        return api;
    }

    @Test
    void signInKeepsTheSessionOnDiskUntilLogout() throws Exception {
        RestfulWebApi api = new RestfulWebApi(base);
        // A wrong password gives null rather than an exception, and leaves no current user.
        assertNull(api.authenticateUser(EMAIL, "wrong"));
        assertNull(api.getCurrentUser());
        // surefire runs the tests with an ISO-8859-1 platform charset; the password goes as UTF-8
        assertEquals("Zoë Tester", api.authenticateUser("zoe@example.com", "pässwort-ü").getName());
        // Logged out so the async sign-in below starts without a session.
        api.logout();

        CompletableFuture<User> async = new CompletableFuture<User>();
        // Only onAuthenticated is overridden; the callback completes the future, and get waits at
        // most ten seconds so a callback that never comes fails the test instead of hanging it.
        api.asyncAuthenticate(EMAIL, PASSWORD, new WebApi.ApiCallbackAdapter() {
            @Override
            public void onAuthenticated(WebApi webApi, User user) {
                async.complete(user);
            }
        });
        User user = async.get(10, TimeUnit.SECONDS);
        assertEquals("Dana Developer", user.getName());

        // A successful sign-in writes the session to User.json in the data folder.
        File userFile = new File(DeveloperTools.CRASHLYTICS_DATA_ROOT, "User.json");
        assertTrue(userFile.isFile());

        // A new instance that never signs in restores the same user from that file and can make
        // authenticated calls with it.
        RestfulWebApi restored = new RestfulWebApi(base);
        assertEquals(user, restored.getCurrentUser());
        assertEquals(2, restored.getOrgs(false).size());

        RestfulWebApi byToken = new RestfulWebApi(base);
        // Logging out first means the user returned here comes from the token alone; an unknown
        // token gives null.
        byToken.logout();
        assertEquals(user, byToken.authenticateWithToken(user.getToken()));
        assertNull(byToken.authenticateWithToken("not-a-token"));

        // Logout deletes User.json, so neither this instance nor a new one has a current user.
        api.logout();
        assertNull(api.getCurrentUser());
        assertFalse(userFile.exists());
        assertNull(new RestfulWebApi(base).getCurrentUser());
    }

    @Test
    void organizationsAndAppsOfTheSignedInUser() throws Exception {
        RestfulWebApi api = signedIn();
        // Organizations are looked up by API key.
        Organization acme = api.getOrg(KEY);
        assertEquals("Acme Mobile", acme.getName());
        assertEquals(SECRET, acme.getBuildSecret());
        // Two android apps and one ios app, counted from the seed.
        assertEquals(3, acme.getAppCount());
        assertEquals(2, api.getOrgs(true).size());

        // Three apps across both organizations, two of them under acme.
        assertEquals(3, api.getApps(true).size());
        assertEquals(2, api.getApps(acme, false).size());
        App notes = api.getApp("com.example.notes");
        assertEquals("Notes", notes.getName());
        assertEquals(3, notes.getUnresolvedIssueCount());
        assertEquals(27, notes.getImpactedDeviceCount());
        // getApp matches the bundle id, not the display name, so "Notes" finds nothing.
        assertNull(api.getApp("Notes"));

        CompletableFuture<List<App>> fetched = new CompletableFuture<List<App>>();
        api.fetchApps(new WebApi.ApiCallbackAdapter() {
            @Override
            public void onRetrievedApps(WebApi webApi, List<App> apps) {
                fetched.complete(apps);
            }
        });
        assertEquals(3, fetched.get(10, TimeUnit.SECONDS).size());

        // Once logged out, the calls that need a user throw AuthenticationException instead of
        // returning empty lists.
        api.logout();
        assertThrows(AuthenticationException.class, () -> api.getOrgs(false));
        assertThrows(AuthenticationException.class, () -> api.getApps(false));
        assertThrows(AuthenticationException.class, () -> api.getIssues(notes, true));
    }

    @Test
    void crashAndNonFatalIssuesEachOnce() throws Exception {
        RestfulWebApi api = signedIn();
        App notes = api.getApps(false).get(0);
        assertEquals("com.example.notes", notes.getBundleIdForDisplay());
        // Two reads then one with the cache cleared must each give the same list: two crashes,
        // then the non-fatal issue with display id 3, so crash and non-fatal issues are merged
        // without repeats.
        for (boolean clearCache : new boolean[] { false, false, true }) {
            List<Issue> issues = api.getIssues(notes, clearCache);
            assertEquals(3, issues.size());
            assertEquals(Issue.EventType.CRASH, issues.get(0).getEventType());
            assertEquals(Issue.EventType.CRASH, issues.get(1).getEventType());
            assertEquals(Issue.EventType.NONFATAL, issues.get(2).getEventType());
            assertEquals(3, issues.get(2).getDisplayId());
        }
        // after the clear both lists stay cached, so no issue request is made
        PrintStream out = System.out;
        ByteArrayOutputStream requests = new ByteArrayOutputStream();
        System.setOut(new PrintStream(requests, true));
        try {
            assertEquals(3, api.getIssues(notes, false).size());
        } finally {
            // Restored in finally so a failing assertion does not leave System.out redirected for
            // later tests.
            System.setOut(out);
        }
        assertFalse(requests.toString().contains("/issues"), requests.toString());
    }

    @Test
    void sdkAndKitVersionsAndFilesBothWays() throws Exception {
        // No sign-in here: SDK and kit lookups, downloads and uploads go by the organization key
        // alone.
        RestfulWebApi api = new RestfulWebApi(base);
        Software sdk = api.getAndroidSDK(KEY, "0.0.0");
        assertEquals("1.1.13", sdk.getLatestVersion());
        assertEquals("Faster start-up and smaller mapping uploads.", sdk.getReleaseNotes());
        File jar = tmp.resolve("sdk.jar").toFile();
        // FileBasedSDK reads the version from the saved jar, so this checks the downloaded bytes,
        // not just the return value.
        assertTrue(api.downloadFile(new URL(sdk.getDownloadUrl()), jar));
        assertEquals("1.1.13", new FileBasedSDK(jar).getVersion());
        assertNull(api.getAndroidSDK("0000000000000000000000000000000000000000", "0.0.0"));

        Software kit = api.getSoftwareIntegration(KEY, "com.example.kit.analytics", "android", "1.0.0");
        assertEquals("Analytics Kit", kit.getName());
        assertEquals("1.0.2", kit.getLatestVersion());

        File zip = tmp.resolve("mapping.zip").toFile();
        // A small file written only so sendFile has something to post.
        Files.write(zip.toPath(), new byte[] { 'P', 'K', 5, 6 });
        Map<String, String> params = new HashMap<String, String>();
        params.put("build_id", "b-1");
        params.put("package_name", "com.example.notes");
        // sendFile reports a rejected upload for an unknown key as false rather than throwing.
        assertTrue(api.sendFile(new URL(base + "/api/v2/keys/" + KEY + "/platforms/android/deobs"), zip,
                WebApi.MIME_TYPE_ZIP, "deobs", params));
        assertFalse(api.sendFile(new URL(base + "/api/v2/keys/unknown/platforms/android/deobs"), zip,
                WebApi.MIME_TYPE_ZIP, "deobs", params));
    }

    @Test
    void betaDistributionReleasesTestersAccessAndNotes() throws Exception {
        RestfulWebApi api = new RestfulWebApi(base);
        String pkg = "com.example.notes";
        File apk = tmp.resolve("notes.apk").toFile();
        Files.write(apk.toPath(), new byte[300]);
        AppRelease release = new AppRelease("Notes", pkg, "inst-1", "1.3", "13");
        // A wrong build secret makes createDistribution return false; the right one creates
        // exactly one release, whose build version "13" is reported as the int 13.
        assertFalse(api.createDistribution(KEY, "wrong", release, new DistributionData(apk, 1700000000L), false));
        assertTrue(api.createDistribution(KEY, SECRET, release, new DistributionData(apk, 1700000000L), false));

        List<ReleaseSummary> summaries = api.getReleaseSummaries(KEY, pkg);
        assertEquals(1, summaries.size());
        assertEquals("inst-1", summaries.get(0).instanceIdentifier);
        assertEquals(13, summaries.get(0).buildVersionAsInt);
        // The default zone is set far from UTC while the versions are fetched and restored in
        // finally; the version timestamp must still equal the summary's receivedAt, so parsing
        // must not depend on the default zone.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        List<AppVersion> versions;
        try {
            versions = api.getAppVersions(KEY, pkg);
        } finally {
            TimeZone.setDefault(zone);
        }
        assertEquals(summaries.get(0).receivedAt, versions.get(0).timestamp);
        assertEquals("1.3", versions.get(0).displayVersion);
        assertEquals(13, versions.get(0).buildVersion);
        assertEquals(1, versions.get(0).distributionCount);
        // An unknown key gives null instead of an empty list.
        assertNull(api.getAppVersions("unknown", pkg));

        // The invitation's id comes back in the JSON and is turned into a String; passing it in
        // the second list adds it to the release, as the open invitation count of 1 below shows.
        JSONObject invitation = api.inviteTester(KEY, pkg, "tess@example.com", "Tess");
        String invitationId = String.valueOf(invitation.get("id"));
        assertTrue(api.updateRelease(KEY, pkg, "inst-1", "1.3", "13", Collections.<String>emptyList(),
                Collections.singletonList(invitationId), false));
        Release full = api.getRelease(KEY, pkg, "inst-1", "1.3", "13");
        // receivedAt is the epoch seconds given to DistributionData, converted by ApiUtils.
        assertEquals(ApiUtils.dateFromEpochSeconds(1700000000L), full.summary.receivedAt);
        assertEquals(1, full.summary.openInvitationCount);
        Person tess = full.people.get(0);
        assertTrue(tess.isInvitation());
        assertEquals("tess@example.com", tess.email);
        // An unknown instance identifier gives null.
        assertNull(api.getRelease(KEY, pkg, "no-such-release", "1.3", "13"));

        // Access starts enabled for the invited tester, and updateAccess with false turns it off.
        assertTrue(api.getAccessToRelease(KEY, pkg, "inst-1", "1.3", "13").people.get(0).isAccessEnabled());
        assertTrue(api.updateAccess(KEY, pkg, "inst-1", "1.3", "13", invitationId, false));
        assertFalse(api.getAccessToRelease(KEY, pkg, "inst-1", "1.3", "13").people.get(0).isAccessEnabled());

        // A release without notes gives null; after setting them, the format string "markdown" is
        // read back as MARKDOWN.
        assertNull(api.getReleaseNotes(KEY, pkg, "inst-1", "1.3", "13"));
        assertTrue(api.setReleaseNotes(KEY, pkg, "inst-1", "1.3", "13", new ReleaseNotes("markdown", "**Fixes**")));
        ReleaseNotes notes = api.getReleaseNotes(KEY, pkg, "inst-1", "1.3", "13");
        assertEquals(ReleaseNotes.Format.MARKDOWN, notes.getFormat());
        assertEquals("**Fixes**", notes.getBody());
    }

    @Test
    void buildEventReachesBuilt() throws Exception {
        RestfulWebApi api = signedIn();
        // The status is read again only after getApps(true) reloads the app list following the
        // build event.
        assertEquals(App.Status.CONFIGURED, api.getApp("com.example.weather").getStatus());
        api.notifyBuildEvent("com.example.weather", "inst-9", KEY, SECRET, "gradle");
        api.getApps(true);
        assertEquals(App.Status.BUILT, api.getApp("com.example.weather").getStatus());
    }

    @Test
    void iconFromARelativeUrlJoinedToTheApiBase() throws Exception {
        RestfulWebApi api = signedIn();
        // Icons are fetched through the shared web API; the icon URL is relative, so a
        // 16-pixel-wide image shows it was joined to the API base and downloaded.
        DeveloperTools.setWebApi(api);
        App notes = api.getApp("com.example.notes");
        assertFalse(notes.getIcon64URL().startsWith("http"));
        BufferedImage icon = notes.getIconImageOrNull();
        assertEquals(16, icon.getWidth());
    }
}
