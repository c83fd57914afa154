package com.crashlytics.tools.android.onboard;

import java.util.List;

/**
 * Computes the block changes that onboard an Android project's manifest.
 */
public interface AndroidOnboarder {

  /**
   * @param keepExistingApiKey when true, a manifest that already names an API key keeps it;
   *     otherwise its value is replaced by this onboarder's key
   */
  List<CodeChange.BlockChange> getBlockChanges(boolean keepExistingApiKey) throws OnboardException;
}
