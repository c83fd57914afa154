/*
 * Wraps a jar file on disk as an SDK. Its version comes from the jar manifest, its bytes come from
 * a file stream, and replaceWith overwrites the file with another SDK's contents.
 */
package com.crashlytics.tools.android;

import com.crashlytics.tools.utils.FileUtils;
import com.crashlytics.tools.utils.JarUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.Manifest;

public class FileBasedSDK implements PersistedSDK {
  private File _location;
  
  public FileBasedSDK (File location) {
    _location = location;
    
  }
  
  public boolean exists() {
    return _location != null && _location.exists();
  }
  
  public String toString() {
    return _location != null ? 
      String.format("SDK File:( %s )", _location.getAbsolutePath()) :
      String.format("SDK File:( empty )");
  }

  public File getLocation() {
    return _location;
  }
  
  public String getVersion() {
    String version = null;
    
    // A null location or a jar without a manifest both give a null version.
    if (_location != null) {
      Manifest manifest = JarUtils.getMaybeManifest(_location);
      
      if (manifest != null) {
        version = JarUtils.getVersion(manifest, CRASHLYTICS_ATTRIBUTES_KEY);
      }
    }
    
    return version;
  }
  
  public void replaceWith(SDK replacementSDK) {
    if (replacementSDK.exists()) {
      FileOutputStream output = null;

      try {
        // Passing false for append truncates the existing file, so the replacement's bytes
        // overwrite it fully instead of being added to the end.
        output = new FileOutputStream(_location, false);

        FileUtils.redirect(replacementSDK.getStream(), output);

        output.flush();
      } catch (Exception e) {
        DeveloperTools.logE("An error occurred creating the default SDK at " + _location, e);
      } finally {
        closeIfNonNull(output, "SDK Stream");
      }
    } else {
      DeveloperTools.logI("Crashlytics could not replace an SDK with an empty one.");
    }
  }

  private void closeIfNonNull(Closeable closable, String name) {
    if (closable != null) {
      try {
        closable.close();
      } catch (IOException e) {
        DeveloperTools.logE("Could not close " + name, e);
      }
    }
  }

  /**
   * Returns null when the file cannot be opened; the caller owns any non-null stream and must
   * close it.
   */
  public InputStream getStream() {
    FileInputStream input = null;
    
    try {
      input = new FileInputStream(_location);
    } catch (FileNotFoundException e) {
      DeveloperTools.logE("Crashlytics could not create a file stream for an sdk.", e);
    } 
    
    return input;
  }
}
