/*
 * Declares the contract for a client of the remote web API: shared JSON key names,
 * client-identification setters, blocking and callback-based authentication, and queries for
 * organizations, apps, issues, releases and software updates. Organization and User read their
 * JSON fields through the key constants here, and App resolves relative icon paths against
 * getBaseApiUrl. Blocking methods report failures by throwing IOException or
 * AuthenticationException. asyncAuthenticate, asyncAuthenticateWithToken and fetchApps return
 * nothing and hand results to an ApiCallback. Release calls identify an app by API key plus
 * package name, and most add an instance id plus display and build versions.
 */
package com.crashlytics.api;

import com.crashlytics.api.ota.AppVersion;
import com.crashlytics.api.ota.Release;
import com.crashlytics.api.ota.ReleaseNotes;
import com.crashlytics.api.ota.ReleaseSummary;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

public interface WebApi {

    /**
     * JSON Object Keys
     */
    public static final String JSON_ORG_ALIAS = "alias";
    /**
     * Organization(JSONObject) sums every numeric value in the object under this key into its app
     * count.
     */
    public static final String JSON_ORG_APPS_COUNTS = "apps_counts";
    public static final String JSON_ORG_NAME = "name";
    public static final String JSON_ORG_API_KEY = "api_key";
    public static final String JSON_ORG_BUILD_SECRET = "build_secret";
    public static final String JSON_ORG_ID = "id";
    /**
     * The JSON_USER_ keys and JSON_SESSION_TOKEN are what User(JSONObject) reads; the email and
     * token must be non-empty there.
     */
    public static final String JSON_USER_EMAIL = "email";
    public static final String JSON_USER_PASSWORD = "password";
    public static final String JSON_USER_NAME = "name";
    public static final String JSON_SESSION_TOKEN = "token";
    
    /**
     * Same text as PLATFORM_ANDROID below; the two are separate constants, so changing one leaves
     * the other as is.
     */
    public static final String JSON_PLATFORM_ANDROID = "android";

    public static final String JSON_ORGS_ARRAY = "organizations";
    
    public static final String PLATFORM_ANDROID = "android";

    /**
     * Standard media type strings, of the kind sendFile takes as its mimeType argument.
     */
    public static final String MIME_TYPE_JSON = "application/json";
    public static final String MIME_TYPE_ZIP = "application/zip";
    
    public static final String DEFAULT_BASE_API_URL = "https://api.crashlytics.com";

    public static final String URL_SIGNUP = "http://www.crashlytics.com";
    public static final String URL_FORGOT_PW = "http://www.crashlytics.com/accounts/password/new";
    public static final String URL_SECURITY = "http://crash.io/LKHyRj";
    
    /**
     * Status for applications supported within the Web API.
     */
    public enum AppStatus {
        /**
         * Holds only CONFIGURED; App has its own wider Status enum for parsing status text, and
         * the two are not linked.
         */
        CONFIGURED
    }
    
    /**
     * Each stage (authentication, organizations, apps) has one success method and one exception
     * method.
     */
    public interface ApiCallback {
        public void onAuthenticated(WebApi webApi, User user);
        public void onRetrievedOrganizations(WebApi webApi, List<Organization> orgs);
        public void onRetrievedApps(WebApi webApi, List<App> apps);
        public void onAuthenticateException(WebApi webApi, Exception exception);
        public void onOrganizationException(WebApi webApi, Exception exception);
        public void onAppException(WebApi webApi, Exception exception);
    }

    /**
     * Gives empty implementations of every ApiCallback method, so a listener can extend this and
     * override only the callbacks it needs. As a class nested in an interface, it is implicitly
     * public and static.
     */
    public class ApiCallbackAdapter implements ApiCallback {
        public void onAuthenticated(WebApi webApi, User user) { }
        public void onRetrievedOrganizations(WebApi webApi, List<Organization> orgs) { }
        public void onRetrievedApps(WebApi webApi, List<App> apps) { }
        public void onAuthenticateException(WebApi webApi, Exception exception) { }
        public void onOrganizationException(WebApi webApi, Exception exception) { }
        public void onAppException(WebApi webApi, Exception exception) { }
    }
    
    /**
     * URL and MIME
     */
    public abstract String getBaseApiUrl();

    /**
     * Each client-identification setter takes a free-form string; the interface sets no format and
     * no required call order.
     */
    public void setToolId(String id);

    public void setToolVersion(String version);

    public void setEnvironmentId(String id);

    public void setEnvironmentVersion(String version);

    public void setClientType(String type);

    public void setClientVersion(String version);

    public void setUserAgent(String userAgent);

    public void setOperatingSystem(String operatingSystem);

    /**
     * Auth
     */
    public void logout();

    public User getCurrentUser();

    /**
     * Returns nothing, so the outcome can reach the caller only through the listener, whose
     * onAuthenticated and onAuthenticateException methods cover success and failure.
     */
    public void asyncAuthenticate(String email, String password, ApiCallback listener);

    public void asyncAuthenticateWithToken(String token, ApiCallback listener);

