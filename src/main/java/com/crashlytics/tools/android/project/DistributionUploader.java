package com.crashlytics.tools.android.project;

import com.crashlytics.api.AppRelease;
import com.crashlytics.api.AuthenticationException;
import com.crashlytics.api.DistributionData;
import com.crashlytics.api.WebApi;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.utils.ApkUtils;

import java.io.File;
import java.io.IOException;

/**
 * Uploads a built APK to the web API as a beta distribution.
 */
public class DistributionUploader {
    private final WebApi _api;

    public DistributionUploader(WebApi api) {
        _api = api;
    }

    /**
     * The release is read from the APK's build properties, or else from its compiled manifest and
     * resources.
     *
     * @return true if the web API took the distribution
     */
    public boolean uploadDistribution(String apkPath, String apiKey, String buildSecret)
            throws IOException, AuthenticationException {
        File apk = new File(apkPath);
        AppRelease release = ApkUtils.readBuildPropertiesFromApk(apk);
        if (release == null) {
            release = ApkUtils.extractAppDataFromApk(apk);
        }
        if (release == null) {
            DeveloperTools.logW("Crashlytics could not read the release data of " + apk, null);
            return false;
        }
        DistributionData data = new DistributionData(apk, apk.lastModified() / 1000);
        return _api.createDistribution(apiKey, buildSecret, release, data, false);
    }
}
