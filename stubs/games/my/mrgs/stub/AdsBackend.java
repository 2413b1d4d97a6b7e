package games.my.mrgs.stub;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * STAND-IN for the cross-promo part of the SDK's back end (the advertising module's), beside
 * {@link BackendServer}. Its campaigns and their files lie in stubs/games/my/mrgs/stub/ads/ (read from
 * the working directory, the project's root): campaigns.json, an image, a short video and the
 * playable's folder, which it serves zipped as playable.zip.
 * <ul>
 * <li>Batch action iuas_check_campaign with POST.cross_promo: the first campaign of the set that is
 * not in POST.history, is a video when POST.only_video, fits POST.portrait (a campaign's
 * "orientation", when it has one) and is not a playable unless POST.playable_enabled; answered as
 * {"response": campaign} with its files' URLs and md5 hashes, or without "response" when none fits.</li>
 * <li>iuas_test_campaign with POST.cross_promo: the campaign POST.campaign_id, whatever was watched.</li>
 * <li>HEAD or GET /ads/files/{name}: the file, with its md5 as ETag.</li>
 * <li>GET /ads/track/...: a tracking-link hit, answered 200.</li>
 * </ul>
 * Requests without cross_promo (the showcase's) are left to other areas. The ads' events (batch
 * action iuas_event) get the server's default answer; those and the tracking-link hits are kept
 * with every other action and request, in {@link BackendServer#actions()} and
 * {@link BackendServer#requests()}.
 */
public final class AdsBackend implements BackendServer.Area {

    private static final File DIR = new File("stubs/games/my/mrgs/stub/ads");
    private static final String[][] FILE_KEYS = {
            {"creative_file", "creative_file_hash"},
            {"creative_video_file", "creative_video_file_hash"},
            {"playable_file", "playable_file_hash"},
    };

    private final BackendServer server;
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<JSONObject> campaigns = new ArrayList<>();

    public AdsBackend(BackendServer server) throws IOException {
        this.server = server;
        files.put("banner.png", Files.readAllBytes(new File(DIR, "banner.png").toPath()));
        files.put("promo.mp4", Files.readAllBytes(new File(DIR, "promo.mp4").toPath()));
        files.put("playable.zip", zip(new File(DIR, "playable")));
        try {
            JSONArray set = new JSONArray(new String(Files.readAllBytes(new File(DIR, "campaigns.json").toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < set.length(); i++) {
                campaigns.add(set.getJSONObject(i));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    @Override
    public boolean handle(HttpExchange exchange, BackendServer.Received request) throws IOException {
        if (request.path.startsWith("/ads/track/")) {
            BackendServer.respond(exchange, 200, "");
            return true;
        }
        byte[] file = request.path.startsWith("/ads/files/") ? files.get(request.path.substring("/ads/files/".length())) : null;
        if (file == null) {
            return false;
        }
        exchange.getResponseHeaders().set("ETag", "\"" + md5(file) + "\"");
        boolean head = "HEAD".equals(request.method);
        exchange.sendResponseHeaders(200, head ? -1 : file.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(file);
            }
        }
        return true;
    }

    @Override
    public JSONObject answer(String action, JSONObject post) throws JSONException {
        if (post == null || !post.has("cross_promo")) {
            return null;
        }
        JSONObject campaign = null;
        if ("iuas_check_campaign".equals(action)) {
            campaign = pick(post);
        } else if ("iuas_test_campaign".equals(action)) {
            for (JSONObject c : campaigns) {
                if (c.getString("id").equals(post.optString("campaign_id"))) {
                    campaign = c;
                }
            }
        } else {
            return null;
        }
        return campaign == null
                ? new JSONObject().put("status", 404).put("error", "no campaign")
                : new JSONObject().put("status", 200).put("response", withFiles(campaign));
    }

    private JSONObject pick(JSONObject post) throws JSONException {
        Set<String> watched = new HashSet<>();
        JSONObject history = post.optJSONObject("history");
        JSONArray items = history != null ? history.optJSONArray("campaigns") : null;
        for (int i = 0; items != null && i < items.length(); i++) {
            watched.add(items.getJSONObject(i).optString("campaign_id"));
        }
        String orientation = post.optBoolean("portrait") ? "portrait" : "landscape";
        for (JSONObject c : campaigns) {
            String type = c.getString("type");
            if (!watched.contains(c.getString("id"))
                    && (!post.optBoolean("only_video") || type.equals("video"))
                    && (!type.equals("playable") || post.optBoolean("playable_enabled"))
                    && c.optString("orientation", orientation).equals(orientation)) {
                return c;
            }
        }
        return null;
    }

    /** The campaign with its file names and relative links made URLs of this server, and the files' md5. */
    private JSONObject withFiles(JSONObject campaign) throws JSONException {
        JSONObject answer = new JSONObject(campaign.toString());
        for (String[] keys : FILE_KEYS) {
            String name = campaign.optString(keys[0], null);
            if (name != null) {
                answer.put(keys[0], server.url() + "/ads/files/" + name);
                answer.put(keys[1], md5(files.get(name)));
            }
        }
        JSONArray links = campaign.optJSONArray("impression_links");
        for (int i = 0; links != null && i < links.length(); i++) {
            answer.getJSONArray("impression_links").put(i, server.url() + links.getString(i));
        }
        return answer;
    }

    /** The folder's files at the root of a zip, in name order, with a fixed time: the same bytes each run. */
    private static byte[] zip(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        File[] entries = folder.listFiles();
        Arrays.sort(entries);
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (File file : entries) {
                ZipEntry entry = new ZipEntry(file.getName());
                entry.setTime(0);
                out.putNextEntry(entry);
                out.write(Files.readAllBytes(file.toPath()));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