    /**
     * Org
     */
    public List<Organization> getOrgs(boolean clearCache) throws IOException, AuthenticationException;

    /**
     * Also void, so app lists or errors can only come back through the listener, whose
     * onRetrievedApps and onAppException fit this stage.
     */
    public void fetchApps(final ApiCallback fetchListener);

    public List<App> getApps(boolean clearCache) throws IOException, AuthenticationException;

    public List<App> getApps(Organization org, boolean clearCache) throws IOException, AuthenticationException;

    /**
     * Apps are identified by bundle id; App.bundleIdEquals compares that id ignoring case, while
     * App.equals compares it exactly.
     */
    public App getApp(String packageName) throws IOException, AuthenticationException;

    /**
     * Both transfer methods return a boolean and may also throw IOException, so a caller must
     * handle both kinds of failure.
     */
    public boolean downloadFile(URL url, File destination) throws IOException;

    public boolean sendFile(URL url, File file, String mimeType, String paramName, Map<String, String> bodyParams)
            throws IOException;

    /**
     * Blocking counterparts of the async authenticators; a User built by its constructor always
     * holds a non-empty email and token.
     */
    public User authenticateUser(String email, String password) throws IOException;

    public User authenticateWithToken(String token) throws IOException;

    /**
     * Takes an API key, the same kind of key that createDistribution and the release methods take.
     */
    public Organization getOrg(String apiKey) throws IOException, AuthenticationException;

    /**
     * apiKey and buildSecret correspond to Organization.getApiKey and getBuildSecret.
     */
    public boolean createDistribution(String apiKey, String buildSecret, AppRelease appRelease,
            DistributionData distributionData, boolean sendNotifications) throws AuthenticationException, IOException;
    
    public List<Issue> getIssues(App app, boolean clearCache) throws IOException, AuthenticationException;

    /**
     * Returns nothing and takes no callback, so a caller learns nothing about success or failure
     * from this call.
     */
    public void asyncNotifyBuildEvent(final String appPackageName, final String instanceId, final String apiKey,
            final String buildSecretOrNull, final String extraDetailsOrNull);

    // OTA Endpoints
    /**
     * Fetch the summaries of all releases for a given app.
     *
     * @return The list of ota release summaries for the application identified by the given organization and app information
     */
    public List<ReleaseSummary> getReleaseSummaries(String apiKey, String appPackageName) throws AuthenticationException, IOException;

    /**
     * Fetches the versions of all releases for a given app.
     *
     * @return The list of ota release versions for the application identified by the given organization and app information
     */
    public List<AppVersion> getAppVersions(String apiKey, String appPackageName) throws AuthenticationException, IOException;

    /**
     * Grabs the current release identified by the organization and application versions.
     */
    public Release getRelease(String apiKey, String appPackageName, String instanceId, String displayVersion,
            String buildVersion) throws AuthenticationException, IOException;

    /**
     * Fetch the access information of a release of a given app.
     */
    public Release getAccessToRelease(String apiKey, String appPackageName, String instanceId, String displayVersion,
            final String buildVersion) throws AuthenticationException, IOException;

    /**
     * Update current access level to a release.
     */
    public boolean updateAccess(String apiKey, String appPackageName, String instanceId, String displayVersion,
            final String buildVersion, final String invitationId, final boolean desiredAccess)
            throws AuthenticationException, IOException;

    /**
     * Update an existing release.
     */
    public boolean updateRelease(String apiKey, String appPackageName, String instanceId, String displayVersion,
            String buildVersion, List<String> testerIds, List<String> invitationIds, boolean sendNotifications)
            throws AuthenticationException, IOException;

    /**
     * Release notes are addressed by the same five values as the other release calls: API key,
     * package name, instance id, display version and build version.
     */
    public boolean setReleaseNotes(String apiKey, String appPackageName, String instanceId,
            String displayVersion, String buildVersion, ReleaseNotes releaseNotes) throws AuthenticationException,
            IOException;

    public ReleaseNotes getReleaseNotes(String apiKey, String appPackageName, String instanceId,
            String displayVersion, String buildVersion) throws AuthenticationException, IOException;

    /**
     * Post a tester invitation.
     *
     * @param email
     *            The tester to add an invite for.
     */
    public JSONObject inviteTester(String apiKey, String appPackageName, String email, String name)
    throws AuthenticationException, IOException;

    /**
     * Returns a Software value, which keeps the latest version as unparsed text.
     */
    public Software getAndroidSDK(String apiKey, String currentVersion)
        throws IOException;

    /**
     * Same as the API-key overload but takes an Organization, which carries its API key.
     */
    public Software getAndroidSDK(Organization org, String currentVersion)
        throws IOException;

    /**
     * Takes the bundle id and platform explicitly; PLATFORM_ANDROID is the constant for the
     * Android platform string.
     */
    public Software getSoftwareIntegration(String apiKey, String bundleId, String platform,
        String version) throws IOException;

    /**
     * Organization overload of the API-key form above.
     */
    public Software getSoftwareIntegration(Organization org, String bundleId, String platform,
        String version) throws IOException;

}
