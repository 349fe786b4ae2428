/*
 * Stand-in (test only, not shipped) for the servers the SDK talks to and that cannot be had:
 * the account server (ApiUrls paths), the pay server (unified_order, create_order, pay_notify)
 * and the settings server (open_settings/v1).
 * HTTP on 127.0.0.1:80 and HTTPS on 127.0.0.1:443, routed by path alone, state in memory only.
 * Every answer is computed from the request and that state; control paths live under /_standin/.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.ss.union.gamecommon.util.CommonConstants;
import com.ss.union.gamecommon.util.StringUtils;
import com.ss.union.login.sdk.ApiUrls;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    static final String KEYSTORE_PASSWORD = "standin";

    private static final long SECOND = 1000L;
    private static final long DAY = 24L * 3600L * SECOND;
    private static final long SMS_TTL = 300 * SECOND;
    private static final long CAPTCHA_TTL = 300 * SECOND;
    private static final long AUTH_CODE_TTL = 600 * SECOND;
    private static final long TOKEN_TTL = 7200 * SECOND;
    private static final long SESSION_TTL = 30 * DAY;
    private static final long LOGIN_ID_TTL = 30 * DAY;
    private static final int WRONG_PASSWORDS_BEFORE_CAPTCHA = 3;
    private static final int RETRY_TIME = 60;

    private static final int TYPE_PHONE = 12;
    private static final int TYPE_GUEST = 14;

    private static final int WAY_WECHAT = 1;
    private static final int WAY_ALIPAY = 2;

    private static final String DEFAULT_SERVICE_TEL = "000-00000000";
    private static final String DEFAULT_APP_SETTINGS = "{\"max_notify_count\":5,\"notify_fresh_period\":60,"
            + "\"intercept_urls\":[],\"allow_html_video\":1,\"webview_destroy_mode\":2,\"download_white_list\":[],"
            + "\"send_install_apps_interval\":0,\"send_recent_apps_interval\":0}";

    private static final String CONTROL_PREFIX = "/_standin/";
    private static final String UNIFIED_ORDER_PATH = "/pay/sdk/unified_order/";
    private static final String CREATE_ORDER_PATH = "/pay/sdk/create_order/";
    private static final String PAY_NOTIFY_PATH = "/game_pay/pay_notify";
    private static final String PAY_NOTIFY_TEST_PATH = "/game_pay/pay_notify_test";
    private static final String SETTINGS_PATH = "/open_settings/v1/";
    private static final String WEB_PAY_URL = "https://i.gameservice.example/game_pay/h5/";

    private final String clientId;
    private final String payKey;
    private final Object lock = new Object();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Route> routes = new HashMap<>();

    private HttpServer httpServer;
    private HttpsServer httpsServer;
    private ExecutorService executor;

    // ---- state (guarded by lock) ----
    private long nextUserId = 10000001L;
    private final Map<String, Account> accountsByMobile = new HashMap<>();
    private final Map<String, Account> accountsByOpenId = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, Grant> sessions = new HashMap<>();
    private final Map<String, Grant> authCodes = new HashMap<>();
    private final Map<String, Grant> tokens = new HashMap<>();
    private final Map<String, Grant> loginIds = new HashMap<>();
    private final Map<String, SmsCode> smsCodes = new HashMap<>();
    private final Map<String, Integer> wrongPasswords = new HashMap<>();
    private final Map<String, Order> ordersByPrepayId = new HashMap<>();
    private final Map<String, Order> ordersByTradeNo = new HashMap<>();
    private boolean needVerify;
    private String serviceTel = DEFAULT_SERVICE_TEL;
    private String playRecorder = "1";
    private JsonObject appSettings = JsonParser.parseString(DEFAULT_APP_SETTINGS).getAsJsonObject();

    public StandInServer(String clientId, String payKey) {
        this.clientId = clientId;
        this.payKey = payKey;
        route(ApiUrls.CAPTCHA_URL, "POST", "captcha");
        route(ApiUrls.SEND_SMS_URL, "POST", "send_sms");
        route(ApiUrls.MOBILE_PASSWORD_LOGIN_URL, "POST", "password_login");
        route(ApiUrls.MOBILE_CODE_LOGIN_URL, "POST", "code_login");
        route(ApiUrls.AUTHORIZE_URL, "POST", "authorize");
        route(ApiUrls.ACCESS_TOKEN_URL, "POST", "access_token");
        route(ApiUrls.USER_INFO_URL, "POST", "user_info");
        route(ApiUrls.BIND_STATUS_URL, "GET", "bind_status");
        route(ApiUrls.SESSION_LOGIN_URL, "POST", "session_login");
        route(ApiUrls.LOGIN_INFO_BY_ID_URL, "POST", "login_by_id");
        route(ApiUrls.VERIFY_ID_CARD_URL, "POST", "verify_id_card");
        // registered after BIND_STATUS_URL: when both share a path, this answer covers both
        route(ApiUrls.visitorBindStatusUrl, "GET", "visitor_bind_status");
        route(ApiUrls.logoutUrl, "POST", "logout");
        route(ApiUrls.customerTelUrl, "GET", "customer_tel");
        route(ApiUrls.gameIdUrl, "GET", "game_id");
        route(ApiUrls.verifyCardIdUrl, "GET", "verify_status");
        routes.put(UNIFIED_ORDER_PATH, new Route("POST", "unified_order"));
        routes.put(CREATE_ORDER_PATH, new Route("POST", "create_order"));
        routes.put(PAY_NOTIFY_PATH, new Route("GET", "pay_notify"));
        routes.put(PAY_NOTIFY_TEST_PATH, new Route("GET", "pay_notify"));
        routes.put(SETTINGS_PATH, new Route("GET", "settings"));
        routes.put(CONTROL_PREFIX + "sms", new Route("GET", "control_sms"));
        routes.put(CONTROL_PREFIX + "captcha", new Route("GET", "control_captcha"));
        routes.put(CONTROL_PREFIX + "password", new Route("POST", "control_password"));
        routes.put(CONTROL_PREFIX + "config", new Route("POST", "control_config"));
    }

    private void route(String url, String method, String name) {
        routes.put(URI.create(url).getPath(), new Route(method, name));
    }

    /** By hand: {@code standin.StandInServer --client-id <id> --pay-key <key>}. */
    public static void main(String[] args) throws Exception {
        String clientId = null;
        String payKey = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if ("--client-id".equals(args[i])) {
                clientId = args[i + 1];
            } else if ("--pay-key".equals(args[i])) {
                payKey = args[i + 1];
            }
        }
        if (clientId == null || payKey == null) {
            System.err.println("usage: standin.StandInServer --client-id <id> --pay-key <key>"
                    + " [-Dstandin.keystore=target/standin/server.p12]");
            System.exit(2);
            return;
        }
        final StandInServer server = new StandInServer(clientId, payKey);
        server.start();
        final CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                server.stop();
                stopped.countDown();
            }
        });
        stopped.await();
    }

    /** Binds 127.0.0.1:80 and :443; a failed bind throws (there is no fallback port). */
    public void start() throws IOException {
        if (httpServer != null) {
            return;
        }
        SSLContext sslContext = loadSslContext(System.getProperty("standin.keystore", "target/standin/server.p12"));
        InetAddress loopback = InetAddress.getByAddress("localhost", new byte[] {127, 0, 0, 1});
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        };
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "standin");
                t.setDaemon(true);
                return t;
            }
        });
        HttpServer http = null;
        try {
            http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
            http.createContext("/", handler);
            http.setExecutor(executor);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext));
            https.createContext("/", handler);
            https.setExecutor(executor);
            http.start();
            https.start();
            httpServer = http;
            httpsServer = https;
        } catch (IOException e) {
            if (http != null) {
                http.stop(0);
            }
            executor.shutdownNow();
            executor = null;
            throw new IOException("stand-in cannot bind 127.0.0.1:80/:443: " + e, e);
        }
        System.out.println("[standin] listening on 127.0.0.1:80 (http) and 127.0.0.1:443 (https), client id "
                + clientId);
    }

    public void stop() {
        if (httpServer == null) {
            return;
        }
        httpServer.stop(0);
        httpsServer.stop(0);
        executor.shutdownNow();
        httpServer = null;
        httpsServer = null;
        executor = null;
        System.out.println("[standin] stopped");
    }

    private static SSLContext loadSslContext(String keystorePath) throws IOException {
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystorePath)) {
                keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            // Build JSSE's static tables now, with the JDK's providers: Robolectric later puts
            // Conscrypt first in the JVM-wide provider list, and JSSE's server side cannot
            // initialize through it (ECFieldF2m), so the first https request would fail.
            context.createSSLEngine();
            return context;
        } catch (IOException e) {
            throw new IOException("stand-in cannot read keystore " + keystorePath + ": " + e, e);
        } catch (Exception e) {
            throw new IOException("stand-in cannot use keystore " + keystorePath + ": " + e, e);
        }
    }

    // ------------------------------------------------------------------------------------------
    // transport
    // ------------------------------------------------------------------------------------------

    private void serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Reply reply;
        try {
            Call call = readCall(exchange);
            synchronized (lock) {
                reply = dispatch(method, path, call);
            }
            for (String cookie : call.setCookies) {
                exchange.getResponseHeaders().add("Set-Cookie", cookie);
            }
        } catch (IllegalArgumentException e) {
            reply = new Reply(400, null, "400 " + e.getMessage());
        } catch (RuntimeException e) {
            reply = new Reply(500, null, "500 " + e);
        }
        System.out.println("[standin] " + method + " " + path + " -> " + reply.log);
        try {
            if (reply.body == null) {
                exchange.sendResponseHeaders(reply.status, -1);
            } else {
                byte[] bytes = reply.body.toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(reply.status, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.flush();
            }
        } finally {
            exchange.close();
        }
    }

    /** Query and form body as one set; a body value wins, and within the query the first one. */
    private static Call readCall(HttpExchange exchange) throws IOException {
        Call call = new Call();
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        parseForm(new String(buffer.toByteArray(), StandardCharsets.UTF_8), call.params);
        parseForm(exchange.getRequestURI().getRawQuery(), call.params);
        List<String> cookieHeaders = exchange.getRequestHeaders().get("Cookie");
        if (cookieHeaders != null) {
            for (String header : cookieHeaders) {
                for (String part : header.split(";")) {
                    String cookie = part.trim();
                    if (cookie.startsWith("sessionid=") && cookie.length() > "sessionid=".length()) {
                        call.sessionIds.add(cookie.substring("sessionid=".length()));
                    }
                }
            }
        }
        return call;
    }

    private static void parseForm(String raw, Map<String, String> into) throws IOException {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (!into.containsKey(key)) {
                into.put(key, value);
            }
        }
    }

    private Reply dispatch(String method, String path, Call call) {
        Route route = routes.get(path);
        if (route == null) {
            return new Reply(404, null, "404");
        }
        if (!route.method.equals(method)) {
            return new Reply(405, null, "405");
        }
        if (path.startsWith(CONTROL_PREFIX)) {
            return control(route.name, call);
        }
        try {
            if (!clientId.equals(call.params.get("client_key"))) {
                throw new ApiError(CommonConstants.OP_ERROR_ILLEGAL_CONFIG, "client_key is not the client id");
            }
            JsonObject envelope = new JsonObject();
            envelope.addProperty("message", "success");
            envelope.add("data", answer(route.name, call));
            return new Reply(200, envelope, "success");
        } catch (ApiError e) {
            JsonObject envelope = new JsonObject();
            envelope.addProperty("message", "error");
            if (e.bare) {
                return new Reply(200, envelope, "error");
            }
            JsonObject data = new JsonObject();
            data.addProperty("error_code", e.code);
            data.addProperty("description", e.getMessage());
            if (e.name != null) {
                data.addProperty("name", e.name);
            }
            if (e.captcha != null) {
                data.addProperty("captcha", e.captcha);
            }
            if (e.alertText != null) {
                data.addProperty("alert_text", e.alertText);
            }
            envelope.add("data", data);
            return new Reply(200, envelope, "error " + (e.name != null ? e.name : String.valueOf(e.code)));
        }
    }

    private JsonElement answer(String name, Call call) throws ApiError {
        switch (name) {
            case "captcha":
                return captcha(call);
            case "send_sms":
                return sendSms(call);
            case "password_login":
                return passwordLogin(call);
            case "code_login":
                return codeLogin(call);
            case "authorize":
                return authorize(call);
            case "access_token":
                return accessToken(call);
            case "user_info":
                return userInfo(call);
            case "bind_status":
                return bindStatus(call, false);
            case "visitor_bind_status":
                return bindStatus(call, true);
            case "session_login":
                return sessionLogin(call);
            case "login_by_id":
                return loginById(call);
            case "verify_id_card":
                return verifyIdCard(call);
            case "logout":
                return logout(call);
            case "customer_tel":
                return customerTel();
            case "game_id":
                return gameId(call);
            case "verify_status":
                return verifyStatus(call);
            case "unified_order":
                return unifiedOrder(call);
            case "create_order":
                return createOrder(call);
            case "pay_notify":
                return payNotify(call);
            case "settings":
                return settings(call);
            default:
                throw new IllegalStateException("no handler " + name);
        }
    }

    // ------------------------------------------------------------------------------------------
    // account
    // ------------------------------------------------------------------------------------------

    private JsonElement captcha(Call call) throws ApiError {
        String deviceId = requireDevice(call);
        JsonObject data = new JsonObject();
        data.addProperty("captcha", CaptchaImage.toBase64Png(issueCaptcha(deviceId)));
        return data;
    }

    private JsonElement sendSms(Call call) throws ApiError {
        String deviceId = requireDevice(call);
        String mobile = requireMobile(call);
        if (liveSms(mobile) != null) {
            checkCaptcha(deviceId, call.params.get("captcha"));
        }
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        smsCodes.put(mobile, new SmsCode(code, now()));
        // The code goes only to standard output and the control path, where a real account server
        // would send it to the mobile as an SMS.
        System.out.println("[standin] sms " + mobile + " " + code);
        JsonObject data = new JsonObject();
        data.addProperty("retry_time", RETRY_TIME);
        return data;
    }

    private JsonElement passwordLogin(Call call) throws ApiError {
        String deviceId = requireDevice(call);
        String mobile = requireMobile(call);
        String password = requireDecoded(call, "password");
        Integer wrong = wrongPasswords.get(mobile);
        if (wrong != null && wrong >= WRONG_PASSWORDS_BEFORE_CAPTCHA) {
            checkCaptcha(deviceId, call.params.get("captcha"));
        }
        Account account = accountsByMobile.get(mobile);
        if (account == null || account.password == null) {
            ApiError error = new ApiError(4, "this mobile has no password");
            error.alertText = "This mobile has no password yet. Log in with an SMS code instead?";
            throw error;
        }
        if (!account.password.equals(password)) {
            wrongPasswords.put(mobile, wrong == null ? 1 : wrong + 1);
            throw new ApiError(4, "wrong password");
        }
        wrongPasswords.remove(mobile);
        startSession(call, account);
        return idsOf(account);
    }

    private JsonElement codeLogin(Call call) throws ApiError {
        String mobile = requireMobile(call);
        String code = requireDecoded(call, "code");
        SmsCode sms = liveSms(mobile);
        if (sms == null || !sms.code.equals(code)) {
            throw new ApiError(3, "SMS code wrong, used or expired");
        }
        smsCodes.remove(mobile);
        Account account = accountsByMobile.get(mobile);
        if (account == null) {
            account = newAccount(TYPE_PHONE);
            account.mobile = mobile;
            accountsByMobile.put(mobile, account);
        }
        wrongPasswords.remove(mobile);
        startSession(call, account);
        return idsOf(account);
    }

    private JsonElement authorize(Call call) throws ApiError {
        if (!"code".equals(call.params.get("response_type")) || !"user_info".equals(call.params.get("scope"))) {
            throw new ApiError(CommonConstants.OP_ERROR_ILLEGAL_SCOPE, "response_type must be code, scope user_info");
        }
        Account account = sessionAccount(call);
        if (account == null) {
            throw ApiError.sessionExpired("no live session");
        }
        String code = newHex(16);
        authCodes.put(code, new Grant(account, now() + AUTH_CODE_TTL, clientId));
        JsonObject data = new JsonObject();
        data.addProperty("code", code);
        return data;
    }

    private JsonElement accessToken(Call call) throws ApiError {
        if (!"authorization_code".equals(call.params.get("grant_type"))) {
            throw new ApiError(CommonConstants.OP_ERROR_ILLEGAL_SCOPE, "grant_type must be authorization_code");
        }
        String code = call.params.get("code");
        Grant grant = code == null ? null : authCodes.remove(code);
        if (grant == null || grant.expiresAt < now() || !clientId.equals(grant.clientId)) {
            throw new ApiError(CommonConstants.OP_ERROR_CODE_EXPIRED, "authorization code unknown, used or expired");
        }
        Account account = grant.account;
        String token = newToken(account);
        newLoginId(account);
        return userInfoJson(account, token);
    }

    private JsonElement userInfo(Call call) throws ApiError {
        String deviceId = requireDevice(call);
        Account account = live(tokens, call.params.get("access_token"));
        if (account == null) {
            throw ApiError.sessionExpired("access token unknown or expired");
        }
        long userId = parseLong(require(call, "user_id"));
        int userType = (int) parseLong(require(call, "user_type"));
        String openId = require(call, "open_id");
        if (!account.openId.equals(openId) || (userId != 0 && userId != account.userId)
                || account.type != userType) {
            throw new ApiError(CommonConstants.OP_ERROR_PARAMS, "user_id, open_id or user_type do not match the token");
        }
        if ("1".equals(call.params.get("is_bound"))) {
            Device device = devices.get(deviceId);
            Account guest = device == null ? null : device.guest;
            if (guest == null || device.bound || guest == account) {
                throw new ApiError(6, "no unbound guest account on this device");
            }
            if (account.registered) {
                throw new ApiError(7, "this mobile is already registered");
            }
            merge(account, guest);
            device.bound = true;
            account = guest;
            newLoginId(account);
        }
        JsonObject data = new JsonObject();
        data.addProperty("has_played", account.answered ? 1 : 0);
        data.addProperty("user_id", account.userId);
        data.addProperty("open_id", account.openId);
        data.addProperty("login_id", account.loginId == null ? "" : account.loginId);
        account.answered = true;
        account.registered = true;
        return data;
    }

    /** The guest takes the phone account's mobile and type; everything of the phone account points to it. */
    private void merge(Account phone, Account guest) {
        guest.mobile = phone.mobile;
        guest.type = TYPE_PHONE;
        accountsByMobile.put(phone.mobile, guest);
        accountsByOpenId.remove(phone.openId);
        for (Map<String, Grant> grants : allGrants()) {
            for (Grant grant : grants.values()) {
                if (grant.account == phone) {
                    grant.account = guest;
                }
            }
        }
        if (phone.loginId != null) {
            loginIds.remove(phone.loginId);
            phone.loginId = null;
        }
    }

    private JsonElement bindStatus(Call call, boolean withErrorCode) throws ApiError {
        String deviceId = requireDevice(call);
        Device device = devices.get(deviceId);
        JsonObject data = new JsonObject();
        if (withErrorCode) {
            data.addProperty("error_code", 0);
        }
        data.addProperty("has_bound", device != null && device.guest != null && device.bound ? 1 : 0);
        return data;
    }

    private JsonElement sessionLogin(Call call) throws ApiError {
        Device device = device(requireDevice(call));
        if (device.bound) {
            throw new ApiError(6, "this device's guest account is bound to a mobile");
        }
        if (device.guest == null) {
            device.guest = newAccount(TYPE_GUEST);
        }
        String token = newToken(device.guest);
        newLoginId(device.guest);
        return userInfoJson(device.guest, token);
    }

    private JsonElement loginById(Call call) throws ApiError {
        String loginId = call.params.get("login_id");
        Account account = live(loginIds, loginId);
        if (account == null || !loginId.equals(account.loginId)) {
            throw new ApiError(1, "login id unknown, replaced, logged out or expired");
        }
        return userInfoJson(account, newToken(account));
    }

    private JsonElement verifyIdCard(Call call) throws ApiError {
        Account account = accountsByOpenId.get(call.params.get("open_id"));
        String userType = call.params.get("user_type");
        String token = call.params.get("token");
        String idName = call.params.get("id_name");
        if (account == null || !String.valueOf(account.type).equals(userType)
                || (token != null && live(tokens, token) != account)
                || idName == null || idName.trim().isEmpty()
                || !isValidIdNumber(call.params.get("id_no"))) {
            throw new ApiError(8, "identity verification refused");
        }
        account.verified = true;
        return new JsonObject();
    }

    private JsonElement logout(Call call) {
        List<Account> accounts = new ArrayList<>();
        String loginId = call.params.get("login_id");
        if (loginId != null) {
            Grant grant = loginIds.remove(loginId);
            if (grant != null) {
                if (loginId.equals(grant.account.loginId)) {
                    grant.account.loginId = null;
                }
                accounts.add(grant.account);
            }
        }
        for (String sessionId : call.sessionIds) {
            Grant grant = sessions.remove(sessionId);
            if (grant != null) {
                accounts.add(grant.account);
            }
        }
        Iterator<Grant> it = tokens.values().iterator();
        while (it.hasNext()) {
            if (accounts.contains(it.next().account)) {
                it.remove();
            }
        }
        call.setCookies.add("sessionid=; Path=/");
        return new JsonObject();
    }

    private JsonElement customerTel() {
        JsonObject data = new JsonObject();
        data.addProperty("service_tel", serviceTel);
        return data;
    }

    private JsonElement gameId(Call call) throws ApiError {
        Account account = accountsByOpenId.get(call.params.get("open_id"));
        if (account == null) {
            account = sessionAccount(call);
        }
        if (account == null) {
            throw new ApiError(CommonConstants.OP_ERROR_LACK_PARAMS, "open_id or session required");
        }
        JsonObject data = new JsonObject();
        if (account.mobile != null) {
            data.addProperty("game_id", account.mobile.substring(0, 3) + "****" + account.mobile.substring(7));
        } else {
            data.addProperty("game_id", "guest" + account.userId);
        }
        return data;
    }

    private JsonElement verifyStatus(Call call) throws ApiError {
        Account account = accountsByOpenId.get(call.params.get("open_id"));
        if (account == null || !String.valueOf(account.type).equals(call.params.get("user_type"))) {
            throw new ApiError(CommonConstants.OP_ERROR_PARAMS, "unknown account");
        }
        JsonObject data = new JsonObject();
        data.addProperty("has_verified", account.verified ? 1 : 0);
        data.addProperty("need_verify", needVerify ? 1 : 0);
        return data;
    }

    // ------------------------------------------------------------------------------------------
    // pay
    // ------------------------------------------------------------------------------------------

    private JsonElement unifiedOrder(Call call) throws ApiError {
        JsonObject content = signedContent(call);
        String outTradeNo = text(content, "out_trade_no");
        String subject = text(content, "subject");
        long totalFee = parseLong(text(content, "total_fee"));
        if (!"10".equals(call.params.get("biz_id")) || outTradeNo == null || outTradeNo.isEmpty()
                || subject == null || subject.isEmpty() || subject.codePointCount(0, subject.length()) > 128
                || totalFee <= 0) {
            throw new ApiError(CommonConstants.OP_ERROR_PARAMS, "biz_id, out_trade_no, subject or total_fee invalid");
        }
        Account account = live(tokens, text(content, "access_token"));
        if (account == null || !String.valueOf(account.type).equals(call.params.get("user_type"))) {
            throw new ApiError(1, "access token unknown or expired");
        }
        Order order = ordersByTradeNo.get(outTradeNo);
        if (order != null) {
            if (order.account != account || !order.subject.equals(subject) || order.totalFee != totalFee) {
                throw new ApiError(6, "out_trade_no already used for another order");
            }
        } else {
            order = new Order();
            order.prepayId = newHex(16);
            order.clientId = clientId;
            order.outTradeNo = outTradeNo;
            order.subject = subject;
            order.totalFee = totalFee;
            order.account = account;
            order.ways = new int[] {WAY_WECHAT, WAY_ALIPAY};
            ordersByPrepayId.put(order.prepayId, order);
            ordersByTradeNo.put(outTradeNo, order);
        }
        JsonObject data = new JsonObject();
        data.addProperty("prepay_id", order.prepayId);
        data.addProperty("subject", order.subject);
        data.addProperty("total_fee", order.totalFee);
        data.addProperty("nonce_str", newHex(8));
        JsonArray ways = new JsonArray();
        for (int way : order.ways) {
            ways.add(way);
        }
        data.add("ways", ways);
        data.addProperty("sub_way", 1);
        data.addProperty("consult_telephone", serviceTel);
        return data;
    }

    private JsonElement createOrder(Call call) throws ApiError {
        JsonObject content = signedContent(call);
        Order order = ordersByPrepayId.get(text(content, "prepay_id"));
        if (order == null || !order.clientId.equals(clientId)
                || !order.outTradeNo.equals(call.params.get("out_trade_no"))) {
            throw new ApiError(6, "prepay_id unknown for this out_trade_no");
        }
        int way = (int) parseLong(require(call, "way"));
        boolean offered = false;
        for (int w : order.ways) {
            offered |= w == way;
        }
        if (!offered || (way == WAY_WECHAT && (!"1".equals(call.params.get("sub_way"))
                || !"MWEB".equals(call.params.get("trade_type"))))
                || (way != WAY_WECHAT && way != WAY_ALIPAY)) {
            throw new ApiError(CommonConstants.OP_ERROR_PARAMS, "pay way " + way + " not offered for this order");
        }
        JsonObject orderData = new JsonObject();
        orderData.addProperty("out_trade_no", order.outTradeNo);
        orderData.addProperty("prepay_id", order.prepayId);
        orderData.addProperty("total_fee", order.totalFee);
        orderData.addProperty("way", way);
        JsonObject data = new JsonObject();
        data.addProperty("order_data", orderData.toString());
        data.addProperty("order_sign", "");
        if (way == WAY_ALIPAY) {
            String orderInfo = "out_trade_no=\"" + order.outTradeNo + "\"&subject=\"" + order.subject
                    + "\"&total_fee=\"" + BigDecimal.valueOf(order.totalFee, 2).toPlainString() + "\"";
            data.addProperty("pay_type", 2);
            data.addProperty("order_info", orderInfo);
            data.addProperty("sign_type", "MD5");
            data.addProperty("sign", md5(orderInfo + "&key=" + payKey));
        } else {
            String url = WEB_PAY_URL + "?prepay_id=" + order.prepayId;
            data.addProperty("pay_type", 6);
            data.addProperty("web_pay_url", url);
            data.addProperty("out_trade_no", order.outTradeNo);
            data.addProperty("sign", md5(url + "&key=" + payKey));
        }
        return data;
    }

    private JsonElement payNotify(Call call) throws ApiError {
        Order order = ordersByTradeNo.get(call.params.get("out_trade_no"));
        if (order == null || !order.clientId.equals(call.params.get("client_id"))) {
            throw ApiError.bare();
        }
        // nothing is ever paid here
        return new JsonPrimitive(false);
    }

    /** The parsed {@code content}, after the MD5 sign (5) and client_id (10003) checks. */
    private JsonObject signedContent(Call call) throws ApiError {
        JsonObject content;
        try {
            content = JsonParser.parseString(require(call, "content")).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new ApiError(CommonConstants.OP_ERROR_PARAMS, "content is not a JSON object");
        }
        TreeMap<String, String> signed = new TreeMap<>();
        for (Map.Entry<String, JsonElement> entry : content.entrySet()) {
            if (!"sign".equals(entry.getKey()) && !"sign_type".equals(entry.getKey())) {
                signed.put(entry.getKey(), valueText(entry.getValue()));
            }
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : signed.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        sb.append("&key=").append(payKey);
        if (!"MD5".equals(text(content, "sign_type")) || !md5(sb.toString()).equals(text(content, "sign"))) {
            throw new ApiError(5, "sign wrong");
        }
        if (!clientId.equals(text(content, "client_id"))) {
            throw new ApiError(CommonConstants.OP_ERROR_ILLEGAL_CONFIG, "client_id is not the client id");
        }
        return content;
    }

    // ------------------------------------------------------------------------------------------
    // settings
    // ------------------------------------------------------------------------------------------

    private JsonElement settings(Call call) {
        JsonObject data = new JsonObject();
        data.add("app", appSettings.deepCopy());
        data.addProperty("open_game_play_recorder", playRecorder);
        if ("1".equals(call.params.get("default"))) {
            data.add("default", JsonParser.parseString(DEFAULT_APP_SETTINGS));
        }
        return data;
    }

    // ------------------------------------------------------------------------------------------
    // control paths
    // ------------------------------------------------------------------------------------------

    private Reply control(String name, Call call) {
        JsonObject answer = new JsonObject();
        switch (name) {
            case "control_sms": {
                SmsCode sms = liveSms(call.params.get("mobile"));
                if (sms == null) {
                    return new Reply(404, null, "404");
                }
                answer.addProperty("code", sms.code);
                break;
            }
            case "control_captcha": {
                Device device = devices.get(call.params.get("device_id"));
                if (device == null || device.captcha == null) {
                    return new Reply(404, null, "404");
                }
                answer.addProperty("text", device.captcha);
                break;
            }
            case "control_password": {
                String mobile = call.params.get("mobile");
                String password = call.params.get("password");
                if (mobile == null || !mobile.matches("[0-9]{11}") || password == null || password.isEmpty()) {
                    throw new IllegalArgumentException("mobile (11 digits) and password required");
                }
                Account account = accountsByMobile.get(mobile);
                if (account == null) {
                    account = newAccount(TYPE_PHONE);
                    account.mobile = mobile;
                    account.registered = true;
                    accountsByMobile.put(mobile, account);
                }
                account.password = password;
                break;
            }
            case "control_config": {
                Map<String, String> p = call.params;
                JsonObject app = null;
                if (p.containsKey("app")) {
                    try {
                        app = JsonParser.parseString(p.get("app")).getAsJsonObject();
                    } catch (RuntimeException e) {
                        throw new IllegalArgumentException("app must be a JSON object");
                    }
                }
                if (p.containsKey("need_verify")) {
                    needVerify = "1".equals(p.get("need_verify"));
                }
                if (p.containsKey("service_tel")) {
                    serviceTel = p.get("service_tel");
                }
                if (p.containsKey("play_recorder")) {
                    playRecorder = "1".equals(p.get("play_recorder")) ? "1" : "0";
                }
                if (app != null) {
                    appSettings = app;
                }
                break;
            }
            default:
                throw new IllegalStateException("no control " + name);
        }
        return new Reply(200, answer, "success");
    }

    // ------------------------------------------------------------------------------------------
    // helpers
    // ------------------------------------------------------------------------------------------

    private static long now() {
        return System.currentTimeMillis();
    }

    private String newHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    private static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String require(Call call, String name) throws ApiError {
        String value = call.params.get(name);
        if (value == null || value.isEmpty()) {
            throw new ApiError(CommonConstants.OP_ERROR_LACK_PARAMS, name + " missing");
        }
        return value;
    }

    private static String requireDevice(Call call) throws ApiError {
        return require(call, "device_id");
    }

    /** A login field: XOR-decoded with StringUtils' key when mix_mode=1, else plain. */
    private static String requireDecoded(Call call, String name) throws ApiError {
        String value = require(call, name);
        if (!"1".equals(call.params.get("mix_mode"))) {
            return value;
        }
        if (value.length() % 2 != 0) {
            throw new ApiError(CommonConstants.OP_ERROR_PARAMS, name + " is not hex");
        }
        byte[] bytes = new byte[value.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int hi = hexDigit(value.charAt(2 * i));
            int lo = hexDigit(value.charAt(2 * i + 1));
            if (hi < 0 || lo < 0) {
                throw new ApiError(CommonConstants.OP_ERROR_PARAMS, name + " is not hex");
            }
            bytes[i] = (byte) (((hi << 4) | lo) ^ StringUtils.XOR_KEY);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static int hexDigit(char c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        if (c >= 'a' && c <= 'f') {
            return c - 'a' + 10;
        }
        if (c >= 'A' && c <= 'F') {
            return c - 'A' + 10;
        }
        return -1;
    }

    private static String requireMobile(Call call) throws ApiError {
        String mobile = requireDecoded(call, "mobile");
        if (!mobile.matches("[0-9]{11}")) {
            throw new ApiError(CommonConstants.OP_ERROR_PARAMS, "mobile must be 11 digits");
        }
        return mobile;
    }

    private static long parseLong(String text) throws ApiError {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            throw new ApiError(CommonConstants.OP_ERROR_PARAMS, "not a number: " + text);
        }
    }

    /** A content member as its unescaped text (numbers as written), null when absent. */
    private static String text(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null ? null : valueText(element);
    }

    private static String valueText(JsonElement element) {
        if (element.isJsonNull()) {
            return "null";
        }
        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }

    private Device device(String deviceId) {
        Device device = devices.get(deviceId);
        if (device == null) {
            device = new Device();
            devices.put(deviceId, device);
        }
        return device;
    }

    private String issueCaptcha(String deviceId) {
        Device device = device(deviceId);
        device.captcha = CaptchaImage.newText(4);
        device.captchaAt = now();
        System.out.println("[standin] captcha " + deviceId + " " + device.captcha);
        return device.captcha;
    }

    /** 1101 none sent, 1102 wrong, 1103 older than 300 s; each error carries a fresh captcha. Single use. */
    private void checkCaptcha(String deviceId, String sent) throws ApiError {
        Device device = device(deviceId);
        int code;
        String description;
        if (sent == null || sent.isEmpty()) {
            code = 1101;
            description = "captcha required";
        } else if (device.captcha == null || !device.captcha.equalsIgnoreCase(sent.trim())) {
            code = 1102;
            description = "captcha wrong";
        } else if (now() - device.captchaAt > CAPTCHA_TTL) {
            code = 1103;
            description = "captcha expired";
        } else {
            device.captcha = null;
            return;
        }
        ApiError error = new ApiError(code, description);
        error.captcha = CaptchaImage.toBase64Png(issueCaptcha(deviceId));
        throw error;
    }

    private SmsCode liveSms(String mobile) {
        SmsCode sms = mobile == null ? null : smsCodes.get(mobile);
        if (sms != null && now() - sms.issuedAt > SMS_TTL) {
            smsCodes.remove(mobile);
            return null;
        }
        return sms;
    }

    private Account newAccount(int type) {
        Account account = new Account();
        account.userId = nextUserId++;
        account.openId = newHex(16);
        account.type = type;
        accountsByOpenId.put(account.openId, account);
        return account;
    }

    private void startSession(Call call, Account account) {
        String sessionId = newHex(16);
        sessions.put(sessionId, new Grant(account, now() + SESSION_TTL, null));
        call.setCookies.add("sessionid=" + sessionId + "; Path=/");
    }

    private Account sessionAccount(Call call) {
        for (String sessionId : call.sessionIds) {
            Account account = live(sessions, sessionId);
            if (account != null) {
                return account;
            }
        }
        return null;
    }

    private String newToken(Account account) {
        String token = newHex(16);
        tokens.put(token, new Grant(account, now() + TOKEN_TTL, clientId));
        return token;
    }

    /** One live login id per account: a new one replaces the old. */
    private void newLoginId(Account account) {
        if (account.loginId != null) {
            loginIds.remove(account.loginId);
        }
        account.loginId = newHex(16);
        loginIds.put(account.loginId, new Grant(account, now() + LOGIN_ID_TTL, null));
    }

    /** The account of a live grant (expired ones are dropped), null otherwise. */
    private static Account live(Map<String, Grant> grants, String key) {
        Grant grant = key == null ? null : grants.get(key);
        if (grant == null) {
            return null;
        }
        if (grant.expiresAt < now()) {
            grants.remove(key);
            return null;
        }
        return grant.account;
    }

    private List<Map<String, Grant>> allGrants() {
        List<Map<String, Grant>> all = new ArrayList<>();
        all.add(sessions);
        all.add(authCodes);
        all.add(tokens);
        all.add(loginIds);
        return all;
    }

    private static JsonObject idsOf(Account account) {
        JsonObject data = new JsonObject();
        data.addProperty("user_id", account.userId);
        data.addProperty("open_id", account.openId);
        return data;
    }

    /** The keys UserInfo.fromJson reads. */
    private static JsonObject userInfoJson(Account account, String token) {
        JsonObject data = idsOf(account);
        data.addProperty("access_token", token);
        data.addProperty("login_id", account.loginId == null ? "" : account.loginId);
        data.addProperty("expires_in", TOKEN_TTL / SECOND);
        return data;
    }

    /** 17 digits + check character, birth date yyyyMMdd at 7-14 a real date not in the future. */
    static boolean isValidIdNumber(String id) {
        if (id == null || id.length() != 18 || !id.substring(0, 17).matches("[0-9]{17}")) {
            return false;
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * weights[i];
        }
        if ("10X98765432".charAt(sum % 11) != Character.toUpperCase(id.charAt(17))) {
            return false;
        }
        try {
            LocalDate birth = LocalDate.parse(id.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
            return !birth.isAfter(LocalDate.now());
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    // ------------------------------------------------------------------------------------------
    // types
    // ------------------------------------------------------------------------------------------

    private static final class Route {
        final String method;
        final String name;

        Route(String method, String name) {
            this.method = method;
            this.name = name;
        }
    }

    private static final class Call {
        final Map<String, String> params = new LinkedHashMap<>();
        final List<String> sessionIds = new ArrayList<>();
        final List<String> setCookies = new ArrayList<>();
    }

    private static final class Reply {
        final int status;
        final JsonObject body;
        final String log;

        Reply(int status, JsonObject body, String log) {
            this.status = status;
            this.body = body;
            this.log = log;
        }
    }

    private static final class ApiError extends Exception {
        private static final long serialVersionUID = 1L;

        final int code;
        String name;
        String captcha;
        String alertText;
        boolean bare;

        ApiError(int code, String description) {
            super(description);
            this.code = code;
        }

        static ApiError sessionExpired(String description) {
            ApiError error = new ApiError(CommonConstants.OP_ERROR_INVALID_TOKEN, description);
            error.name = "session_expired";
            return error;
        }

        /** {"message":"error"} without data. */
        static ApiError bare() {
            ApiError error = new ApiError(0, "");
            error.bare = true;
            return error;
        }
    }

    private static final class Account {
        long userId;
        String openId;
        int type;
        String mobile;
        String password;
        String loginId;
        boolean registered;
        boolean answered;
        boolean verified;
    }

    private static final class Device {
        Account guest;
        boolean bound;
        String captcha;
        long captchaAt;
    }

    private static final class Grant {
        Account account;
        final long expiresAt;
        final String clientId;

        Grant(Account account, long expiresAt, String clientId) {
            this.account = account;
            this.expiresAt = expiresAt;
            this.clientId = clientId;
        }
    }

    private static final class SmsCode {
        final String code;
        final long issuedAt;

        SmsCode(String code, long issuedAt) {
            this.code = code;
            this.issuedAt = issuedAt;
        }
    }

    private static final class Order {
        String prepayId;
        String clientId;
        String outTradeNo;
        String subject;
        long totalFee;
        Account account;
        int[] ways;
    }
}
