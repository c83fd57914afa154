package com.crashlytics.tools.android.project;

import java.util.Properties;
import java.util.UUID;

/**
 * What an update of the build resources produced: the new build ID and the build properties
 * written with it (empty when beta distribution is off).
 */
public class ResourceUpdateData {
    private final UUID _buildId;
    private final Properties _buildProperties;

    public ResourceUpdateData(UUID buildId, Properties buildProperties) {
        _buildId = buildId;
        _buildProperties = buildProperties;
    }

    public UUID getBuildId() {
        return _buildId;
    }
}
