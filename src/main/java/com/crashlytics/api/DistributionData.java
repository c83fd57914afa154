package com.crashlytics.api;

import java.io.File;

/**
 * The file of a beta distribution and the time it was built, in seconds since the epoch.
 */
public class DistributionData {
    public final File distributionFile;
    public final long builtAtSeconds;

    public DistributionData(File distributionFile, long builtAtSeconds) {
        this.distributionFile = distributionFile;
        this.builtAtSeconds = builtAtSeconds;
    }
}
