/*
 * Implements WebApi as an HTTP client of a REST service, using Apache HttpClient for transport and
 * json-simple for bodies. Session, organization, app and issue calls under /api/v2 go through
 * getJSON or postJSON into requestJSON; the build, distribution, tester and release calls under
 * /spi/v1 each build and send their own request. Every request gets the shared headers from
 * applyCommonHeadersTo, which reads the mutable client, tool, environment and user fields. Each
 * request also gets a fresh ProxySettings built from the JVM proxy properties for its URL scheme.
 * Login state is _user plus in-memory caches of organizations, apps and issues, and the user and
 * organization JSON are also written to files that the constructor reads back. Set the user agent
 * and client fields before authenticating, and authenticate before getOrgs, getApps or getIssues,
 * which throw AuthenticationException when a fetch is due and no user is held.
 */
package com.crashlytics.api;

import com.crashlytics.api.ota.AppVersion;
import com.crashlytics.api.ota.AppVersionJsonTransform;
import com.crashlytics.api.ota.Release;
import com.crashlytics.api.ota.ReleaseJsonTransform;
import com.crashlytics.api.ota.ReleaseNotes;
import com.crashlytics.api.ota.ReleaseNotesJsonTransform;
import com.crashlytics.api.ota.ReleaseSummariesJsonTransform;
import com.crashlytics.api.ota.ReleaseSummary;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class RestfulWebApi implements WebApi {

    /**
     * Names of the standard JVM system properties that ProtocolScheme reads to find a proxy for
     * each scheme. Host and user come first, then password and port below. The http.* set applies
     * to http URLs and the https.* set to https URLs.
     */
    private static final String HTTP_PROXY_HOST_PROP = "http.proxyHost";
    private static final String HTTP_PROXY_USER_PROP = "http.proxyUser";
    private static final String HTTPS_PROXY_HOST_PROP = "https.proxyHost";
    private static final String HTTPS_PROXY_USER_PROP = "https.proxyUser";

    private static final String HTTP_PROXY_PASSWORD_PROP = "http.proxyPassword";
    private static final String HTTPS_PROXY_PASSWORD_PROP = "https.proxyPassword";

    private static final String HTTP_PROXY_PORT_PROP = "http.proxyPort";
    private static final String HTTPS_PROXY_PORT_PROP = "https.proxyPort";

    /**
     * Suffix of the cache files under the DeveloperTools data root. Joined with USER_TAG and
     * ORGS_TAG it gives the two file names, User.json and Orgs.json, used by writeJSONToFile,
     * loadFromCache and deleteFileInCache.
     */
    private static final String JSON_FILE_EXTENSION = ".json";

    /**
     * USER_TAG names the file holding the whole login response, and ORGS_TAG names the file
     * holding its organizations array.
     */
    private static final String USER_TAG = "User";
    private static final String ORGS_TAG = "Orgs";

    // HTTP Headers
    private static final String REQUEST_ID_HEADER = "X-Request-Id";
    /**
     * The request id is read back from responses only to tag log lines; the rest of these header
     * names are sent on requests.
     */
    private static final String USER_AGENT_HEADER = "User-Agent";
    private static final String ACCEPT_HEADER = "Accept";
    /**
     * Carries the logged-in user's token, from _user.getToken(). authenticateWithToken also sends
     * it explicitly with the caller's token.
     */
    private static final String ACCESS_TOKEN_HEADER = "X-CRASHLYTICS-ACCESS-TOKEN";
    /**
     * These client identity headers are filled by applyCommonHeadersTo from the setter-backed
     * fields. Each one is sent only when its field is non-null.
     */
    private static final String API_CLIENT_ID = "X-CRASHLYTICS-API-CLIENT-ID";
    private static final String API_CLIENT_TYPE_HEADER = "X-CRASHLYTICS-API-CLIENT-TYPE";
    private static final String API_CLIENT_VERSION_HEADER = "X-CRASHLYTICS-API-CLIENT-VERSION";

    /**
     * Added to every request by applyCommonHeadersTo, with the constant value below.
     */
    private static final String DEV_TOKEN_HEADER = "X-CRASHLYTICS-DEVELOPER-TOKEN";
    private static final String API_CLIENT_BUILD_VERSION = "X-CRASHLYTICS-API-CLIENT-BUILD-VERSION";
    private static final String API_CLIENT_DISPLAY_VERSION = "X-CRASHLYTICS-API-CLIENT-DISPLAY-VERSION";
    private static final String API_OPERATING_SYSTEM_HEADER = "X-CRASHLYTICS-API-OPERATING-SYSTEM";
    private static final String API_ENVIRONMENT_ID_HEADER= "X-CRASHLYTICS-API-ENVIRONMENT-ID";
    private static final String API_ENVIRONMENT_VERSION_HEADER= "X-CRASHLYTICS-API-ENVIRONMENT-VERSION";
    /**
     * Sent by createDistribution always, and by notifyBuildEvent only when a build secret is
     * passed.
     */
    private static final String BUILD_SECRET_HEADER = "X-CRASHLYTICS-BUILD-SECRET";
    /**
     * Per-app key header. The /spi/v1 calls set it from their apiKey argument instead of relying
     * on the logged-in user.
     */
    private static final String API_KEY_HEADER = "X-CRASHLYTICS-API-KEY";

    private static final String DEV_TOKEN = "YOUR_DEVELOPER_TOKEN";

    // JSON Data
    private static final String DISTRIBUTION_ANDROID_APP_TYPE = "android_app";

    // JSON/HTML UTF Strings
    private static final String APPLICATION_JSON = "application/json";
    /**
     * The Accept type used only by downloadFile, which asks for raw bytes instead of JSON.
     */
    private static final String APPLICATION_OCTET_STREAM = "application/octet-stream";
    private static final String TEXT_PLAIN = "text/plain";

    // GET/POST CONTENT INFO
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Part names in the multipart body of notifyBuildEvent. The app name is always present, and
     * the tool detail only when given.
     */
    private static final String APP_NAME_POST_PART = "app_name";
    private static final String TOOL_DETAIL_POST_PART = "tool_detail";
    /**
     * Values for the event_type_equals query parameter. getIssues(App, boolean) fetches both
     * types, fatal first.
     */
    private static final String FATAL_TYPE = "fatal";
    private static final String NONFATAL_TYPE = "nonfatal";
    /**
     * Fixed arch value of the single slice that createDistribution describes in its form.
     */
    private static final String DISTRIBUTION_SLICE_JAVA_ARCH = "java";

    // contextual userAgent information
    private String _userAgent;

    /**
     * _clientType and _clientVersion stay null until their setters run. A null field omits its
     * header rather than sending an empty one.
     */
    private String _clientType = null;

    private String _clientVersion = null;

    /**
     * Prefix of every request URL. Paths such as /api/v2/session are appended directly, so a
     * trailing slash here would yield a double slash in each URL.
     */
    private String _baseApiUrl;

    /**
     * _user is the login state: while it is non-null, each request carries its token. The two list
     * caches are refilled on demand and set to null by logout.
     */
    private User _user = null;
    private List<App> _appsCache = null;
    private List<Organization> _orgsCache = null;

    /**
     * Keyed by a two-element list [app, issueType], so lookups depend on List.equals and hashCode,
     * which in turn use App's equals and hashCode and String equality.
     */
    private Map<List<Object>, List<Issue>> _issuesCache;

    /**
     * Tool, OS and environment fields are set by plain unsynchronized setters.
     * applyCommonHeadersTo reads them each time a request is built, so a change applies to later
     * requests.
     */
    private String _toolId = null;
    private String _toolVersion = null;
    private String _operatingSystem = null;

    private String _environmentId = null;
    private String _environmentVersion = null;

    /**
     * Initialize web API with specified base API Url.
     *
     * @param baseApiUrl
     */
    public RestfulWebApi(String baseApiUrl) {
        // Stored as given; every URL in the class is formed by string concatenation onto this
        // value.
        _baseApiUrl = baseApiUrl;
        _issuesCache = new HashMap<List<Object>, List<Issue>>();

        // Runs last in construction. If User.json exists from an earlier authenticateUser, the new
        // instance starts logged in, and _orgsCache is filled from Orgs.json when that file exists
        // as well.
        loadUserFromCache();
    }

    @Override
    public String toString() {
        // Lists the client, tool, OS and environment fields; the user agent and the user's token
        // are left out.
        return " ClientType: " + _clientType + " (" + _clientVersion + ") ToolId: " + _toolId + " (" + _toolVersion + ") Operating System: " + _operatingSystem + " Environment: " + _environmentId + " (" + _environmentVersion + ")";
    }

    /**
     * Create a web API for a Crashlytics web service and return it.
     *
     * You may consider setting a user agent for the specific client with
     * setUserAgent(String).
     */
    public RestfulWebApi() {
        // Delegates with the default service base URL, so every request goes over https unless
        // another base is passed to the other constructor.
        this("https://api.crashlytics.com");
    }

    /**
     * Erases any authentication information from the API, ensuring that a further user is logged
     * out.
     */
    @Override
    public final synchronized void logout() {
        setUser(null);
        // Deleting both files keeps the next constructor from restoring this user. File.delete
        // returns false for a missing file and is not checked, so logging out twice is harmless.
        deleteFileInCache(USER_TAG);
        deleteFileInCache(ORGS_TAG);
        // _issuesCache is not reset here. getIssues still refuses to serve it while _user is null,
        // because its user check runs before the cache lookup.
        _appsCache = null;
        _orgsCache = null;

    }

    /**
     * Set the user agent that will be submitted with each request during this execution of the codebase.
     * If called again, the user agent in effect will change. This will affect all additional requests.
     * Minimally, this should be used before calling authenticateUser(String, String).
     *
     * @param userAgent
     */
    @Override
    public synchronized void setUserAgent(String userAgent) {
        _userAgent = userAgent;
    }

    @Override
    public synchronized void setClientType(String clientType) {
        _clientType = clientType;
    }

    @Override
    public synchronized void setClientVersion(String clientVersion) {
        _clientVersion = clientVersion;
    }

    /**
     * Sets the email and password and attempts to authenticate a user. Any objects previously
     * retrieved from this API are no longer valid.
     *
     * @param email
     * @param password
     * @return
     */
    @Override
    public final synchronized User authenticateUser(final String email, final String password) throws IOException {
        // Logout!
        logout();

        // Now make our request.
        JSONObject request = new JSONObject();
        // The credentials go in a JSON body. No token header is sent, because logout just cleared
        // _user.
        request.put("email", email);
        request.put("password", password);

        String urlStr = this.getBaseApiUrl() + "/api/v2/session";

        JSONObject response = null;

        try {
            // A 401 or 403 becomes AuthenticationException, which is caught below and leaves
            // response null. Any other non-2xx status also makes requestJSON return null, so both
            // cases end as failed logins. Network failures still propagate as IOException.
            response = (JSONObject) postJSON(urlStr, request);
        } catch (AuthenticationException e) {
            // AuthenticationException in this case means that the user dropped the wrong credentials.
        }

        if (response != null) {
            // The whole response is written to User.json, so loadUserFromCache can rebuild an
            // equal User in a later instance without a request.
            setUser(new User(response));

            writeJSONToFile(USER_TAG, response);

            // Organizations come embedded in the login response, so _orgsCache is filled here and
            // a later getOrgs(false) needs no request. A missing array leaves the cache null, and
            // the next getOrgs fetches.
            JSONArray jsonOrgs = (JSONArray) response.get("organizations");

            if (jsonOrgs != null) {
                writeJSONToFile(ORGS_TAG, jsonOrgs);

                _orgsCache = new LinkedList<Organization>();

                for (int i = 0; i < jsonOrgs.size(); i++) {
                    _orgsCache.add(new Organization((JSONObject) jsonOrgs.get(i)));
                }
            }
        }

        // Null after rejected credentials, since logout cleared _user before the request.
        return _user;
    }

    @Override
    public void asyncAuthenticate(final String email, final String password, final ApiCallback callback) {
        // Runs authenticateUser on a new named thread for each call, so callbacks fire on that
        // thread, not the caller's. Any exception, IOException included, goes to
        // onAuthenticateException and suppresses onAuthenticated. A null callback drops the
        // result, though the login state still changes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                User user;
                try {
                    user = authenticateUser(email, password);
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onAuthenticateException(RestfulWebApi.this, e);
                    }
                    return;
                }

                if (callback != null) {
                    callback.onAuthenticated(RestfulWebApi.this, user);
                }
            }
        }, "Crashlytics User Authenticator").start();
    }

    /**
     * Attempts to perform authentication with the supplied token. Any objects previously retrieved from
     * this API prior to reauthentication will now be invalid.
     *
     * @param token
     * @return
     * @throws IOException
     */
    @Override
    public final synchronized User authenticateWithToken(String token) throws IOException {
        // Unlike authenticateUser, this neither logs out first nor writes the cache files. It
        // sends a GET to the same session path, with the caller's token in the access-token
        // header.
        Map<String, String> headerParams = new HashMap<String, String>();
        headerParams.put(ACCESS_TOKEN_HEADER, token);

        String uriStr = this.getBaseApiUrl() + "/api/v2/session";
        URI uri = null;

        try {
            uri = new URI(uriStr);
        } catch (URISyntaxException e) {
            DeveloperTools.logE("bad URI: " + uri, e);
            return null;
        }

        try {
            JSONObject response = (JSONObject) getJSON(uri, headerParams);

            // On a null response, from a non-auth failure status or an unparsable body, _user
            // keeps its previous value, and that value is what gets returned.
            if (response != null) {
                setUser(new User(response));
            }
        } catch (AuthenticationException e) {
            // An authentication failure returns null rather than throwing, and any previous _user
            // is left in place.
            DeveloperTools.logE("Unable to authenticate user.", e);
            return null;
        }

        return _user;
    }

    @Override
    public void asyncAuthenticateWithToken(final String token, final ApiCallback callback) {
        // Same threading and callback rules as asyncAuthenticate, with authenticateWithToken as
        // the call.
        new Thread(new Runnable() {
            @Override
            public void run() {
                User user;
                try {
                    user = authenticateWithToken(token);
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onAuthenticateException(RestfulWebApi.this, e);
                    }
                    return;
                }

                if (callback != null) {
                    callback.onAuthenticated(RestfulWebApi.this, user);
                }
            }
        }, "Crashlytics Tokenized Authenticator").start();
    }

    @Override
    public synchronized List<Organization> getOrgs(boolean clearCache) throws IOException, AuthenticationException {
        // Refetches when the caller asks, or when nothing is cached yet, whether from login, the
        // cache file or an earlier call.
        if (clearCache || _orgsCache == null) {
            // The list is replaced before the user check. A call that throws here or fails below
            // leaves an empty list, and later calls with clearCache false return that empty list
            // without a request.
            _orgsCache = new LinkedList<Organization>();

            if (_user == null) {
                throw new AuthenticationException("Crashlytics could not authenticate user while retrieving organizations.");
            }

            String uriStr = this.getBaseApiUrl() + "/api/v2/organizations";
            URI uri = null;

            try {
                uri = new URI(uriStr);
            } catch (URISyntaxException e) {
                DeveloperTools.logE("bad URI: " + uri, e);
                return null;
            }

            // A 401 or 403 throws. Any other non-2xx status gives null, which keeps the cache
            // empty and leaves Orgs.json as it was.
            JSONArray response = (JSONArray) getJSON(uri, Collections.<String, String>emptyMap());

            if (response != null) {
                for (int i = 0; i < response.size(); i++) {
                    _orgsCache.add(new Organization((JSONObject) response.get(i)));
                }

                // Rewrites Orgs.json, so the next instance starts with this list.
                writeJSONToFile(ORGS_TAG, response);
            }
        }

        // Callers get a read-only view of the current list. A later refresh assigns a new list, so
        // views already handed out keep the old contents.
        return Collections.unmodifiableList(_orgsCache);
    }

    @Override
    public void fetchApps(final ApiCallback callback) {
        // Always forces a full refetch of organizations and apps on a background thread. It
        // reports through onRetrievedApps or onAppException on that thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<App> apps;
                try {
                    apps = getApps(true);
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onAppException(RestfulWebApi.this, e);
                    }
                    return;
                }

                if (callback != null) {
                    callback.onRetrievedApps(RestfulWebApi.this, apps);
                }
            }
        }, "Crashlytics App Fetcher").start();
    }

    @Override
    public List<App> getApps(Organization org, boolean clearCache) throws IOException, AuthenticationException {
        // Filters the cached list with Organization.equals, so the result depends on that method.
        // It returns a fresh modifiable list, empty when no app matches.
        List<App> allApps = getApps(clearCache);
        List<App> orgApps = new LinkedList<App>();
        for (App app : allApps) {
            if (app.getOrganization().equals(org)) {
                orgApps.add(app);
            }
        }
        return orgApps;
    }

    @Override
    public synchronized List<App> getApps(boolean clearCache) throws IOException, AuthenticationException {
        if (clearCache || _appsCache == null) {
            // As in getOrgs, the list is replaced before the user check, so a failure leaves an
            // empty cache.
            _appsCache = new LinkedList<App>();

            if (_user == null) {
                throw new AuthenticationException("Crashlytics could not authenticate user while retrieving apps.");
            }

            // Always refreshes organizations, so an app refresh also rewrites Orgs.json and
            // replaces _orgsCache.
            List<Organization> orgs = getOrgs(true);

            for (Organization org : orgs) {
                // One GET per organization. With two organizations this is two requests, and their
                // apps are appended in organization order.
                String uriStr = this.getBaseApiUrl() + "/api/v2/organizations/" + org.getId() + "/platforms/android/apps";
                URI uri = null;

                try {
                    uri = new URI(uriStr);
                } catch (URISyntaxException e) {
                    DeveloperTools.logE("bad URI: " + uri, e);
                    return null;
                }

                JSONArray response = (JSONArray) getJSON(uri, Collections.<String, String>emptyMap());

                if (response != null) {
                    for (int i = 0; i < response.size(); i++) {
                        App app = new App((JSONObject) response.get(i), org);

                        // Entries whose platform is not android are dropped; the comparison
                        // ignores case, so ANDROID also matches.
                        if (app.getPlatform().equalsIgnoreCase("android")) {
                            _appsCache.add(app);
                        }
                    }
                }
            }
        }

        return Collections.unmodifiableList(_appsCache);
    }

    /**
     * Makes two lookups, fatal then nonfatal, and concatenates them in that order into a new
     * modifiable list. A cache clear happens once, before the fatal lookup, so both lists stay
     * cached.
     */
    @Override
    public synchronized List<Issue> getIssues(App app, boolean clearCache) throws IOException, AuthenticationException {
        List<Issue> allIssues = new LinkedList<Issue>();
        allIssues.addAll(getIssues(app, clearCache, FATAL_TYPE));
        allIssues.addAll(getIssues(app, false, NONFATAL_TYPE));
        return allIssues;
    }

    /**
     * The issue cache is a HashMap keyed by App and issue type, so it depends on App's equals and
     * hashCode.
     */
    private synchronized List<Issue> getIssues(App app, boolean clearCache, String issueType) throws IOException, AuthenticationException {
        if (clearCache) {
            // Clearing replaces the whole map, dropping cached issues of every app and type, not
            // just this one.
            _issuesCache = new HashMap<List<Object>, List<Issue>>();
        }

        if (_user == null) {
            throw new AuthenticationException("Crashlytics could not authenticate user while retrieving issues.");
        }

        // For app A and fatal, the key is [A, fatal]; the nonfatal lookup for A uses [A,
        // nonfatal], a separate entry. So getIssues(A, true) clears once and then fills both.
        List<Object> cacheKey = Arrays.<Object>asList(app, issueType);
        if (!_issuesCache.containsKey(cacheKey)) {
            // The type is appended as the event_type_equals query value. Callers pass one of the
            // two constants, both plain words.
            String uriStr = this.getBaseApiUrl() + "/api/v2/organizations/" + app.getOrganization().getId() + "/apps/" + app.getId() + "/issues?event_type_equals=" + issueType;
            URI uri = null;

            try {
                uri = new URI(uriStr);
            } catch (URISyntaxException e) {
                DeveloperTools.logE("bad URI: " + uri, e);
                return null;
            }

            JSONArray response = (JSONArray) getJSON(uri, Collections.<String, String>emptyMap());
            DeveloperTools.logD("Issue RESPONSE:" + (response == null ? null : response.toJSONString()));

            LinkedList<Issue> issues = new LinkedList<Issue>();

            if (response != null) {
                for (int i = 0; i < response.size(); i++) {
                    // A malformed entry is logged and skipped, so the rest still load. With 10
                    // entries of which 1 fails, 9 are cached.
                    try {
                        issues.add(new Issue((JSONObject)response.get(i), app));
                    } catch (Exception e) {
                        DeveloperTools.logE("Couldn't parse issue", e);
                    }
                }
            }

            DeveloperTools.logD("Issues:" + issues.size());

            // An empty list is cached too, so a non-auth failure status or an empty array is not
            // retried until a call clears the cache.
            _issuesCache.put(cacheKey, issues);
        }

        return _issuesCache.containsKey(cacheKey) ? Collections.unmodifiableList(_issuesCache.get(cacheKey)) : Collections.<Issue>emptyList();
    }

    /**
     * Sends a file to a specified URL over a HTTP connection as a multipart POST, together with the
     * given body parameters and the common request headers.
     *
     * @param url       url to send file
     * @param file      local file to send
     * @param mimeType  the mime-type of the file and of the body parameters
     * @param paramName the name of the parameter for which the contents of the file are sent
     * @return true if a successful (2xx) HTTP status code has been returned.
     */
    @Override
    public boolean sendFile(URL url, File file, String mimeType, String paramName, Map<String, String> bodyParams)
            throws IOException {

        DeveloperTools.logD("POST file: " + file + " to URL: " + url);

        HttpPost httpPost = null;
        try {
            // A URL that cannot be converted to a URI surfaces as an unchecked RuntimeException,
            // not an IOException.
            httpPost = new HttpPost(url.toURI());
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }

        // The same content type labels both the string parts and the file part.
        ContentType mimeContentType = ContentType.create(mimeType);
        applyCommonHeadersTo(httpPost);

        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        // The body parameters are added in the map's iteration order, and the file part comes
        // after all of them.
        for(Map.Entry<String, String> param : bodyParams.entrySet()) {
            builder.addPart(param.getKey(), new StringBody(param.getValue(), mimeContentType));
        }
        builder.addPart(paramName, new FileBody(file, mimeContentType));

        httpPost.setEntity(builder.build());

        // The proxy is chosen from the URL's scheme; an https URL reads https.proxyHost,
        // https.proxyPort, https.proxyUser and https.proxyPassword. A port that is not a number
        // throws IOException before anything is sent.
        ProxySettings settings = ProxySettings.create(ProtocolScheme.getType(url));
        HttpClient client = getClient(settings);
        httpPost.setConfig(settings.getConfig());
        HttpResponse response = client.execute(httpPost);

        final int result = response.getStatusLine().getStatusCode();

        DeveloperTools.logD("POST response: [reqId=" + getRequestId(response) + "] " + result);

        // Only the status is checked; the response body is not read. Unlike requestJSON, a 401 or
        // 403 here just returns false.
        return isSuccess(result);
    }

    @Override
    public boolean downloadFile(URL url, File path) throws IOException {
        HttpGet get = null;
        try {
            get = new HttpGet(url.toURI());
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }

        applyCommonHeadersTo(get);

        // applyCommonHeadersTo sets no Accept header, so this is the only one on the request.
        get.addHeader(ACCEPT_HEADER, APPLICATION_OCTET_STREAM);

        // Determine proxy status.
        ProxySettings settings = ProxySettings.create(ProtocolScheme.getType(url));
        HttpClient client = getClient(settings);
        get.setConfig(settings.getConfig());
        logRequest(get);

        HttpResponse response = client.execute(get);
        int statusCode = response.getStatusLine().getStatusCode();
        logResponse(response, statusCode);

        boolean success = false;
        // Only status 200 writes the file. Other 2xx codes such as 204 return false and leave path
        // untouched.
        if (statusCode == 200) {
            OutputStream out = null;
            try {
                // FileOutputStream creates or truncates path, so an existing file is overwritten.
                // The finally closes the stream even when writeTo fails, and that IOException
                // still propagates.
                out = new FileOutputStream(path);

                response.getEntity().writeTo(out);
                out.flush();

                success = true;
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        }
        return success;
    }

    private void applyCommonHeadersTo(HttpRequestBase request) {
        // addHeader appends, while setHeader replaces any header of that name already on the
        // request. The developer and user tokens are appended; the other fields replace.
        request.addHeader(DEV_TOKEN_HEADER, DEV_TOKEN);
        if (_userAgent != null) {
            request.setHeader(USER_AGENT_HEADER, _userAgent);
        }
        if (_clientType != null) {
            request.setHeader(API_CLIENT_TYPE_HEADER, _clientType);
        }
        if (_clientVersion != null) {
            request.setHeader(API_CLIENT_VERSION_HEADER, _clientVersion);
        }
        if (_user != null) {
            // The logged-in user's token identifies the caller on account calls. With no user,
            // requests go out without it.
            request.addHeader(ACCESS_TOKEN_HEADER, _user.getToken());
        }
        if (_toolId != null) {
            request.setHeader(API_CLIENT_ID, _toolId);
        }
        if (_toolVersion != null) {
            // The single tool version fills both the build-version and display-version headers.
            request.setHeader(API_CLIENT_BUILD_VERSION, _toolVersion);
            request.setHeader(API_CLIENT_DISPLAY_VERSION, _toolVersion);
        }
        if (_operatingSystem != null) {
            request.setHeader(API_OPERATING_SYSTEM_HEADER, _operatingSystem);
        }
        if (_environmentVersion != null) {
            request.setHeader(API_ENVIRONMENT_VERSION_HEADER, _environmentVersion);
        }
        if (_environmentId != null) {
            request.setHeader(API_ENVIRONMENT_ID_HEADER, _environmentId);
        }
    }

    private Object postJSON(String url, JSONObject requestJSON) throws IOException, AuthenticationException {
        // Convenience overload for POSTs that need no extra headers.
        return postJSON(url, requestJSON, Collections.<String, String>emptyMap());
    }

    private Object postJSON(String url, JSONObject requestJSON, Map<String, String> headers) throws IOException,
            AuthenticationException {
        HttpEntityEnclosingRequestBase post = new HttpPost(url);
        // A null body sends the POST with no entity at all.
        if (requestJSON != null) {
            // Serialized to UTF-8 bytes and labelled application/json.
            ByteArrayEntity entity = new ByteArrayEntity(requestJSON.toString().getBytes(UTF_8));
            entity.setContentType(APPLICATION_JSON);
            post.setEntity(entity);
        }

        // requestJSON does not read its requestJSON argument; the body is already attached to the
        // request.
        return requestJSON(post, requestJSON, headers);
    }

    private Object getJSON(URI uri, Map<String, String> headerParams) throws IOException, AuthenticationException {
        // GETs carry no body, so null is passed for the JSON argument.
        HttpGet get = new HttpGet(uri);

        return requestJSON(get, null, headerParams);
    }

    private Object requestJSON(HttpRequestBase request, JSONObject requestJSON, Map<String, String> headerParams) throws IOException, AuthenticationException {
        // The common headers go first, then Accept is forced to JSON, then the caller's headers
        // are appended after both.
        applyCommonHeadersTo(request);
        request.setHeader(ACCEPT_HEADER, APPLICATION_JSON);

        for (Map.Entry<String, String> header : headerParams.entrySet()) {
            // Values are trimmed, so a token read with a trailing newline is sent without it.
            request.addHeader(header.getKey(), header.getValue().trim());
        }

        // Determine proxy status.
        ProxySettings settings = ProxySettings.create(ProtocolScheme.getType(request));
        HttpClient client = getClient(settings);
        request.setConfig(settings.getConfig());
        logRequest(request);

        HttpResponse response = client.execute(request);

        final int result = response.getStatusLine().getStatusCode();
        Object parsed = null;

        // Status handling: 2xx parses the body, 401 and 403 throw, and any other status returns
        // null with the body unread. A 2xx body that is not valid JSON also gives null, since
        // JSONValue.parse returns null on a parse error.
        if (isSuccess(result)) {
            // Decodes the body as UTF-8 and returns whatever json-simple builds, such as a
            // JSONObject or a JSONArray. Callers cast the result to the shape they expect.
            parsed = JSONValue.parse(new InputStreamReader(response.getEntity().getContent(),
                    Charset.forName("UTF8")));
        } else if (result == 401 || result == 403) {
            throw new AuthenticationException("Crashlytics Authentication failed [reqId=" + getRequestId(response) + "] " + result);
        }

        logResponse(response, result, parsed);

        return parsed;
    }

    private void logRequest(HttpRequestBase request) {
        // Logs the URI only; headers are left out of the log.
        DeveloperTools.logD("REQUEST: " + request.getURI());
    }

    private void logResponse(HttpResponse response, int statusCodeResult, Object responseJSON) {
        // The parsed body is included, so account responses appear in the debug log.
        DeveloperTools.logD("RESPONSE: " + statusCodeResult + " [reqId=" + getRequestId(response) + "]; " + responseJSON);
    }

    private void logResponse(HttpResponse response, int statusCodeResult) {
        // Any exception while building the log line is logged instead of thrown, so logging cannot
        // fail a call that already has its response.
        try {
            DeveloperTools.logD("RESPONSE: " + statusCodeResult + " [reqId=" + getRequestId(response) + "]");
        } catch (Exception e) {
            DeveloperTools.logE("Crashlytics experienced an error while logging a response.", e);
        }
    }

    @Override
    public Software getSoftwareIntegration(Organization org, String bundleId, String platform, String version) throws IOException {
        // Resolves the organization's API key and delegates.
        return getSoftwareIntegration(org.getApiKey(), bundleId, platform, version);
    }

    @Override
    public Software getSoftwareIntegration(String apiKey, String bundleId, String platform, String version) throws IOException {
        URI uri = null;
        try {
            // Each argument must already be URI-safe: a space in any of them makes new URI throw,
            // and that error is rethrown unchecked.
            uri = new URI(_baseApiUrl + "/api/v2/keys/" + apiKey + "/platforms/" + platform + "/integrations/" + bundleId + "?current_version=" + version);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }

        JSONObject result = null;
        try {
            // An authentication failure is logged and gives null, the same result as a non-2xx
            // status or an unparsable body. IOException still propagates.
            result = (JSONObject) this.getJSON(uri, Collections.<String, String>emptyMap());
        } catch (AuthenticationException e) {
            DeveloperTools.logW("Unexpected failed authentication", e);
        }

        // The cast above requires a JSON object; a null result skips parsing.
        return (result == null) ? null : Software.createFromJSON(result);
    }

    @Override
    public Software getAndroidSDK(Organization org, String currentVersion) throws IOException {
        // Resolves the organization's API key and delegates.
        return getAndroidSDK(org.getApiKey(), currentVersion);
    }

    @Override
    public Software getAndroidSDK(String apiKey, String currentVersion) throws IOException {
        URI uri = null;
        try {
            // Same rules as getSoftwareIntegration, with the platform and SDK id fixed in the
            // path. The apiKey and version must be URI-safe.
            uri = new URI(_baseApiUrl + "/api/v2/keys/" + apiKey + "/platforms/android/sdks/com.crashlytics.android?current_version=" + currentVersion);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }

        JSONObject result = null;
        try {
            result = (JSONObject) this.getJSON(uri, Collections.<String, String>emptyMap());
        } catch (AuthenticationException e) {
            DeveloperTools.logW("Unexpected failed authentication", e);
        }

        return (result == null) ? null : Software.createFromJSON(result);
    }

    @Override
    public String getBaseApiUrl() {
        return _baseApiUrl;
    }

    @Override
    public User getCurrentUser() {
        return _user;
    }

    private void setUser(User newUser) {
        // Private, so _user changes only through login, token auth, logout and the constructor's
        // cache load.
        _user = newUser;
    }

    private void writeJSONToFile(String tag, JSONObject json) {
        // Both overloads serialize to a UTF-8 JSON string and share the byte writer below.
        writeJSONToFile(tag, json.toJSONString().getBytes(UTF_8));
    }

    private void writeJSONToFile(String tag, JSONArray json) {
        writeJSONToFile(tag, json.toJSONString().getBytes(UTF_8));
    }

    private void writeJSONToFile(String tag, byte[] bytes) {
        // Writes into the data root, replacing any earlier file with the same tag.
        File file = new File(DeveloperTools.CRASHLYTICS_DATA_ROOT.getPath(), tag + JSON_FILE_EXTENSION);

        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(file);
            fos.write(bytes);
            fos.flush();
        } catch (IOException e) {
            // A missing or unwritable directory is only logged, so login still succeeds without a
            // cache file.
            DeveloperTools.logE("Could not write " + file, e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    DeveloperTools.logE("Could not close " + file, e);
                }
            }
        }
    }

    private void loadUserFromCache() {
        // Unparsable content gives null from JSONValue.parse, and the instance stays logged out.
        JSONObject userObject = (JSONObject) loadFromCache(USER_TAG);
        if (userObject != null) {
            User newUser = new User(userObject);

            if (newUser != null) {
                // Organizations load only along with a user; an Orgs.json on its own is ignored.
                JSONArray orgsArray = (JSONArray) loadFromCache(ORGS_TAG);

                if (orgsArray != null) {
                    // During construction _orgsCache is still null, so a fresh list is made here.
                    if (_orgsCache == null) {
                        _orgsCache = new LinkedList<Organization>();
                    }

                    for (int i = 0; i < orgsArray.size(); i++) {
                        _orgsCache.add(new Organization((JSONObject) orgsArray.get(i)));
                    }
                }

                // The user is set last, after the organizations are loaded.
                setUser(newUser);
            }
        }
    }

    private Object loadFromCache(String tag) {
        File file = new File(DeveloperTools.CRASHLYTICS_DATA_ROOT.getPath(), tag + JSON_FILE_EXTENSION);

        if (file.exists()) {
            try {
                // A read error is logged and gives null, as does a missing file, so a damaged
                // cache reads as not logged in.
                String jsonString = FileUtils.fileToString(file);
                return JSONValue.parse(jsonString);
            } catch (IOException e) {
                DeveloperTools.logE("Could not read cache file " + file, e);
            }
        }

        return null;
    }

    private void deleteFileInCache(String tag) {
        File file = new File(DeveloperTools.CRASHLYTICS_DATA_ROOT.getPath(), tag + JSON_FILE_EXTENSION);
        // The boolean result is ignored; deleting a missing file changes nothing.
        file.delete();
    }

    private static String getRequestId(HttpResponse response) {
        final Header requestIdHeader = response.getFirstHeader(REQUEST_ID_HEADER);
        // Returns the literal text null when the header is missing, so log lines always show a
        // value.
        return requestIdHeader == null ? "null" : requestIdHeader.getValue();
    }

    public HttpClient getClient(ProxySettings settings) throws IOException {
        // Public hook around ProxySettings.getClient. Each call builds a new client, so no
        // connection state carries over between requests.
        return settings.getClient();
    }

    /**
     * Maps a URL scheme to the system property names that configure its proxy. Other has no names,
     * so each of its getters returns null and no proxy is used.
     */
    public enum ProtocolScheme {
        HTTP(HTTP_PROXY_HOST_PROP, HTTP_PROXY_USER_PROP, HTTP_PROXY_PASSWORD_PROP, HTTP_PROXY_PORT_PROP),
        HTTPS(HTTPS_PROXY_HOST_PROP, HTTPS_PROXY_USER_PROP, HTTPS_PROXY_PASSWORD_PROP, HTTPS_PROXY_PORT_PROP),
        Other(null, null, null, null);

        private String _proxyHostProp;

        private String _proxyUserProp;

        private String _proxyPasswordProp;

        private String _proxyPortProp;

        ProtocolScheme(String hostProp, String userProp, String passwordProp, String portProp) {
            _proxyHostProp = hostProp;
            _proxyUserProp = userProp;
            _proxyPasswordProp = passwordProp;
            _proxyPortProp = portProp;
        }

        public static ProtocolScheme getType(HttpRequestBase request) {
            // Uses the scheme of the request URI; a relative URI has a null scheme.
            return getType(request.getURI().getScheme());
        }

        public static ProtocolScheme getType(URL url) {
            return getType(url.getProtocol());
        }

        public static ProtocolScheme getType(String protocolString) {
            // Case-insensitive: https and HTTPS both give HTTPS, and any other scheme, such as
            // ftp, gives Other. Needs a non-null scheme string.
            return (protocolString.equalsIgnoreCase("HTTP")) ? HTTP
                    : (protocolString.equalsIgnoreCase("HTTPS")) ? HTTPS : Other;
        }

        public String getHost() {
            // Read from the System properties at call time, so changing a property affects the
            // next request built.
            return (_proxyHostProp == null) ? null : System.getProperty(_proxyHostProp);
        }

        public String getUser() {
            return (_proxyUserProp == null) ? null : System.getProperty(_proxyUserProp);
        }

        public String getPassword() {
            return (_proxyPasswordProp == null) ? null : System.getProperty(_proxyPasswordProp);
        }

        public String getPort() {
            return (_proxyPortProp == null) ? null : System.getProperty(_proxyPortProp);
        }
    }

    /**
     * A snapshot of proxy host, port, user and password taken for one request. The same snapshot
     * configures both the request routing and the client credentials.
     */
    public static class ProxySettings {
        private final String _proxyHost;

        private final Integer _proxyPort;

        private final String _proxyUser;

        private final String _proxyPassword;

        public ProxySettings(String proxyHost, Integer proxyPort, String proxyUser, String proxyPassword) {
            _proxyHost = proxyHost;
            _proxyPort = proxyPort;
            _proxyUser = proxyUser;
            _proxyPassword = proxyPassword;
        }

        public static ProxySettings create(ProtocolScheme scheme) throws IOException {
            String proxyHost = scheme.getHost();
            String proxyUser = scheme.getUser();
            String proxyPassword = scheme.getPassword();
            String proxyPortString = scheme.getPort();

            Integer proxyPort = null;
            // A port such as 8080 parses to 8080. A value that is not a number fails the whole
            // request with IOException, while an absent port just means no proxy.
            if (proxyPortString != null) {
                try {
                    proxyPort = Integer.parseInt(proxyPortString);
                } catch (NumberFormatException e) {
                    throw new IOException("Crashlytics could not read proxy port string.");
                }
            }

            return new ProxySettings(proxyHost, proxyPort, proxyUser, proxyPassword);
        }

        public RequestConfig getConfig() {
            RequestConfig config;
            // A proxy is set only when both host and port exist; a host without a port sends
            // requests directly.
            if (_proxyHost != null && _proxyPort != null) {
                DeveloperTools.logD("Crashlytics using custom proxy settings: " + _proxyHost + ":" + _proxyPort);

                HttpHost proxy = new HttpHost(_proxyHost, _proxyPort);
                config = RequestConfig.custom().setProxy(proxy).build();
            } else {
                config = RequestConfig.DEFAULT;
            }

            return config;
        }

        public HttpClient getClient() throws IOException {
            CloseableHttpClient client;

            // Credentials need all four values. With host and port but no user, getConfig still
            // routes through the proxy, without authenticating to it.
            if (_proxyHost == null || _proxyPort == null || _proxyUser == null || _proxyPassword == null) {
                client = HttpClients.createDefault();
            } else {
                DeveloperTools.logD("Crashlytics using proxy auth:" + _proxyUser);

                CredentialsProvider credsProvider = new BasicCredentialsProvider();
                Credentials credentials = new UsernamePasswordCredentials(_proxyUser, _proxyPassword);
                // The credentials are scoped to the proxy's host and port, so the client offers
                // them only there.
                AuthScope authScope = new AuthScope(_proxyHost, _proxyPort);
                credsProvider.setCredentials(authScope, credentials);

                client = HttpClients.custom().setDefaultCredentialsProvider(credsProvider).build();
            }
            return client;
        }
    }

    @Override
    public boolean createDistribution(String apiKey,
                                      String buildSecret,
                                      AppRelease appRelease,
                                      DistributionData distributionData,
                                      boolean sendNotifications)
            throws AuthenticationException, IOException {
        // Multipart form with nested field names such as app[display_version]. The instance
        // identifier fills both app[instance_identifier] and the uuid of the single java slice.
        // The file part keeps its local file name.
        HttpEntity multipartEntity =
                MultipartEntityBuilder.create()
                        .addPart(
                                "send_notifications",
                                new StringBody(Boolean.toString(sendNotifications),
                                        ContentType.DEFAULT_TEXT))
                        .addPart(
                                "distribution[file]",
                                new FileBody(distributionData.distributionFile,
                                             ContentType.DEFAULT_BINARY,
                                             distributionData.distributionFile.getName()))
                        .addPart(
                                "distribution[built_at]",
                                new StringBody(
                                        Long.toString(distributionData.builtAtSeconds),
                                        ContentType.DEFAULT_TEXT))
                        .addPart(
                                "app[instance_identifier]",
                                new StringBody(appRelease.instanceIdentifier,
                                        ContentType.DEFAULT_TEXT))
                        .addPart(
                                "app[display_version]",
                                new StringBody(appRelease.displayVersion,
                                        ContentType.DEFAULT_TEXT))
                        .addPart(
                                "app[build_version]",
                                new StringBody(appRelease.buildVersion,
                                        ContentType.DEFAULT_TEXT))
                        .addPart(
                                "app[type]",
                                new StringBody(DISTRIBUTION_ANDROID_APP_TYPE,
                                        ContentType.DEFAULT_TEXT))
                        .addPart(
                                "app[slices][][arch]",
                                new StringBody(DISTRIBUTION_SLICE_JAVA_ARCH,
                                        ContentType.DEFAULT_TEXT))
                        .addPart(
                                "app[slices][][uuid]",
                                new StringBody(appRelease.instanceIdentifier,
                                        ContentType.DEFAULT_TEXT))

                        .build();

        // The package name goes into the path as is, and HttpPost(String) rejects a URI that does
        // not parse, so it must be URI-safe.
        String url = _baseApiUrl + "/spi/v1/platforms/android/apps/" +
                appRelease.packageName + "/distributions";
        HttpPost post = new HttpPost(url);

        // Accept, API key and build secret are set first. applyCommonHeadersTo sets none of these
        // names, so they survive it.
        post.setHeader(ACCEPT_HEADER, APPLICATION_JSON);
        post.setHeader(API_KEY_HEADER, apiKey);
        post.setHeader(BUILD_SECRET_HEADER, buildSecret);
        post.setEntity(multipartEntity);

        final ProtocolScheme protocolScheme = ProtocolScheme.getType(post);
        final ProxySettings proxySettings = ProxySettings.create(protocolScheme);
        post.setConfig(proxySettings.getConfig());
        applyCommonHeadersTo(post);
        logRequest(post);
        final HttpClient client = proxySettings.getClient();
        // Only the status is kept; the response body is not parsed.
        final HttpResponse response = client.execute(post);

        final int result = response.getStatusLine().getStatusCode();
        logResponse(response, result);
        return isSuccess(result);
    }

    @Override
    public JSONObject inviteTester(String apiKey,
                                   String appPackageName,
                                   String email,
                                   String name)
            throws AuthenticationException, IOException {

        // Form-encoded body holding email and name, UTF-8.
        List <NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("email", email));
        nameValuePairs.add(new BasicNameValuePair("name", name));

        String url = _baseApiUrl + "/spi/v1/platforms/android/apps/" +
                appPackageName + "/invitations";
        HttpPost post = new HttpPost(url);

        post.setHeader(ACCEPT_HEADER, APPLICATION_JSON);
        post.setHeader(API_KEY_HEADER, apiKey);
        post.setEntity(new UrlEncodedFormEntity(nameValuePairs, UTF_8));

        final ProtocolScheme protocolScheme = ProtocolScheme.getType(post);
        final ProxySettings proxySettings = ProxySettings.create(protocolScheme);
        post.setConfig(proxySettings.getConfig());
        applyCommonHeadersTo(post);
        logRequest(post);
        final HttpClient client = proxySettings.getClient();
        final HttpResponse response = client.execute(post);

        final int result = response.getStatusLine().getStatusCode();
        final JSONObject responseJson;
        // Non-2xx returns null without reading the body. Unlike requestJSON, a 401 or 403 is not
        // turned into AuthenticationException here. A 2xx body that fails to parse also gives
        // null.
        if (isSuccess(result)) {
            final InputStreamReader reader =
                    new InputStreamReader(response.getEntity().getContent(),
                                          UTF_8);
            responseJson = (JSONObject)JSONValue.parse(reader);
            logResponse(response, result, responseJson);
        } else {
            logResponse(response, result);
            responseJson = null;
        }

        return responseJson;
    }

    @Override
    public boolean updateRelease(String apiKey, 
                                 String appPackageName,
                                 String instanceId,
                                 String displayVersion,
                                 String buildVersion,
                                 List<String> testerIds,
                                 List<String> invitationIds,
                                 boolean sendNotifications)
        throws AuthenticationException, IOException {

        List <NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // Tester and invitation ids repeat the array-style names tester_ids[] and
        // invitation_ids[]. Testers [a, b] with no invitations put two tester_ids[] pairs in the
        // body, and an empty list adds nothing.
        nameValuePairs.add(
                new BasicNameValuePair("send_notifications",
                                       Boolean.toString(sendNotifications)));
        nameValuePairs.add(new BasicNameValuePair("app[display_version]",
                                                  displayVersion));
        nameValuePairs.add(new BasicNameValuePair("app[build_version]",
                                                  buildVersion));

        for (String testerId : testerIds) {
            nameValuePairs.add(
                new BasicNameValuePair("tester_ids[]", testerId));
        }
        for (String invitationId : invitationIds) {
            nameValuePairs.add(
                new BasicNameValuePair("invitation_ids[]", invitationId));
        }

        String url = _baseApiUrl + "/spi/v1/platforms/android/apps/" +
            appPackageName + "/releases/" + instanceId + "/testers";
        // A PUT on the release's testers resource, with the form body below.
        HttpPut put = new HttpPut(url);

        put.setHeader(ACCEPT_HEADER, APPLICATION_JSON);
        put.setHeader(API_KEY_HEADER, apiKey);
        put.setEntity(new UrlEncodedFormEntity(nameValuePairs, UTF_8));

        final ProtocolScheme protocolScheme = ProtocolScheme.getType(put);
        final ProxySettings proxySettings = ProxySettings.create(protocolScheme);
        put.setConfig(proxySettings.getConfig());
        applyCommonHeadersTo(put);
        logRequest(put);
        final HttpClient client = proxySettings.getClient();
        final HttpResponse response = client.execute(put);

        final int result = response.getStatusLine().getStatusCode();
        logResponse(response, result);
        return isSuccess(result);
    }

    @Override
    public List<AppVersion> getAppVersions(String apiKey, String appPackageName)
            throws AuthenticationException, IOException {

        String url = _baseApiUrl + "/spi/v1/platforms/android/apps/" +
            appPackageName + "/versions";
        HttpGet get = new HttpGet(url);

        get.setHeader(ACCEPT_HEADER, APPLICATION_JSON);
        get.setHeader(API_KEY_HEADER, apiKey);
        applyCommonHeadersTo(get);

        final ProtocolScheme protocolScheme = ProtocolScheme.getType(get);
        final ProxySettings proxySettings = ProxySettings.create(protocolScheme);
        get.setConfig(proxySettings.getConfig());
        logRequest(get);
        final HttpClient client = proxySettings.getClient();
        final HttpResponse response = client.execute(get);

        final int result = response.getStatusLine().getStatusCode();
        logResponse(response, result);
        // A non-2xx status returns null, as getReleaseSummaries does.
        if (!isSuccess(result)) {
            return null;
        }

        final InputStreamReader reader =
                new InputStreamReader(response.getEntity().getContent(), UTF_8);
        // A 2xx body that fails to parse gives an empty list, not null.
        final JSONArray jsonAppVersions = (JSONArray) JSONValue.parse(reader);

        // Sized to the array when there is one, or 0 otherwise.
        final List<AppVersion> appVersions = new ArrayList<AppVersion>(jsonAppVersions != null ? jsonAppVersions.size() : 0);
        final AppVersionJsonTransform appVersionTransform = new AppVersionJsonTransform();
        if (jsonAppVersions != null) {
            for (Object appVersion : jsonAppVersions) {
                appVersions.add(
                        appVersionTransform.transform((JSONObject)appVersion));
            }
        }

        return appVersions;
    }

    @Override
    public ReleaseNotes getReleaseNotes(String apiKey, 
                                        String appPackageName,
                                        String instanceId,
                                        String displayVersion,
                                        String buildVersion)
        throws AuthenticationException, IOException {

        final List <NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("app[display_version]",
                                                  displayVersion));
        nameValuePairs.add(new BasicNameValuePair("app[build_version]",
                                                  buildVersion));

        // The version pair goes into a form-encoded query string built by URLEncodedUtils, since a
        // GET has no body.
        final String url = _baseApiUrl + "/spi/v1/platforms/android/apps/" +
            appPackageName + "/releases/" + instanceId + "/notes" +
            "?" + URLEncodedUtils.format(nameValuePairs, UTF_8);
        final HttpGet get = new HttpGet(url);

        get.setHeader(ACCEPT_HEADER, APPLICATION_JSON);
        get.setHeader(API_KEY_HEADER, apiKey);

        final ProtocolScheme protocolScheme = ProtocolScheme.getType(get);
        final ProxySettings proxySettings = ProxySettings.create(protocolScheme);
        get.setConfig(proxySettings.getConfig());
        applyCommonHeadersTo(get);
        logRequest(get);

        final HttpClient client = proxySettings.getClient();
        final HttpResponse response = client.execute(get);

        final int result = response.getStatusLine().getStatusCode();
        logResponse(response, result);

        // The body is read for every status. Content that does not parse as JSON gives null, and
        // so does a null return from this method.
        final InputStreamReader reader =
                new InputStreamReader(response.getEntity().getContent(), UTF_8);
        final JSONObject responseJson = (JSONObject)JSONValue.parse(reader);

        return (responseJson != null) ?
            new ReleaseNotesJsonTransform().createReleaseNotesFrom(responseJson) :
            null;
    }

    @Override
    public boolean setReleaseNotes(String apiKey, 
                                   String appPackageName,
                                   String instanceId,
                                   String displayVersion,
                                   String buildVersion,
                                   ReleaseNotes releaseNotes)
        throws AuthenticationException, IOException {

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("app[display_version]",
                                                  displayVersion));
        nameValuePairs.add(new BasicNameValuePair("app[build_version]",
                                                  buildVersion));

        // The format enum's name is lower-cased, so a constant named TEXT would be sent as text.
        nameValuePairs.add(
            new BasicNameValuePair("release_notes[format]",
                                   releaseNotes.getFormat().name().toLowerCase()));
        nameValuePairs.add(
            new BasicNameValuePair("release_notes[body]", releaseNotes.getBody()));

        String url = _baseApiUrl + "/spi/v1/platforms/android/apps/"
                            + appPackageName + "/releases/" + instanceId +
                            "/notes";
        HttpPut put = new HttpPut(url);

        put.setHeader(ACCEPT_HEADER, APPLICATION_JSON);
        put.setHeader(API_KEY_HEADER, apiKey);
        put.setEntity(new UrlEncodedFormEntity(nameValuePairs, UTF_8));

        final ProtocolScheme protocolScheme = ProtocolScheme.getType(put);
        final ProxySettings proxySettings = ProxySettings.create(protocolScheme);
        put.setConfig(proxySettings.getConfig());
        applyCommonHeadersTo(put);
        logRequest(put);
        final HttpClient client = proxySettings.getClient();
        final HttpResponse response = client.execute(put);

        final int result = response.getStatusLine().getStatusCode();
        logResponse(response, result);
        return isSuccess(result);
    }

    @Override
    public Release getRelease(String apiKey,
                              String appPackageName,
                              String instanceId,
                              String displayVersion,
                              String buildVersion) 
            throws AuthenticationException, IOException {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("app[display_version]",
                                                  displayVersion));
        nameValuePairs.add(new BasicNameValuePair("app[build_version]",
                                                  buildVersion));
        // Only this call adds include_disabled=true to the query.
        nameValuePairs.add(new BasicNameValuePair("include_disabled",
                                                  "true"));

        String url = _baseApiUrl + "/spi/v1/platforms/android/apps/" +
            appPackageName + "/releases/" + instanceId + "/summary" +
            "?" + URLEncodedUtils.format(nameValuePairs, UTF_8);
        HttpGet get = new HttpGet(url);

        get.setHeader(ACCEPT_HEADER, APPLICATION_JSON);
        get.setHeader(API_KEY_HEADER, apiKey);

        final ProtocolScheme protocolScheme = ProtocolScheme.getType(get);
        final ProxySettings proxySettings = ProxySettings.create(protocolScheme);
        get.setConfig(proxySettings.getConfig());
        applyCommonHeadersTo(get);
        logRequest(get);
        final HttpClient client = proxySettings.getClient();
        final HttpResponse response = client.execute(get);

        final int result = response.getStatusLine().getStatusCode();
        logResponse(response, result);

        // A non-2xx status or an unparsable body gives null. The finally closes the reader quietly
        // on every path, the early return included.
        if (isSuccess(result)) {
            InputStreamReader reader = null;
            try {
                reader =
                        new InputStreamReader(response.getEntity().getContent(), UTF_8);
                JSONObject releaseSummaryJson = (JSONObject)JSONValue.parse(reader);
                if (releaseSummaryJson != null) {
                    return new ReleaseJsonTransform().createReleaseFrom(releaseSummaryJson);
                } else {
                    DeveloperTools.logW("Release summary JSON failed to parse.", null);
                }
            } finally {
                IOUtils.closeQuietly(reader);
            }
        }

        return null;
    }

    @Override
    public List<ReleaseSummary> getReleaseSummaries(String apiKey,
                                                    String appPackageName) 
            throws AuthenticationException, IOException {
        // Stays null unless a 2xx response parses as a JSON object.
        List<ReleaseSummary> list = null;
        String url = _baseApiUrl + "/spi/v1/platforms/android/apps/" +
                            appPackageName + "/releases_by_display_versions";
        HttpGet get = new HttpGet(url);

        get.setHeader(ACCEPT_HEADER, APPLICATION_JSON);
        get.setHeader(API_KEY_HEADER, apiKey);

        final ProtocolScheme protocolScheme = ProtocolScheme.getType(get);
        final ProxySettings proxySettings = ProxySettings.create(protocolScheme);
        get.setConfig(proxySettings.getConfig());
        applyCommonHeadersTo(get);
        logRequest(get);
        final HttpClient client = proxySettings.getClient();
        final HttpResponse response = client.execute(get);

        final int result = response.getStatusLine().getStatusCode();
        logResponse(response, result);

        if (isSuccess(result)) {
            InputStreamReader reader = null;
            try {
                reader =
                    new InputStreamReader(response.getEntity().getContent(), UTF_8);
                JSONObject releaseSummariesJson = (JSONObject)JSONValue.parse(reader);
                if (releaseSummariesJson != null) {
                    list = new ReleaseSummariesJsonTransform()
                        .createReleaseSummariesFrom(releaseSummariesJson);
                } else {
                    // The parse failure is logged at warning level, and null is returned.
                    DeveloperTools.logW("Release summary JSON failed to parse.", null);
                }
            } finally {
                IOUtils.closeQuietly(reader);
            }
        }

        return list;
    }

    @Override
    public Release getAccessToRelease(String apiKey,
                                        String appPackageName,
                                        String instanceId,
                                        String displayVersion,
                                        String buildVersion)
        throws AuthenticationException, IOException {

        final List <NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("app[display_version]",
                                                  displayVersion));
        nameValuePairs.add(new BasicNameValuePair("app[build_version]",
                                                  buildVersion));

        final String url = _baseApiUrl + "/spi/v1/platforms/android/apps/" +
                                        appPackageName + "/releases/" + instanceId +
                                        "/access" +
                                        "?" + URLEncodedUtils.format(nameValuePairs, UTF_8);
        final HttpGet get = new HttpGet(url);

        get.setHeader(ACCEPT_HEADER, APPLICATION_JSON);
        get.setHeader(API_KEY_HEADER, apiKey);

        final ProtocolScheme protocolScheme = ProtocolScheme.getType(get);
        final ProxySettings proxySettings = ProxySettings.create(protocolScheme);
        get.setConfig(proxySettings.getConfig());
        applyCommonHeadersTo(get);
        logRequest(get);

        final HttpClient client = proxySettings.getClient();
        final HttpResponse response = client.execute(get);

        final int result = response.getStatusLine().getStatusCode();
        logResponse(response, result);

        if (isSuccess(result)) {
            InputStreamReader reader = null;
            try {
                reader = new InputStreamReader(response.getEntity().getContent(), UTF_8);
                final JSONObject releaseJson = (JSONObject) JSONValue.parse(reader);
                if (releaseJson != null) {
                    // Uses the access-specific transform, yielding the same Release type as
                    // getRelease.
                    return new ReleaseJsonTransform().createAccessReleaseFrom(releaseJson);
                } else {
                    DeveloperTools.logW("Release JSON failed to parse.", null);
                }
            } finally {
                IOUtils.closeQuietly(reader);
            }
        }

        return null;
    }

    @Override
    public boolean updateAccess(String apiKey,
                                String appPackageName,
                                String instanceId,
                                String displayVersion,
                                String buildVersion,
                                String invitationId,
                                boolean desiredAccess)
        throws AuthenticationException, IOException {

        final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("app[display_version]",
                                                  displayVersion));
        nameValuePairs.add(new BasicNameValuePair("app[build_version]",
                                                  buildVersion));
        nameValuePairs.add(
            new BasicNameValuePair("invitation_ids[]", invitationId));

        // desiredAccess picks the last path segment: true gives .../access/enable, false gives
        // .../access/disable. One invitation id is sent per call.
        final String url = _baseApiUrl + "/spi/v1/platforms/android/apps/" +
            appPackageName + "/releases/" + instanceId + "/access/" +
            (desiredAccess ? "enable" : "disable");
        final HttpPut put = new HttpPut(url);

        put.setHeader(ACCEPT_HEADER, APPLICATION_JSON);
        put.setHeader(API_KEY_HEADER, apiKey);
        put.setEntity(new UrlEncodedFormEntity(nameValuePairs, UTF_8));

        final ProtocolScheme protocolScheme = ProtocolScheme.getType(put);
        final ProxySettings proxySettings = ProxySettings.create(protocolScheme);
        put.setConfig(proxySettings.getConfig());
        applyCommonHeadersTo(put);
        logRequest(put);
        final HttpClient client = proxySettings.getClient();
        final HttpResponse response = client.execute(put);

        final int result = response.getStatusLine().getStatusCode();
        logResponse(response, result);
        return isSuccess(result);
    }

    private boolean isSuccess(int resultCode) {
        // Half-open 2xx range: 200 and 299 pass, while 199 and 300 fail.
        return resultCode >= 200 && resultCode < 300;
    }

    @Override
    public void asyncNotifyBuildEvent(final String appPackageName, final String instanceId, final String apiKey, final String buildSecretOrNull, final String extraDetailsOrNull) {
        // Fire and forget: no callback exists, and notifyBuildEvent logs its own IOExceptions, so
        // the caller hears nothing back.
        new Thread(new Runnable() {
            @Override
            public void run() {
                notifyBuildEvent(appPackageName, instanceId, apiKey, buildSecretOrNull, extraDetailsOrNull);
            }
        }, "Build Event Notification").start();
    }

    /**
     * The log line records only whether a build secret is present, never the secret itself.
     */
    public void notifyBuildEvent(String appPackageName, String instanceId, String apiKey, String buildSecretOrNull, String extraDetailsOrNull) {
        DeveloperTools.logD("Build Event: " + appPackageName + " ID:" + instanceId + " ApiKey:" + apiKey + " Tool:" + _toolId + " " + _toolVersion + " Extra Details:" + extraDetailsOrNull + " API Secret Null? " + (buildSecretOrNull == null));

        try {
            // Any IOException while building or sending, a bad proxy port included, is caught at
            // the end and logged at debug level only.
            String url = getBaseApiUrl() + "/spi/v1/platforms/android/apps/" + appPackageName + "/built";
            ContentType mimeContentType = ContentType.create(TEXT_PLAIN);
            HttpPost httpPost = new HttpPost(url);

            httpPost.setHeader(ACCEPT_HEADER, APPLICATION_JSON);
            httpPost.setHeader(API_KEY_HEADER, apiKey);

            // The API key header is always set, and the secret header only when a secret is given.
            if (buildSecretOrNull != null) {
                httpPost.setHeader(BUILD_SECRET_HEADER, buildSecretOrNull);
            }

            applyCommonHeadersTo(httpPost);

            MultipartEntityBuilder builder = MultipartEntityBuilder.create();

            // app_name is always sent; tool_detail is added only when extra details exist.
            builder.addPart(APP_NAME_POST_PART, new StringBody(appPackageName, mimeContentType));

            if (extraDetailsOrNull != null) {
                builder.addPart(TOOL_DETAIL_POST_PART, new StringBody(extraDetailsOrNull, mimeContentType));
            }

            httpPost.setEntity(builder.build());

            ProxySettings settings = ProxySettings.create(ProtocolScheme.getType(httpPost));
            HttpClient client = getClient(settings);
            httpPost.setConfig(settings.getConfig());

            logRequest(httpPost);
            HttpResponse response = client.execute(httpPost);

            final int result = response.getStatusLine().getStatusCode();

            // Logs the status only; nothing is returned or thrown for a failure status.
            DeveloperTools.logD("POST response: [reqId=" + getRequestId(response) + "] " + result);
        } catch (IOException e) {
            DeveloperTools.logD("Crashlytics was unable to notify of build event. " + e.getClass() + ": " + e.getMessage());
        }
    }

    @Override
    public void setToolId(String toolId) {
        // The tool and environment setters are unsynchronized. The value takes effect on requests
        // built after the write.
        _toolId = toolId;
    }

    @Override
    public void setToolVersion(String toolVersion) {
        _toolVersion = toolVersion;
    }

    @Override
    public void setOperatingSystem(String os) {
        _operatingSystem = os;
    }

    @Override
    public void setEnvironmentId(String environmentId) {
        _environmentId = environmentId;
    }

    @Override
    public void setEnvironmentVersion(String environmentVersion) {
        _environmentVersion = environmentVersion;
    }

    /**
     * Matches the package name against App.bundleIdEquals and uses the app cache, which may trigger a
     * full fetch on first use. A null package name returns null.
     */
    @Override
    public App getApp(String packageName) throws IOException, AuthenticationException {
        if (packageName != null) {
            for (App app : getApps(false)) {
                // Returns the first match in cache order, which follows organization order from
                // getApps.
                if (app.bundleIdEquals(packageName)) {
                    return app;
                }
            }
        }
        return null;
    }

    @Override
    public Organization getOrg(String apiKey) throws IOException, AuthenticationException {
        // Matches the exact API key, case-sensitive, against the cached organizations, fetching
        // them only when nothing is cached. A null key or no match gives null.
        if (apiKey != null) {
            for (Organization org : getOrgs(false)) {
                if (apiKey.equals(org.getApiKey())) {
                    return org;
                }
            }
        }
        return null;
    }
}
