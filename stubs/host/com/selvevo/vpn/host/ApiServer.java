/*
 * Stand-in for the VPN service's HTTP API, used by the tests and the start command. The real service
 * can't be had here, so this small server on 127.0.0.1 port 80 answers what the SDK's callers send
 * (VpnRequest, ApiTransport, ProtocolTransport): signed PUT requests with a JSON body of string
 * parameters on /api/v1 (and the DNS and auth-bvpn paths), replies {"response":200, ...} or an error
 * code KSResponse names. Accounts, sessions, devices and their traffic live in memory; servers,
 * regions, OpenVPN settings, teams and censorship check pages come from api-data.json on the class
 * path, flags from flags/*.png. Billing can't be had: purchases always answer unpaid (343).
 */
package com.selvevo.vpn.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiServer {

    /** The base URL the UrlRotator settings (vpnu.urls.*) point at. */
    public static final String BASE_URL = "http://127.0.0.1";

    private static final List<String> API_PATHS = Arrays.asList("/api/v1", "/dns/api/v1", "/auth-bvpn/api/v1");
    /** Actions that act on a signed-in account: an unknown session answers 503. */
    private static final List<String> SESSION_ACTIONS = Arrays.asList("logout", "userinfo", "accountstatus",
            "vpnservers", "configinfo", "userdevicelist", "vpn_devices_list", "vpn_session_history_by_device",
            "changeuserflname", "bvpn_get_teams_with_servers", "apppurchase", "get_censorship_urls",
            "save_censorship_results", "save_urlrotator_results");

    private final String secret;
    private final JSONObject data;
    private final HttpServer http;
    private final ExecutorService executor;
    private final SecureRandom random = new SecureRandom();
    /** Accounts by lower-case login, and the signed-in account of each session id. */
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();

    private static final class Account {
        final String login;
        final String password;
        final long created = System.currentTimeMillis();
        String firstName = "";
        String lastName = "";
        boolean confirmed;
        int logins;
        int recoveryMails;
        String region;
        final Map<String, Device> devices = new LinkedHashMap<>();
        final JSONArray purchases = new JSONArray();
        final JSONArray censorshipResults = new JSONArray();
        final JSONArray rotatorResults = new JSONArray();

        Account(String login, String password) {
            this.login = login;
            this.password = password;
        }
    }

    private static final class Device {
        final String id;
        final String name;
        final String platform;
        /** Per day ("yyyy-MM-dd"): bytes received from the device and bytes sent to it. */
        final TreeMap<String, long[]> traffic = new TreeMap<>();

        Device(String id, String name, String platform) {
            this.id = id;
            this.name = name;
            this.platform = platform;
        }

        long total() {
            long sum = 0;
            for (long[] day : traffic.values()) {
                sum += day[0] + day[1];
            }
            return sum;
        }
    }

    /** One request: its parameters, the client's address, and the account it acts on once known. */
    private static final class Call {
        final JSONObject params;
        final String remoteIp;
        Account account;

        Call(JSONObject params, String remoteIp) {
            this.params = params;
            this.remoteIp = remoteIp;
        }

        String p(String key) {
            return params.isNull(key) ? "" : params.optString(key);
        }
    }

    private ApiServer(String secret) throws IOException, JSONException {
        this.secret = secret;
        this.data = new JSONObject(new String(readAll(resource("/api-data.json")), StandardCharsets.UTF_8));
        this.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
        this.executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "api-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    /**
     * Starts the server on 127.0.0.1 port 80. Requests must be signed with the given secret (the one
     * the app passes to VPNUFacade.prepare).
     */
    public static ApiServer start(String secret) throws IOException {
        try {
            ApiServer server = new ApiServer(secret);
            server.http.start();
            return server;
        } catch (JSONException e) {
            throw new IOException("api-data.json can not be read", e);
        }
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Forgets every session, as a restarted service would: the next request answers 503. */
    public synchronized void expireSessions() {
        sessions.clear();
    }

    //-----------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            JSONObject pages = data.getJSONObject("censorship_pages");
            InputStream flag = path.matches("/flags/[a-z]+\\.png") ? resource(path) : null;
            if (API_PATHS.contains(path)) {
                handleApi(exchange);
            } else if (flag != null) {
                send(exchange, 200, "image/png", readAll(flag));
            } else if (pages.has(path)) {
                send(exchange, 200, "text/html; charset=utf-8", pages.getString(path).getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void handleApi(HttpExchange exchange) throws IOException, JSONException {
        if (!"PUT".equals(exchange.getRequestMethod())) {
            sendJson(exchange, 405, errors(501, "Requests are sent with PUT"));
            return;
        }
        byte[] body = readAll(exchange.getRequestBody());
        String appId = exchange.getRequestHeaders().getFirst("X-DordeZo-ApplicationId");
        String signature = exchange.getRequestHeaders().getFirst("X-DordeZo-Authorization");
        if (appId == null || appId.isEmpty() || signature == null || !signature.equals(sign(body))) {
            sendJson(exchange, 403, errors(305, "Request signature does not match"));
            return;
        }
        Call call;
        try {
            call = new Call(new JSONObject(new String(body, StandardCharsets.UTF_8)),
                    exchange.getRemoteAddress().getAddress().getHostAddress());
        } catch (JSONException e) {
            sendJson(exchange, 200, error(502, "The body is not a JSON object"));
            return;
        }
        byte[] reply;
        synchronized (this) {
            reply = act(call).toString().getBytes(StandardCharsets.UTF_8);
            // The traffic a device makes with the service is counted per day for its account.
            Device device = call.account == null ? null : findDevice(call.account, call.p("deviceid"));
            if (device != null) {
                long[] day = device.traffic.computeIfAbsent(LocalDate.now().toString(), key -> new long[2]);
                day[0] += body.length;
                day[1] += reply.length;
            }
        }
        send(exchange, 200, "application/json; charset=utf-8", reply);
    }

    /** HMAC-SHA1 keyed by the JSON body over the secret, in lower-case hex, as VpnRequest signs. */
    private String sign(byte[] body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(body, "HmacSHA1"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(secret.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }

    private JSONObject act(Call c) throws JSONException {
        String action = c.p("action");
        switch (action) {
            case "register": return register(c);
            case "login": return login(c);
            case "recoveryaccountpasswordmailsend": return recoverPassword(c);
            case "confirmaccountmailsend": return confirmMail(c);
        }
        if (!SESSION_ACTIONS.contains(action)) {
            return error(501, "Unknown action " + action);
        }
        c.account = sessions.get(c.p("session"));
        if (c.account == null) {
            return error(503, "Unknown session");
        }
        switch (action) {
            case "logout":
                sessions.remove(c.p("session"));
                return ok();
            case "userinfo": return userInfo(c.account, ok());
            case "accountstatus": return accountStatus(c);
            case "vpnservers": return ok().put("servers", data.getJSONArray("servers"));
            case "configinfo": return configInfo(c);
            case "userdevicelist":
            case "vpn_devices_list": return devices(c.account);
            case "vpn_session_history_by_device": return history(c);
            case "changeuserflname":
                c.account.firstName = c.p("firstname");
                c.account.lastName = c.p("lastname");
                return ok();
            case "bvpn_get_teams_with_servers": return teams();
            case "apppurchase": return purchase(c);
            case "get_censorship_urls": return ok().put("censorship_urls", data.getJSONArray("censorship_urls"));
            case "save_censorship_results": return saveCensorshipResults(c);
            default: return saveRotatorResults(c);
        }
    }

    private JSONObject register(Call c) throws JSONException {
        String login = c.p("login");
        if (login.isEmpty() || c.p("password").isEmpty()) {
            return error(502, "Login and password are required");
        }
        if (!login.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return error(504, "The login is not an e-mail address");
        }
        if (accounts.containsKey(login.toLowerCase(Locale.US))) {
            return error(310, "A user with this e-mail already exists");
        }
        Account account = new Account(login, c.p("password"));
        accounts.put(login.toLowerCase(Locale.US), account);
        return signIn(c, account);
    }

    private JSONObject login(Call c) throws JSONException {
        Account account = accounts.get(c.p("login").toLowerCase(Locale.US));
        if (account == null || !account.password.equals(c.p("password"))) {
            return error(302, "Wrong e-mail or password");
        }
        return signIn(c, account);
    }

    /** Opens a session and registers the device the request comes from. */
    private JSONObject signIn(Call c, Account account) throws JSONException {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder session = new StringBuilder();
        for (byte b : bytes) {
            session.append(String.format("%02x", b & 0xff));
        }
        sessions.put(session.toString(), account);
        String deviceId = c.p("deviceid");
        if (!deviceId.isEmpty() && findDevice(account, deviceId) == null) {
            account.devices.put(deviceId.toUpperCase(Locale.US), new Device(deviceId, c.p("device"), c.p("platform")));
        }
        account.logins++;
        c.account = account;
        return userInfo(account, ok().put("session", session.toString()));
    }

    private JSONObject recoverPassword(Call c) throws JSONException {
        Account account = accounts.get(c.p("login").toLowerCase(Locale.US));
        if (account == null) {
            return error(504, "No user with this e-mail");
        }
        // There is no mail here: the stand-in counts the mails it would have sent.
        account.recoveryMails++;
        return ok().put("email", account.login);
    }

    private JSONObject confirmMail(Call c) throws JSONException {
        Account account = accounts.get(c.p("login").toLowerCase(Locale.US));
        if (account == null) {
            return error(504, "No user with this e-mail");
        }
        if (account.confirmed) {
            return error(301, "The e-mail is already confirmed");
        }
        // There is no mail here: sending it stands for the user following its link.
        account.confirmed = true;
        return ok().put("email", account.login);
    }

    private JSONObject userInfo(Account account, JSONObject json) throws JSONException {
        return json.put("need_confirmation", !account.confirmed)
                .put("confirmed", account.confirmed)
                .put("firstlogin", account.logins <= 1)
                .put("invites_available", false)
                .put("name", (account.firstName + " " + account.lastName).trim())
                .put("username", account.login)
                .put("autologin_url", "")
                .put("firstname", account.firstName)
                .put("lastname", account.lastName);
    }

    /** The trial runs from registration; the last configured region tells where the VPN goes. */
    private JSONObject accountStatus(Call c) throws JSONException {
        Account account = c.account;
        long end = account.created + data.getLong("trial_seconds") * 1000;
        long left = Math.max(0, (end - System.currentTimeMillis()) / 1000);
        long traffic = 0;
        for (Device device : account.devices.values()) {
            traffic += device.total();
        }
        JSONObject json = ok()
                .put("expiredtime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(end)))
                .put("preferred_protocol", data.getJSONArray("preferred_protocol"))
                .put("timelast", left)
                .put("traffic_used", traffic)
                .put("real_ip_address", c.remoteIp)
                .put("vpn_active", left > 0)
                .put("vpn_username", account.login);
        if (account.region != null) {
            JSONObject region = data.getJSONObject("regions").getJSONObject(account.region);
            JSONObject server = findServer(account.region);
            json.put("vpn_region", account.region)
                    .put("vpn_region_description", region.getString("region_description"))
                    .put("country", region.getString("country"))
                    .put("city", region.getString("city"))
                    .put("ip_address", region.getJSONArray("addresses").getJSONObject(0).getString("ip"))
                    .put("flag_http_2x", server.optString("flag_http_2x"))
                    .put("longitude", server.optDouble("longitude", 0))
                    .put("latitude", server.optDouble("latitude", 0));
        }
        return json;
    }

    /** The OpenVPN settings for a region and protocol; "optimal" picks the least loaded region. */
    private JSONObject configInfo(Call c) throws JSONException {
        JSONObject openvpn = data.getJSONObject("openvpn");
        String protocol = c.p("protocol");
        String regionId = c.p("region");
        if ("optimal".equals(regionId)) {
            double least = Double.MAX_VALUE;
            JSONArray servers = data.getJSONArray("servers");
            for (int i = 0; i < servers.length(); i++) {
                JSONObject server = servers.getJSONObject(i);
                double load = server.optDouble("network_load_normalized", Double.NaN);
                if (data.getJSONObject("regions").has(server.getString("region")) && load < least) {
                    least = load;
                    regionId = server.getString("region");
                }
            }
        }
        if (!openvpn.getJSONObject("endpoints").has(protocol) || !data.getJSONObject("regions").has(regionId)) {
            return error(502, "Unknown protocol or region");
        }
        JSONObject region = data.getJSONObject("regions").getJSONObject(regionId);
        JSONObject config = new JSONObject();
        for (String key : new String[] {"ca", "cert", "key", "tls-auth", "cipher", "auth", "tls-version-min"}) {
            config.put(key, openvpn.getString(key));
        }
        if (protocol.startsWith("openvpn-obfuscate")) {
            config.put("scramble_key", openvpn.getString("scramble_key"));
        }
        config.put("addresses", region.getJSONArray("addresses"))
                .put("endpoints", openvpn.getJSONObject("endpoints").getJSONArray(protocol))
                .put("hostname", region.getString("hostname"))
                .put("region_full", region.getString("region_full"))
                .put("region_description", region.getString("region_description"));
        c.account.region = regionId;
        return ok().put("config", config);
    }

    private JSONObject devices(Account account) throws JSONException {
        JSONArray list = new JSONArray();
        for (Device device : account.devices.values()) {
            list.put(new JSONObject().put("deviceid", device.id).put("name", device.name)
                    .put("platform", device.platform).put("traffic", device.total()));
        }
        return ok().put("devices", list);
    }

    private JSONObject history(Call c) throws JSONException {
        Device device = findDevice(c.account, c.p("deviceid"));
        if (device == null) {
            return error(502, "Unknown device");
        }
        JSONArray days = new JSONArray();
        for (Map.Entry<String, long[]> day : device.traffic.entrySet()) {
            days.put(new JSONObject().put("username", c.account.login).put("deviceid", device.id)
                    .put("vpn_date", day.getKey()).put("acctinputoctets", day.getValue()[0])
                    .put("acctoutputoctets", day.getValue()[1]));
        }
        return ok().put("history", days);
    }

    /** Each team with the servers of its regions. */
    private JSONObject teams() throws JSONException {
        JSONArray teams = new JSONArray();
        JSONArray source = data.getJSONArray("teams");
        for (int i = 0; i < source.length(); i++) {
            JSONObject team = source.getJSONObject(i);
            JSONArray servers = new JSONArray();
            JSONArray regions = team.getJSONArray("regions");
            for (int j = 0; j < regions.length(); j++) {
                servers.put(findServer(regions.getString(j)));
            }
            teams.put(new JSONObject().put("id", team.get("id")).put("name", team.getString("name"))
                    .put("servers", servers));
        }
        return ok().put("teams", teams);
    }

    /** The receipt is recorded, but Google Play billing can't be reached to confirm it: unpaid. */
    private JSONObject purchase(Call c) throws JSONException {
        if (c.p("purchaseid").isEmpty() || c.p("receipt").isEmpty()) {
            return error(502, "Purchase id and receipt are required");
        }
        c.account.purchases.put(new JSONObject().put("purchaseid", c.p("purchaseid"))
                .put("purch_type", c.p("purch_type")).put("valid", false));
        return error(343, "The purchase could not be validated");
    }

    /** Stores the results; the service counts as available when every check page was reachable. */
    private JSONObject saveCensorshipResults(Call c) throws JSONException {
        JSONArray results;
        try {
            results = new JSONArray(c.p("censorship_data"));
        } catch (JSONException e) {
            return error(502, "censorship_data is not a JSON array");
        }
        boolean available = results.length() > 0;
        for (int i = 0; i < results.length(); i++) {
            available &= "1".equals(results.getJSONObject(i).optString("available"));
            c.account.censorshipResults.put(results.getJSONObject(i).put("vpn_status", c.p("vpn_status")));
        }
        return ok().put("available", available);
    }

    private JSONObject saveRotatorResults(Call c) throws JSONException {
        JSONArray results;
        try {
            results = new JSONArray(c.p("urlrotator_data"));
        } catch (JSONException e) {
            return error(502, "urlrotator_data is not a JSON array");
        }
        c.account.rotatorResults.put(new JSONObject().put("vpn_status", c.p("vpn_status")).put("ip", c.p("ip"))
                .put("vpn_ip", c.p("vpn_ip")).put("urlState", results));
        return ok();
    }

    //-----------------------------------------------------------------

    private static Device findDevice(Account account, String id) {
        return id.isEmpty() ? null : account.devices.get(id.toUpperCase(Locale.US));
    }

    private JSONObject findServer(String region) throws JSONException {
        JSONArray servers = data.getJSONArray("servers");
        for (int i = 0; i < servers.length(); i++) {
            if (servers.getJSONObject(i).getString("region").equals(region)) {
                return servers.getJSONObject(i);
            }
        }
        throw new JSONException("No server for region " + region);
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("response", 200);
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("response", code).put("error", message);
    }

    private static JSONObject errors(int code, String message) throws JSONException {
        return new JSONObject()
                .put("errors", new JSONArray().put(new JSONObject().put("code", code).put("short_desc", message)))
                .put("meta", new JSONObject());
    }

    private static InputStream resource(String name) {
        return ApiServer.class.getResourceAsStream(name);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static void sendJson(HttpExchange exchange, int status, JSONObject json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
