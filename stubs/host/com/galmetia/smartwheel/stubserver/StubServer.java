// Stands in for the app's cloud web API (the global service lookup, the SWX_APP service the app's
// webapi/api/Swx*Service interfaces call, and the MY_GGR account site), which cannot be had here.
// A small HTTP server on 127.0.0.1 (port chosen at start) with its state in memory, loaded from
// stub-data.json beside this file: users (password hash, mail verified, sub_guid, profile,
// settings), wheels (GUID, BLE name, device key, firmware, owner), firmware releases, model curve,
// EULA texts. Plain JVM code (JDK HttpServer + Gson), run beside Robolectric.
//
//   val server = StubServer.start()            // or start("path/to/stub-data.json")
//   // point the app at it: SharedPreferences "Settings", key "global_login_service" = server.baseUrl
//   ... server.user("rider@example.com").profile, server.reports, ...; server.stop()
//
// Tokens: login answers TokenData; the access token is "x.<Base64(JSON payload)>.y" with sub_guid,
// scope, group (standard Base64 alphabet, as the app decodes it); web calls carry
// "Bearer <access_token>", refreshToken carries "Bearer <refresh_token>" and {oldToken = access}.
//
// Key material, as the stand-in wheel (stubs/host/.../stubwheel/StubWheelKeys.kt) checks it:
// - exchangeTempKey / exchangeResetKey: cipherText1 = hex AES-256-CBC/PKCS7 of the wheel's device
//   key, key = 16 bytes of the wheel GUID hex + 16 bytes of the user's sub_guid hex, IV = the
//   sub_guid bytes (what Utils.extractTempKey / CipherUtil.decrypt reverse: the temp key the app
//   hashes in certification is the device key). cipherText2 = hex AES-256-CBC/PKCS7 of randNumB,
//   key = SHA-256(device key), IV = first 16 bytes of randNumA (randNumA/randNumB = the 32 + 32
//   random bytes of the wheel's 0xB5 reply): the app passes it to the wheel in 1802 (0xB6), and
//   the wheel, knowing its device key and the randoms it gave, checks that it decrypts to randNumB,
//   i.e. that the server that knows its key answered this very exchange.
// - fota/downloadPackage: cipherText1 = Base64 of the image ("SWFW", rev, major, minor, then the
//   body), cipherText2 = Base64 of the 32-byte FOTA key SHA-256(device key || randNumA || randNumB)
//   that the app sends with the image length in 0xBB and the wheel recomputes.
package com.galmetia.smartwheel.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class StubServer {

    public static final String DEFAULT_DATA_FILE = "stubs/host/com/galmetia/smartwheel/stubserver/stub-data.json";
    public static final String APP_PACKAGE = "com.galmetia.smartwheel";
    /** Tokens are still taken this long after expires_in, as the app counts expiry from receipt. */
    private static final long TOKEN_LEEWAY_MS = 60_000L;

    // ---- state (public fields, read by tests under the server's lock or after the app is idle) ----

    public static final class Profile {
        public String firstName = "";
        public String lastName = "";
        public String nickName = "";
        public String email = "";
        public String birthday = "1985-01-01";
        public int gender = 3;
        public float height = 0f;
        public float weight = 0f;
        public String photoUrl = "";
        public int unit = 0;
        public int totalDistance = 0;
    }

    public static final class Settings {
        public int autoLock = -1;
        public int unit = 0;
        public boolean ridingDataConsent = false;
        public boolean personalDataConsent = false;
        public boolean eulaConsent = false;
        public int usingRegion = 1;
        public boolean lockOption = true;
    }

    public static final class User {
        public String email;
        /** Base64 of SHA-512 of the UTF-8 password. */
        public String passwordHash;
        public boolean mailVerified;
        public String subGuid;
        public Profile profile;
        public Settings settings;
    }

    public static final class Wheel {
        public String guid;
        public String bleName;
        /** Hex. */
        public String deviceKey;
        public String firmware;
        /** Owner's email, or null. */
        public String owner;
        public int diameter = 28;
        public boolean pairable = true;
        /** Seconds since the epoch, as the app reads them. */
        public long createdTime;
        public long updatedTime;
    }

    public static final class Firmware {
        public String version;
        public Map<String, String> releaseNote = new HashMap<>();
        public boolean forceUpdate;
        public int size = 4096;
    }

    public static final class ModelCurve {
        public int length = 4096;
        public int[] points = {0, 255};
    }

    public static final class ErrorCode {
        public String user;
        public long timestamp;
        public int errorType;
        public int errorCode;
        public long receivedTime;
    }

    /** A JSONH batch as received (ridingLog or ridingStatus), unpacked into rows. */
    public static final class RidingBatch {
        public String user;
        public long receivedTime;
        public List<Map<String, JsonElement>> rows = new ArrayList<>();
    }

    public static final class Attachment {
        public String field;
        public String fileName;
        public String contentType;
        public byte[] content;
    }

    public static final class Report {
        public String user;
        public int category;
        public String wheelGUID;
        public String description;
        public List<Attachment> logs = new ArrayList<>();
        public List<Attachment> photos = new ArrayList<>();
        public long receivedTime;
    }

    /** What the account site would have mailed (verification and password-reset links). */
    public static final class Mail {
        public String to;
        public String subject;
        public String link;
    }

    private static final class Data {
        int flowEdition = 1;
        long tokenLifetimeSeconds = 3600;
        long refreshLifetimeSeconds = 30L * 24 * 3600;
        String appLatestVersionName = "1.2.1.1.0";
        List<User> users = new ArrayList<>();
        List<Wheel> wheels = new ArrayList<>();
        List<Firmware> firmware = new ArrayList<>();
        ModelCurve modelCurve = new ModelCurve();
        Map<String, String> eula = new HashMap<>();
    }

    private static final class Grant {
        final User user;
        final String accessToken;
        final String refreshToken;
        long accessExpires;
        final long refreshExpires;

        Grant(User user, String accessToken, String refreshToken, long accessExpires, long refreshExpires) {
            this.user = user;
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            this.accessExpires = accessExpires;
            this.refreshExpires = refreshExpires;
        }
    }

    private static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    /** A request that cannot be served: answered with its status and a JSON error. */
    private static final class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private final SecureRandom random = new SecureRandom();
    private final Data data;
    private final Map<String, Grant> byAccess = new HashMap<>();
    private final Map<String, Grant> byRefresh = new HashMap<>();
    private final Map<String, String> verifyTokens = new HashMap<>();
    private final Map<String, String> resetTokens = new HashMap<>();
    private final List<ErrorCode> errorCodes = new ArrayList<>();
    private final List<RidingBatch> ridingLogs = new ArrayList<>();
    private final List<RidingBatch> ridingStatuses = new ArrayList<>();
    private final List<Report> reports = new ArrayList<>();
    private final List<Mail> mails = new ArrayList<>();
    private final HttpServer http;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final String baseUrl;

    private StubServer(Data data) throws IOException {
        this.data = data;
        long now = System.currentTimeMillis();
        for (User u : data.users) {
            if (u.profile == null) u.profile = new Profile();
            if (u.settings == null) u.settings = new Settings();
            if (u.subGuid == null) u.subGuid = randomHex(16);
            u.profile.email = u.email;
        }
        for (Wheel w : data.wheels) {
            w.guid = normalizeGuid(w.guid);
            w.createdTime = now / 1000;
            w.updatedTime = now / 1000;
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    // ---- API for the start example and tests ----

    /** Starts with DEFAULT_DATA_FILE (relative to the working directory, else from the class path). */
    public static StubServer start() throws IOException {
        return start((String) null);
    }

    public static StubServer start(String dataFile) throws IOException {
        File file = new File(dataFile != null ? dataFile : DEFAULT_DATA_FILE);
        if (file.isFile()) {
            try (Reader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                return new StubServer(new Gson().fromJson(r, Data.class));
            }
        }
        if (dataFile != null) throw new IOException("no data file " + file.getAbsolutePath());
        InputStream in = StubServer.class.getResourceAsStream("stub-data.json");
        if (in == null) throw new IOException("no data file " + file.getAbsolutePath() + " nor on the class path");
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new StubServer(new Gson().fromJson(r, Data.class));
        }
    }

    /** "http://127.0.0.1:port/": the global lookup and the SWX_APP service. */
    public String getBaseUrl() {
        return baseUrl;
    }

    /** The MY_GGR account site (register, forgot-password, send-verify pages). */
    public String getAccountUrl() {
        return baseUrl + "account/";
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public synchronized User user(String email) {
        return findUser(email);
    }

    public synchronized List<User> getUsers() {
        return new ArrayList<>(data.users);
    }

    public synchronized Wheel wheel(String guid) {
        return findWheel(guid);
    }

    public synchronized List<Wheel> getWheels() {
        return new ArrayList<>(data.wheels);
    }

    public synchronized List<Report> getReports() {
        return new ArrayList<>(reports);
    }

    public synchronized List<RidingBatch> getRidingLogs() {
        return new ArrayList<>(ridingLogs);
    }

    public synchronized List<RidingBatch> getRidingStatuses() {
        return new ArrayList<>(ridingStatuses);
    }

    public synchronized List<ErrorCode> getErrorCodes() {
        return new ArrayList<>(errorCodes);
    }

    public synchronized List<Mail> getMails() {
        return new ArrayList<>(mails);
    }

    /** While set, the service is out of order: every call answers 503. */
    public volatile boolean unavailable;

    /** Lets every issued access token run out, so the next web call is refused until a refresh. */
    public synchronized void expireAccessTokens() {
        for (Grant g : byAccess.values()) g.accessExpires = 0;
    }

    /** Runs the server on its own: prints the base URL and serves until killed. */
    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? args[0] : null);
        System.out.println(server.getBaseUrl());
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = readAll(ex.getRequestBody());
            String path = ex.getRequestURI().getRawPath().replaceFirst("^/+", "");
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            synchronized (this) {
                reply = route(ex.getRequestMethod(), path, query, ex.getRequestHeaders(), body);
            }
        } catch (Fail f) {
            JsonObject o = new JsonObject();
            o.addProperty("error", f.getMessage());
            reply = new Reply(f.status, "application/json; charset=utf-8", gson.toJson(o).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            JsonObject o = new JsonObject();
            o.addProperty("error", String.valueOf(e));
            reply = new Reply(500, "application/json; charset=utf-8", gson.toJson(o).getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(String method, String path, Map<String, String> query, Headers headers, byte[] body) throws Exception {
        if (unavailable) throw new Fail(503, "service unavailable");
        switch (path) {
            case "api/v1/user/services": return only(method, "GET", () -> globalServices(query));
            case "api/user/login": return only(method, "POST", () -> login(body));
            case "api/user/refreshToken": return only(method, "POST", () -> refreshToken(headers, body));
            case "eula": return only(method, "GET", () -> eulaPage(query));
            case "store/apps/details": return only(method, "GET", () -> storePage(query));
            case "account/register":
            case "account/send-verify":
            case "account/verify":
            case "account/forgot-password":
            case "account/reset-password":
                return accountSite(method, path.substring("account/".length()), query, headers, body);
            default:
                break;
        }
        if (!path.startsWith("api/")) throw new Fail(404, "no page " + path);
        switch (path) {
            case "api/user/eula":
            case "api/user/profile":
            case "api/user/settings":
            case "api/user/exchangeTempKey":
            case "api/user/exchangeResetKey":
            case "api/user/errorcode":
            case "api/user/modelCurve":
            case "api/data/wheels":
            case "api/user/activateWheel":
            case "api/user/deactivateWheel":
            case "api/data/wheel/guid":
            case "api/data/wheel/bleNamePairable":
            case "api/data/ridingLog":
            case "api/data/ridingStatus":
            case "api/fota/checkUpdate":
            case "api/fota/downloadPackage":
            case "api/user/reports":
                break;
            default:
                throw new Fail(404, "no endpoint " + path);
        }
        User user = authorize(headers);
        switch (path) {
            case "api/user/eula": return only(method, "GET", () -> eula(query));
            case "api/user/profile":
                if ("PUT".equals(method)) return putProfile(user, jsonObject(body));
                return only(method, "GET", () -> json(200, user.profile));
            case "api/user/settings":
                if ("PUT".equals(method)) return putSettings(user, jsonObject(body));
                return only(method, "GET", () -> json(200, user.settings));
            case "api/user/exchangeTempKey":
            case "api/user/exchangeResetKey": return only(method, "POST", () -> exchangeKey(user, jsonObject(body)));
            case "api/user/errorcode": return only(method, "POST", () -> errorCode(user, jsonObject(body)));
            case "api/user/modelCurve": return only(method, "GET", this::modelCurve);
            case "api/data/wheels": return only(method, "GET", () -> userWheels(user));
            case "api/user/activateWheel": return only(method, "POST", () -> activateWheel(user, jsonObject(body)));
            case "api/user/deactivateWheel": return only(method, "POST", () -> deactivateWheel(user, jsonObject(body)));
            case "api/data/wheel/guid": return only(method, "GET", () -> wheelGuid(query));
            case "api/data/wheel/bleNamePairable": return only(method, "GET", () -> bleNamePairable(user, query));
            case "api/data/ridingLog": return only(method, "POST", () -> riding(user, body, ridingLogs));
            case "api/data/ridingStatus": return only(method, "POST", () -> riding(user, body, ridingStatuses));
            case "api/fota/checkUpdate": return only(method, "POST", () -> checkUpdate(user, jsonObject(body)));
            case "api/fota/downloadPackage": return only(method, "POST", () -> downloadPackage(user, jsonObject(body)));
            default: return only(method, "POST", () -> report(user, headers, body));
        }
    }

    private interface Action {
        Reply run() throws Exception;
    }

    private static Reply only(String method, String allowed, Action action) throws Exception {
        if (!allowed.equals(method)) throw new Fail(405, method + " not allowed");
        return action.run();
    }

    // ---- global lookup, tokens ----

    private Reply globalServices(Map<String, String> query) throws Fail {
        if (!APP_PACKAGE.equals(query.get("app_package_name"))) throw new Fail(404, "unknown app package");
        JsonArray services = new JsonArray();
        services.add(service("SWX_APP", baseUrl));
        services.add(service("MY_GGR", getAccountUrl()));
        JsonObject o = new JsonObject();
        o.add("services", services);
        o.addProperty("flow_edition", data.flowEdition);
        return json(200, o);
    }

    private static JsonObject service(String type, String url) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        o.addProperty("url", url);
        return o;
    }

    private Reply login(byte[] body) throws Exception {
        JsonObject in = jsonObject(body);
        String userName = string(in, "userName");
        String password = string(in, "password");
        if (userName.isEmpty() || password.isEmpty()) throw new Fail(400, "userName and password required");
        User user = findUser(userName);
        byte[] sent;
        try {
            // the app sends Base64.DEFAULT: line breaks every 76 characters and at the end
            sent = Base64.getDecoder().decode(password.replace("\n", "").replace("\r", ""));
        } catch (IllegalArgumentException e) {
            throw new Fail(401, "bad credentials");
        }
        if (user == null || !MessageDigest.isEqual(sent, Base64.getDecoder().decode(user.passwordHash))) {
            throw new Fail(401, "bad credentials");
        }
        if (!user.mailVerified) throw new Fail(403, "mail not verified");
        return json(200, issue(user));
    }

    private Reply refreshToken(Headers headers, byte[] body) throws Exception {
        String oldToken = string(jsonObject(body), "oldToken");
        Grant g = byRefresh.get(bearer(headers));
        if (g == null || g.refreshExpires < System.currentTimeMillis() || !g.accessToken.equals(oldToken)) {
            throw new Fail(401, "invalid refresh token");
        }
        byRefresh.remove(g.refreshToken);
        byAccess.remove(g.accessToken);
        return json(200, issue(g.user));
    }

    private JsonObject issue(User user) {
        long now = System.currentTimeMillis();
        JsonObject payload = new JsonObject();
        payload.addProperty("jti", UUID.randomUUID().toString());
        payload.addProperty("iss", baseUrl);
        payload.addProperty("sub_guid", user.subGuid);
        payload.addProperty("aud", APP_PACKAGE);
        payload.addProperty("iat", now / 1000);
        payload.addProperty("exp", now / 1000 + data.tokenLifetimeSeconds);
        JsonArray scope = new JsonArray();
        scope.add("swx_app");
        payload.add("scope", scope);
        JsonArray group = new JsonArray();
        group.add("rider");
        payload.add("group", group);
        Base64.Encoder b64 = Base64.getEncoder();
        String access = b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(gson.toJson(payload).getBytes(StandardCharsets.UTF_8)) + "." + randomHex(16);
        String refresh = randomHex(32);
        Grant g = new Grant(user, access, refresh, now + data.tokenLifetimeSeconds * 1000,
                now + data.refreshLifetimeSeconds * 1000);
        byAccess.put(access, g);
        byRefresh.put(refresh, g);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", access);
        o.addProperty("refresh_token", refresh);
        o.addProperty("expires_in", data.tokenLifetimeSeconds);
        o.addProperty("token_type", "Bearer");
        return o;
    }

    private static String bearer(Headers headers) {
        String auth = headers.getFirst("Authorization");
        if (auth == null) return null;
        String[] parts = auth.trim().split("\\s+", 2);
        return parts.length == 2 && parts[0].equalsIgnoreCase("Bearer") ? parts[1] : null;
    }

    private User authorize(Headers headers) throws Fail {
        Grant g = byAccess.get(bearer(headers));
        if (g == null || g.accessExpires + TOKEN_LEEWAY_MS < System.currentTimeMillis()) {
            throw new Fail(401, "invalid or expired token");
        }
        return g.user;
    }

    // ---- user ----

    private Reply eula(Map<String, String> query) {
        String language = query.getOrDefault("language", "en");
        JsonObject o = new JsonObject();
        o.addProperty("eulaURL", baseUrl + "eula?language=" + urlEncode(language));
        return json(200, o);
    }

    private Reply eulaPage(Map<String, String> query) {
        String text = localized(data.eula, query.getOrDefault("language", "en"));
        return html(200, "End user licence agreement", "<p>" + escape(text) + "</p>");
    }

    private Reply putProfile(User user, JsonObject in) throws Fail {
        Profile p = user.profile;
        if (in.has("tripDistance")) {
            int trip = integer(in, "tripDistance");
            if (trip < 0) throw new Fail(400, "tripDistance must not be negative");
            p.totalDistance += trip;
            return updated();
        }
        Profile n = new Profile();
        n.firstName = in.has("firstName") ? string(in, "firstName") : p.firstName;
        n.lastName = in.has("lastName") ? string(in, "lastName") : p.lastName;
        n.nickName = in.has("nickName") ? string(in, "nickName") : p.nickName;
        n.birthday = in.has("birthday") ? string(in, "birthday") : p.birthday;
        n.gender = in.has("gender") ? integer(in, "gender") : p.gender;
        n.height = in.has("height") ? number(in, "height") : p.height;
        n.weight = in.has("weight") ? number(in, "weight") : p.weight;
        n.photoUrl = in.has("photoUrl") ? string(in, "photoUrl") : p.photoUrl;
        n.unit = in.has("unit") ? integer(in, "unit") : p.unit;
        // email is the account's and totalDistance the server's sum of trips: not taken from the body
        n.email = user.email;
        n.totalDistance = p.totalDistance;
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        day.setLenient(false);
        try {
            day.parse(n.birthday);
        } catch (ParseException e) {
            throw new Fail(400, "birthday must be yyyy-MM-dd");
        }
        if (n.gender < 1 || n.gender > 3) throw new Fail(400, "gender must be 1, 2 or 3");
        if (n.unit != 0 && n.unit != 1) throw new Fail(400, "unit must be 0 or 1");
        if (n.height < 0 || n.weight < 0) throw new Fail(400, "height and weight must not be negative");
        user.profile = n;
        return updated();
    }

    private Reply putSettings(User user, JsonObject in) throws Fail {
        Settings s = user.settings;
        Settings n = new Settings();
        n.autoLock = in.has("autoLock") ? integer(in, "autoLock") : s.autoLock;
        n.unit = in.has("unit") ? integer(in, "unit") : s.unit;
        n.ridingDataConsent = in.has("ridingDataConsent") ? bool(in, "ridingDataConsent") : s.ridingDataConsent;
        n.personalDataConsent = in.has("personalDataConsent") ? bool(in, "personalDataConsent") : s.personalDataConsent;
        n.eulaConsent = in.has("eulaConsent") ? bool(in, "eulaConsent") : s.eulaConsent;
        n.usingRegion = in.has("usingRegion") ? integer(in, "usingRegion") : s.usingRegion;
        n.lockOption = in.has("lockOption") ? bool(in, "lockOption") : s.lockOption;
        if (n.autoLock != -1 && n.autoLock != 5 && n.autoLock != 10 && n.autoLock != 15) {
            throw new Fail(400, "autoLock must be -1, 5, 10 or 15");
        }
        if (n.unit != 0 && n.unit != 1) throw new Fail(400, "unit must be 0 or 1");
        if (n.usingRegion < 1) throw new Fail(400, "usingRegion is 1-based");
        user.settings = n;
        return updated();
    }

    private Reply updated() {
        JsonObject o = new JsonObject();
        o.addProperty("updated", true);
        return json(200, o);
    }

    private Reply errorCode(User user, JsonObject in) throws Fail {
        ErrorCode e = new ErrorCode();
        e.user = user.email;
        e.timestamp = longValue(in, "timestamp");
        e.errorType = integer(in, "errorType");
        e.errorCode = integer(in, "errorCode");
        e.receivedTime = System.currentTimeMillis();
        errorCodes.add(e);
        return success();
    }

    private Reply success() {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        return json(200, o);
    }

    /** The model's assist curve: data.modelCurve.points interpolated linearly over length bytes. */
    private Reply modelCurve() {
        int[] pts = data.modelCurve.points;
        byte[] curve = new byte[data.modelCurve.length];
        for (int i = 0; i < curve.length; i++) {
            double x = curve.length == 1 ? 0 : (double) i * (pts.length - 1) / (curve.length - 1);
            int k = Math.min((int) x, pts.length - 2);
            double v = pts.length == 1 ? pts[0] : pts[k] + (pts[k + 1] - pts[k]) * (x - k);
            curve[i] = (byte) Math.round(v);
        }
        JsonObject o = new JsonObject();
        o.add("curve", gson.toJsonTree(curve));
        return json(200, o);
    }

    // ---- wheels ----

    private Reply userWheels(User user) {
        JsonArray list = new JsonArray();
        for (Wheel w : data.wheels) {
            if (!user.email.equals(w.owner)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("wheelGUID", w.guid);
            o.addProperty("wheelBLEName", w.bleName);
            o.addProperty("createdTime", w.createdTime);
            o.addProperty("updatedTime", w.updatedTime);
            o.addProperty("wheelDiameter", w.diameter);
            list.add(o);
        }
        return json(200, list);
    }

    private Wheel wheelOf(JsonObject in, int statusIfUnknown) throws Fail {
        Wheel w = findWheel(string(in, "wheelGUID"));
        if (w == null) throw new Fail(statusIfUnknown, "unknown wheel");
        return w;
    }

    private Reply activateWheel(User user, JsonObject in) throws Fail {
        Wheel w = wheelOf(in, 404);
        if (!w.pairable) throw new Fail(403, "wheel cannot be paired");
        if (w.owner != null && !w.owner.equals(user.email)) throw new Fail(403, "wheel already paired");
        if (w.owner == null) {
            w.owner = user.email;
            w.createdTime = System.currentTimeMillis() / 1000;
        }
        w.updatedTime = System.currentTimeMillis() / 1000;
        JsonObject o = new JsonObject();
        o.addProperty("wheelBLEName", w.bleName);
        return json(200, o);
    }

    private Reply deactivateWheel(User user, JsonObject in) throws Fail {
        Wheel w = wheelOf(in, 404);
        if (!user.email.equals(w.owner)) throw new Fail(403, "not the owner of this wheel");
        w.owner = null;
        w.updatedTime = System.currentTimeMillis() / 1000;
        JsonObject o = new JsonObject();
        o.addProperty("deactivated", true);
        return json(200, o);
    }

    private Reply wheelGuid(Map<String, String> query) throws Fail {
        String name = query.getOrDefault("bleName", "");
        for (Wheel w : data.wheels) {
            if (w.bleName.equalsIgnoreCase(name)) {
                JsonObject o = new JsonObject();
                o.addProperty("wheelGUID", w.guid);
                return json(200, o);
            }
        }
        throw new Fail(404, "unknown BLE name");
    }

    private Reply bleNamePairable(User user, Map<String, String> query) throws Fail {
        Wheel w = findWheel(query.getOrDefault("wheelGUID", ""));
        if (w == null || !w.pairable) throw new Fail(403, "unable to pair");
        JsonObject o = new JsonObject();
        o.addProperty("bleName", w.bleName);
        o.addProperty("isPairable", w.owner == null || w.owner.equals(user.email));
        return json(200, o);
    }

    /**
     * exchangeTempKey and exchangeResetKey: the wheel's device key for this user (cipherText1) and
     * the proof for the wheel (cipherText2), see the top of the file. A wheel of another user is
     * refused (403); an unowned one is served, as the key change runs while pairing.
     */
    private Reply exchangeKey(User user, JsonObject in) throws Exception {
        Wheel w = wheelOf(in, 400);
        if (w.owner != null && !w.owner.equals(user.email)) throw new Fail(403, "wheel paired to another user");
        byte[] a = random32(in, "randNumA");
        byte[] b = random32(in, "randNumB");
        byte[] deviceKey = hexToBytes(w.deviceKey);
        byte[] sub = hexToBytes(user.subGuid);
        byte[] key = new byte[32];
        System.arraycopy(hexToBytes(w.guid), 0, key, 0, 16);
        System.arraycopy(sub, 0, key, 16, 16);
        JsonObject o = new JsonObject();
        o.addProperty("cipherText1", bytesToHex(aesCbc(key, sub, deviceKey)));
        o.addProperty("cipherText2", bytesToHex(aesCbc(sha256(deviceKey), a, b)));
        return json(200, o);
    }

    // ---- riding data ----

    /** ridingStatus: a JSONH array; ridingLog: the same, sent as a JSON string. Answers the row count. */
    private Reply riding(User user, byte[] body, List<RidingBatch> into) throws Fail {
        JsonElement e = parse(body);
        if (!e.isJsonArray()) throw new Fail(400, "JSONH array expected");
        JsonArray packed = e.getAsJsonArray();
        RidingBatch batch = new RidingBatch();
        try {
            int keys = packed.get(0).getAsInt();
            if (keys < 1 || (packed.size() - 1 - keys) % keys != 0) throw new Fail(400, "bad JSONH length");
            for (int at = 1 + keys; at < packed.size(); at += keys) {
                Map<String, JsonElement> row = new LinkedHashMap<>();
                for (int k = 0; k < keys; k++) row.put(packed.get(1 + k).getAsString(), packed.get(at + k));
                batch.rows.add(row);
            }
        } catch (RuntimeException ex) {
            throw new Fail(400, "bad JSONH array");
        }
        batch.user = user.email;
        batch.receivedTime = System.currentTimeMillis();
        into.add(batch);
        JsonObject o = new JsonObject();
        o.addProperty("count", batch.rows.size());
        return json(200, o);
    }

    // ---- FOTA ----

    private Firmware latestFirmware() throws Fail {
        Firmware latest = null;
        for (Firmware f : data.firmware) {
            if (latest == null || compareVersions(f.version, latest.version) > 0) latest = f;
        }
        if (latest == null) throw new Fail(404, "no firmware");
        return latest;
    }

    private Reply checkUpdate(User user, JsonObject in) throws Fail {
        Wheel w = wheelOf(in, 404);
        if (!user.email.equals(w.owner)) throw new Fail(403, "not the owner of this wheel");
        String current = string(in, "fwVersion");
        Firmware latest = latestFirmware();
        boolean need = compareVersions(latest.version, current) > 0;
        JsonObject o = new JsonObject();
        o.addProperty("latestVersion", latest.version);
        o.addProperty("releaseNote", localized(latest.releaseNote, string(in, "language")));
        o.addProperty("eula", baseUrl + "eula?language=" + urlEncode(string(in, "language")));
        o.addProperty("needToUpdate", need);
        o.addProperty("isForceUpdate", need && latest.forceUpdate);
        return json(200, o);
    }

    private Reply downloadPackage(User user, JsonObject in) throws Exception {
        Wheel w = wheelOf(in, 404);
        if (!user.email.equals(w.owner)) throw new Fail(403, "not the owner of this wheel");
        compareVersions("0", string(in, "fwVersion"));
        byte[] a = random32(in, "randNumA");
        byte[] b = random32(in, "randNumB");
        Firmware latest = latestFirmware();
        byte[] image = firmwareImage(latest);
        JsonObject o = new JsonObject();
        o.addProperty("cipherText1", Base64.getEncoder().encodeToString(image));
        o.addProperty("cipherText2", Base64.getEncoder().encodeToString(sha256(hexToBytes(w.deviceKey), a, b)));
        o.addProperty("fwVersion", latest.version);
        o.addProperty("packageSize", image.length);
        return json(200, o);
    }

    /** "SWFW", rev, major, minor, then SHA-256 blocks of the version up to the release's size. */
    private static byte[] firmwareImage(Firmware f) throws Fail {
        String[] v = f.version.split("\\.");
        byte[] image = new byte[Math.max(f.size, 7)];
        System.arraycopy("SWFW".getBytes(StandardCharsets.US_ASCII), 0, image, 0, 4);
        for (int i = 0; i < 3; i++) image[4 + i] = (byte) (i < v.length ? Integer.parseInt(v[i]) : 0);
        for (int at = 7, n = 0; at < image.length; n++) {
            byte[] block = sha256((f.version + "#" + n).getBytes(StandardCharsets.UTF_8));
            int len = Math.min(block.length, image.length - at);
            System.arraycopy(block, 0, image, at, len);
            at += len;
        }
        return image;
    }

    private static int compareVersions(String x, String y) throws Fail {
        try {
            String[] a = x.split("\\.");
            String[] b = y.split("\\.");
            for (int i = 0; i < Math.max(a.length, b.length); i++) {
                int c = Integer.compare(i < a.length ? Integer.parseInt(a[i].trim()) : 0, i < b.length ? Integer.parseInt(b[i].trim()) : 0);
                if (c != 0) return c;
            }
            return 0;
        } catch (NumberFormatException e) {
            throw new Fail(400, "bad version " + y);
        }
    }

    // ---- reports ----

    private Reply report(User user, Headers headers, byte[] body) throws Fail {
        String type = headers.getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (type == null || !type.startsWith("multipart/") || at < 0) throw new Fail(400, "multipart expected");
        String boundary = type.substring(at + "boundary=".length()).split(";")[0].replace("\"", "").trim();
        Map<String, String> fields = new HashMap<>();
        Report r = new Report();
        for (Attachment part : multipart(body, boundary)) {
            if (part.fileName == null) {
                fields.put(part.field, new String(part.content, StandardCharsets.UTF_8));
            } else if ("logs".equals(part.field)) {
                r.logs.add(part);
            } else if ("photos".equals(part.field)) {
                r.photos.add(part);
            }
        }
        if (!fields.containsKey("category") || !fields.containsKey("description")) {
            throw new Fail(400, "category and description required");
        }
        try {
            r.category = Integer.parseInt(fields.get("category").trim());
        } catch (NumberFormatException e) {
            throw new Fail(400, "category must be a number");
        }
        r.wheelGUID = fields.getOrDefault("wheelGUID", "");
        r.description = fields.get("description");
        r.user = user.email;
        r.receivedTime = System.currentTimeMillis();
        reports.add(r);
        return success();
    }

    private static List<Attachment> multipart(byte[] body, String boundary) throws Fail {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<Attachment> parts = new ArrayList<>();
        int at = indexOf(body, delimiter, 0);
        if (at < 0) throw new Fail(400, "no multipart boundary");
        while (true) {
            at += delimiter.length;
            if (at + 1 < body.length && body[at] == '-' && body[at + 1] == '-') break;
            at += 2; // CRLF after the delimiter
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), at);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), at);
            if (headEnd < 0 || next < 0 || headEnd > next) throw new Fail(400, "bad multipart body");
            Attachment a = new Attachment();
            for (String line : new String(body, at, headEnd - at, StandardCharsets.UTF_8).split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon < 0) continue;
                String name = line.substring(0, colon).trim().toLowerCase(Locale.US);
                String value = line.substring(colon + 1).trim();
                if (name.equals("content-type")) a.contentType = value;
                if (name.equals("content-disposition")) {
                    for (String p : value.split(";")) {
                        String[] kv = p.trim().split("=", 2);
                        if (kv.length < 2) continue;
                        String v = kv[1].trim().replaceAll("^\"|\"$", "");
                        if (kv[0].equals("name")) a.field = v;
                        if (kv[0].equals("filename")) a.fileName = v;
                    }
                }
            }
            byte[] content = new byte[next - headEnd - 4];
            System.arraycopy(body, headEnd + 4, content, 0, content.length);
            a.content = content;
            parts.add(a);
            at = next + 2;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- account site (MY_GGR) and app store page ----

    private Reply accountSite(String method, String page, Map<String, String> query, Headers headers, byte[] body) throws Fail {
        Map<String, String> form = new HashMap<>(query);
        if ("POST".equals(method)) form.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
        else if (!"GET".equals(method)) throw new Fail(405, method + " not allowed");
        String back = form.getOrDefault("return_to", "");
        String keep = "<input type=\"hidden\" name=\"return_to\" value=\"" + escape(back) + "\">";
        String email = form.getOrDefault("email", "").trim();
        switch (page) {
            case "register":
                if ("GET".equals(method)) {
                    return html(200, "Create account", "<form method=\"post\">" + keep
                            + field("First name", "firstName", "text") + field("Last name", "lastName", "text")
                            + field("E-mail", "email", "email") + field("Password", "password", "password")
                            + "<button type=\"submit\">Sign up</button></form>");
                }
                String password = form.getOrDefault("password", "");
                if (!email.contains("@") || password.length() < 8) {
                    return html(400, "Create account", "<p>Give an e-mail address and a password of 8 or more characters.</p>");
                }
                if (findUser(email) != null) return html(409, "Create account", "<p>This e-mail address is already registered.</p>");
                User u = new User();
                u.email = email;
                u.passwordHash = Base64.getEncoder().encodeToString(sha512(password.getBytes(StandardCharsets.UTF_8)));
                u.subGuid = randomHex(16);
                u.profile = new Profile();
                u.profile.firstName = form.getOrDefault("firstName", "");
                u.profile.lastName = form.getOrDefault("lastName", "");
                u.profile.email = email;
                u.settings = new Settings();
                data.users.add(u);
                mailVerification(u);
                return html(200, "Create account", "<p>Account created. We sent a verification link to " + escape(email) + ".</p>"
                        + "<script>if (window.WebViewInterface) WebViewInterface.onRegisteredAccount(" + new Gson().toJson(email) + ");</script>"
                        + closeButton(back));
            case "send-verify":
                if ("GET".equals(method)) {
                    return html(200, "Verify e-mail", "<form method=\"post\">" + keep + field("E-mail", "email", "email")
                            + "<button type=\"submit\">Send verification mail</button></form>");
                }
                User pending = findUser(email);
                if (pending != null && !pending.mailVerified) mailVerification(pending);
                return html(200, "Verify e-mail", "<p>If " + escape(email) + " awaits verification, a new link is on its way.</p>" + closeButton(back));
            case "verify":
                User verified = findUser(verifyTokens.remove(form.getOrDefault("token", "")));
                if (verified == null) return html(404, "Verify e-mail", "<p>This link is not valid (any more).</p>");
                verified.mailVerified = true;
                return html(200, "Verify e-mail", "<p>" + escape(verified.email) + " is verified. You can sign in now.</p>");
            case "forgot-password":
                if ("GET".equals(method)) {
                    return html(200, "Forgot password", "<form method=\"post\">" + keep + field("E-mail", "email", "email")
                            + "<button type=\"submit\">Send reset link</button></form>");
                }
                User forgot = findUser(email);
                if (forgot != null) {
                    String token = randomHex(16);
                    resetTokens.put(token, forgot.email);
                    mail(forgot.email, "Reset your password", getAccountUrl() + "reset-password?token=" + token);
                }
                return html(200, "Forgot password", "<p>If " + escape(email) + " has an account, a reset link is on its way.</p>" + closeButton(back));
            default: // reset-password
                String token = form.getOrDefault("token", "");
                User reset = findUser(resetTokens.get(token));
                if (reset == null) return html(404, "Reset password", "<p>This link is not valid (any more).</p>");
                String newPassword = form.getOrDefault("password", "");
                if ("GET".equals(method) || newPassword.length() < 8) {
                    return html("GET".equals(method) ? 200 : 400, "Reset password", "<form method=\"post\">"
                            + "<input type=\"hidden\" name=\"token\" value=\"" + escape(token) + "\">"
                            + field("New password (8 or more characters)", "password", "password")
                            + "<button type=\"submit\">Set password</button></form>");
                }
                resetTokens.remove(token);
                reset.passwordHash = Base64.getEncoder().encodeToString(sha512(newPassword.getBytes(StandardCharsets.UTF_8)));
                return html(200, "Reset password", "<p>The password of " + escape(reset.email) + " is changed.</p>");
        }
    }

    private void mailVerification(User u) {
        String token = randomHex(16);
        verifyTokens.put(token, u.email);
        mail(u.email, "Verify your e-mail address", getAccountUrl() + "verify?token=" + token);
    }

    private void mail(String to, String subject, String link) {
        Mail m = new Mail();
        m.to = to;
        m.subject = subject;
        m.link = link;
        mails.add(m);
    }

    private static String field(String label, String name, String type) {
        return "<p><label>" + escape(label) + "<br><input type=\"" + type + "\" name=\"" + name + "\"></label></p>";
    }

    private static String closeButton(String back) {
        return "<p><button onclick=\"if (window.WebViewInterface) WebViewInterface.onWebViewClose();"
                + (back.isEmpty() ? "" : " else location.href=" + escape(new Gson().toJson(back)) + ";") + "\">Back to the app</button></p>";
    }

    /** The store page the app's VersionChecker reads: the version after a "Current Version" label. */
    private Reply storePage(Map<String, String> query) throws Fail {
        if (!APP_PACKAGE.equals(query.get("id"))) throw new Fail(404, "no such app");
        return html(200, "Smart wheel", "<div><div>Current Version</div><span>" + escape(data.appLatestVersionName) + "</span></div>");
    }

    // ---- helpers ----

    private User findUser(String email) {
        if (email == null) return null;
        for (User u : data.users) if (u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    /** By GUID (the wheel's QR code) or by the six-character code printed on it: the GUID's last six. */
    private Wheel findWheel(String guid) {
        String g = normalizeGuid(guid);
        for (Wheel w : data.wheels) if (w.guid.equals(g) || (g.length() == 6 && w.guid.endsWith(g))) return w;
        return null;
    }

    private static String normalizeGuid(String guid) {
        return guid == null ? "" : guid.replace("-", "").trim().toLowerCase(Locale.US);
    }

    private static String localized(Map<String, String> texts, String language) {
        if (texts.containsKey(language)) return texts.get(language);
        if (texts.containsKey("en")) return texts.get("en");
        return texts.isEmpty() ? "" : texts.values().iterator().next();
    }

    private Reply json(int status, Object body) {
        return new Reply(status, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply html(int status, String title, String content) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + escape(title) + "</title></head><body><h1>" + escape(title) + "</h1>" + content + "</body></html>";
        return new Reply(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            try {
                map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            } catch (IOException | IllegalArgumentException ignored) {
                // a malformed pair is left out
            }
        }
        return map;
    }

    private static JsonElement parse(byte[] body) throws Fail {
        try {
            JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (e == null || e.isJsonNull()) throw new Fail(400, "JSON body expected");
            return e;
        } catch (RuntimeException e) {
            throw new Fail(400, "malformed JSON");
        }
    }

    private static JsonObject jsonObject(byte[] body) throws Fail {
        JsonElement e = parse(body);
        if (!e.isJsonObject()) throw new Fail(400, "JSON object expected");
        return e.getAsJsonObject();
    }

    private static JsonElement member(JsonObject o, String name) throws Fail {
        JsonElement e = o.get(name);
        if (e == null || e.isJsonNull() || !e.isJsonPrimitive()) throw new Fail(400, name + " required");
        return e;
    }

    private static String string(JsonObject o, String name) throws Fail {
        return member(o, name).getAsString();
    }

    private static int integer(JsonObject o, String name) throws Fail {
        try {
            return member(o, name).getAsInt();
        } catch (NumberFormatException e) {
            throw new Fail(400, name + " must be a number");
        }
    }

    private static long longValue(JsonObject o, String name) throws Fail {
        try {
            return member(o, name).getAsLong();
        } catch (NumberFormatException e) {
            throw new Fail(400, name + " must be a number");
        }
    }

    private static float number(JsonObject o, String name) throws Fail {
        try {
            return member(o, name).getAsFloat();
        } catch (NumberFormatException e) {
            throw new Fail(400, name + " must be a number");
        }
    }

    private static boolean bool(JsonObject o, String name) throws Fail {
        JsonElement e = member(o, name);
        if (!e.getAsJsonPrimitive().isBoolean()) throw new Fail(400, name + " must be true or false");
        return e.getAsBoolean();
    }

    /** A random number of the wheel's 0xB5 reply, as the app sends it: Base64 of 32 bytes. */
    private static byte[] random32(JsonObject o, String name) throws Fail {
        try {
            byte[] b = Base64.getMimeDecoder().decode(string(o, name));
            if (b.length != 32) throw new Fail(400, name + " must be 32 bytes");
            return b;
        } catch (IllegalArgumentException e) {
            throw new Fail(400, name + " must be Base64");
        }
    }

    private static byte[] aesCbc(byte[] key, byte[] iv, byte[] plain) throws Exception {
        // PKCS5Padding is the JCE's name for PKCS#7 padding of 16-byte AES blocks
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv, 0, 16));
        return c.doFinal(plain);
    }

    private static byte[] sha256(byte[]... parts) {
        return digest("SHA-256", parts);
    }

    private static byte[] sha512(byte[] data) {
        return digest("SHA-512", data);
    }

    private static byte[] digest(String algorithm, byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            for (byte[] p : parts) md.update(p);
            return md.digest();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return bytesToHex(b);
    }

    private static byte[] hexToBytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        return b;
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte x : bytes) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
