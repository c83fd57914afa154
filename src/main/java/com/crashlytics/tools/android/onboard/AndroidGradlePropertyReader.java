package com.crashlytics.tools.android.onboard;

import com.crashlytics.tools.utils.GradleParser;

import java.util.List;

/**
 * Reads source-set paths from a parsed build.gradle. Each getter returns null when the property is
 * absent.
 */
public class AndroidGradlePropertyReader {

  private static final String[] DEFAULT_MANIFEST_PROPERTY_NAMESPACE = new String[]
          {"android", "sourceSets", "main", "manifest", "srcFile"};
  
  private static final String[] DEFAULT_RES_PROPERTY_NAMESPACE = new String[]
          {"android", "sourceSets", "main", "res", "srcDirs"};
  
  private static final String[] DEFAULT_ASSETS_PROPERTY_NAMESPACE = new String[]
          {"android", "sourceSets", "main", "assets", "srcDirs"};
  
  private static final String[] CRASHLYTICS_RES_OVERRIDE = new String[]
          {"crashlytics", "resPath"};
  
  private final GradleParser _parser;
  
  public AndroidGradlePropertyReader(GradleParser parser) {
    _parser = parser;
  }
  
  /**
   * Looks for an android { sourceSets { main { manifest { srcFile }}}} property and
   * returns the value if found.
   * 
   * @return the relative path to the manifest if found, null otherwise
   */
  public String getManifestPath() {
    return _parser.getStringProperty(DEFAULT_MANIFEST_PROPERTY_NAMESPACE);
  }
  
  /**
   * Looks for an android { sourceSets { main { res { srcDirs }}}} or a
   * crashlytics { resPath } property and returns the path if found.
   * 
   * If not found, returns null.
   * 
   * @return the relative path to the resource folder if found, null otherwise
   */
  public String getResPath() {
    // A crashlytics resPath setting takes precedence over the android source set.
    String overrideResPath = _parser.getStringProperty(CRASHLYTICS_RES_OVERRIDE);
    
    if (overrideResPath == null) {
      List<String> resPath = _parser.getStringListProperty(DEFAULT_RES_PROPERTY_NAMESPACE);
      // Takes the first srcDirs entry. An absent or empty list yields null.
      overrideResPath = (resPath == null || resPath.size() == 0)  ? null : resPath.get(0);
    }
    
    return overrideResPath;
  }

  /**
   * Looks for an android { sourceSets { main { assets { srcDirs }}}} property and
   * returns the last value if found.
   *
   * If not found, returns null.
   *
   * @return the relative path to the assets folder if found, null otherwise
   */
  public String getAssetsPath() {
    List<String> assetsPath = _parser.getStringListProperty(DEFAULT_ASSETS_PROPERTY_NAMESPACE);
    // Unlike getResPath, takes the last srcDirs entry; for ['a', 'b'] this returns 'b'.
    return (assetsPath == null || assetsPath.isEmpty()) ? null : assetsPath.get(assetsPath.size() - 1);
  }
}
