package com.crashlytics.tools.android;

import java.io.InputStream;

/**
 * An SDK that does not exist: it has no version and no stream.
 */
public class EmptySDK implements SDK {

  public String getVersion() {
    return null;
  }

  public InputStream getStream() {
    return null;
  }

  public boolean exists() {
    return false;
  }
}
