/*
 * Stand-in for the app's backend server (its real hosts are *.example placeholders). It answers every
 * path utils/HttpRequestUtils calls over HTTPS (self-signed certificate in stubs/server/server.p12,
 * which the app's SSLContextUtil trusts), plus a plain-HTTP port for the splash ad image that Glide
 * loads with the platform's TLS. State lives in memory, seeded from stubs/server/data.json; SMS and
 * voice codes are printed to stdout. Point the app at it with -Dpeanuthull.api=127.0.0.1:<port>.
 * Java API: start(port or 0) returns the HTTPS port, stop(), setPaid(true) makes payments succeed,
 * codeFor(mobile) gives the last code sent, pushUser(token) the user a push device token is bound to,
 * failPushRegistrations(n) refuses the next n registrations. main(args): optional port, default 8443.
 * Also: /echo answers the request's method, headers (lower-case names) and query (HEAD: no body);
 * /upload takes a multipart part "file" and answers its name, size and type.
 * The older device screens' calls come as /<their old host>/<path> (api.vendor.example,
 * b.vendor.example), since their paths are the current API's with other forms and shapes.
 * newScanLogin() starts a PC login (its QR code, which the older scanner POSTs) that the older
 * scan-login screen confirms (/scan/confirm); scanLoginAccount(key) tells who confirmed it. An
 * activation code, /b.vendor.example/active/<sn>, answers for a stick not yet initialised.
 */
