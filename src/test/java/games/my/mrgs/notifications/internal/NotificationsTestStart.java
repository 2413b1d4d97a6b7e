package games.my.mrgs.notifications.internal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import com.my.ifly.AppStart;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.SdkBackend;
import games.my.mrgs.metrics.MetricsCenter;
import games.my.mrgs.notifications.MRGSPushNotificationHandler;
import games.my.mrgs.stub.BackendServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Test support: the process and the SDK started as the app starts them, and the notifications
 * module started for this test's app (the SDK itself starts once per test JVM).
 */
public final class NotificationsTestStart {
    private NotificationsTestStart() {
    }

    public static BackendServer start() throws Exception {
        AppStart.startProcess();
        BackendServer backend = SdkBackend.start();
        Application app = RuntimeEnvironment.getApplication();
        try (InputStream in = app.getAssets().open("mrgs_settings.json")) {
            MRGServiceParams params = MRGServiceParams.from(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            new MRGSNotificationsModule().init(MRGService.getInstance(), params, new HashMap<>(), new HashMap<>());
        }
        return backend;
    }

    /**
     * The player taps the posted notification, and its click metric reaches the back end. The
     * SDK sends metrics at most once in 5 minutes, so the window is opened first (as in a new
     * process) and again at stop: no metric of one test is left for the next.
     */
    public static void tap(BackendServer backend, Notification notification) throws Exception {
        openMetricsWindow();
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        Robolectric.buildActivity(MRGSGNotificationClickHandlerActivity.class, intent).setup().stop();
        awaitClickMetric(backend, intent.getIntExtra("MRGSNotificationId", 0));
    }

    public static void awaitClickMetric(BackendServer backend, int notificationId) throws InterruptedException {
        String metric = "\"metricId\":-7,\"value\":1,\"level\":0,\"objectId\":" + notificationId + ",";
        SdkBackend.await(() -> backend.metrics().toString().contains(metric), 10_000);
    }

    /** The params of the tracker event that reached the back end. */
    public static JSONObject tracked(BackendServer backend, String event) throws Exception {
        SdkBackend.await(() -> backend.trackedEvents().toString().contains(event), 10_000);
        for (JSONObject tracked : backend.trackedEvents()) {
            if (tracked.getString("event").equals(event)) {
                return tracked.getJSONObject("params");
            }
        }
        throw new AssertionError(event);
    }

    public static void stop(BackendServer backend) throws Exception {
        backend.stop();
        openMetricsWindow();
    }

    public static void openMetricsWindow() throws Exception {
        Field lastSent = MetricsCenter.class.getDeclaredField("lastSentTime");
        lastSent.setAccessible(true);
        lastSent.set(MetricsCenter.getInstance(), 0L);
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        SdkBackend.await(condition, 30_000);
    }

    /** A game's delegate: each call as "click|received|group id title payload local". */
    public static final class Recorder implements MRGSPushNotificationHandler.MRGSPushNotificationDelegate,
            MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegate {
        public final List<String> calls = new CopyOnWriteArrayList<>();

        @Override
        public void clickOnNotification(int id, String title, String msg, MRGSMap payload, boolean isLocal) {
            calls.add("click " + id + " " + title + " " + payload + " " + isLocal);
        }

        @Override
        public void receivedNotification(int id, String title, String msg, MRGSMap payload, boolean isLocal) {
            calls.add("received " + id + " " + title + " " + payload + " " + isLocal);
        }

        @Override
        public void clickOnNotificationGroup(int groupId, List<Integer> ids, List<MRGSMap> payloads, boolean isLocal) {
            calls.add("group " + groupId + " " + ids + " " + payloads + " " + isLocal);
        }
    }
}
