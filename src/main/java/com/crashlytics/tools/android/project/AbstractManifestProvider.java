package com.crashlytics.tools.android.project;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * This abstract manifest provider does the work of pulling file data and converting it into
 * other types (File, InputStream, ManifestData) so that a subclass can focus on retrieving
 * the manifest String itself.
 */
public abstract class AbstractManifestProvider implements ManifestProvider {

    public ManifestData getManifestData() throws ManifestData.ManifestIOException {
        try {
            // Only getAndroidProject declares IOException; any failure becomes ManifestIOException
            // with a fixed message, and the original exception is not passed on.
            return getAndroidProject().getManifestData();
        } catch (IOException e) {
            throw new ManifestData.ManifestIOException("Crashlytics could not retrieve the "
                    + "manifest data from the android project.");
        }
    }

    public abstract String getManifestString() throws ManifestData.ManifestIOException;

    public InputStream getManifestStream() throws ManifestData.ManifestIOException {
        // Encodes with the platform default charset, so readers of the stream must decode with the
        // same one.
        return new ByteArrayInputStream(this.getManifestString().getBytes());
    }

    public File getManifestFile() throws ManifestData.ManifestIOException {
        try {
            return getAndroidProject().getManifestFile();
        } catch (IOException e) {
            throw new ManifestData.ManifestIOException("Crashlytics could not retrieve the "
                    + "manifest file from the android project.");
        }
    }

    /**
     * Returns the AndroidProject this class retrieves its manifest data from.
     * 
     * @return The AndroidProject for this class.
     */
    protected abstract AndroidProject getAndroidProject() throws IOException;
}