package com.brivatia.peanuthull.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PeanuthullServer {
    private static final File DIR = new File(System.getProperty("peanuthull.server.dir", "stubs/server"));
    private static final char[] STORE_PASSWORD = "peanuthull".toCharArray();
    private static final int MAX_TRIES = 5;
    private static final int TOKEN_SECONDS = 7200;
    private static final int PAGE_SIZE = 10;
    /**
     * Plain text, not an installable package: an APK is a zip archive, so the package installer
     * rejects this download.
     */
    private static final byte[] APK = "peanuthull upgrade package (stand-in)".getBytes(StandardCharsets.UTF_8);

    private final SecureRandom random = new SecureRandom();
    private final List<JsonObject> accounts = new ArrayList<>();
    private final List<JsonObject> devices = new ArrayList<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, JsonObject> sessions = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, Integer> failures = new HashMap<>();
    private final Map<String, String> scanLogins = new HashMap<>();
    private final Map<String, String> pushTokens = new HashMap<>();
    private int pushFailures;
    private JsonObject onetap;
    private JsonObject ad;
    private PrivateKey rsaKey;
    private HttpsServer https;
    private HttpServer http;
    private String api;
    private String plain;
    private int nextUid = 20001;
    private volatile boolean paid;

    public static void main(String[] args) throws Exception {
        int port = new PeanuthullServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("Peanuthull server stand-in on https://127.0.0.1:" + port);
    }

    /**
     * Loads the seed data and listens on 127.0.0.1: HTTPS on the given port (0: a free one), plain
     * HTTP on a free port. Returns the HTTPS port.
     */
    public synchronized int start(int port) throws Exception {
        JsonObject data = JsonParser.parseString(read(new File(DIR, "data.json"))).getAsJsonObject();
        data.getAsJsonArray("accounts").forEach(account -> accounts.add(account.getAsJsonObject()));
        data.getAsJsonArray("devices").forEach(device -> devices.add(device.getAsJsonObject()));
        onetap = data.getAsJsonObject("onetap");
        ad = data.getAsJsonObject("ad");
        String pem = read(new File(DIR, "rsa_private_key.pem")).replaceAll("-----[A-Z ]+-----", "");
        rsaKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pem)));

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(DIR, "server.p12"))) {
            keyStore.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, STORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.createContext("/", this::handle);
        http.createContext("/", this::handle);
        https.start();
        http.start();
        api = "127.0.0.1:" + https.getAddress().getPort();
        plain = "http://127.0.0.1:" + http.getAddress().getPort();
        return https.getAddress().getPort();
    }

    /** Not synchronized: a request being handled holds the lock, and stop waits for it to end. */
    public void stop() {
        https.stop(0);
        http.stop(0);
    }

    /** Test switch: payments answer as paid (true) or unpaid (false, the default). */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    /**
     * A PC login waiting for a phone to confirm it: the QR code the PC shows (qrcode) and what the phone
     * gets for it (redirect, key, from "phmgr"). The confirm URL is plain HTTP, as the phone posts it
     * with OkHttp's own TLS.
     */
    public synchronized JsonObject newScanLogin() {
        String key = newCode();
        scanLogins.put(key, "");
        JsonObject login = scanLogin(key);
        login.addProperty("qrcode", "https://hsk-api-v2.example/login.vendor.example/scan/" + key);
        return login;
    }

    private JsonObject scanLogin(String key) {
        return object("redirect", plain + "/scan/confirm", "key", key, "from", "phmgr");
    }

    /** The account that confirmed the PC login of the key, "" while waiting. */
    public synchronized String scanLoginAccount(String key) {
        return scanLogins.get(key);
    }

    /** Test switch: the next n push device registrations answer with a non-zero code. */
    public synchronized void failPushRegistrations(int n) {
        pushFailures = n;
    }

    /** The user id a push device token is bound to: "" when registered and unbound, null when unknown. */
    public synchronized String pushUser(String token) {
        return pushTokens.get(token);
    }

    /** The last SMS, voice or verification code issued for the mobile, or null. */
    public synchronized String codeFor(String mobile) {
        return codes.get(mobile);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            JsonObject query = params(exchange.getRequestURI().getRawQuery());
            if ("/upload".equals(exchange.getRequestURI().getPath())) {
                upload(exchange);
                return;
            }
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).trim();
            JsonObject in = body.startsWith("{") ? JsonParser.parseString(body).getAsJsonObject() : params(body);
            route(exchange, exchange.getRequestURI().getPath(), query, in);
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, error("server/error"));
        }
    }

    private void route(HttpExchange exchange, String path, JsonObject query, JsonObject in) throws Exception {
        switch (path) {
            case "/authorize":
                login(exchange, in);
                return;
            case "/authorize/refreshing":
                String uid = refreshTokens.remove(str(in, "refresh_token"));
                if (uid == null) {
                    reply(exchange, 401, error("authorization/failed"));
                } else {
                    replyTokens(exchange, account("uid", uid));
                }
                return;
            case "/api/register/send-mobile-code":
            case "/login.vendor.example/api/register/send-mobile-code":
                sendCode(exchange, in);
                return;
            case "/users/mobile-verify":
            case "/user-api.vendor.example/users/mobile-verify":
                verifyMobile(exchange, in);
                return;
            case "/users/register":
            case "/user-api-v2.service.example/users/register":
                if ("password".equals(str(in, "verifytype"))) {
                    bindWeChat(exchange, in);
                } else {
                    register(exchange, in);
                }
                return;
            case "/client/adver":
            case "/ad.service.example/client/adver":
                JsonObject adData = ad.deepCopy();
                adData.addProperty("pic", plain + "/client/adver.png");
                reply(exchange, 200, object("code", 0, "data", adData));
                return;
            case "/client/adver.png":
                send(exchange, 200, "image/png", Files.readAllBytes(new File(DIR, "ad.png").toPath()));
                return;
            case "/client/web-version":
                JsonObject web = JsonParser.parseString(read(new File(DIR, "web/web.json"))).getAsJsonObject();
                reply(exchange, 200, object("versionno", str(web, "version"),
                        "downloadurl", "https://" + api + "/client/web/mobile.zip"));
                return;
            case "/client/web/mobile.zip":
                send(exchange, 200, "application/zip", zipWebPackage());
                return;
            case "/download/peanuthull.apk":
                send(exchange, 200, "application/vnd.android.package-archive", APK);
                return;
            case "/echo":
                JsonObject headers = new JsonObject();
                exchange.getRequestHeaders().forEach((key, values) -> headers.addProperty(key.toLowerCase(), values.get(0)));
                if ("HEAD".equals(exchange.getRequestMethod())) {
                    exchange.sendResponseHeaders(200, -1);
                    exchange.close();
                } else {
                    reply(exchange, 200, object("method", exchange.getRequestMethod(), "headers", headers, "query", query));
                }
                return;
            case "/apns/register":
            case "/push.service.example/apns/register":
                if (str(in, "device-token").isEmpty() || pushFailures-- > 0) {
                    reply(exchange, 200, object("code", 1));
                } else {
                    pushTokens.putIfAbsent(str(in, "device-token"), "");
                    reply(exchange, 200, object("code", 0));
                }
                return;
            case "/apns/bind":
            case "/apns/unbind":
                // the user is the one named in the form: the app unbinds while it drops its token
                if (str(in, "device-token").isEmpty() || str(in, "userid").isEmpty()) {
                    reply(exchange, 200, object("code", 1));
                } else {
                    pushTokens.put(str(in, "device-token"), path.equals("/apns/bind") ? str(in, "userid") : "");
                    reply(exchange, 200, object("code", 0));
                }
                return;
            // the older screens' calls come as /<their old host>/<path>: other forms of the same jobs
            case "/b.vendor.example/mapi/passport/login":
                in.addProperty("logintype", "account");
                login(exchange, in);
                return;
            case "/login.vendor.example/api/passport/check":
                reply(exchange, 200, object("success", true, "data", object("exists", find(str(in, "account")) != null)));
                return;
            case "/login.vendor.example/api/register/register.do":
                register(exchange, in);
                return;
            case "/pay.example/api/get-config":
                reply(exchange, 200, object("code", 100, "datas", object("returnurl", "https://www.example/pay/return")));
                return;
            case "/scan/confirm":
                // The PC login of the key, for the account and its MD5 password or for the access token
                String key = str(in, "key");
                JsonObject session = sessions.get(str(in, "access_token"));
                JsonObject scanner = in.has("account") ? find(str(in, "account"))
                        : session == null || session.get("exp").getAsInt() <= now() ? null : account("uid", str(session, "uid"));
                if (!in.has("account") && scanner == null) {
                    reply(exchange, 401, error("authorization/invalid_token"));
                } else if (scanner == null || in.has("account") && !md5(str(scanner, "password")).equalsIgnoreCase(str(in, "password"))) {
                    reply(exchange, 200, object("code", 105));
                } else if (!"".equals(scanLogins.get(key))) {
                    reply(exchange, 200, object("code", 107));
                } else {
                    scanLogins.put(key, str(scanner, "account"));
                    reply(exchange, 200, object("code", 0));
                }
                return;
            default:
                // the older scanner POSTs the QR code's URL: a waiting PC login's or an uninitialised stick's activation
                if (path.startsWith("/login.vendor.example/scan/")) {
                    String waiting = path.substring("/login.vendor.example/scan/".length());
                    reply(exchange, 200, "".equals(scanLogins.get(waiting)) ? object("code", 0, "data", scanLogin(waiting)) : object("code", 107));
                    return;
                }
                if (path.startsWith("/b.vendor.example/active/")) {
                    JsonObject toActivate = device(path.substring("/b.vendor.example/active/".length()));
                    reply(exchange, 200, toActivate == null || bool(toActivate, "isinit") ? object("code", 1) : object("code", 0,
                            "data", object("key", str(toActivate, "sn"), "jsevent", "jumpPage", "qrcodetype", "device-activation")));
                    return;
                }
                JsonObject user = user(exchange);
                // the older pay calls sign in with the account and its MD5 password in the query
                JsonObject payer = find(str(query, "account"));
                if (user == null && payer != null && md5(str(payer, "password")).equalsIgnoreCase(str(query, "password"))) {
                    user = payer;
                }
                if (user == null) {
                    reply(exchange, 401, error("authorization/invalid_token"));
                } else {
                    userRoute(exchange, path, query, in, user);
                }
        }
    }

    private void userRoute(HttpExchange exchange, String path, JsonObject query, JsonObject in, JsonObject user) throws Exception {
        String name = str(user, "account");
        switch (path) {
            case "/mapi/device/check-status":
                JsonArray status = new JsonArray();
                for (String sn : str(in, "sns").split(",")) {
                    JsonObject device = device(sn.trim());
                    if (device != null) {
                        status.add(object("sn", sn.trim(), "isinit", bool(device, "isinit"), "isbind", bool(device, "isbind"),
                                "ismanager", name.equals(str(device, "manager")), "ismgr", !str(device, "manager").isEmpty()));
                    }
                }
                reply(exchange, 200, status);
                return;
            case "/api.vendor.example/mapi/device/check-status":
                JsonObject states = new JsonObject();
                for (String sn : str(in, "sns").split(",")) {
                    JsonObject stick = device(sn.trim());
                    states.add(sn.trim(), object("exists", stick != null, "isinit", bool(stick, "isinit"),
                            "isbind", !str(stick, "manager").isEmpty(), "isowner", name.equals(str(stick, "manager")),
                            "ischilddevice", !name.equals(str(stick, "account")) && member(user, find(str(stick, "account")))));
                }
                reply(exchange, 200, object("code", 0, "data", states));
                return;
            case "/api.vendor.example/mapi/device/bind":
                // Unmanaged: no password; managed by another account: the device password's MD5
                JsonObject stick = device(str(in, "sn"));
                boolean bound = stick != null && (str(stick, "manager").isEmpty() || str(stick, "manager").equals(name)
                        || md5(str(stick, "password")).equalsIgnoreCase(str(in, "password")));
                if (bound) {
                    stick.addProperty("manager", name);
                }
                reply(exchange, 200, object("code", stick == null ? 1 : bound ? 0 : 105));
                return;
            case "/mapi/device/bind":
                JsonObject device = device(str(query, "sn"));
                String password = decrypt(str(in, "password"));
                if (device == null) {
                    reply(exchange, 404, error("device/not_exists"));
                } else if (password == null) {
                    reply(exchange, 400, error("invalid/playload"));
                } else if (!password.equals(str(device, "password"))) {
                    reply(exchange, 403, error("authorization/password_wrong"));
                } else {
                    device.addProperty("manager", name);
                    reply(exchange, 200, object("code", 0));
                }
                return;
            case "/mapi/device/init":
                initDevice(exchange, query, in, user);
                return;
            case "/b.vendor.example/mapi/device/init":
                // For the account given with its password's MD5, or for this account or a sub-account
                JsonObject toInit = device(str(in, "sn"));
                JsonObject owner = find(str(in, "account"));
                boolean done = toInit != null && owner != null && (str(toInit, "manager").isEmpty() || str(toInit, "manager").equals(name))
                        && (in.has("password") ? md5(str(owner, "password")).equalsIgnoreCase(str(in, "password")) : member(user, owner));
                if (done) {
                    toInit.addProperty("manager", name);
                }
                reply(exchange, 200, done ? object("success", true, "data", object("getcoupon", activate(toInit, owner), "getenjoy", false))
                        : object("success", false));
                return;
            case "/b.vendor.example/mapi/account/sub-account":
            case "/mapi/account/sub-account":
                List<JsonObject> members = new ArrayList<>();
                members.add(user);
                if (user.has("subaccounts")) {
                    user.getAsJsonArray("subaccounts").forEach(sub -> members.add(find(sub.getAsString())));
                }
                int page = Math.max(1, str(query, "page").isEmpty() ? 1 : Integer.parseInt(str(query, "page")));
                JsonArray list = new JsonArray();
                for (int i = (page - 1) * PAGE_SIZE; i < Math.min(members.size(), page * PAGE_SIZE); i++) {
                    list.add(object("account", str(members.get(i), "account"), "userid", str(members.get(i), "uid")));
                }
                int pages = (members.size() + PAGE_SIZE - 1) / PAGE_SIZE;
                reply(exchange, 200, path.startsWith("/b.") ? object("data", object("page", page, "pagecount", pages, "list", list))
                        : object("data", list, "page", page, "totalPage", pages));
                return;
            case "/api/aliPay":
            case "/pay.example/api/aliPay":
                // The order string has no sign or sign_type, unlike a real Alipay app-pay order
                // string, which Alipay checks by its signature.
                reply(exchange, 200, paid
                        ? object("code", 100, "message", "SUCCESS", "datas", object("parameter",
                        "app_id=stand-in&method=alipay.trade.app.pay&sn=" + str(query, "sn") + "&paymentid=" + str(query, "paymentid")))
                        : object("code", 101, "message", "UNPAID", "datas", new JsonObject()));
                return;
            case "/api/weixin":
            case "/pay.example/api/weixin":
                // paysign is a fixed text, unlike WeChat Pay, whose app payment parameters carry a
                // signature computed over them.
                reply(exchange, 200, object("code", paid ? 100 : 101, "datas", paid
                        ? object("return_code", "SUCCESS", "appid", "wx-stand-in", "mch_id", "1000000", "prepay_id",
                        "prepay-" + str(query, "sn"), "nonce_str", newCode(), "timestamp", String.valueOf(now()), "paysign", "STAND-IN")
                        : object("return_code", "FAIL")));
                return;
            default:
                reply(exchange, 404, error("api/not_found"));
        }
    }

    /** Account + MD5 password, phone + code, one-tap token or WeChat code. */
    private void login(HttpExchange exchange, JsonObject in) throws IOException {
        JsonObject authorize = in.has("authorize") ? in.getAsJsonObject("authorize") : new JsonObject();
        String type = "account".equals(str(in, "logintype")) ? "account" : str(authorize, "type");
        JsonObject account;
        switch (type) {
            case "account":
                String name = str(in, "account");
                account = find(name);
                if (account == null) {
                    reply(exchange, 400, error("user/not_exists"));
                    return;
                }
                int fails = failures.getOrDefault(name, 0);
                if (fails >= MAX_TRIES) {
                    reply(exchange, 429, error("api/request_frequent"));
                    return;
                }
                if (!md5(str(account, "password")).equalsIgnoreCase(str(in, "password"))) {
                    // MAX_TRIES wrong passwords in a row lock the account (429) until a restart
                    failures.put(name, ++fails);
                    JsonObject wrong = error(fails < MAX_TRIES ? "authorization/password_wrong" : "api/request_frequent");
                    wrong.add("data", object("times", MAX_TRIES - fails));
                    reply(exchange, fails < MAX_TRIES ? 401 : 429, wrong);
                    return;
                }
                failures.remove(name);
                break;
            case "securecode":
                String mobile = str(in, "account");
                if (!checkCode(mobile, str(authorize, "code"))) {
                    reply(exchange, 400, error("verify/code_error"));
                    return;
                }
                account = find(mobile);
                if (account == null) {
                    reply(exchange, 400, object("error", "user/invalid_account", "mobile", mobile));
                    return;
                }
                break;
            case "oauth":
                // The carrier token is only looked up in the seed data's onetap map, whereas
                // one-tap login exchanges it with the carrier for the number.
                String phone = str(onetap, str(authorize, "token"));
                if (phone.isEmpty()) {
                    reply(exchange, 401, error("authorization/failed"));
                    return;
                }
                account = find(phone);
                if (account == null) {
                    // the carrier vouched for the number: registering it needs no SMS code
                    codes.put(phone, md5(phone));
                    reply(exchange, 400, object("error", "user/invalid_account", "mobile", phone));
                    return;
                }
                break;
            case "wechat":
                String wechat = str(authorize, "code");
                if (wechat.isEmpty()) {
                    reply(exchange, 401, error("authorization/failed"));
                    return;
                }
                account = account("wechat", wechat);
                if (account == null) {
                    reply(exchange, 202, error("user/mobile_required"));
                    return;
                }
                break;
            default:
                reply(exchange, 400, error("parameter/error"));
                return;
        }
        if (bool(account, "forbidden")) {
            reply(exchange, 403, error("user/forbidden"));
        } else {
            replyTokens(exchange, account);
        }
    }

    private void replyTokens(HttpExchange exchange, JsonObject account) throws IOException {
        int now = now();
        JsonObject payload = object("uid", str(account, "uid"), "ser", api, "isa", now, "exp", now + TOKEN_SECONDS);
        String access = "a." + Base64.getEncoder().encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8)) + "." + newCode();
        String refresh = "r" + newCode() + newCode();
        sessions.put(access, payload);
        refreshTokens.put(refresh, str(account, "uid"));
        if (exchange.getRequestURI().getPath().startsWith("/b.vendor.example/")) {
            // the older login's session, which the older screens' later calls carry
            exchange.getResponseHeaders().add("Set-Cookie", "PHMGRAUTH=" + access + "/" + refresh + "; Path=/");
        }
        reply(exchange, 200, object("access_token", access, "refresh_token", refresh, "api", api,
                "userid", str(account, "uid"), "account", str(account, "account"),
                "code", 0, "data", object("AccessToken", access, "Secret", refresh, "userid", str(account, "uid"))));
    }

    private void sendCode(HttpExchange exchange, JsonObject in) throws IOException {
        String mobile = str(in, "mobile");
        if (mobile.isEmpty()) {
            reply(exchange, 400, error("parameter/missing_required"));
        } else if ("register".equals(str(in, "type")) && find(mobile) != null) {
            reply(exchange, 400, error("user/duplicate_account"));
        } else {
            String code = newCode();
            codes.put(mobile, code);
            System.out.println("[server stand-in] " + (str(in, "medium").isEmpty() ? "sms" : str(in, "medium"))
                    + " code for " + mobile + ": " + code);
            reply(exchange, 200, object("code", 0));
        }
    }

    /** Checks the code; 404 no account, 403 forbidden, 200 WeChat already bound, 202 not bound. */
    private void verifyMobile(HttpExchange exchange, JsonObject in) throws IOException {
        String mobile = str(in, "mobile");
        if (!checkCode(mobile, str(in, "code"))) {
            reply(exchange, 401, object("error", "verify/code_error", "message", "invalid verify code"));
            return;
        }
        String verifyCode = newCode();
        codes.put(mobile, verifyCode);
        JsonObject account = find(mobile);
        if (account == null) {
            reply(exchange, 404, object("verifycode", verifyCode));
        } else if (bool(account, "forbidden")) {
            reply(exchange, 403, error("user/forbidden"));
        } else {
            reply(exchange, str(account, "wechat").isEmpty() ? 202 : 200,
                    object("verifycode", verifyCode, "account", str(account, "account")));
        }
    }

    /** New account checked by the code sent to its mobile; an "authorize" WeChat code is linked. */
    private void register(HttpExchange exchange, JsonObject in) throws IOException {
        String name = str(in, "account");
        String mobile = str(in, "mobile");
        String password = str(in, "password");
        if (name.isEmpty() || mobile.isEmpty() || password.isEmpty()) {
            refuseRegistration(exchange, 2, "parameter/missing_required");
        } else if (str(in, "code").isEmpty()) {
            refuseRegistration(exchange, 3, "verify/empty_code");
        } else if (!checkCode(mobile, str(in, "code"))) {
            refuseRegistration(exchange, 3, "verify/code_error");
        } else if (find(name) != null || find(mobile) != null) {
            refuseRegistration(exchange, 1, "user/duplicate_account");
        } else {
            JsonObject account = object("uid", String.valueOf(nextUid++), "account", name, "password", password, "mobile", mobile);
            JsonObject authorize = in.has("authorize") ? in.getAsJsonObject("authorize") : new JsonObject();
            if ("wechat".equals(str(authorize, "type"))) {
                linkWeChat(account, str(authorize, "code"));
            }
            accounts.add(account);
            reply(exchange, 200, object("userid", str(account, "uid"), "account", name, "code", 0));
        }
    }

    /** HTTP 400 with the error; the older register.do: HTTP 200 with code 1 taken, 2 parameters, 3 verification code. */
    private void refuseRegistration(HttpExchange exchange, int olderCode, String error) throws IOException {
        if (exchange.getRequestURI().getPath().startsWith("/login.vendor.example/")) {
            reply(exchange, 200, object("code", olderCode));
        } else {
            reply(exchange, 400, error(error));
        }
    }

    /** 401 wrong password; 403 when exclusive and the account or the WeChat user is bound elsewhere. */
    private void bindWeChat(HttpExchange exchange, JsonObject in) throws IOException {
        JsonObject account = find(str(in, "account"));
        JsonObject authorize = in.has("authorize") ? in.getAsJsonObject("authorize") : new JsonObject();
        String wechat = str(authorize, "code");
        JsonObject holder = account("wechat", wechat);
        if (account == null) {
            reply(exchange, 404, error("user/not_exists"));
        } else if (!md5(str(account, "password")).equalsIgnoreCase(str(in, "password"))) {
            reply(exchange, 401, error("authorization/password_wrong"));
        } else if (wechat.isEmpty()) {
            reply(exchange, 400, error("parameter/missing_required"));
        } else if (bool(authorize, "exclusive") && (holder != null && holder != account
                || !str(account, "wechat").isEmpty() && !str(account, "wechat").equals(wechat))) {
            reply(exchange, 403, error("user/wechat_bound"));
        } else {
            linkWeChat(account, wechat);
            reply(exchange, 200, object("account", str(account, "account"),
                    "external", object("type", "wechat", "nick",
                            Base64.getEncoder().encodeToString(("WeChat " + str(account, "account")).getBytes(StandardCharsets.UTF_8)))));
        }
    }

    /**
     * The signed-in manager activates the stick (snpassword) for one of its sub-accounts (userid)
     * or for another account given with its password.
     */
    private void initDevice(HttpExchange exchange, JsonObject query, JsonObject in, JsonObject user) throws IOException {
        JsonObject device = device(str(in, "account"));
        String userId = str(in, "userid");
        JsonObject target = userId.isEmpty() ? find(str(query, "account")) : account("uid", userId);
        if (device == null) {
            reply(exchange, 404, error("device/not_exists"));
        } else if (!str(user, "account").equals(str(device, "manager"))) {
            reply(exchange, 403, error("device/forbidden"));
        } else if (!str(device, "password").equals(decrypt(str(in, "snpassword")))) {
            reply(exchange, 403, error("authorization/password_wrong"));
        } else if (target == null) {
            reply(exchange, 404, error("user/not_exists"));
        } else if (userId.isEmpty() ? !str(target, "password").equals(decrypt(str(in, "password"))) : !member(user, target)) {
            reply(exchange, userId.isEmpty() ? 401 : 403, error(userId.isEmpty() ? "authorization/password_wrong" : "user/forbidden"));
        } else {
            reply(exchange, 200, object("grantcoupon", activate(device, target), "sn", str(device, "sn"), "account", str(target, "account")));
        }
    }

    /** The stick activated for the account; true the first time. */
    private boolean activate(JsonObject device, JsonObject target) {
        boolean first = !bool(device, "isinit");
        device.addProperty("isinit", true);
        device.addProperty("isbind", true);
        device.addProperty("account", str(target, "account"));
        return first;
    }

    /** The account itself or one of its sub-accounts. */
    private boolean member(JsonObject user, JsonObject target) {
        return target == user || target != null && user.has("subaccounts")
                && user.getAsJsonArray("subaccounts").contains(target.get("account"));
    }

    /** The multipart part "file": its file name, size and content type; 400 without it. */
    private void upload(HttpExchange exchange) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote("--" + type.replaceFirst(".*boundary=", "")))) {
            int end = part.indexOf("\r\n\r\n");
            String head = end < 0 ? "" : part.substring(0, end);
            Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (head.contains("name=\"file\"") && name.find()) {
                reply(exchange, 200, object("name", name.group(1), "size", part.length() - end - 6,
                        "type", head.replaceFirst("(?s).*Content-Type: *", "")));
                return;
            }
        }
        reply(exchange, 400, error("upload/no_file"));
    }

    private void linkWeChat(JsonObject account, String wechat) {
        for (JsonObject other : accounts) {
            if (wechat.equals(str(other, "wechat"))) {
                other.remove("wechat");
            }
        }
        account.addProperty("wechat", wechat);
    }

    /** The account the Bearer token was issued for, while the token is unexpired. */
    private JsonObject user(HttpExchange exchange) {
        // the access token as a Bearer header, or the older screens' PHMGRAUTH cookie ("access/secret")
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        String token = header != null ? header.replaceFirst("^Bearer ", "")
                : cookie != null ? cookie.replaceFirst("^(.*; )?PHMGRAUTH=([^/;]*).*$", "$2") : null;
        JsonObject session = token == null ? null : sessions.get(token);
        return session == null || session.get("exp").getAsInt() <= now() ? null : account("uid", str(session, "uid"));
    }

    /** By account name or mobile. */
    private JsonObject find(String nameOrMobile) {
        JsonObject account = account("account", nameOrMobile);
        return account != null ? account : account("mobile", nameOrMobile);
    }

    private JsonObject account(String key, String value) {
        for (JsonObject account : accounts) {
            if (!value.isEmpty() && value.equals(str(account, key))) {
                return account;
            }
        }
        return null;
    }

    private JsonObject device(String sn) {
        for (JsonObject device : devices) {
            if (sn.equals(str(device, "sn"))) {
                return device;
            }
        }
        return null;
    }

    private boolean checkCode(String mobile, String code) {
        return !code.isEmpty() && code.equals(codes.get(mobile));
    }

    private String newCode() {
        return String.format("%06d", random.nextInt(1000000));
    }

    /** RSA/ECB/PKCS1Padding of base64 text with the private key; null if that fails. */
    private String decrypt(String base64) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, rsaKey);
            return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** stubs/server/web zipped under "mobile/", the folder the app unpacks. */
    private byte[] zipWebPackage() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Path root = new File(DIR, "web").toPath();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                zip.putNextEntry(new ZipEntry("mobile/" + root.relativize(file).toString().replace(File.separatorChar, '/')));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String str(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value == null || value.isJsonNull() ? "" : value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    private static boolean bool(JsonObject object, String key) {
        return "true".equals(str(object, key));
    }

    /** A JSON object from key, value pairs (String, Number, Boolean or JsonElement values). */
    private static JsonObject object(Object... keyValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            String key = (String) keyValues[i];
            Object value = keyValues[i + 1];
            if (value instanceof JsonElement) {
                object.add(key, (JsonElement) value);
            } else if (value instanceof Number) {
                object.addProperty(key, (Number) value);
            } else if (value instanceof Boolean) {
                object.addProperty(key, (Boolean) value);
            } else {
                object.addProperty(key, (String) value);
            }
        }
        return object;
    }

    private static JsonObject error(String error) {
        return object("error", error);
    }

    /** URL-encoded key=value pairs (a query or a form body). */
    private static JsonObject params(String text) throws IOException {
        JsonObject params = new JsonObject();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int equals = pair.indexOf('=');
                params.addProperty(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8"),
                        equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static void reply(HttpExchange exchange, int code, JsonElement body) throws IOException {
        send(exchange, code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
