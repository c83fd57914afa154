package com.crashlytics.tools.android.project;

import com.crashlytics.api.AuthenticationException;
import com.crashlytics.api.Organization;
import com.crashlytics.api.WebApi;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.utils.PropertiesUtils;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * Handles the flow of Crashlytics API interaction regarding build and API secrets. 
 * 
 * Given the returned organization, attempts to retrieve the secret and inject it into the project.
 * 
 * Inserts the secret provided as a fall back if the org secret is unavailable.
 */
public class BuildSecretMaintainer {

    private WebApi _api;
    private String _apiKey;
    /**
     * Starts as the provided fall back and is replaced by the organization secret when one is
     * returned.
     */
    private String _buildSecret;
    private final File _propertiesPath;

    public BuildSecretMaintainer(WebApi webApi, String apiKey, String buildSecret, File propertiesPath) {
        _api = webApi;
        _apiKey = apiKey;
        _buildSecret = buildSecret;
        _propertiesPath = propertiesPath;
    }

    /**
     * Injects the build secret into the associated property file, creating the file if needed.
     * 
     * If the secret can not be written, a debug message is logged.
     * 
     * @throws IOException - If the property file could not be created.
     */
    public void maintainBuildSecret() throws IOException {

        try {
            // A null WebApi skips the lookup and keeps the provided secret; only
            // AuthenticationException from the lookup is absorbed.
            if (_api != null) {
                Organization org = _api.getOrg(_apiKey);
                if (org != null && org.getBuildSecret() != null) {
                    _buildSecret = org.getBuildSecret();
                }
            }
        } catch (AuthenticationException e){
            // Ignored; the provided secret is used instead.
        }

        // If the API did not return a secret, the provided fall back is used.

        if (_buildSecret != null && _propertiesPath != null) {
            // Nothing is written when the secret or path is null. createNewFile is the only source
            // of the declared IOException; injection failures below are just logged.
            if (!_propertiesPath.exists()) {
                _propertiesPath.createNewFile();
            }

            try {
                final Properties props = new Properties();
                props.put("apiSecret", _buildSecret);
                PropertiesUtils
                        .injectPropertyInFile(
                                _propertiesPath,
                                props,
                                "Contains API Secret used to validate your application. Commit to internal source control; avoid making secret public.");
            } catch (IOException e) {
                // Ignored. We'll let the caller know through the log message though.
                DeveloperTools.logD("Crashlytics was unable to inject property into file: " + _propertiesPath);
            }
        }
    }

    /**
     * Reflects the organization secret only after maintainBuildSecret has fetched it.
     */
    public String getBuildSecret() {
        return _buildSecret;
    }
}
