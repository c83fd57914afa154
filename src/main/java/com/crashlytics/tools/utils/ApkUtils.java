/*
 * Reads app release data from an APK, which is a zip archive, in two independent ways.
 * readBuildPropertiesFromApk loads a build-properties asset and maps its keys into an AppRelease.
 * extractAppDataFromApk collects the binary manifest and the .arsc resource table. It parses the
 * manifest for the package, the version code, the version name and the application label, then
 * parses the resource table to resolve the label and the build ID. When the first decoding attempt
 * (UTF-16) fails, it tries again with UTF-8. Warnings and errors go to DeveloperTools with a tag
 * prefix.
 */
package com.crashlytics.tools.utils;

import com.crashlytics.api.AppRelease;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.utils.abx.AbxConstants.AbxFileType;
import com.crashlytics.tools.utils.abx.AbxNode;
import com.crashlytics.tools.utils.abx.AbxParser;
import com.crashlytics.tools.utils.abx.AbxUtils;
import com.crashlytics.tools.utils.abx.StringResourcesMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.util.TextUtils;

/** 
 * Utility class for reading data from Android app archive
 * in order to extract package name, build name and build version 
 * strings.
 */
public class ApkUtils {
  
  public static final boolean DEBUG_LOGGING   = false;
  private static final String TAG             = "[ApkUtils] ";

  /**
   * Returns null when the asset is absent or empty, or when reading fails, because a failure is
   * only logged and leaves the Properties empty. Keys missing from a non-empty asset become null
   * fields of the release.
   */
  public static final AppRelease readBuildPropertiesFromApk(File apkFile) {
    ZipInputStream  zin                 = null;
    Properties      buildProperties     = new Properties();
    
    try {
      zin = new ZipInputStream(new FileInputStream(apkFile));
      ZipEntry ze = null;
      // Stops at the first matching entry. Properties.load reads from zin, which yields only the
      // current entry's bytes.
      while ((ze = zin.getNextEntry()) != null) {
        if (ze.isDirectory()) {
          continue;
        } else {
          String entryName = ze.getName();
          if ("assets/crashlytics-build.properties".equals(entryName)) {
            buildProperties.load(zin);
            break;
          }
        }
      }
    } catch(Exception e) {
      logE("Crashlytics could not find assets/crashlytics-build.properties in the APK.", e);
    } finally {
      // Runs on both the success path and the failure path, so the archive stream is always
      // closed.
      IOUtils.closeQuietly(zin);
    }

    AppRelease toReturn = null;
    if(!buildProperties.isEmpty()) {
      String  appName            = buildProperties.getProperty("app_name");
      String  packageName        = buildProperties.getProperty("package_name");
      String  instanceIdentifier = buildProperties.getProperty("build_id");
      String  displayVersion    = buildProperties.getProperty("version_name");
      String  buildVersion      = buildProperties.getProperty("version_code");
      toReturn = new AppRelease(appName, packageName, instanceIdentifier, displayVersion, buildVersion);
    }
    return toReturn;
  }
  
