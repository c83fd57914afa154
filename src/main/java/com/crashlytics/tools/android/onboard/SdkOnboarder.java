package com.crashlytics.tools.android.onboard;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.SDKManager;

import java.util.concurrent.CountDownLatch;

/**
 * Makes sure that an SDK is available for the given API key, requesting a download and retrying
 * until one is present.
 */
public class SdkOnboarder {

  private final String _apiKey;

  private final SDKManager _manager;

  /**
   * Counted down when a check finds an SDK or fails with _error. updateBuildSystem waits on it.
   */
  private final CountDownLatch _sdkAvailableLatch = new CountDownLatch(1);

  private volatile Exception _error;

  public SdkOnboarder(String apiKey, SDKManager manager) {
    _apiKey = apiKey;
    _manager = manager;
  }

  public SDKManager getSdkManager() {
    return _manager;
  }

  private final Runnable ensureSdkAvailableRunnable = new Runnable() {
    @Override
    public void run() {

      try {
      SDKManager sdkManager = getSdkManager();
      String apiKey = _apiKey;


        if (sdkManager.isSdkAvailable(apiKey)) {
          DeveloperTools.logD("An SDK is available for the API key. Proceeding with onboarding.");
          _sdkAvailableLatch.countDown();
        } else {
          DeveloperTools.logD("An SDK is not available for the API key. Requesting a download and retrying.");

          // request a download of the SDK
          sdkManager.updateCachedSDK(DeveloperTools.getWebApi(), apiKey);
        
          // wait a second and then run the verification
          Thread.sleep(1000);
          // Each retry starts a new thread after a one-second pause, and this repeats until an SDK
          // is available.
          ensureSdkAvailable();
        }
      } catch (Exception e) {

        // An exception ends the retry chain; updateBuildSystem then throws it as an OnboardException.
        DeveloperTools.logE("Encountered an error while ensuring an SDK is present.", e);
        _error = e;
        _sdkAvailableLatch.countDown();
      }
    }
  };

  private void ensureSdkAvailable() {
    new Thread(ensureSdkAvailableRunnable, "Crashlytics Ensure SDK Present").start();
  }

  public void updateBuildSystem() throws OnboardException {

    ensureSdkAvailable();

    try {
      // Blocks until an SDK is found or a check fails. If interrupted, this logs the interruption
      // and returns normally.
      _sdkAvailableLatch.await();
    } catch (InterruptedException e) {
      DeveloperTools.logE("Crashlytics was interrupted while waiting for an SDK to be available.", e);
    }
    if (_error != null) {
      throw new OnboardException("Crashlytics could not make an SDK available.", _error);
    }
  }
}
