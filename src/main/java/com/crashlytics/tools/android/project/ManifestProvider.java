package com.crashlytics.tools.android.project;

import java.io.File;
import java.io.InputStream;

/**
 * Gives access to an Android project's manifest in the forms the tools need.
 */
public interface ManifestProvider {

    public ManifestData getManifestData() throws ManifestData.ManifestIOException;

    public String getManifestString() throws ManifestData.ManifestIOException;

    public InputStream getManifestStream() throws ManifestData.ManifestIOException;

    public File getManifestFile() throws ManifestData.ManifestIOException;
}
