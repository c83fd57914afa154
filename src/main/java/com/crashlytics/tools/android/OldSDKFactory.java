/*
 * Builds SDK wrappers that pass every call through to file- or stream-based SDKs but report
 * version 0.0.0 whatever their manifests say. A comparison like the one in copyCachedSDK therefore
 * sees any cached jar ranked above 0.0.0 as newer.
 */
package com.crashlytics.tools.android;

import java.io.File;
import java.io.InputStream;

public class OldSDKFactory implements SDKFactory {
  
  public PersistedSDK createFromFile (File sdk) {
    return new ForcedOldPersistedSDK(new FileBasedSDK(sdk));
  }
  
  public SDK createFromStream(InputStream currentStream) {
    return new ForcedOldSDK(new StreamBasedSDK(currentStream));
  }

  private static class ForcedOldSDK implements SDK {
    private SDK _parentSDK;
    
    public ForcedOldSDK (SDK parentSDK) {
      _parentSDK = parentSDK;
    }
    
    public boolean exists() {
      return _parentSDK.exists();
    }

    public String toString() {
      return String.format("Old: %s", _parentSDK.toString());
    }

    public String getVersion() {
      // This fixed value ignores the parent's manifest, while exists and getStream still reflect
      // the real parent.
      return "0.0.0";
    }

    public InputStream getStream() {
      return _parentSDK.getStream();
    }
  }

  private static class ForcedOldPersistedSDK implements PersistedSDK {
    private PersistedSDK _parentSDK;

    public ForcedOldPersistedSDK (PersistedSDK parentSDK) {
      _parentSDK = parentSDK;
    }

    public boolean exists() {
      return _parentSDK.exists();
    }

    public String toString() {
      return String.format("Old: %s", _parentSDK.toString());
    }

    public String getVersion() {
      return "0.0.0";
    }

    public InputStream getStream() {
      return _parentSDK.getStream();
    }

    public void replaceWith(SDK sdk) {
      // The write goes to the real parent file, yet getVersion here keeps returning 0.0.0 after
      // the replacement.
      _parentSDK.replaceWith(sdk);
    }

    public File getLocation() {
      return _parentSDK.getLocation();
    }
  }
}