  /**
   * Most failures log a warning and return null. A release is returned only when the package, both
   * versions, the application label and the build ID are all non-empty.
   */
  public static final AppRelease extractAppDataFromApk(File apk) {

    ZipInputStream zin = null;
    byte[]         manifestBinaryXml  = null;
    byte[]         stringsBinaryXml   = null;

    try {
      zin = new ZipInputStream(new FileInputStream(apk));
      
      ZipEntry ze = null;
      // Every entry is read. If several entries map to one type, the last one read wins: two .arsc
      // files leave the later one in stringsBinaryXml.
      while ((ze = zin.getNextEntry()) != null) {
        AbxFileType fileType = getFileType(ze);
        if (fileType != null) {
          // On a ZipInputStream this reads only to the end of the current entry, not the rest of
          // the archive.
          byte[] data = IOUtils.toByteArray(zin);
          if (fileType == AbxFileType.MANIFEST) {
            manifestBinaryXml = data;
          } else if (fileType == AbxFileType.STRINGS) {
            stringsBinaryXml = data;
          }
        }
      }
    } catch(IOException e) {
      logW("Error opening APK file.", e);
      return null;
    } finally {
      IOUtils.closeQuietly(zin);
    }

    if (manifestBinaryXml == null) {
      logW("Could not find AndroidManifest.xml in APK.", null);
      return null;
    }

    if (stringsBinaryXml == null) {
      logW("Could not find resources file in APK.", null);
      return null;
    }

    AbxNode manifest = null;
    try {
      manifest = new AbxParser(manifestBinaryXml).parseManifest();
      if (manifest == null) {
        logW("AndroidManifest.xml is blank.", null);
        return null;
      }
    } catch (IOException e) {
      logW("Could not parse AndroidManifest.xml file.", e);
      return null;
    }

    String packageName = manifest.getAttribute("package");
    if (TextUtils.isEmpty(packageName)) {
      logW("Could not extract package name from APK.", null);
      return null;
    }

    String buildVersion = manifest.getAttribute("versionCode");
    if (TextUtils.isEmpty(buildVersion)) {
      logW("Could not extract build version from APK.", null);
      return null;
    }

    String displayVersion = manifest.getAttribute("versionName");
    if (TextUtils.isEmpty(displayVersion)) {
      logW("Could not extract display version from APK.", null);
      return null;
    }

    AbxNode applicationNode = null;
    // There is no break, so when several application children exist the last one is used.
    for (AbxNode child : manifest.getChildren()) {
      if ("application".equals(child.getName())) {
        applicationNode = child;
      }
    }
    if (applicationNode == null) {
      logW("Could not find <application> tag in APK manifest file.", null);
      return null;
    }
    
    // getAppNameFrom accepts only a decimal resource ID here. A literal name makes it throw, which
    // leads into the retry path below.
    String appNameOrId          = applicationNode.getAttribute("label");
    if (TextUtils.isEmpty(appNameOrId)) {
      logW("Could not extract application name from APK manifest file.", null);
      return null;
    }
    
    StringResourcesMap stringResources = null;
    try {
      // The first attempt decodes resource strings as UTF-16.
      stringResources = new AbxParser(stringsBinaryXml).parseResourceTable(new Utf16ParseStringStrategy());
      log("Extracted these strings: "+stringResources);
    } catch (IOException e) {
      logW("Could not parse resources file.", e);
      return null;
    }

    try {
      // getAppNameFrom throws IllegalArgumentException for a hard-coded label, a label from
      // another package, or a missing string. The build-ID check below throws the same exception,
      // so all of these cases fall into the UTF-8 retry.
      String appName = getAppNameFrom(appNameOrId, stringResources);
      String instanceIdentifier = stringResources.getStringValue("com.crashlytics.android.build_id");
      if (TextUtils.isEmpty(instanceIdentifier)) {
        logW("Could not find Crashlytics Build ID in resources file.", null);
        throw new IllegalArgumentException();
      }
  
      return new AppRelease(appName, packageName, instanceIdentifier, displayVersion, buildVersion);
    } catch (IllegalArgumentException e) {
      // If we cannot find the Build ID, assume its the UTF-8
      // issue and try again with Utf8 encoding
      try {
        // Reparses the same bytes with a UTF-8 string strategy and repeats the whole lookup, app
        // name included, against the new map.
        stringResources = new AbxParser(stringsBinaryXml).parseResourceTable(new Utf8ParseStringStrategy());
        log("Extracted these strings: "+stringResources);
        
        // A label that getAppNameFrom rejects throws again here. Only IOException is caught in
        // this block, so that exception leaves the method.
        String appName = getAppNameFrom(appNameOrId, stringResources);
        
        String instanceIdentifier = stringResources.getStringValue("com.crashlytics.android.build_id");
        if (TextUtils.isEmpty(instanceIdentifier)) {
          logW("Could not find Crashlytics Build ID in resources file.", null);
          return null;
        }
        return new AppRelease(appName, packageName, instanceIdentifier, displayVersion, buildVersion);
      } catch (IOException ex) {
        logW("Could not parse resources file.", ex);
        return null;
      }
    } 
  }

  /**
   * Turns the label into an int resource ID, requires AbxUtils to accept its package, and looks
   * the string up by that ID. For example, a label of "2131034112" becomes that int and is passed
   * to findStringValueByResId.
   */
  private static String getAppNameFrom(String appName, StringResourcesMap stringResources) {
    try {
      // A non-numeric label, such as a plain app name, throws NumberFormatException, which is
      // rethrown below as IllegalArgumentException.
      int appNameId = Integer.valueOf(appName);

      if (!AbxUtils.verifyPackageIdFromResIdIsDefault(appNameId)) {
        logW("Extracting app name from other than the application's own package is currently not supported.", null);
        throw new IllegalArgumentException();
      }
      
      int appNameIndex = AbxUtils.entryIndexFromResId(appNameId);
      appName = stringResources.findStringValueByResId(appNameId);

      log("appNameOrId: "+appNameId+"; "+appName+"; "+appNameIndex);
      if (TextUtils.isEmpty(appName)) {
        logW("Could not find application name in resources file.", null);
        throw new IllegalArgumentException();
      }
      
      return appName;
    } catch (NumberFormatException nfe) {
      log(TAG + "Encountered hard-coded app name in AndroidManifest.xml: " + appName);
      throw new IllegalArgumentException(nfe);
    }
  }

  /**
   * Only a root entry named exactly AndroidManifest.xml counts as the manifest. Any file ending in
   * .arsc, at any depth, is treated as the resource table.
   */
  private static AbxFileType getFileType(ZipEntry ze) {
    if (!ze.isDirectory()) {
      String filename = ze.getName();
      if (filename.equals("AndroidManifest.xml")) {
        return AbxFileType.MANIFEST;
      } else if (filename.endsWith(".arsc")) {
        return AbxFileType.STRINGS;
      }
    }
    return null;
  }
  
  public static void log(String message) {
  }

  /**
   * Adds the class tag prefix and forwards the message and throwable to DeveloperTools.
   */
  public static void logW(String message, Throwable t) {
    DeveloperTools.logW(TAG+message, t);
  }
  
  public static void logE(String message, Throwable t) {
    DeveloperTools.logE(TAG+message, t);
  }
  
}
