/*
 * Queues request maps and sends them as one JSON batch from a single background thread. Callers
 * may add requests at any time, but scheduleSend arms at most one pending send, and arms none
 * until start supplies a client, so requests made earlier wait in the buffer. send drains the
 * buffer, posts the GET and POST of each request, and stores the server time. It then matches the
 * answers to the requests by position before calling the delegates for each request's action.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.api.RestClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Sends the SDK's actions to its back end in batches. A request is a map with the action under
 * GET.action, the payload under POST, and local data under SENDING_PARAMS (never sent). Queued
 * requests go out together shortly after the first one is queued; the back end answers
 * {"serverTime": s, "responses": [answer per request, in order]}, and each answer is handed, as a
 * JSON string, to every delegate registered for its action. A batch that fails in transport stays
 * queued and is tried again later.
 */
public final class MRGSTransferManager {

    public interface MRGSTransferManagerDelegate {
        void uploadFinished(String responseJson, MRGSMap requestParams);

        void uploadFailed(MRGSMap response, String error, MRGSMap requestParams);
    }

    private static final long SEND_DELAY_MS = 500;
    private static final long RETRY_DELAY_MS = TimeUnit.SECONDS.toMillis(30);

    /**
     * Guarded by its own monitor, under which it is drained and refilled; sendScheduled is guarded
     * by the class monitor instead.
     */
    private static final List<MRGSMap> buffer = new ArrayList<>();
    /**
     * A concurrent map of copy-on-write lists, so registering while send iterates neither blocks
     * nor breaks the loop. A delegate registered twice is called twice.
     */
    private static final Map<String, List<MRGSTransferManagerDelegate>> delegates = new ConcurrentHashMap<>();
    /**
     * With one thread, batches go out one at a time and never overlap; because the thread is a
     * daemon, it does not keep the process alive.
     */
    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "MRGService.TransferManager");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Written by start on the caller's thread and read on the executor thread.
     */
    private static volatile RestClient client;
    private static volatile String appId;
    /**
     * True from arming a send until that send begins. It is touched only under the class monitor,
     * by the static synchronized scheduleSend and by the block in send.
     */
    private static boolean sendScheduled;

    private MRGSTransferManager() {
    }

    public static void addToSendingBuffer(MRGSMap request) {
        synchronized (buffer) {
            buffer.add(request);
        }
        scheduleSend(SEND_DELAY_MS);
    }

    public static void addToSendingBuffer(MRGSRequest request) {
        addToSendingBuffer(request.build());
    }

    public static void registerDelegate(String action, MRGSTransferManagerDelegate delegate) {
        delegates.computeIfAbsent(action, key -> new CopyOnWriteArrayList<>()).add(delegate);
    }

    /**
     * Starts sending: requests queued before the start go out in the first batch.
     */
    static void start(String appId, RestClient client) {
        MRGSTransferManager.appId = appId;
        MRGSTransferManager.client = client;
        scheduleSend(SEND_DELAY_MS);
    }

    private static synchronized void scheduleSend(long delayMs) {
        // Without a client, requests only accumulate. When a send is already armed, a new request
        // rides on it, so requests added within 500 ms go out as one batch.
        if (client == null || sendScheduled) {
            return;
        }
        sendScheduled = true;
        executor.schedule(MRGSTransferManager::send, delayMs, TimeUnit.MILLISECONDS);
    }

    private static void send() {
        synchronized (MRGSTransferManager.class) {
            // Cleared before draining, so a request added during the network call arms a fresh
            // send.
            sendScheduled = false;
        }
        final List<MRGSMap> batch;
        synchronized (buffer) {
            batch = new ArrayList<>(buffer);
            buffer.clear();
        }
        if (batch.isEmpty()) {
            return;
        }
        final JSONArray answers;
        try {
            HttpResponse response = client.newCall(buildRequest(batch)).execute();
            if (!response.isSuccessful()) {
                // An unsuccessful status becomes an IOException, so it takes the requeue-and-retry
                // path below.
                throw new IOException("code: " + response.code() + " message: " + response.message());
            }
            JSONObject answer = new JSONObject(response.body());
            long serverTime = answer.optLong("serverTime");
            // A zero or missing serverTime leaves the stored time unchanged.
            if (serverTime > 0) {
                ServerTimeManager.getInstance(MRGService.getAppContext()).setServerTime(serverTime);
            }
            answers = answer.getJSONArray("responses");
        } catch (IOException e) {
            MRGSLog.error("MRGSTransferManager: batch of " + batch.size() + " not sent, cause: " + e.getMessage());
            synchronized (buffer) {
                // Put back at the front, so these requests stay ahead of any queued in the
                // meantime.
                buffer.addAll(0, batch);
            }
            // Delegates are told of the failure even though the requests stay queued, so the same
            // request can later also reach uploadFinished.
            fail(batch, String.valueOf(e.getMessage()));
            // If a request arrived during the call and already armed a 500 ms send, this returns
            // early and the retry goes out with that send instead of after 30 s.
            scheduleSend(RETRY_DELAY_MS);
            return;
        } catch (JSONException | RuntimeException e) {
            // An answer that cannot be read drops the batch: it is not requeued and not retried.
            MRGSLog.error("MRGSTransferManager: bad answer, cause: " + e.getMessage());
            fail(batch, String.valueOf(e.getMessage()));
            return;
        }
        MRGSLog.d("MRGSTransferManager: batch of " + batch.size() + " sent");
        for (int i = 0; i < batch.size(); i++) {
            // Null when there are fewer answers than requests, or when the entry is not an object;
            // that request's delegates then get "no answer".
            JSONObject answer = answers.optJSONObject(i);
            for (MRGSTransferManagerDelegate delegate : delegatesOf(batch.get(i))) {
                try {
                    if (answer != null) {
                        delegate.uploadFinished(answer.toString(), batch.get(i));
                    } else {
                        delegate.uploadFailed(null, "no answer", batch.get(i));
                    }
                } catch (RuntimeException e) {
                    // A throwing delegate is logged, so the remaining delegates and requests still
                    // run.
                    MRGSLog.error("MRGSTransferManager: delegate failed, cause: " + e.getMessage(), e);
                }
            }
        }
    }

    private static HttpRequest buildRequest(List<MRGSMap> batch) {
        JSONArray requests = new JSONArray();
        for (MRGSMap request : batch) {
            JSONObject item = new JSONObject();
            try {
                // Only GET and POST go into the body; SENDING_PARAMS stays in the map for the
                // delegates.
                item.put("GET", JSONObject.wrap(request.get("GET")));
                item.put("POST", JSONObject.wrap(request.get("POST")));
            } catch (JSONException ignored) {
                // put fails only for non-finite numbers, which wrap never yields
            }
            requests.put(item);
        }
        JSONObject body = new JSONObject();
        try {
            body.put("appId", appId);
            body.put("requests", requests);
        } catch (JSONException ignored) {
            // keys and values are plain
        }
        return new HttpRequest.Builder()
                .url(MRGServiceImpl.getInstance().getHost().transfer())
                .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, body.toString()))
                .build();
    }

    private static void fail(List<MRGSMap> batch, String error) {
        for (MRGSMap request : batch) {
            for (MRGSTransferManagerDelegate delegate : delegatesOf(request)) {
                try {
                    delegate.uploadFailed(null, error, request);
                } catch (RuntimeException e) {
                    MRGSLog.error("MRGSTransferManager: delegate failed, cause: " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Returns an empty list when there is no GET map, no action, or no delegate registered for the
     * action; the action is matched by its toString().
     */
    private static List<MRGSTransferManagerDelegate> delegatesOf(MRGSMap request) {
        Object get = request.get("GET");
        Object action = get instanceof Map ? ((Map<?, ?>) get).get("action") : null;
        List<MRGSTransferManagerDelegate> list = action == null ? null : delegates.get(action.toString());
        return list != null ? list : Collections.emptyList();
    }
}
