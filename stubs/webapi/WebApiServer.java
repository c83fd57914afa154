// Stand-in for the remote web API that RestfulWebApi talks to (see the class comment below).
package stubs.webapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Stand-in for the remote web API that RestfulWebApi talks to. It listens on 127.0.0.1 only, keeps
 * its state in memory, seeded from a JSON file (users, organizations, apps, issues, sdk, kits), and
 * computes every answer from that state and the request. One line is printed for each request:
 * method, path, status and what was stored or changed.
 *
 * Usage: java -cp devtools.jar stubs.webapi.WebApiServer PORT SEED_JSON
 */
@SuppressWarnings("unchecked")
public class WebApiServer {

    private static final String ACCESS_TOKEN_HEADER = "X-CRASHLYTICS-ACCESS-TOKEN";
    private static final String API_KEY_HEADER = "X-CRASHLYTICS-API-KEY";
    private static final String BUILD_SECRET_HEADER = "X-CRASHLYTICS-BUILD-SECRET";
    private static final String SDK_BUNDLE_ID = "com.crashlytics.android";
    private static final String SPI_APP = "/spi/v1/platforms/android/apps/([^/]+)";

    private final HttpServer _server;
    private final JSONObject _seed;
    private final Map<String, JSONObject> _sessions = new HashMap<String, JSONObject>();
    /** Releases and people (invited testers), each keyed by organization API key and package. */
    private final Map<String, List<JSONObject>> _releases = new HashMap<String, List<JSONObject>>();
    private final Map<String, List<JSONObject>> _people = new HashMap<String, List<JSONObject>>();
    private long _nextId = 1;

    /** What the handler of the current request stored or changed, for the request's log line. */
    private String _note;

    private WebApiServer(int port, File seedJson) throws IOException {
        _seed = (JSONObject) JSONValue.parse(new String(Files.readAllBytes(seedJson.toPath()), StandardCharsets.UTF_8));
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        _server.createContext("/", exchange -> handle(exchange));
        _server.start();
    }

    public static WebApiServer start(int port, File seedJson) throws IOException {
        return new WebApiServer(port, seedJson);
    }

    public int getPort() {
        return _server.getAddress().getPort();
    }

    public void stop() {
        _server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        WebApiServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Web API stand-in listening on http://127.0.0.1:" + server.getPort());
    }

