package com.crashlytics.tools.android;

/**
 * Told by an SDKManager when newly downloaded release notes differ from the ones seen before.
 */
public interface SDKManagerListener {
  void onNewReleaseNotesAvailable();
}
