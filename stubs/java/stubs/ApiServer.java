// Stand-in for the app's API server (and, through addRecording, for the phone network that makes
// recordings), used by the tests and the start; not part of the app. State lives in memory.
package stubs;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ApiServer {

    /** Phone numbers (digits, with or without "+") that get their activation code in the reply. */
    public final Set<String> bypassNumbers = ConcurrentHashMap.newKeySet();
    /** Sent by get_config as rating_prompt_recordings. */
    public volatile int ratingPromptRecordings = 3;
    /** The in-app product the server sells and accepts. */
    public String productId = "upgrade_full";
    /** Files of the data folder answered 404 while listed here, as when offline. */
    public final Set<String> unavailableFiles = ConcurrentHashMap.newKeySet();

    private static class Recording {
        String id, fileName, label = "";
        int duration;
        long created;
    }

    private static class Account {
        String phone; // digits only
        String country; // as given at activation
        boolean paid;
        final Map<String, String> settings = new LinkedHashMap<>();
        final List<Recording> recordings = new ArrayList<>(); // oldest first
    }

    /** Thrown by command handling; answered as {"error":{"code","message"}}. */
    private static class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;
        ApiError(int code, String message) { super(message); this.code = code; }
    }

    private final File dataDir = new File(System.getProperty("stubs.data", "stubs/data"));
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accountsByPhone = new HashMap<>();
    private final Map<String, Account> accountsByToken = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();      // phone -> outstanding code
    private final Map<String, Integer> wrongTries = new HashMap<>(); // phone -> wrong codes in a row
    private int nextRecordingId = 1;
    private String dialogId, dialogFile;
    private HttpServer server;

    public ApiServer() {
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api", this::handleApi);
        server.createContext("/files/", this::handleFile);
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** Host, port and path without protocol, as the app expects; it prepends "http://". */
    public String url() {
        return "127.0.0.1:" + port() + "/api";
    }

    private int port() {
        return server.getAddress().getPort();
    }

    private String base() {
        return "http://127.0.0.1:" + port();
    }

    /** The activation code last sent to that number (the SMS the user would get), or null. */
    public synchronized String codeFor(String phoneNumber) {
        return codes.get(digits(phoneNumber));
    }

    /** The country the app gave when it activated that number, or null. */
    public synchronized String countryOf(String phoneNumber) {
        Account a = accountsByPhone.get(digits(phoneNumber));
        return a == null ? null : a.country;
    }

    /** Activated account for the number (created if new) and a fresh token for it. */
    public synchronized String createAccount(String phoneNumber, boolean paid) {
        Account a = account(digits(phoneNumber));
        a.paid = paid;
        return newToken(a);
    }

    /** A recording made by a call to an access number; returns its id. */
    public synchronized String addRecording(String token, String fileName, int durationSeconds) {
        Account a = accountsByToken.get(token);
        if (a == null) throw new IllegalArgumentException("unknown token");
        Recording r = new Recording();
        r.id = String.valueOf(nextRecordingId++);
        r.fileName = fileName;
        r.duration = durationSeconds;
        r.created = System.currentTimeMillis() / 1000;
        a.recordings.add(r);
        return r.id;
    }

    /** Publishes a dynamic dialog served from the data folder; a null id withdraws it. */
    public synchronized void publishDialog(String id, String fileName) {
        dialogId = id;
        dialogFile = fileName;
    }

    // ---- HTTP ----

    private void handleApi(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq < 0) continue;
                p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String body;
        int status = 200;
        try {
            synchronized (this) {
                body = command(p).toString();
            }
        } catch (ApiError e) {
            body = error(e.code, e.getMessage());
        } catch (Exception e) {
            status = 500;
            body = error(500, String.valueOf(e));
        }
        send(ex, status, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private void handleFile(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/files/".length());
        File f = new File(dataDir, name);
        if (name.isEmpty() || name.contains("/") || name.contains("..") || !f.isFile() || unavailableFiles.contains(name)) {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".wav") ? "audio/wav"
                : name.endsWith(".html") ? "text/html" : name.endsWith(".json") ? "application/json" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(f.toPath()));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length); // sets Content-Length
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static String error(int code, String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- commands ----

    private JSONObject command(Map<String, String> p) throws Exception {
        String cmd = p.containsKey("command") ? p.get("command") : "";
        switch (cmd) {
            case "get_activation_code": {
                String phone = digits(p.get("phone_number"));
                if (!plausible(phone)) throw new ApiError(101, "Invalid phone number");
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(phone, code);
                wrongTries.remove(phone);
                System.out.println("[ApiServer] SMS to +" + phone + ": activation code " + code);
                if (bypassNumbers.contains(phone) || bypassNumbers.contains("+" + phone)) {
                    return new JSONObject().put("status", "pass").put("activation_code", code);
                }
                return new JSONObject().put("status", "pass").put("code_length", 6).put("response_code", 201);
            }
            case "post_activation_code": {
                String phone = digits(p.get("phone_number"));
                String code = codes.get(phone);
                if (code == null) throw new ApiError(104, "Invalid activation code");
                if (!code.equals(p.get("code"))) {
                    int wrong = wrongTries.merge(phone, 1, Integer::sum);
                    if (wrong >= 3) {
                        codes.remove(phone);
                        wrongTries.remove(phone);
                        throw new ApiError(105, "Too many activation attempts");
                    }
                    throw new ApiError(104, "Invalid activation code");
                }
                codes.remove(phone);
                wrongTries.remove(phone);
                Account a = account(phone);
                a.country = p.get("country");
                return new JSONObject().put("status", "pass").put("token", newToken(a)).put("settings", settings(a));
            }
            case "get_account_settings":
                return new JSONObject().put("settings", settings(auth(p)));
            case "post_account_settings": {
                Account a = auth(p);
                for (Map.Entry<String, String> e : p.entrySet()) {
                    String k = e.getKey();
                    if (k.startsWith("settings[") && k.endsWith("]")) {
                        String key = k.substring(9, k.length() - 1);
                        // phone_number and paid_lite belong to the server, not the client
                        if (!key.equals("phone_number") && !key.equals("paid_lite")) a.settings.put(key, e.getValue());
                    }
                }
                return new JSONObject().put("settings", settings(a));
            }
            case "get_access_numbers": {
                String json = new String(Files.readAllBytes(new File(dataDir, "access_numbers.json").toPath()), StandardCharsets.UTF_8);
                return new JSONObject().put("access_numbers", new JSONArray(json));
            }
            case "get_recordings": {
                Account a = auth(p);
                JSONArray list = new JSONArray();
                for (int i = a.recordings.size() - 1; i >= 0; i--) {
                    Recording r = a.recordings.get(i);
                    list.put(new JSONObject().put("id", r.id)
                            .put("url", base() + "/files/" + r.fileName)
                            .put("share_url", base() + "/share/" + r.id)
                            .put("label", r.label)
                            .put("is_preview", !a.paid)
                            .put("duration", r.duration)
                            .put("created", r.created));
                }
                return new JSONObject().put("recordings", list);
            }
            case "post_recording_label": {
                Recording r = recording(auth(p), p.get("id"));
                r.label = p.containsKey("label") ? p.get("label") : "";
                return new JSONObject().put("id", r.id).put("label", r.label);
            }
            case "delete_recording": {
                Account a = auth(p);
                Recording r = recording(a, p.get("id"));
                a.recordings.remove(r);
                return new JSONObject().put("id", r.id);
            }
            case "get_android_in_app_purchase_id": {
                if (auth(p).paid) throw new ApiError(107, "Already purchased");
                return new JSONObject().put("product_id", productId);
            }
            case "post_google_play_in_app_purchase": {
                Account a = auth(p);
                JSONObject data;
                try {
                    data = new JSONObject(p.get("data"));
                } catch (Exception e) {
                    throw new ApiError(109, "Purchase data is not valid");
                }
                if (!productId.equals(data.optString("productId")) || data.optInt("purchaseState", -1) != 0) {
                    throw new ApiError(109, "Purchase declined");
                }
                a.paid = true;
                return new JSONObject().put("status", "pass").put("product_id", productId).put("order_id", data.optString("orderId"));
            }
            case "get_config":
                return new JSONObject().put("settings", new JSONObject()
                        .put("banner_image_url", base() + "/files/banner.png")
                        .put("banner_click_url", "https://www.example.com/banner")
                        .put("banner_identifier", "banner1")
                        .put("display_demo_mode", true)
                        .put("rating_prompt_recordings", ratingPromptRecordings));
            case "get_dynamic_dialog": {
                if (dialogId == null) throw new ApiError(110, "No dialog");
                byte[] bytes = Files.readAllBytes(new File(dataDir, dialogFile).toPath());
                StringBuilder hex = new StringBuilder();
                for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) hex.append(String.format("%02x", b));
                return new JSONObject().put("id", dialogId).put("url", base() + "/files/" + dialogFile).put("hash", hex.toString());
            }
            default:
                throw new ApiError(100, "Unknown command");
        }
    }

    // ---- helpers ----

    private static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("[^0-9]", "");
    }

    private static boolean plausible(String digits) {
        if (digits.isEmpty()) return false;
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            return util.isValidNumber(util.parse("+" + digits, null));
        } catch (Exception e) {
            return false;
        }
    }

    private Account account(String phone) {
        Account a = accountsByPhone.get(phone);
        if (a == null) {
            a = new Account();
            a.phone = phone;
            a.settings.put("warning_tone", "1");
            a.settings.put("display_warning_tone", "1");
            accountsByPhone.put(phone, a);
        }
        return a;
    }

    private String newToken(Account a) {
        String token = UUID.randomUUID().toString().replace("-", "");
        accountsByToken.put(token, a);
        return token;
    }

    private Account auth(Map<String, String> p) throws ApiError {
        String token = p.get("activation_token");
        Account a = token == null ? null : accountsByToken.get(token);
        if (a == null) throw new ApiError(106, "Invalid activation token");
        return a;
    }

    private static Recording recording(Account a, String id) throws ApiError {
        for (Recording r : a.recordings) if (r.id.equals(id)) return r;
        throw new ApiError(108, "Unknown recording");
    }

    private static JSONObject settings(Account a) throws JSONException {
        JSONObject s = new JSONObject().put("phone_number", "+" + a.phone);
        for (Map.Entry<String, String> e : a.settings.entrySet()) s.put(e.getKey(), e.getValue());
        return s.put("paid_lite", a.paid ? "1" : "0");
    }
}
