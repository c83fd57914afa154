/*
 * Wraps an already open jar stream as an SDK, reading its version from the manifest and handing
 * the same stream out unchanged.
 */
package com.crashlytics.tools.android;

import com.crashlytics.tools.utils.JarUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

public class StreamBasedSDK implements SDK {
  private InputStream _inputStream;
  
  public StreamBasedSDK(InputStream inputStream) {
    _inputStream = inputStream;
  }
  
  public boolean exists() {
    // Presence means only that a stream was given; its contents are not checked.
    return _inputStream != null;
  }
  
  public String toString() {
    return _inputStream == null ? 
      String.format("SDK stream:( empty )") :
      String.format("SDK stream:( %s )", _inputStream.hashCode());
  }
  
  public String getVersion() {
    String version = null;
    
    if (_inputStream != null) {
      JarInputStream jar = null;
      
      try {
        // Opening the JarInputStream reads the manifest from the head of the wrapped stream.
        jar = new JarInputStream(_inputStream);
      } catch (IOException e) {
        DeveloperTools.logW("Crashlytics could not get version information from manifest.", e);
      } finally {
        if (jar != null) {
          try {
            // Closing jar also closes the wrapped stream, so that stream cannot be read again
            // after getVersion.
            jar.close();
          } catch (IOException e) {
            DeveloperTools.logE("Crashlytics could not close manifest jar.", e);
          }
        }
      }
      
      if (jar != null) {
        // The manifest is read when the stream is opened, so it stays available after closing.
        Manifest manifest = jar.getManifest();
        
        if (manifest != null) {
          version = JarUtils.getVersion(manifest, CRASHLYTICS_ATTRIBUTES_KEY);
        }
      }
    }
    
    return version;
  }
  
  public InputStream getStream() {
    return _inputStream;
  }
}
