/*
 * Collects metric events, stores them and sends them to the service API in batches. addEvent runs
 * enrichment and storage on one background thread, then calls flushIfNeed. flushIfNeed sends once
 * five events are stored or five minutes have passed since the last send. flush empties storage
 * and hands the enriched list to the API's metrics call. addPurchaseEvent skips storage and sends
 * a purchase event straight to the API once the OpenUDID callback fires. register passes the
 * service on to kt.
 */
package games.my.mrgs.metrics;

import android.content.Context;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSRevenue;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.internal.api.MRGServiceApi;
import games.my.mrgs.internal.metrics.MetricsCenterKt;
import games.my.mrgs.internal.utils.DeviceUtils;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class MetricsCenter {

    private static volatile MetricsCenter instance;

    /**
     * Double-checked lazy creation: the volatile field makes the fully built instance visible to
     * other threads, and the app context is taken on the first call.
     */
    public static MetricsCenter getInstance() {
        MetricsCenter center = instance;
        if (center == null) {
            synchronized (MetricsCenter.class) {
                center = instance;
                if (center == null) {
                    instance = center = new MetricsCenter(MRGService.getAppContext());
                }
            }
        }
        return center;
    }

    /**
     * Five minutes expressed in seconds (300), added to lastSentTime and compared with
     * MRGS.timeUnix() in flushIfNeed.
     */
    private static final int MAX_TIME_TO_SENDING = (int) TimeUnit.MINUTES.toSeconds(5);

    /**
     * Starts at 0, so the first flushIfNeed finds the time window already passed and flushes.
     */
    private volatile long lastSentTime = 0;
    private final MetricEventStorage storage;
    private final MetricsCenterKt kt = new MetricsCenterKt();

    /**
     * One worker thread, so events are enriched and stored one at a time, in the order they were
     * submitted.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    MetricsCenter(Context context) {
        this.storage = new MetricEventStorage(context);
    }

    public void addPurchaseEvent(MRGSRevenue revenue, String productID) {
        MRGServiceApi api = TransferManager.serviceApi();
        if (api == null) {
            throw new IllegalStateException("MRGService wasn't initialized");
        }

        // A missing current user becomes an empty string rather than null.
        String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
        String country = MRGSDevice.getInstance().getCountry();
        String gaid = DeviceUtils.getAdvertisingId();
        String vendorId = DeviceUtils.getVendorId();

        MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
        String afid = service.getAppsFlyerId();

        // The API call runs inside the callback, so the event is sent only once the OpenUDID
        // arrives; the other values were captured beforehand.
        MRGSDevice.getInstance().getOpenUDID(u -> api.customPurchaseEvent(revenue, userId, u, country, gaid, vendorId, afid, productID));
    }

    public void addEvent(MetricEvent event) {
        executor.execute(() -> {
            // Storing and the flush check happen inside the enrichment callback, so only enriched
            // events reach storage.
            MetricEventEnrichment.enrichBefore(event, evt -> {
                storage.addEvent(evt);
                flushIfNeed();
            });
        });
    }

    public synchronized void flushIfNeed() {
        // Example: with 5 stored events it flushes; with 2 events, lastSentTime 1000 and now 1300
        // (1000 + 300), it also flushes.
        if (storage.getCount() >= 5 || MRGS.timeUnix() >= lastSentTime + MAX_TIME_TO_SENDING) {
            flush();
        }
    }

    public void flush() {
        // Before initialization it returns without touching lastSentTime or storage, so events
        // stay stored and a later flushIfNeed tries again.
        if (!MRGService.getInstance().isInitialized()) {
            return;
        }

        // The timestamp is updated even when nothing is stored, which restarts the five-minute
        // window.
        lastSentTime = MRGS.timeUnix();
        final List<MetricEvent> events = storage.readAndClear();
        if (!events.isEmpty()) {
            MetricEventEnrichment.enrichAfter(events, TransferManager.serviceApi()::metrics);
        }
    }

    public void register(MRGServiceImpl service) {
        kt.register(service);
    }
}
