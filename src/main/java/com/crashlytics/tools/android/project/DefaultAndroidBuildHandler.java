package com.crashlytics.tools.android.project;

import com.crashlytics.api.WebApi;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.utils.NumberUtils;

import java.io.IOException;
import java.util.Properties;
import java.util.UUID;

public class DefaultAndroidBuildHandler implements AndroidBuildHandler {
    /** Used when the manifest has no version code or version name. */
    public static final String DEFAULT_VERSION_CODE = "0";
    public static final String DEFAULT_VERSION_NAME = "0.0";

    private WebApi _api;

    protected final AndroidProject _project;

    private final BuildIdManager _buildIdManager;
    private final BuildSecretMaintainer _buildSecretMaintainer;
    private final BuildPropertiesManager _buildPropertiesManager;

    /**
     * Builds all collaborators from the project, including the secret and properties managers even
     * when beta distribution is off.
     */
    public DefaultAndroidBuildHandler(WebApi api, AndroidProject androidProject) {
        this(api, androidProject,
                XmlBuildIdManager.createManager(androidProject.getResourceFile()),
                new BuildSecretMaintainer(api, androidProject.getApiKey(),
                        androidProject.getBuildSecret(), androidProject.getPropertiesPath()),
                new AssetsBuildPropertiesManager(androidProject.getAssetsDir()));
    }

    /**
     * Creates a DefaultAndroidBuildHandler.
     * 
     * @param api The WebApi object to use in notifying the web tools about build events.
     * @param project The AndroidProject for this build.
     * @param buildIdManager Reads and writes build IDs from storage.
     * @param buildSecretMaintainer Retrieves and stores the build secret.
     * @param buildPropertiesManager Writes and removes the build properties.
     */
    public DefaultAndroidBuildHandler(WebApi api, AndroidProject project, BuildIdManager buildIdManager,
            BuildSecretMaintainer buildSecretMaintainer,
            BuildPropertiesManager buildPropertiesManager) {
        _api = api;
        _project = project;
        _buildIdManager = buildIdManager;
        _buildSecretMaintainer = buildSecretMaintainer;
        _buildPropertiesManager = buildPropertiesManager;
    }

    @Override
    public ResourceUpdateData updateBuildResources() throws IOException {
        // A new build ID is written on every call, before the beta check and before any step that
        // can fail.
        UUID buildId = _buildIdManager.updateBuildId();
        // Stays empty when beta distribution is off.
        Properties buildProperties = new Properties();

        if (_project.isBetaDistributionEnabled()) {
            // An IOException here aborts before the build properties are written, but after the
            // build ID was updated.
            _buildSecretMaintainer.maintainBuildSecret();

            // Generate build info into assets
            ManifestData manifestData = _project.getManifestData();
            String appName = _project.getApplicationName();
            String packageName = _project.getPackageName();

            // We allow the version code to be null, in which case we override it to "0".
            String versionCode = NumberUtils.toString(manifestData.getVersionCodeOrNull());

            if (versionCode == null || versionCode.isEmpty()) {
                versionCode = DEFAULT_VERSION_CODE;
            }

            // We allow the version name to be null or empty, in which case we override it to "0.0".
            String versionName = manifestData.getVersionName();
            if (versionName == null || versionName.isEmpty()) {
                versionName = DEFAULT_VERSION_NAME;
            }

            // appName and packageName are passed unchecked; only the version values get defaults,
            // e.g. no version gives "0" and "0.0".
            buildProperties = _buildPropertiesManager.updateBuildProperties(buildId.toString(), appName, packageName,
                    versionCode, versionName);
        }

        return new ResourceUpdateData(buildId, buildProperties);
    }

    @Override
    public void cleanBuildResources() {
        _buildIdManager.removeBuildId();

        // Mirrors updateBuildResources: properties exist only for beta builds, while the build ID
        // is always removed.
        if (_project.isBetaDistributionEnabled()) {
            _buildPropertiesManager.removeBuildProperties();
        }
    }

    @Override
    public void notifyBuildEvent() {
        try {
            // Any exception, including a null WebApi or unreadable build ID, is logged and never
            // propagates. The secret is the organization one only if updateBuildResources ran with
            // beta enabled.
            _api.asyncNotifyBuildEvent(_project.getPackageName(), _buildIdManager.getBuildId().toString(),
                    _project.getApiKey(), _buildSecretMaintainer.getBuildSecret(), getDetails());
        } catch (Exception e) {
            DeveloperTools.logD("Crashlytics was unable to note a build event");
        }
    }

    /**
     * Default is null, which results in no details being sent. Subclasses can override this method to send
     * specific details.
     * 
     * @return details to send with the build event, or null
     */
    protected String getDetails() {
        return null;
    }
}
