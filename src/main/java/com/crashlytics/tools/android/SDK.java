/*
 * A common view of an SDK jar: its version, its bytes and whether it is present.
 */
package com.crashlytics.tools.android;

import java.io.InputStream;

public interface SDK {
  public static final String CRASHLYTICS_ATTRIBUTES_KEY = "com/crashlytics/android/";

  public String getVersion();
  public InputStream getStream();
  public boolean exists();
}
