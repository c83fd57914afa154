package com.crashlytics.api;

/**
 * The identity of one build of an app, as a beta distribution sends it.
 */
public class AppRelease {
    public final String appName;
    public final String packageName;
    public final String instanceIdentifier;
    public final String displayVersion;
    public final String buildVersion;

    public AppRelease(String appName, String packageName, String instanceIdentifier,
            String displayVersion, String buildVersion) {
        this.appName = appName;
        this.packageName = packageName;
        this.instanceIdentifier = instanceIdentifier;
        this.displayVersion = displayVersion;
        this.buildVersion = buildVersion;
    }
}
