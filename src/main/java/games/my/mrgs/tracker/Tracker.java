/*
 * Builds tracker events and queues them for the transfer manager. trackStat and trackAdEvent wrap
 * the name and params in an Event request whose POST body gets "event" and "params". Ad events
 * also get network, source, currency and revenue. send logs the event name and adds the request to
 * the sending buffer. trackAdRevenue sends such an ad event under a fixed name, then passes the
 * same revenue to the AppsFlyer provider, when there is one, and to the Firebase dispatcher.
 */
package games.my.mrgs.tracker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSFirebaseAnalyticsDispatcher;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.appsflyer.AppsFlyerProvider;

import java.util.Map;

/**
 * The SDK's event tracker. Each event goes to the back end as a "trackEvent" action of the
 * transfer manager, as the SDK's other actions do: POST {event, params} and, for ad events,
 * the network, source, currency and revenue.
 */
public final class Tracker {
    /**
     * Created eagerly, so getInstance never returns null.
     */
    private static final Tracker instance = new Tracker();

    private Tracker() {
    }

    @NonNull
    public static Tracker getInstance() {
        return instance;
    }

    public void trackStat(@NonNull String event, @Nullable Map<String, ?> params) {
        send(new Event(event, params));
    }

    public void trackAdEvent(@NonNull String event, @Nullable String network, @NonNull String source,
                             @NonNull String currency, double revenue, @Nullable Map<String, ?> params) {
        send(new Event(event, params).ad(network, source, currency, revenue));
    }

    /** Also hands the revenue to the AppsFlyer and Firebase modules (network: the monetizing one, source: the mediation). */
    public void trackAdRevenue(@Nullable String network, @NonNull String source, @NonNull String currency,
                               double revenue, @Nullable Map<String, ?> params) {
        trackAdEvent("mrgs_ad_revenue_event", network, source, currency, revenue, params);
        // A null network becomes an empty string for both module calls, matching what Event.ad
        // writes to the POST body.
        String monetizationNetwork = network != null ? network : "";
        AppsFlyerProvider appsFlyer = MRGServiceImpl.getInstance().getAppsFlyerProvider();
        // Without an AppsFlyer provider only that module is skipped; Firebase still gets the
        // revenue.
        if (appsFlyer != null) {
            appsFlyer.logAdRevenue(monetizationNetwork, source, currency, revenue, params);
        }
        MRGSFirebaseAnalyticsDispatcher.INSTANCE.dispatchAdRevenue(monetizationNetwork, source, currency, revenue, params);
    }

    private static void send(Event event) {
        MRGSLog.d("Tracker: " + event.event);
        MRGSTransferManager.addToSendingBuffer(event);
    }

    private static final class Event extends MRGSRequest {
        private final String event;

        Event(String event, Map<String, ?> params) {
            super("trackEvent");
            this.event = event;
            MRGSMap values = new MRGSMap();
            // Null params still produce an empty "params" map in the body rather than a missing
            // key.
            if (params != null) {
                values.putAll(params);
            }
            post.put("event", event);
            post.put("params", values);
        }

        /**
         * Returns the same request so it chains onto the constructor in trackAdEvent.
         */
        Event ad(String network, String source, String currency, double revenue) {
            post.put("network", network != null ? network : "");
            post.put("source", source);
            post.put("currency", currency);
            post.put("revenue", revenue);
            return this;
        }
    }
}
