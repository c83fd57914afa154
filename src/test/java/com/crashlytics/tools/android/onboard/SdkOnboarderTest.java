package com.crashlytics.tools.android.onboard;

import com.crashlytics.api.RestfulWebApi;
import com.crashlytics.tools.android.DefaultSDKManager;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.ReleaseNotesManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.webapi.WebApiServer;

import java.io.File;
import java.time.Duration;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class SdkOnboarderTest {

    @TempDir
    File dir;

    @Test
    void returnsOnceTheSdkForTheKeyIsCached() throws Exception {
        WebApiServer server = WebApiServer.start(0, new File("stubs/webapi/seed.json"));
        try {
            final String base = "http://127.0.0.1:" + server.getPort();
            DeveloperTools.setWebApi(new RestfulWebApi(base));
            DefaultSDKManager manager = new DefaultSDKManager(new File(dir, "sdks"), new ReleaseNotesManager(dir) {
                private boolean _hasUpdate;

                public String getReleaseNotesUrl() {
                    return base + "/downloads/com.crashlytics.android/release_notes.html";
                }

                public String getBuiltInReleaseNotesPath() {
                    return null;
                }

                public boolean hasReleaseNotesUpdate() {
                    return _hasUpdate;
                }

                public void setHasReleaseNotesUpdate(boolean hasUpdate) {
                    _hasUpdate = hasUpdate;
                }
            });
            String apiKey = "3dbe22ac12db030e176a5ad8754a16ec845592e2";

            assertTimeoutPreemptively(Duration.ofSeconds(20), () -> new SdkOnboarder(apiKey, manager).updateBuildSystem());

            assertTrue(new File(dir, "sdks/" + apiKey + "/crashlytics.jar").isFile());
        } finally {
            server.stop();
        }
    }
}
