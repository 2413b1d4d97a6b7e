/*
 * Wraps each report as a batch action for MRGSTransferManager. send() puts the action name under
 * "GET" and the payload under "POST", then adds the map to the sending buffer. Nothing goes over
 * the network here and no answer is returned to the caller.
 */
package games.my.mrgs.internal.api;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.metrics.MetricEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's own reports to its back end; each goes out as an action of the transfer manager's
 * next batch.
 */
public final class MRGServiceApi {

    public void metrics(List<MetricEvent> events) {
        // Each event becomes its own JSON form; an empty list still sends a "metrics" action with
        // an empty events list.
        List<Object> list = new ArrayList<>(events.size());
        for (MetricEvent event : events) {
            list.add(event.toJson());
        }
        send("metrics", new MRGSMap("events", list));
    }

    public void customPurchaseEvent(Object revenue, String userId, String openUdid, String country,
                                    String gaid, String vendorId, String afId, String productId) {
        MRGSMap post = new MRGSMap();
        post.put("revenue", revenue);
        post.put("userId", userId);
        // The keys are the names the back end reads: openUdid goes out as deviceId and vendorId as
        // idfv.
        post.put("deviceId", openUdid);
        post.put("country", country);
        post.put("gaid", gaid);
        post.put("idfv", vendorId);
        post.put("appsflyerId", afId);
        post.put("productId", productId);
        send("customPurchase", post);
    }

    private static void send(String action, MRGSMap post) {
        MRGSMap request = new MRGSMap();
        request.put("GET", new MRGSMap("action", action));
        request.put("POST", post);
        MRGSTransferManager.addToSendingBuffer(request);
    }
}
