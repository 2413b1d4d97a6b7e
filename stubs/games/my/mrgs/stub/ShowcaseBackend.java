package games.my.mrgs.stub;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * STAND-IN for the showcase's part of the SDK's back end (BackendServer's area). Its data sits
 * beside it in showcase/: campaigns.json (the rollers it holds, their files named instead of
 * linked) and the files. Read from the working directory, the project's root.
 * <ul>
 * <li>Batch actions iuas_check_campaign and iuas_test_campaign with POST.showcase (the cross-promo
 * adverts' requests of the same actions are left to their area): answers {"response": roller},
 * the first roller (iuas_check_campaign) or the one of POST.roller_id (iuas_test_campaign), less
 * the campaigns in POST.history; each file name becomes a URL on this server, as the request
 * reached it, with the file's md5 under the matching "..._hash" key. BackendServer keeps the
 * requests in its actions.</li>
 * <li>GET or HEAD /showcase/files/NAME: the file, with its md5 as ETag. /showcase/title: the
 * title image (any query). The remote config's showcase.imgUrl, when empty, is pointed at it.</li>
 * </ul>
 * The showcase's metrics and failure events reach BackendServer's metrics and tracked events.
 */
public final class ShowcaseBackend implements BackendServer.Area {
    private static final File DATA = new File("stubs/games/my/mrgs/stub/showcase");

    private final JSONObject remoteConfig;
    /** The base URL of this server as the batch being answered reached it. */
    private final ThreadLocal<String> host = new ThreadLocal<>();

    ShowcaseBackend(JSONObject remoteConfig) {
        this.remoteConfig = remoteConfig;
    }

    @Override
    public boolean handle(HttpExchange exchange, BackendServer.Received request) throws IOException, JSONException {
        String base = "http://" + request.header("Host");
        if (request.path.equals("/batch")) {
            host.set(base);
            JSONObject showcase = remoteConfig.optJSONObject("showcase");
            if (showcase != null && showcase.optString("imgUrl").isEmpty()) {
                showcase.put("imgUrl", base + "/showcase/title");
            }
            return false;
        }
        File file = request.path.equals("/showcase/title") ? new File(DATA, "title.png")
                : request.path.startsWith("/showcase/files/") ? new File(DATA, request.path.substring("/showcase/files/".length())) : null;
        if (file == null) {
            return false;
        }
        if (!file.isFile() || !file.getParentFile().equals(DATA) || file.getName().endsWith(".json")) {
            BackendServer.respond(exchange, 404, "{\"error\":\"no such file\"}");
            return true;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("ETag", "\"" + md5(bytes) + "\"");
        boolean head = "HEAD".equals(request.method);
        exchange.sendResponseHeaders(200, head ? -1 : bytes.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        return true;
    }

    @Override
    public JSONObject answer(String action, JSONObject post) throws JSONException {
        if (!(action.equals("iuas_check_campaign") || action.equals("iuas_test_campaign"))
                || post == null || !post.optBoolean("showcase")) {
            return null;
        }
        JSONObject roller = null;
        JSONArray rollers = read("campaigns.json").getJSONArray("rollers");
        for (int i = 0; i < rollers.length() && roller == null; i++) {
            if (action.equals("iuas_check_campaign") || rollers.getJSONObject(i).getString("id").equals(post.optString("roller_id"))) {
                roller = rollers.getJSONObject(i);
            }
        }
        if (roller == null) {
            return new JSONObject().put("status", 404).put("error", "no roller " + post.opt("roller_id"));
        }
        Set<String> seen = new HashSet<>();
        JSONObject history = post.optJSONObject("history");
        JSONArray seenCampaigns = history != null ? history.optJSONArray("campaigns") : null;
        for (int i = 0; seenCampaigns != null && i < seenCampaigns.length(); i++) {
            seen.add(seenCampaigns.getJSONObject(i).optString("campaign_id"));
        }
        JSONArray campaigns = new JSONArray();
        JSONArray held = roller.getJSONArray("campaigns");
        for (int i = 0; i < held.length(); i++) {
            JSONObject campaign = new JSONObject(held.getJSONObject(i).toString());
            if (seen.contains(campaign.getString("id"))) {
                continue;
            }
            for (String key : keys(campaign)) {
                if (key.startsWith("creative_")) {
                    String name = campaign.getString(key);
                    campaign.put(key, host.get() + "/showcase/files/" + name);
                    campaign.put(key.replace("file", "file_hash"), md5(fileBytes(name)));
                }
            }
            campaigns.put(campaign);
        }
        return new JSONObject().put("status", 200)
                .put("response", new JSONObject().put("id", roller.getString("id")).put("campaigns", campaigns));
    }

    private static List<String> keys(JSONObject object) {
        List<String> keys = new ArrayList<>();
        object.keys().forEachRemaining(keys::add);
        return keys;
    }

    private static JSONObject read(String name) throws JSONException {
        return new JSONObject(new String(fileBytes(name), StandardCharsets.UTF_8));
    }

    private static byte[] fileBytes(String name) {
        try {
            return Files.readAllBytes(new File(DATA, name).toPath());
        } catch (IOException e) {
            throw new IllegalStateException("stand-in data missing: " + name, e);
        }
    }

    private static String md5(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
