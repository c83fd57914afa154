/*
 * Holds one application record from the web API, built either from explicit values or from a
 * json-simple JSONObject whose keys are the JSON_ constants below. The JSON constructor casts and
 * converts each field and maps the status text to the Status enum. It then delegates to the
 * validating constructor, so every App has a non-empty bundle id. Identity, hashing and toString
 * all rest on that bundle id, and the icon is fetched over the network on each call rather than
 * stored.
 */
package com.crashlytics.api;

import com.crashlytics.tools.android.DeveloperTools;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

import org.json.simple.JSONObject;

public class App {

    public enum Status {
        ACTIVATED,
        BUILT,
        CONFIGURED,
        NEW,
        DELETED,
        UNKNOWN;
    }
    
    /**
     * Maps status text to a Status regardless of case, e.g. "configured" gives CONFIGURED. Any
     * text with no matching constant, or null (whose toUpperCase throws), is logged and becomes
     * UNKNOWN instead of failing construction.
     */
    private static Status statusFromString(String statusStr) {
        Status status;
        try {
            status = Status.valueOf(statusStr.toUpperCase());
        }
        catch (Exception e) {
            DeveloperTools.logE("Unknown status string: " + statusStr, e);
            status = Status.UNKNOWN;
        }
        return status;
    }

    private static final String JSON_ID = "id";
    private static final String JSON_NAME = "name";
    private static final String JSON_BUNDLE_ID = "bundle_identifier";
    private static final String JSON_PLATFORM = "platform";
    private static final String JSON_ICON64_URL = "icon_url";
    private static final String JSON_IMPACTED_DEVICE_COUNT = "impacted_devices_count";
    private static final String JSON_UNRESOLVED_ISSUE_COUNT = "unresolved_issues_count";
    private static final String JSON_STATUS = "status";
    
    private final String _id;
    private final String _name;
    private final String _bundleId;
    private final String _platform;
    private final String _icon64_url;
    private final int _impactedDeviceCount;
    private final int _unresolvedIssueCount;
    private final Organization _org;
    private final Status _status;
    
    public App (String id, String name, String bundleId,
            String platform, String icon64_url,
            int impactedDeviceCount, int unresolvedIssueCount,
            Organization org, Status status) {
        
        // The bundle id is the identity key for equals and hashCode, so it must be present; the
        // other fields are not checked and may be null.
        if (bundleId == null || bundleId.isEmpty()) {
            throw new IllegalArgumentException("Invalid bundleId: " + bundleId);
        }
        
        _id = id;
        _name = name;
        _bundleId = bundleId;
        _platform = platform;
        _icon64_url = icon64_url;
        _org = org;
        _status = status;
        _impactedDeviceCount = impactedDeviceCount;
        _unresolvedIssueCount = unresolvedIssueCount;
    }
    
    public App (JSONObject json, Organization org) {
        // json-simple parses JSON integers as Long, hence the Long casts; intValue keeps only the
        // low 32 bits, and a missing count key fails with NullPointerException.
        this((String) json.get(JSON_ID),
                (String) json.get(JSON_NAME),
                (String) json.get(JSON_BUNDLE_ID),
                (String) json.get(JSON_PLATFORM),
                (String) json.get(JSON_ICON64_URL),
                ((Long) json.get(JSON_IMPACTED_DEVICE_COUNT)).intValue(),
                ((Long) json.get(JSON_UNRESOLVED_ISSUE_COUNT)).intValue(),
                org,
                statusFromString((String) json.get(JSON_STATUS)));
    }
    
    
    public String getId() {
        return _id;
    }
    public String getName() {
        return _name;
    }
    public String getBundleIdForDisplay() {
        return _bundleId;
    }
    /**
     * Ignores case, unlike equals, which compares bundle ids exactly: "com.A" and "com.a" match
     * here but make two unequal Apps.
     */
    public boolean bundleIdEquals (String bundleId) {
        return _bundleId.equalsIgnoreCase(bundleId);
    }
    
    public String getPlatform() {
        return _platform;
    }
    
    public String getIcon64URL() {
        return _icon64_url;
    }
    
    public int getImpactedDeviceCount() {
        return _impactedDeviceCount;
    }
    
    public int getUnresolvedIssueCount() {
        return _unresolvedIssueCount;
    }
    
    public Organization getOrganization() {
        return _org;
    }
    
    public Status getStatus() {
        return _status;
    }
    
    @Override
    public int hashCode() {
        // Hashes only the bundle id so it stays consistent with equals.
        return _bundleId.hashCode();
    }
    
    @Override
    public boolean equals (Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != this.getClass()) {
            return false;
        }
        else {
            return _bundleId.equals(((App) obj)._bundleId);
        }
    }
    
    @Override
    public String toString() {
        return _bundleId + ":" + _name;
    }
    
    /**
     * Uses the WebAPI to download and return the iconImage for this App.
     * If the download fails, null will be returned instead.
     */
    public BufferedImage getIconImageOrNull() {
        BufferedImage returnIconImage = null;
        String iconURL = getIcon64URL();
        try {
            // The stored URL may be a relative path; anything not starting with "http" (which also
            // covers https) is prefixed with the API base URL.
            if (!iconURL.startsWith("http")) {
                iconURL = DeveloperTools.getWebApi().getBaseApiUrl() + iconURL;
            }
            // ImageIO.read returns null when no reader can decode the data, so null can come back
            // without an exception; a malformed URL is an IOException and is caught below.
            returnIconImage = ImageIO.read(new URL(iconURL));
        }
        catch (IOException e) {
            DeveloperTools.logE("Could not get image from " + iconURL, e);
        }
        return returnIconImage;
    }
}
