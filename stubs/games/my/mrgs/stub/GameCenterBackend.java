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
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN for the Game Center's part of the SDK's back end (see BackendServer), from the data and
 * files in gamecenter/ beside this file (read from the working directory, the project's root):
 * <ul>
 * <li>batch action iuas_check_campaign with POST.gc (the adverts and the showcase send the same
 * action without it): the Game Center's campaigns of campaigns.json, the test ones only with
 * POST.testMode; each file as an absolute URL of this server with its md5. A player of the file is
 * found by POST.social with POST.userId, or else POST.token (unless POST.ignoreUser): the answer then
 * carries social and socialUserId, and the campaigns of the games the player has, the player's id and
 * times there (from the days ago the file gives).</li>
 * <li>batch actions gc_show, gc_campaign_begin, gc_campaign_complete, gc_click (statistics): kept in
 * {@link #statistics()}.</li>
 * <li>GET or HEAD /gc/{file}: the file, with its md5 as ETag.</li>
 * </ul>
 */
public final class GameCenterBackend implements BackendServer.Area {
    static final File FILES = new File("stubs/games/my/mrgs/stub/gamecenter");
    private static final int DAY = 24 * 60 * 60;

    private final BackendServer server;
    private final List<JSONObject> statistics = new CopyOnWriteArrayList<>();

    GameCenterBackend(BackendServer server) {
        this.server = server;
    }

    /** The statistics received: {action, POST}, oldest first. */
    public List<JSONObject> statistics() {
        return new ArrayList<>(statistics);
    }

    @Override
    public boolean handle(HttpExchange exchange, BackendServer.Received request) throws IOException {
        if (!request.path.startsWith("/gc/")) {
            return false;
        }
        File file = new File(FILES, request.path.substring("/gc/".length()));
        if (!file.isFile() || !file.getParentFile().equals(FILES)) {
            BackendServer.respond(exchange, 404, "{\"error\":\"no such file\"}");
            return true;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        boolean head = "HEAD".equals(request.method);
        exchange.getResponseHeaders().set("ETag", "\"" + md5(bytes) + "\"");
        exchange.getResponseHeaders().set("Content-Type", "image/png");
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
        if (action.equals("iuas_check_campaign") && post != null && post.optBoolean("gc")) {
            return new JSONObject().put("status", 200).put("response", campaigns(post));
        }
        if (action.equals("gc_show") || action.startsWith("gc_campaign_") || action.equals("gc_click")) {
            statistics.add(new JSONObject().put("action", action).put("POST", post));
            return new JSONObject().put("status", 200).put("response", new JSONObject());
        }
        return null;
    }

    private JSONObject campaigns(JSONObject request) throws JSONException {
        JSONObject data;
        try {
            data = new JSONObject(new String(Files.readAllBytes(new File(FILES, "campaigns.json").toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new JSONException("campaigns.json: " + e);
        }
        JSONObject player = request.optBoolean("ignoreUser") ? null : player(data.getJSONArray("players"), request);
        JSONObject answer = new JSONObject().put("id", data.getString("id"));
        putFile(answer, "money_file", data.getString("money_file"));
        JSONArray campaigns = new JSONArray();
        JSONArray all = data.getJSONArray("campaigns");
        for (int i = 0; i < all.length(); i++) {
            JSONObject campaign = new JSONObject(all.getJSONObject(i).toString());
            if (campaign.optBoolean("test") && !request.optBoolean("testMode")) {
                continue;
            }
            campaign.remove("test");
            putFile(campaign, "icon", campaign.getString("icon"));
            putFile(campaign, "creative_file", campaign.getString("creative_file"));
            JSONObject game = player != null ? player.getJSONObject("games").optJSONObject(campaign.getString("id")) : null;
            if (game != null) {
                int now = (int) (System.currentTimeMillis() / 1000);
                campaign.put("userId", player.getString("userId"))
                        .put("registerTime", now - game.getInt("registered_days_ago") * DAY)
                        .put("lastActiveTime", now - game.getInt("last_login_days_ago") * DAY);
            }
            campaigns.put(campaign);
        }
        if (player != null) {
            answer.put("social", player.getString("social")).put("socialUserId", player.getString("userId"));
        }
        return answer.put("campaigns", campaigns);
    }

    /** The player the request names by social and user id, or else by token; null if none. */
    private static JSONObject player(JSONArray players, JSONObject request) throws JSONException {
        String key = request.has("userId") ? "userId" : "token";
        for (int i = 0; i < players.length(); i++) {
            JSONObject player = players.getJSONObject(i);
            if (player.getString("social").equals(request.optString("social"))
                    && player.getString(key).equals(request.optString(key))) {
                return player;
            }
        }
        return null;
    }

    private void putFile(JSONObject target, String key, String name) throws JSONException {
        try {
            target.put(key, server.url() + "/gc/" + name)
                    .put(key + "_hash", md5(Files.readAllBytes(new File(FILES, name).toPath())));
        } catch (IOException e) {
            throw new JSONException(name + ": " + e);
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
