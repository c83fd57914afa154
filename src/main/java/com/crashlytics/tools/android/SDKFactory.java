/*
 * Creates SDK wrappers from either an open stream or a file.
 */
package com.crashlytics.tools.android;

import java.io.File;
import java.io.InputStream;

public interface SDKFactory {
  SDK createFromStream(InputStream currentStream);
  PersistedSDK createFromFile (File sdk);
}
