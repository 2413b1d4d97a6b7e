package games.my.mrgs.notifications.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.my.ifly.StartActivity;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.internal.integration.CheckIntegrationRequest;
import games.my.mrgs.internal.integration.CheckIntegrationResult;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.notifications.MRGSNotificationCenter;
import games.my.mrgs.notifications.MRGSNotificationChannel;
import games.my.mrgs.notifications.MRGSNotificationChannelGroup;
import games.my.mrgs.notifications.MRGSPushNotification;
import games.my.mrgs.notifications.internal.MRGSNotificationSettings.AuthorizationStatus;
import games.my.mrgs.notifications.internal.facebook.FacebookPushMessaging;
import games.my.mrgs.notifications.internal.google.GooglePushMessaging;
import games.my.mrgs.notifications.internal.huawei.HuaweiPushMessaging;
import games.my.mrgs.stub.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsTest {
    private static final String POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";
    private final Application app = RuntimeEnvironment.getApplication();
    private final MRGSNotificationCenter center = MRGSNotificationCenter.getInstance();
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = NotificationsTestStart.start();
    }

    @After
    public void tearDown() throws Exception {
        center.setOnShouldShowListener(null);
        center.setNotificationPermissionListener(null);
        NotificationsTestStart.stop(backend);
    }

    @Test
    public void appStartAsksForThePermissionWhoseAnswerReachesTheListenerAndClearsTheTray() {
        // A notification is put in the tray before the app starts. Its date of 1 is long past, yet
        // show posts it directly.
        NotificationHandler.show(app, new MRGSPushNotification(51, "Old", "from yesterday", 1), true);
        ShadowNotificationManager tray = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals(1, tray.size());
        assertEquals(AuthorizationStatus.NOT_DETERMINED, center.getNotificationSettings().getAuthorizationStatus());
        assertTrue(center.getNotificationSettings().canRequestPermission());
        List<Boolean> answers = new ArrayList<>();
        center.setNotificationPermissionListener(answers::add);

        // setup runs the start activity's lifecycle. After it, the tray must be empty and the
        // permission screen must have been started.
        Robolectric.buildActivity(StartActivity.class).setup();

        assertEquals(0, tray.size());
        Intent ask;
        // Other activities may have been started first, so the queue is read until the permission
        // screen's intent appears.
        do {
            ask = shadowOf(app).getNextStartedActivity();
        } while (!ask.getComponent().getClassName().equals(PostPermissionActivity.class.getName()));
        // The screen is built from that very intent, so it gets the extras it was started with.
        PostPermissionActivity screen = Robolectric.buildActivity(PostPermissionActivity.class, ask).setup().get();
        assertEquals(POST_NOTIFICATIONS, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // A denial must reach the listener as false, finish the screen and set the status to
        // DENIED.
        screen.onRequestPermissionsResult(1, new String[]{POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(List.of(false), answers);
        assertTrue(screen.isFinishing());
        assertEquals(AuthorizationStatus.DENIED, center.getNotificationSettings().getAuthorizationStatus());

        // Once the shadow grants the permission, a new request must report true and set the status
        // to AUTHORIZED.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        center.requestNotificationsPermissions();
        assertEquals(List.of(false, true), answers);
        assertEquals(AuthorizationStatus.AUTHORIZED, center.getNotificationSettings().getAuthorizationStatus());
    }

    @Test
    public void channelsAndChannelGroupsAreCreatedListedAndDeleted() {
        // The group is created first, and the channel then names it by its id, "events".
        center.createNotificationChannelGroup(app, new MRGSNotificationChannelGroup("events", "Events"));
        MRGSNotificationChannel channel = new MRGSNotificationChannel("raids", "Raids", NotificationManager.IMPORTANCE_HIGH);
        channel.setGroup("events");
        channel.setDescription("raid starts");
        channel.enableVibration(true);
        center.createNotificationChannel(app, channel);

        assertTrue(center.isNotificationGroupExists(app, "events"));
        assertEquals("Events", center.getNotificationChannelGroups(app).get(0).getName());
        assertTrue(center.isNotificationChannelExists(app, "raids"));
        MRGSNotificationChannel listed = center.getNotificationChannels(app).get(0);
        // The channel's name, importance, group, description and vibration setting are joined into
        // one string, so a single assertion shows any field that differs.
        assertEquals("Raids " + NotificationManager.IMPORTANCE_HIGH + " events raid starts true",
                listed.getName() + " " + listed.getImportance() + " " + listed.getGroup() + " " + listed.getDescription() + " " + listed.shouldVibrate());

        // The channel is deleted before the group that holds it.
        center.deleteNotificationChannel(app, "raids");
        center.deleteNotificationChannelGroup(app, "events");
        assertFalse(center.isNotificationChannelExists(app, "raids"));
        assertFalse(center.isNotificationGroupExists(app, "events"));
    }

    @Test
    public void theProviderIsPickedByPlatform() throws Exception {
        // The chosen provider is held in a private field, which is read through reflection after
        // each init.
        Field provider = MRGSPushMessaging.class.getDeclaredField("pushMessaging");
        provider.setAccessible(true);
        MRGSPushMessaging.init(MRGSPlatform.HUAWEI);
        assertTrue(provider.get(MRGSPushMessaging.getInstance()) instanceof HuaweiPushMessaging);
        List<String> tokens = new ArrayList<>();
        // The callback runs before getToken returns. For the HUAWEI platform it receives exactly
        // one null token here.
        MRGSPushMessaging.getInstance().getToken(tokens::add);
        assertEquals(1, tokens.size());
        assertNull(tokens.get(0));
        MRGSPushMessaging.init(MRGSPlatform.FACEBOOK_CLOUD);
        assertTrue(provider.get(MRGSPushMessaging.getInstance()) instanceof FacebookPushMessaging);
        // ANDROID is set last, which leaves the Google provider in place for later tests in this
        // JVM.
        MRGSPushMessaging.init(MRGSPlatform.ANDROID);
        assertTrue(provider.get(MRGSPushMessaging.getInstance()) instanceof GooglePushMessaging);
    }

    @Test
    public void trackingWhileTheSdkIsDownIsSentAtTheNextStartAndShowErrorsAreTracked() throws Exception {
        // With the static client field null, showRemote runs as if the SDK were down. finally puts
        // the client back even if the call throws.
        Field client = TransferManager.class.getDeclaredField("client");
        client.setAccessible(true);
        Object up = client.get(null);
        client.set(null, null);
        try {
            NotificationHandler.showRemote(app, new MRGSPushNotification(61, "News", "patch notes", 1));
        } finally {
            client.set(null, up);
        }
        // The pending metric that could not be sent is kept for later.
        assertTrue(NotificationTracker.hasPendingNotification(app));

        // The next start must send the kept metric with id 61 and clear the pending flag.
        backend.stop();
        backend = NotificationsTestStart.start();

        assertEquals(61, NotificationsTestStart.tracked(backend, "mrgs_notification_pending").getInt("notificationId"));
        assertFalse(NotificationTracker.hasPendingNotification(app));

        // A listener that throws makes showing fail, and the failure must be tracked as a local
        // show error that includes the exception's message.
        center.setOnShouldShowListener((notification, isLocal) -> {
            throw new IllegalStateException("no room");
        });
        NotificationHandler.show(app, new MRGSPushNotification(62, "Shop", "sale", 1), true);
        JSONObject error = NotificationsTestStart.tracked(backend, "mrgs_notification_local_show_error");
        assertEquals(62, error.getInt("notificationId"));
        assertTrue(error.getString("error").contains("no room"));
    }

    @Test
    public void theIntegrationCheckGetsTheModulesFieldAndItsAnswerGoesToTheDiagnostic() throws Exception {
        MRGSNotificationsModule module = new MRGSNotificationsModule();
        CheckIntegrationRequest request = new CheckIntegrationRequest();
        // The module adds its flag to the request's private post map, which is read through
        // reflection.
        module.onInterceptRequest(request);
        Field post = CheckIntegrationRequest.class.getDeclaredField("post");
        post.setAccessible(true);
        assertEquals(1, ((MRGSMap) post.get(request)).get("is_using_mrgs_notifications"));

        MRGSMap answer = new MRGSMap();
        answer.put("status", "ok");
        // The integration answer must reach the notifications diagnostic, whose report prints it
        // as {status=ok}.
        module.onIntegrationResult(new CheckIntegrationResult(answer));
        String report = MRGSIntegrationCheck.getDiagnosticInfo(NotificationDiagnostic.class).getIntegrationResult();
        // The report is passed as the assertion message, so a failure prints it.
        assertTrue(report, report.contains("isInitialized: true") && report.contains("integrationResponse: {status=ok}"));
    }
}
