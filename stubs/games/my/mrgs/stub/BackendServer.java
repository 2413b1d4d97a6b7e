package games.my.mrgs.stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * STAND-IN for the SDK's back end (its hosts cannot be reached here), on a loopback port, for
 * runs and tests. Endpoints, as the SDK's callers use them:
 * <ul>
 * <li>POST /batch: the transfer manager's batch {appId, requests:[{GET:{action}, POST}]}. Every
 * action is kept; answers {serverTime, responses:[one per request, in order]}. metrics keeps
 * POST.events; remoteConfig answers the config held here; BankCheckReceipt keeps the purchase and
 * answers it as unpaid and unverified (status -1); any other action is answered status 200 with
 * its POST echoed.</li>
 * <li>POST /purchase/google/{appId}: keeps the report, answers every product as unpaid (status -1).</li>
 * <li>POST /pub/checkUmp.php: answers {"response":{"showUmp":1|0}}.</li>
 * <li>GET /country2 (host ping): the country of the request's Accept-Language, or "".</li>
 * <li>HEAD or GET /: 200 (a host to check). Anything else: 404.</li>
 * </ul>
 * The batch action trackEvent (the SDK's tracker) is kept in {@link #trackedEvents()}. The SDK's
 * modules add their own endpoints and batch actions with {@link #addArea(Area)}, each area in a
 * class of its own beside this one, created in the constructor.
 * Run alone: {@code main [port]} (default 8090). Each request is printed.
 */
public final class BackendServer {

    /** One request as it arrived. */
    public static final class Received {
        public final String method;
        public final String path;
        public final String query;
        public final String body;
        private final Headers headers;

        Received(HttpExchange exchange, String body) {
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            this.query = exchange.getRequestURI().getQuery();
            this.body = body;
            this.headers = new Headers();
            this.headers.putAll(exchange.getRequestHeaders());
        }

        public String header(String name) {
            return headers.getFirst(name);
        }
    }

    /** A module's part of the back end: its endpoints and its batch actions. */
    public interface Area {
        /** Answers a request for one of its paths and returns true; false leaves it to the others. */
        default boolean handle(HttpExchange exchange, Received request) throws IOException, JSONException {
            return false;
        }

        /** The answer to a batch action it knows, or null. */
        default JSONObject answer(String action, JSONObject post) throws JSONException {
            return null;
        }
    }

    private final HttpServer server;
    private final List<Area> areas = new CopyOnWriteArrayList<>();
    private final List<JSONObject> trackedEvents = new CopyOnWriteArrayList<>();
    private final List<Received> requests = new CopyOnWriteArrayList<>();
    private final List<JSONObject> actions = new CopyOnWriteArrayList<>();
    private final List<JSONObject> metrics = new CopyOnWriteArrayList<>();
    private final List<JSONObject> purchases = new CopyOnWriteArrayList<>();
    private final AtomicInteger failures = new AtomicInteger();
    private volatile JSONObject remoteConfig;
    private volatile boolean showUmp = true;

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "BackendServer");
            thread.setDaemon(true);
            return thread;
        }));
        try {
            remoteConfig = new JSONObject("{\"appsflyer\":{\"adRevenueReportingEnabled\":0,"
                    + "\"validateAndLogInAppPurchaseEnabled\":0},\"showcase\":{\"hideHeader\":0,\"imgUrl\":\"\"},"
                    + "\"zonePlay\":{\"extendedStatisticsEnabled\":0}}");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        addArea(new BillingBackend());
        addArea(new AuthBackend());
        addArea(new AnalyticsBackend());
        addArea(new PrivacyBackend());
        addArea(new AdsBackend(this));
        addArea(new ShowcaseBackend(remoteConfig));
        addArea(new GameCenterBackend(this));
    }

    public void addArea(Area area) {
        areas.add(area);
    }

    /** The area of this type, for reading what it received. */
    public <T extends Area> T area(Class<T> type) {
        for (Area area : areas) {
            if (type.isInstance(area)) {
                return type.cast(area);
            }
        }
        throw new IllegalArgumentException(type.getName());
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free one. */
    public static BackendServer start(int port) throws IOException {
        BackendServer backend = new BackendServer(port);
        backend.server.start();
        return backend;
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("[backend] stand-in listening on " + backend.url());
    }

    /** The base URL, e.g. http://127.0.0.1:8090 */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The next count requests are answered 503. */
    public void failNext(int count) {
        failures.set(count);
    }

    public void setRemoteConfig(JSONObject config) {
        remoteConfig = config;
    }

    public void setShowUmp(boolean show) {
        showUmp = show;
    }

    public List<Received> requests() {
        return new ArrayList<>(requests);
    }

    /** The actions received in batches: {appId, action, GET, POST}, oldest first. */
    public List<JSONObject> actions() {
        return new ArrayList<>(actions);
    }

    public List<JSONObject> metrics() {
        return new ArrayList<>(metrics);
    }

    /** The tracker's events: {event, params[, network, source, currency, revenue]}, oldest first. */
    public List<JSONObject> trackedEvents() {
        return new ArrayList<>(trackedEvents);
    }

    /** Purchase reports: BankCheckReceipt actions and Google purchase validations. */
    public List<JSONObject> purchases() {
        return new ArrayList<>(purchases);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String body = read(exchange.getRequestBody());
            Received received = new Received(exchange, body);
            requests.add(received);
            if (failures.getAndUpdate(n -> n > 0 ? n - 1 : 0) > 0) {
                log(received, "-> 503");
                respond(exchange, 503, "{\"error\":\"unavailable\"}");
                return;
            }
            String path = received.path;
            for (Area area : areas) {
                if (area.handle(exchange, received)) {
                    log(received, "-> " + exchange.getResponseCode());
                    return;
                }
            }
            if (path.equals("/batch")) {
                respond(exchange, 200, batch(received).toString());
            } else if (path.startsWith("/purchase/google/")) {
                respond(exchange, 200, googlePurchase(path.substring("/purchase/google/".length()), body).toString());
            } else if (path.equals("/pub/checkUmp.php")) {
                respond(exchange, 200, new JSONObject().put("response", new JSONObject().put("showUmp", showUmp ? 1 : 0)).toString());
            } else if (path.equals("/country2")) {
                respond(exchange, 200, new JSONObject().put("country", country(received.header("Accept-Language"))).toString());
            } else if (path.equals("/")) {
                respond(exchange, 200, "");
            } else {
                respond(exchange, 404, "{\"error\":\"unknown endpoint\"}");
            }
            log(received, "-> " + exchange.getResponseCode());
        } catch (JSONException | RuntimeException e) {
            respond(exchange, 400, "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        } finally {
            exchange.close();
        }
    }

    private JSONObject batch(Received received) throws JSONException {
        JSONObject batch = new JSONObject(received.body);
        String appId = batch.optString("appId");
        JSONArray requests = batch.getJSONArray("requests");
        JSONArray responses = new JSONArray();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < requests.length(); i++) {
            JSONObject request = requests.getJSONObject(i);
            JSONObject get = request.optJSONObject("GET");
            JSONObject post = request.optJSONObject("POST");
            String action = get != null ? get.optString("action") : "";
            actions.add(new JSONObject().put("appId", appId).put("action", action).put("GET", get).put("POST", post));
            names.append(i == 0 ? "" : ", ").append(action);
            responses.put(answer(action, post));
        }
        System.out.println("[backend] batch from app " + appId + ": " + names);
        return new JSONObject().put("serverTime", System.currentTimeMillis() / 1000).put("responses", responses);
    }

    private JSONObject answer(String action, JSONObject post) throws JSONException {
        for (Area area : areas) {
            JSONObject answer = area.answer(action, post);
            if (answer != null) {
                return answer.put("action", action);
            }
        }
        JSONObject answer = new JSONObject().put("action", action);
        switch (action) {
            case "metrics":
                JSONArray events = post != null ? post.optJSONArray("events") : null;
                for (int i = 0; events != null && i < events.length(); i++) {
                    metrics.add(events.getJSONObject(i));
                }
                return answer.put("status", 200).put("response", new JSONObject().put("received", events != null ? events.length() : 0));
            case "trackEvent":
                trackedEvents.add(post != null ? post : new JSONObject());
                return answer.put("status", 200).put("response", new JSONObject());
            case "remoteConfig":
                return answer.put("status", 200).put("response", remoteConfig);
            case "BankCheckReceipt":
                purchases.add(post != null ? post : new JSONObject());
                return answer.put("status", -1)
                        .put("errorText", "purchase not verified")
                        .put("isFirstClientValidation", false)
                        .put("sendToAf", false)
                        .put("isTrialPeriod", false)
                        .put("isInIntroOfferPeriod", false)
                        .put("isTestPurchase", 0)
                        .put("paymentAmount", 0);
            default:
                return answer.put("status", 200).put("response", post != null ? post : new JSONObject());
        }
    }

    private JSONObject googlePurchase(String appId, String body) throws JSONException {
        JSONObject report = new JSONObject(body);
        purchases.add(report.put("appId", appId));
        JSONArray products = new JSONArray();
        JSONArray ids = report.optJSONArray("productIds");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            products.put(new JSONObject()
                    .put("productId", ids.getString(i))
                    .put("price", 0)
                    .put("currency", "")
                    .put("quantity", 1)
                    .put("paymentAmount", 0)
                    .put("isTrialPeriod", false)
                    .put("isTestPurchase", false)
                    .put("isSubscription", report.optBoolean("isSubscription"))
                    .put("isNewSubscription", false)
                    .put("isFirstPaymentUser", false)
                    .put("status", -1)
                    .put("isFirstClientValidation", false));
        }
        return new JSONObject().put("response", new JSONObject()
                .put("status", -1)
                .put("sendToAf", false)
                .put("products", products));
    }

    /** "de-AT,de;q=0.9" gives "AT". */
    private static String country(String acceptLanguage) {
        if (acceptLanguage == null) {
            return "";
        }
        String tag = acceptLanguage.split("[,;]")[0].trim();
        int dash = tag.indexOf('-');
        return dash < 0 ? "" : tag.substring(dash + 1).toUpperCase(Locale.ROOT);
    }

    private static void log(Received received, String outcome) {
        System.out.println("[backend] " + received.method + " " + received.path + " " + outcome);
    }

    static void respond(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(code, head || bytes.length == 0 ? -1 : bytes.length);
        if (!head && bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toString("UTF-8");
    }
}
