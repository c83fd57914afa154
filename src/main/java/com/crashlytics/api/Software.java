/*
 * Describes the latest available release of a software package as reported by the web API.
 * createFromJSON reads name, bundle id, platform and latest version from the top level, and the
 * download URL and release notes from the nested "latest" object. It then hands all six to the
 * constructor. Nothing is validated, so any field may be null; toString combines name, bundle id
 * and latest version for display.
 */
package com.crashlytics.api;

import org.json.simple.JSONObject;

/**
 * An immutable value object representing the state of one of our software products.
 */
public class Software {
    
    public static final String JSON_NAME = "name";
    public static final String JSON_BUNDLE_ID = "bundle_identifier";
    public static final String JSON_PLATFORM = "platform";
    public static final String JSON_LATEST = "latest";
    public static final String JSON_LATEST_VERSION = "latest_version";
    public static final String JSON_DOWNLOAD_URL = "download_url";
    public static final String JSON_RELEASE_NOTES = "release_notes";
    
    private final String _name;
    private final String _bundleId;
    private final String _platform;
    private final String _latestVersion;
    private final String _downloadUrl;
    private final String _releaseNotes;
    
    @SuppressWarnings("unchecked")
    public static Software createFromJSON (JSONObject json) {
        String name = (String) json.get(JSON_NAME);
        String bundleId = (String) json.get(JSON_BUNDLE_ID);
        String platform = (String) json.get(JSON_PLATFORM);
        String latestVersion = (String) json.get(JSON_LATEST_VERSION);
        
        // The nested "latest" object must be present; without it the get calls below throw
        // NullPointerException, while missing string keys just yield null.
        JSONObject latest = ((JSONObject) json.get(JSON_LATEST));
        String downloadUrl = (String) latest.get(JSON_DOWNLOAD_URL);
        String releaseNotes = (String) latest.get(JSON_RELEASE_NOTES);
        
        return new Software(name, bundleId, platform, latestVersion, downloadUrl, releaseNotes);
    }
    

    public Software(String name, String bundleId, String platform, String latestVersion,
            String downloadUrl, String releaseNotes) {
        super();
        _name = name;
        _bundleId = bundleId;
        _platform = platform;
        _latestVersion = latestVersion;
        _downloadUrl = downloadUrl;
        _releaseNotes = releaseNotes;
    }


    public String getName() {
        return _name;
    }

    public String getBundleId() {
        return _bundleId;
    }

    public String getPlatform() {
        return _platform;
    }

    public String getLatestVersion() {
        return _latestVersion;
    }

    public String getDownloadUrl() {
        return _downloadUrl;
    }

    public String getReleaseNotes() {
        return _releaseNotes;
    }
    
    
    
    @Override
    public String toString() {
        // E.g. name "Kit", bundle "com.x.kit" and version "1.2" give "Kit (com.x.kit 1.2)".
        return _name + " (" + _bundleId + " " + _latestVersion + ")";
    }

}
