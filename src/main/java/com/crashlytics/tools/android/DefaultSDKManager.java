/*
 * Keeps one downloaded SDK jar per API key under a cache directory and copies it over a project's
 * SDK when the cached one is newer. updateCachedSDK fetches the release notes first and then the
 * jar. Only after both succeed does it commit the notes and tell listeners. copyCachedSDK later
 * reads from the same cache path that getCachedSdkFile builds.
 */
package com.crashlytics.tools.android;

import com.crashlytics.api.Software;
import com.crashlytics.api.WebApi;
import com.crashlytics.tools.utils.JarUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultSDKManager implements SDKManager {

  /**
   * Copy-on-write lets a listener add or remove listeners while fireNewReleaseNotesAvailable
   * iterates, because iteration runs over a snapshot.
   */
  private final List<SDKManagerListener> listeners = 
          new CopyOnWriteArrayList<SDKManagerListener>();

  private final File        _sdksDir;
  private final ReleaseNotesManager _releaseNotesManager;
  
  public DefaultSDKManager (File sdksDir, ReleaseNotesManager releaseNotesManager) {
    _sdksDir = sdksDir;
    _releaseNotesManager = releaseNotesManager;
  }
  
  public boolean copyCachedSDK (String apiKey, PersistedSDK currentSDK) throws IOException {
    String currentVersion = currentSDK.getVersion();
    SDK cachedSDK = getCachedSdk(apiKey);

    String replaceVersion = cachedSDK.getVersion();
    boolean replaced = false;

    if (replaceVersion != null) {
      // The cached jar wins if the current one has no readable version or the comparator ranks the
      // cached one higher; for example, a current null and a cached "1.2.0" always replaces.
      if (currentVersion == null || 
              JarUtils.VERSION_STRING_COMPARATOR.compare(replaceVersion, currentVersion) > 0) {
        DeveloperTools.logD("Updating " + currentSDK + " (" + currentVersion + " -> " + replaceVersion + ")");
        currentSDK.replaceWith(cachedSDK);
        replaced = true;
      }
    }

    return replaced;
  }
  
  public boolean updateCachedSDK (WebApi api, String apiKey) throws IOException {
    boolean sdkDownloadSuccess = false;

    String currentVersion = getCachedSdk(apiKey).getVersion();

    if (currentVersion == null) {
      DeveloperTools.logD("Unable to parse cached SDK version for API key " + apiKey +". Assuming no SDK present.");

      // A missing or unreadable cached jar is reported to the server as version 0.0.0, so the
      // request still carries a version string.
      currentVersion = "0.0.0";
    }

    Software sw = api.getAndroidSDK(apiKey, currentVersion);

    if (sw != null) {
      boolean releaseNotesDownloaded = _releaseNotesManager.downloadReleaseNotes();

      // When the release notes fail to download, sdkDownloadSuccess stays false and the jar is not
      // fetched at all.
      if (!releaseNotesDownloaded) {
        DeveloperTools.logW("Failed to download release notes during SDK update - propagating failure to entire download.", null);
      } else {
        File destDir = new File(_sdksDir, apiKey);
        destDir.mkdirs();

        URL sdkDownload = new URL(sw.getDownloadUrl());
        // This name must match the one in getCachedSdkFile, or later reads will not find the
        // download.
        File sdkDest = new File(destDir, "crashlytics.jar");

        sdkDownloadSuccess = api.downloadFile(sdkDownload, sdkDest);

        if (sdkDownloadSuccess) {
          // Runs only after the jar has arrived; it may throw ReleaseNotesCommitException, which
          // escapes this method unchecked.
          boolean shouldNotifyReleaseNotes = _releaseNotesManager.commitDownloadedReleaseNotes();

          if (shouldNotifyReleaseNotes) {
            this.fireNewReleaseNotesAvailable();
          }
        }
      }
    }

    return sdkDownloadSuccess;
  }

  @Override
  public void dispose() {

  }

  @Override
  public boolean isSdkAvailable(String apiKey) {
    return getCachedSdkFile(apiKey).exists();
  }

  private SDK getCachedSdk (String apiKey) {
    final File sdkFile = getCachedSdkFile(apiKey);

    return sdkFile.exists() ?
            new FileBasedSDK (sdkFile) :
            new EmptySDK();
  }

  private File getCachedSdkFile (String apiKey) {
    return new File(_sdksDir, apiKey + File.separator + "crashlytics.jar");
  }
  
  private void fireNewReleaseNotesAvailable() {
    for (SDKManagerListener listener : this.listeners) {
      listener.onNewReleaseNotesAvailable();
    }
  }

  @Override
  public void addSDKManagerListener(SDKManagerListener listener) {
      if (null != listener) {
          this.listeners.add(listener);
      }
  }

  @Override
  public void removeSDKManagerListener(SDKManagerListener listener) {
      if (null != listener) {
          this.listeners.remove(listener);
      }
  }
}