    /** A reply: status, content type and body. */
    private static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static Reply json(int status, Object json) {
        return new Reply(status, "application/json", JSONValue.toJSONString(json).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int status, String message) {
        JSONObject body = new JSONObject();
        body.put("error", message);
        return json(status, body);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        _note = "";
        Reply reply;
        try {
            reply = route(exchange, method, path);
        } catch (RuntimeException e) {
            reply = error(400, "Bad request: " + e);
        }
        String query = exchange.getRequestURI().getRawQuery();
        System.out.println(method + " " + path + (query == null ? "" : "?" + query) + " " + reply.status
                + (_note.isEmpty() ? "" : " " + _note));
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.getResponseHeaders().set("X-Request-Id", UUID.randomUUID().toString());
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    private Reply route(HttpExchange ex, String method, String path) throws IOException {
        Matcher m;
        if (path.equals("/api/v2/session")) {
            return method.equals("POST") ? signIn(ex) : tokenSession(ex);
        }
        if (path.equals("/api/v2/organizations")) {
            JSONObject user = signedInUser(ex);
            return user == null ? error(401, "Unknown access token") : json(200, orgsOf(user));
        }
        if ((m = match("/api/v2/organizations/([^/]+)/platforms/android/apps", path)) != null) {
            return apps(ex, m.group(1));
        }
        if ((m = match("/api/v2/organizations/([^/]+)/apps/([^/]+)/issues", path)) != null) {
            return issues(ex, m.group(1), m.group(2));
        }
        if ((m = match("/api/v2/organizations/([^/]+)/apps/([^/]+)/icon.png", path)) != null) {
            return icon(m.group(1), m.group(2));
        }
        if ((m = match("/api/v2/keys/([^/]+)/platforms/android/sdks/" + Pattern.quote(SDK_BUNDLE_ID), path)) != null) {
            return orgByKey(m.group(1)) == null ? error(401, "Unknown API key") : json(200, sdk(ex));
        }
        if ((m = match("/api/v2/keys/([^/]+)/platforms/([^/]+)/integrations/([^/]+)", path)) != null) {
            return integration(ex, m.group(1), m.group(2), m.group(3));
        }
        if ((m = match("/api/v2/keys/([^/]+)/platforms/android/deobs", path)) != null) {
            return mapping(ex, m.group(1));
        }
        if ((m = match("/downloads/([^/]+)/([^/]+)/sdk.jar", path)) != null) {
            return jar(m.group(1), m.group(2));
        }
        if (path.equals("/downloads/" + SDK_BUNDLE_ID + "/release_notes.html")) {
            String notes = (String) sdkSeed().get("release_notes");
            return new Reply(200, "text/html; charset=UTF-8",
                    ("<html><body><p>" + notes + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
        }
        if (path.startsWith("/spi/v1/")) {
            return spi(ex, method, path);
        }
        return error(404, "Unknown path");
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    // ---- seed look-ups

    private List<JSONObject> seedList(String key) {
        return _seed.get(key) == null ? new JSONArray() : (List<JSONObject>) _seed.get(key);
    }

    private JSONObject sdkSeed() {
        return (JSONObject) _seed.get("sdk");
    }

    private JSONObject find(String list, String key, Object value) {
        for (JSONObject o : seedList(list)) {
            if (String.valueOf(o.get(key)).equals(String.valueOf(value))) {
                return o;
            }
        }
        return null;
    }

    /** A new object holding these keys of the source with their values. */
    private static JSONObject copy(JSONObject source, String... keys) {
        JSONObject copy = new JSONObject();
        for (String key : keys) {
            copy.put(key, source.get(key));
        }
        return copy;
    }

    private JSONObject orgByKey(String apiKey) {
        return apiKey == null ? null : find("organizations", "api_key", apiKey);
    }

    // ---- sign-in and the user's organizations, apps and issues

    private Reply signIn(HttpExchange ex) throws IOException {
        JSONObject request = (JSONObject) JSONValue.parse(new String(body(ex), StandardCharsets.UTF_8));
        JSONObject user = find("users", "email", request.get("email"));
        if (user == null || !String.valueOf(user.get("password")).equals(request.get("password"))) {
            _note = "sign-in refused for " + request.get("email");
            return error(401, "Wrong email or password");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        _sessions.put(token, user);
        _note = "token issued to " + user.get("email");
        return json(200, session(user, token));
    }

    private Reply tokenSession(HttpExchange ex) {
        List<String> tokens = ex.getRequestHeaders().get(ACCESS_TOKEN_HEADER);
        // The last token wins: a token sign-in sends its token after the current session's one.
        String token = tokens == null ? null : tokens.get(tokens.size() - 1);
        JSONObject user = token == null ? null : _sessions.get(token);
        return user == null ? error(401, "Unknown access token") : json(200, session(user, token));
    }

    private JSONObject session(JSONObject user, String token) {
        JSONObject session = new JSONObject();
        session.put("email", user.get("email"));
        session.put("name", user.get("name"));
        session.put("token", token);
        session.put("organizations", orgsOf(user));
        return session;
    }

    private JSONObject signedInUser(HttpExchange ex) {
        String token = ex.getRequestHeaders().getFirst(ACCESS_TOKEN_HEADER);
        return token == null ? null : _sessions.get(token);
    }

    private JSONArray orgsOf(JSONObject user) {
        JSONArray orgs = new JSONArray();
        for (Object orgId : (List<Object>) user.get("organization_ids")) {
            JSONObject seedOrg = find("organizations", "id", orgId);
            JSONObject org = copy(seedOrg, "id", "alias", "name", "api_key", "build_secret");
            JSONObject counts = new JSONObject();
            for (JSONObject app : seedList("apps")) {
                if (orgId.equals(app.get("organization"))) {
                    Long count = (Long) counts.get(app.get("platform"));
                    counts.put(app.get("platform"), count == null ? 1L : count + 1);
                }
            }
            org.put("apps_counts", counts);
            orgs.add(org);
        }
        return orgs;
    }

    /** The seed organization with this id when the signed-in user belongs to it, else null. */
    private JSONObject userOrg(HttpExchange ex, String orgId) {
        JSONObject user = signedInUser(ex);
        return user != null && ((List<Object>) user.get("organization_ids")).contains(orgId)
                ? find("organizations", "id", orgId) : null;
    }

    private Reply apps(HttpExchange ex, String orgId) {
        if (signedInUser(ex) == null) {
            return error(401, "Unknown access token");
        }
        if (userOrg(ex, orgId) == null) {
            return error(404, "Unknown organization");
        }
        JSONArray apps = new JSONArray();
        for (JSONObject seedApp : seedList("apps")) {
            if (orgId.equals(seedApp.get("organization")) && "android".equals(seedApp.get("platform"))) {
                JSONObject app = copy(seedApp, "id", "name", "bundle_identifier", "platform", "status");
                app.put("icon_url", "/api/v2/organizations/" + orgId + "/apps/" + seedApp.get("id") + "/icon.png");
                long unresolved = 0;
                long devices = 0;
                for (JSONObject issue : seedList("issues")) {
                    if (seedApp.get("id").equals(issue.get("app"))) {
                        unresolved++;
                        devices += (Long) issue.get("impacted_devices_count");
                    }
                }
                app.put("unresolved_issues_count", unresolved);
                app.put("impacted_devices_count", devices);
                apps.add(app);
            }
        }
        return json(200, apps);
    }

    private Reply issues(HttpExchange ex, String orgId, String appId) {
        if (signedInUser(ex) == null) {
            return error(401, "Unknown access token");
        }
        JSONObject app = find("apps", "id", appId);
        if (userOrg(ex, orgId) == null || app == null || !orgId.equals(app.get("organization"))) {
            return error(404, "Unknown app");
        }
        String type = query(ex).get("event_type_equals");
        Long eventType = "fatal".equals(type) ? Long.valueOf(1) : "nonfatal".equals(type) ? Long.valueOf(2)
                : type == null ? null : Long.valueOf(type);
        JSONArray issues = new JSONArray();
        for (JSONObject issue : seedList("issues")) {
            if (appId.equals(issue.get("app")) && (eventType == null || eventType.equals(issue.get("event_type")))) {
                JSONObject copy = new JSONObject(issue);
                copy.remove("app");
                issues.add(copy);
            }
        }
        return json(200, issues);
    }

    private Reply icon(String orgId, String appId) throws IOException {
        JSONObject app = find("apps", "id", appId);
        if (app == null || !orgId.equals(app.get("organization"))) {
            return error(404, "Unknown app");
        }
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        // The icon is a flat 16 by 16 square painted in one color, taken from the low 24 bits of
        // the bundle identifier's hash, rather than the app's own icon that a real service would
        // return; the same identifier always gives the same color.
        g.setColor(new Color(app.get("bundle_identifier").hashCode() & 0xffffff));
        g.fillRect(0, 0, 16, 16);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new Reply(200, "image/png", png.toByteArray());
    }

    // ---- SDK, kits, downloads and mappings

    private static String base(HttpExchange ex) {
        return "http://" + ex.getRequestHeaders().getFirst("Host");
    }

    private JSONObject software(HttpExchange ex, String name, String bundleId, String platform, String version,
            String releaseNotes) {
        JSONObject latest = new JSONObject();
        latest.put("download_url", base(ex) + "/downloads/" + bundleId + "/" + version + "/sdk.jar");
        latest.put("release_notes", releaseNotes);
        JSONObject software = new JSONObject();
        software.put("name", name);
        software.put("bundle_identifier", bundleId);
        software.put("platform", platform);
        software.put("latest_version", version);
        software.put("latest", latest);
        return software;
    }

    private JSONObject sdk(HttpExchange ex) {
        return software(ex, "Android SDK", SDK_BUNDLE_ID, "android", (String) sdkSeed().get("latest_version"),
                (String) sdkSeed().get("release_notes"));
    }

    private Reply integration(HttpExchange ex, String apiKey, String platform, String bundleId) {
        if (orgByKey(apiKey) == null) {
            return error(401, "Unknown API key");
        }
        for (JSONObject kit : seedList("kits")) {
            if (bundleId.equals(kit.get("bundle_identifier")) && platform.equals(kit.get("platform"))) {
                return json(200, software(ex, (String) kit.get("name"), bundleId, platform,
                        (String) kit.get("latest_version"), null));
            }
        }
        return error(404, "Unknown kit");
    }

    /** A jar whose manifest section for the bundle holds the version as Specification-Version. */
    private Reply jar(String bundleId, String version) throws IOException {
        JSONObject kit = find("kits", "bundle_identifier", bundleId);
        String latest = SDK_BUNDLE_ID.equals(bundleId) ? (String) sdkSeed().get("latest_version")
                : kit == null ? null : (String) kit.get("latest_version");
        if (!version.equals(latest)) {
            return error(404, "Unknown version");
        }
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        Attributes section = new Attributes();
        section.put(Attributes.Name.SPECIFICATION_VERSION, version);
        manifest.getEntries().put(bundleId.replace('.', '/') + "/", section);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The jar holds only this manifest and no classes, unlike a real SDK download: a client
        // can read the version from the manifest section, but it gets no code.
        new JarOutputStream(bytes, manifest).close();
        return new Reply(200, "application/java-archive", bytes.toByteArray());
    }

    private Reply mapping(HttpExchange ex, String apiKey) throws IOException {
        if (orgByKey(apiKey) == null) {
            return error(401, "Unknown API key");
        }
        Map<String, byte[]> parts = multipart(ex);
        JSONObject mapping = new JSONObject();
        for (String key : new String[] { "build_id", "obfuscator_id", "obfuscator_version", "package_name" }) {
            mapping.put(key, text(parts.get(key)));
        }
        // Only the uploaded file's length is recorded and its bytes are dropped, whereas a real
        // service keeps the uploaded file.
        mapping.put("size", (long) parts.get("deobs").length);
        mapping.put("api_key", apiKey);
        _note = "stored mapping " + mapping;
        return json(201, mapping);
    }

    // ---- beta distribution (/spi/v1/platforms/android/apps/{package}/...)

    private Reply spi(HttpExchange ex, String method, String path) throws IOException {
        Matcher m = match(SPI_APP + "(/.*)", path);
        JSONObject org = orgByKey(ex.getRequestHeaders().getFirst(API_KEY_HEADER));
        if (m == null) {
            return error(404, "Unknown path");
        }
        if (org == null) {
            return error(401, "Unknown API key");
        }
        String secret = ex.getRequestHeaders().getFirst(BUILD_SECRET_HEADER);
        String pkg = m.group(1);
        String rest = m.group(2);
        String scope = org.get("api_key") + "/" + pkg;
        if ((rest.equals("/distributions") || secret != null) && !org.get("build_secret").equals(secret)) {
            return error(403, "Build secret does not match");
        }
        if (rest.equals("/distributions") && method.equals("POST")) {
            return distribution(ex, scope);
        }
        if (rest.equals("/built") && method.equals("POST")) {
            return built(ex, org, pkg);
        }
        boolean knownApp = _releases.containsKey(scope);
        for (JSONObject app : seedList("apps")) {
            knownApp |= org.get("id").equals(app.get("organization")) && pkg.equals(app.get("bundle_identifier"));
        }
        if (!knownApp) {
            return error(404, "Unknown app");
        }
        List<JSONObject> releases = _releases.containsKey(scope) ? _releases.get(scope) : new ArrayList<JSONObject>();
        if (rest.equals("/invitations") && method.equals("POST")) {
            return invitation(ex, scope);
        }
        if (rest.equals("/versions")) {
            return json(200, versions(releases));
        }
        if (rest.equals("/releases_by_display_versions")) {
            JSONObject byDisplay = new JSONObject();
            for (JSONObject release : releases) {
                if (!byDisplay.containsKey(release.get("display_version"))) {
                    byDisplay.put(release.get("display_version"), new JSONArray());
                }
                ((JSONArray) byDisplay.get(release.get("display_version"))).add(listSummary(scope, release));
            }
            return json(200, byDisplay);
        }
        Matcher r = match("/releases/([^/]+)(/.*)", rest);
        JSONObject release = null;
        for (JSONObject candidate : releases) {
            if (r != null && r.group(1).equals(candidate.get("instance_identifier"))) {
                release = candidate;
            }
        }
        if (release == null) {
            return error(404, "Unknown release");
        }
        return releaseAction(ex, method, r.group(2), scope, release);
    }

    private Reply releaseAction(HttpExchange ex, String method, String action, String scope, JSONObject release)
            throws IOException {
        Map<String, String> access = (Map<String, String>) release.get("access");
        List<String> testers = (List<String>) release.get("people");
        if (action.equals("/summary")) {
            JSONObject reply = new JSONObject();
            reply.put("summary", singleSummary(scope, release));
            reply.put("authorized_devices", new JSONArray());
            reply.put("entries", entries(scope, testers, testers, access));
            return json(200, reply);
        }
        if (action.equals("/access") && method.equals("GET")) {
            JSONObject summary = copy(release, "instance_identifier", "distributed_at", "display_version", "build_version");
            summary.put("access_enabled_from", "release");
            List<String> everyone = new ArrayList<String>();
            for (JSONObject person : people(scope)) {
                everyone.add(String.valueOf(person.get("invitation_id")));
            }
            JSONObject reply = new JSONObject();
            reply.put("summary", summary);
            reply.put("entries", entries(scope, everyone, testers, access));
            return json(200, reply);
        }
        if ((action.equals("/access/enable") || action.equals("/access/disable")) && method.equals("PUT")) {
            Map<String, List<String>> form = form(ex);
            String value = action.endsWith("enable") ? "enabled" : "disabled";
            for (String id : form.get("invitation_ids[]")) {
                if (person(scope, id) == null) {
                    return error(404, "Unknown invitation " + id);
                }
                access.put(id, value);
            }
            _note = "access " + value + " for invitations " + form.get("invitation_ids[]");
            return json(200, new JSONObject());
        }
        if (action.equals("/testers") && method.equals("PUT")) {
            Map<String, List<String>> form = form(ex);
            List<String> ids = new ArrayList<String>();
            ids.addAll(form.containsKey("tester_ids[]") ? form.get("tester_ids[]") : new ArrayList<String>());
            ids.addAll(form.containsKey("invitation_ids[]") ? form.get("invitation_ids[]") : new ArrayList<String>());
            for (String id : ids) {
                if (person(scope, id) == null) {
                    return error(404, "Unknown tester " + id);
                }
                if (!testers.contains(id)) {
                    testers.add(id);
                }
            }
            release.put("last_activity_at", now());
            _note = "testers of release " + release.get("instance_identifier") + " now " + testers;
            return json(200, new JSONObject());
        }
        if (action.equals("/notes") && method.equals("PUT")) {
            Map<String, List<String>> form = form(ex);
            JSONObject notes = new JSONObject();
            notes.put("format", form.get("release_notes[format]").get(0));
            notes.put("body", form.get("release_notes[body]").get(0));
            release.put("release_notes", notes);
            _note = "notes of release " + release.get("instance_identifier") + " set: " + notes;
            return json(200, new JSONObject());
        }
        if (action.equals("/notes") && method.equals("GET")) {
            JSONObject reply = new JSONObject();
            reply.put("release_notes", release.get("release_notes"));
            return json(200, reply);
        }
        return error(404, "Unknown path");
    }

    private Reply distribution(HttpExchange ex, String scope) throws IOException {
        Map<String, byte[]> parts = multipart(ex);
        JSONObject release = new JSONObject();
        release.put("id", String.valueOf(_nextId++));
        release.put("instance_identifier", text(parts.get("app[instance_identifier]")));
        release.put("display_version", text(parts.get("app[display_version]")));
        release.put("build_version", text(parts.get("app[build_version]")));
        release.put("distributed_at", Long.valueOf(text(parts.get("distribution[built_at]"))));
        // The distributed build's bytes are not kept, only their count, so no tester could
        // download the release from here as they would from a real distribution service.
        release.put("size", (long) parts.get("distribution[file]").length);
        release.put("received_at", now());
        release.put("last_activity_at", now());
        release.put("people", new ArrayList<String>());
        release.put("access", new HashMap<String, String>());
        if (!_releases.containsKey(scope)) {
            _releases.put(scope, new ArrayList<JSONObject>());
        }
        _releases.get(scope).add(release);
        _note = "release " + release.get("instance_identifier") + " (" + release.get("display_version") + " / "
                + release.get("build_version") + ", " + release.get("size") + " bytes) stored for " + scope;
        return json(201, singleSummary(scope, release));
    }

    private Reply built(HttpExchange ex, JSONObject org, String pkg) throws IOException {
        Map<String, byte[]> parts = multipart(ex);
        String changed = "";
        for (JSONObject app : seedList("apps")) {
            if (org.get("id").equals(app.get("organization")) && pkg.equals(app.get("bundle_identifier"))
                    && ("new".equals(app.get("status")) || "configured".equals(app.get("status")))) {
                app.put("status", "built");
                changed = ", app " + app.get("id") + " now built";
            }
        }
        String detail = parts.containsKey("tool_detail") ? " (" + text(parts.get("tool_detail")) + ")" : "";
        _note = "build event for " + text(parts.get("app_name")) + detail + changed;
        return json(202, new JSONObject());
    }

    private Reply invitation(HttpExchange ex, String scope) throws IOException {
        Map<String, List<String>> form = form(ex);
        String email = form.get("email").get(0);
        for (JSONObject person : people(scope)) {
            if (email.equalsIgnoreCase((String) person.get("email"))) {
                return json(200, invitationOf(person));
            }
        }
        JSONObject person = new JSONObject();
        person.put("invitation_id", _nextId++);
        person.put("email", email);
        person.put("name", form.containsKey("name") ? form.get("name").get(0) : null);
        person.put("status", "invited");
        person.put("modified_at", now());
        people(scope).add(person);
        _note = "invitation " + person.get("invitation_id") + " stored for " + email;
        return json(201, invitationOf(person));
    }

    private JSONObject invitationOf(JSONObject person) {
        JSONObject invitation = new JSONObject();
        invitation.put("id", person.get("invitation_id"));
        invitation.put("status", person.get("status"));
        invitation.put("modified_at", person.get("modified_at"));
        invitation.put("email", person.get("email"));
        invitation.put("name", person.get("name"));
        return invitation;
    }

    private List<JSONObject> people(String scope) {
        if (!_people.containsKey(scope)) {
            _people.put(scope, new ArrayList<JSONObject>());
        }
        return _people.get(scope);
    }

    private JSONObject person(String scope, String id) {
        for (JSONObject person : people(scope)) {
            if (id.equals(String.valueOf(person.get("invitation_id")))) {
                return person;
            }
        }
        return null;
    }

    /**
     * The people with these invitation ids as release entries. Nobody has a tester id yet; the
     * testers of the release have access unless it was disabled.
     */
    private JSONArray entries(String scope, List<String> ids, List<String> testers, Map<String, String> access) {
        JSONArray entries = new JSONArray();
        for (String id : ids) {
            JSONObject person = person(scope, id);
            JSONObject entry = new JSONObject();
            entry.put("id", null);
            entry.put("invitation_id", person.get("invitation_id"));
            entry.put("email", person.get("email"));
            entry.put("email_status", "valid");
            entry.put("name", person.get("name"));
            entry.put("overall_status", person.get("status"));
            entry.put("overall_status_modified_at", person.get("modified_at"));
            entry.put("events", new JSONArray());
            entry.put("devices", new JSONArray());
            entry.put("invitation", invitationOf(person));
            entry.put("access", access.containsKey(id) ? access.get(id) : testers.contains(id) ? "enabled" : "disabled");
            entries.add(entry);
        }
        return entries;
    }

    private JSONObject singleSummary(String scope, JSONObject release) {
        JSONObject summary = copy(release, "instance_identifier", "distributed_at", "display_version", "build_version");
        summary.put("tester_count", 0L);
        summary.put("tester_with_install_count", 0L);
        summary.put("open_invitation_count", openInvitations(scope, release));
        return summary;
    }

    private JSONObject listSummary(String scope, JSONObject release) {
        JSONObject version = new JSONObject();
        version.put("display_version", release.get("display_version"));
        version.put("build_version", release.get("build_version"));
        JSONObject summary = new JSONObject();
        summary.put("external_id", release.get("id"));
        summary.put("instance_identifier", release.get("instance_identifier"));
        summary.put("tester_count", 0L);
        summary.put("open_invitation_count", openInvitations(scope, release));
        summary.put("received_at", release.get("received_at"));
        summary.put("last_activity_at", release.get("last_activity_at"));
        summary.put("build_version", version);
        return summary;
    }

    private long openInvitations(String scope, JSONObject release) {
        long count = 0;
        for (String id : (List<String>) release.get("people")) {
            count += "invited".equals(person(scope, id).get("status")) ? 1 : 0;
        }
        return count;
    }

    /** One entry per display and build version: its first release time and how many releases it has. */
    private JSONArray versions(List<JSONObject> releases) {
        Map<String, JSONObject> versions = new LinkedHashMap<String, JSONObject>();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (JSONObject release : releases) {
            String key = release.get("display_version") + " (" + release.get("build_version") + ")";
            if (!versions.containsKey(key)) {
                JSONObject version = new JSONObject();
                version.put("major", release.get("display_version"));
                version.put("minor", release.get("build_version"));
                version.put("created_at", format.format(new Date(1000L * (Long) release.get("received_at"))));
                version.put("distribution_count", 0L);
                versions.put(key, version);
            }
            versions.get(key).put("distribution_count", (Long) versions.get(key).get("distribution_count") + 1);
        }
        JSONArray list = new JSONArray();
        list.addAll(versions.values());
        return list;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    // ---- request bodies

    private static byte[] body(HttpExchange ex) throws IOException {
        return ex.getRequestBody().readAllBytes();
    }

    private static String text(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> query = new HashMap<String, String>();
        for (Map.Entry<String, List<String>> e : form(ex.getRequestURI().getRawQuery()).entrySet()) {
            query.put(e.getKey(), e.getValue().get(0));
        }
        return query;
    }

    private static Map<String, List<String>> form(HttpExchange ex) throws IOException {
        return form(new String(body(ex), StandardCharsets.UTF_8));
    }

    /** An application/x-www-form-urlencoded text: each name with its values in order. */
    private static Map<String, List<String>> form(String encoded) {
        Map<String, List<String>> form = new HashMap<String, List<String>>();
        for (String pair : encoded == null || encoded.isEmpty() ? new String[0] : encoded.split("&")) {
            String[] nv = pair.split("=", 2);
            String name = URLDecoder.decode(nv[0], StandardCharsets.UTF_8);
            if (!form.containsKey(name)) {
                form.put(name, new ArrayList<String>());
            }
            form.get(name).add(nv.length > 1 ? URLDecoder.decode(nv[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }

    /** A multipart/form-data body: the bytes of each part by its name. */
    private static Map<String, byte[]> multipart(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!b.find()) {
            throw new IllegalArgumentException("no multipart boundary in " + type);
        }
        // ISO-8859-1 maps each byte to one char, so the parts' bytes come back unchanged.
        String all = new String(body(ex), StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        for (String part : all.split(Pattern.quote("--" + b.group(1)))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headerEnd < 0 || !name.find() || name.start() > headerEnd) {
                continue;
            }
            String content = part.substring(headerEnd + 4, part.length() - 2);
            parts.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }
}
