/*
 * Stand-in for the SDK's server (its sign-in and billing service): a small HTTP server on
 * loopback, on any free port, for the example and the tests. It signs in at once, keeps the
 * transactions in memory and answers unpaid: nothing is paid unless a test's own call to
 * markPaid says so. The SDK config it serves is stubs/server/sdk-configs.json.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class SdkServer {
    /** The salt that the SDK adds to a transaction id before it hashes a reward token. */
    private static final String TOKEN_SALT = "<TOKEN_SALT>";
    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final String minSdkVersion;
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    private final Map<String, String> transactions = new ConcurrentHashMap<>();
    private final AtomicInteger nextTransaction = new AtomicInteger(1);
    private final Queue<String> calls = new ConcurrentLinkedQueue<>();
    /** The SDK config that it serves; a test may replace it. */
    public volatile String configs;
    /** Whether a credit transaction (create transaction Z) priced 0 is "Rewarded" too; a test may set it. */
    public volatile boolean rewardCredits;

    /**
     * @param minSdkVersion an SDK older than this must update
     */
    public SdkServer(String minSdkVersion) throws IOException {
        this.minSdkVersion = minSdkVersion;
        configs = new String(Files.readAllBytes(Paths.get("stubs/server/sdk-configs.json")), StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        route("/api/version/check", this::checkVersion);
        route("/login", this::login);
        route("/api/transactions", ex -> createTransaction(ex, true));
        route("/api/transactions/z", ex -> createTransaction(ex, rewardCredits));
        route("/api/transactions/status", this::transactionStatus);
        route("/api/transactions/reward", this::confirmReward);
        route("/purchase/confirm", this::purchasePage);
        route("/purchase/sdkcallback", this::purchasePage);
        route("/api/online", ex -> {
            boolean known = accessTokens.contains(body(ex).get("readableDeviceId").getAsString());
            reply(ex, known ? 200 : 401, known ? "{\"status\":\"online\"}" : message("session expired"));
        });
        route("/api/configs", ex -> {
            boolean known = accessTokens.contains(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
            reply(ex, known ? 200 : 401, known ? configs : message("invalid access token"));
        });
        HttpHandler support = ex -> reply(ex, 200, "<html><body>Customer support</body></html>");
        route("/support", support);
        route("/support2", support);
        server.start();
    }

    /** The base URL that the SDK's BASE_URL_PROPERTY takes. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** How many requests reached this path. */
    public int count(String path) {
        return (int) calls.stream().filter(path::equals).count();
    }

    /** Billing: a test's own call that a transaction has been paid. */
    public void markPaid(String transactionId) {
        transactions.put(transactionId, "Paid");
    }

    /** Fetches a page as a WebView would and gives where it redirects to. */
    public static String follow(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        try {
            connection.getResponseCode();
            return connection.getHeaderField("Location");
        } finally {
            connection.disconnect();
        }
    }

    private void route(String path, HttpHandler handler) {
        server.createContext(path, exchange -> {
            calls.add(exchange.getRequestURI().getPath());
            try {
                handler.handle(exchange);
            } catch (RuntimeException e) {
                reply(exchange, 400, message("bad request"));
            }
        });
    }

    private void checkVersion(HttpExchange exchange) throws IOException {
        boolean requireUpdate = compareVersions(body(exchange).get("sdkVersion").getAsString(), minSdkVersion) < 0;
        JsonObject result = new JsonObject();
        result.addProperty("requireUpdate", requireUpdate);
        if (requireUpdate) {
            result.addProperty("updateUrl", baseUrl() + "/download/game.apk");
        }
        reply(exchange, 200, result.toString());
    }

    private void login(HttpExchange exchange) throws IOException {
        String accessToken = query(exchange).get("accessToken");
        if (accessToken == null || !accessTokens.contains(accessToken)) {
            accessToken = UUID.randomUUID().toString();
            accessTokens.add(accessToken);
        }
        JsonObject session = new JsonObject();
        session.addProperty("accessToken", accessToken);
        redirect(exchange, "jggsdk:" + session);
    }

    private void createTransaction(HttpExchange exchange, boolean rewardable) throws IOException {
        if (!accessTokens.contains(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")))) {
            reply(exchange, 401, message("invalid access token"));
            return;
        }
        boolean free = true;
        for (JsonElement product : body(exchange).getAsJsonArray("products")) {
            free &= product.getAsJsonObject().get("price").getAsInt() == 0;
        }
        String transactionId = "T" + nextTransaction.getAndIncrement();
        String status = rewardable && free ? "Rewarded" : "Pending";
        transactions.put(transactionId, status);
        reply(exchange, 200, status(transactionId, status).toString());
    }

    private void transactionStatus(HttpExchange exchange) throws IOException {
        String transactionId = query(exchange).get("transactionId");
        String status = transactionId == null ? null : transactions.get(transactionId);
        if (status == null) {
            reply(exchange, 404, message("transaction not found"));
        } else {
            reply(exchange, 200, status(transactionId, status).toString());
        }
    }

    private void purchasePage(HttpExchange exchange) throws IOException {
        String transactionId = query(exchange).get("transactionId");
        String status = transactionId == null ? null : transactions.get(transactionId);
        JsonObject result = status(transactionId, status);
        result.addProperty("success", "Paid".equals(status));
        result.addProperty("message", status == null ? "transaction not found" : "Paid".equals(status) ? "paid" : "not paid");
        redirect(exchange, "jggsdk:" + result);
    }

    private void confirmReward(HttpExchange exchange) throws IOException {
        JsonObject request = body(exchange);
        String transactionId = request.get("transactionId").getAsString();
        if (!"Rewarded".equals(transactions.get(transactionId))
                || !md5(transactionId + TOKEN_SALT).equals(request.get("token").getAsString())) {
            reply(exchange, 400, message("invalid reward token"));
            return;
        }
        JsonObject result = status(transactionId, "Rewarded");
        result.addProperty("success", true);
        result.addProperty("message", "reward confirmed");
        reply(exchange, 200, result.toString());
    }

    private static JsonObject status(String transactionId, String status) {
        JsonObject result = new JsonObject();
        result.addProperty("transactionId", transactionId);
        result.addProperty("status", status);
        return result;
    }

    private static String message(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        return error.toString();
    }

    private static JsonObject body(HttpExchange exchange) {
        return GSON.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] nameValue = pair.split("=", 2);
                params.put(URLDecoder.decode(nameValue[0], "UTF-8"),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
            }
        }
        return params;
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("<") ? "text/html" : "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static int compareVersions(String v1, String v2) {
        String[] a = v1.split("\\.");
        String[] b = v2.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int difference = (i < a.length ? Integer.parseInt(a[i]) : 0) - (i < b.length ? Integer.parseInt(b[i]) : 0);
            if (difference != 0) {
                return difference;
            }
        }
        return 0;
    }

    private static String md5(String content) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(content.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
