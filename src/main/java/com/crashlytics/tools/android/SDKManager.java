/*
 * Operations for keeping a per-API-key SDK cache current, copying it into projects and notifying
 * listeners of new release notes.
 */
package com.crashlytics.tools.android;

import com.crashlytics.api.WebApi;

import java.io.IOException;

public interface SDKManager {

  boolean updateCachedSDK(WebApi api, String apiKey) throws IOException;

  boolean copyCachedSDK(String apiKey, PersistedSDK currentSDK) throws IOException;

  void dispose();

  boolean isSdkAvailable(String apiKey);

  void addSDKManagerListener(SDKManagerListener listener);

  void removeSDKManagerListener(SDKManagerListener listener);

}
