/*
 * An SDK backed by a location that another SDK can overwrite.
 */
package com.crashlytics.tools.android;

import java.io.File;

public interface PersistedSDK extends SDK {
    File getLocation();
    void replaceWith (SDK replacementSDK);
}
