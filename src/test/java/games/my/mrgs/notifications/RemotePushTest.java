/*
 * Feeds the app's messaging service the intents FCM delivers and checks what follows in the
 * notifications module. A message must be posted under its id, reach the remote delegate and
 * record a pending metric. A tap on it must reach the delegate again and record a click metric. A
 * new-token intent must store the token and emit it on the core token flow.
 */
package games.my.mrgs.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import games.my.mrgs.internal.bus.CoreDelegates;
import games.my.mrgs.notifications.internal.NotificationsTestStart;
import games.my.mrgs.notifications.internal.google.MRGSFirebaseMessagingService;
import games.my.mrgs.stub.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** Remote push: FCM hands the app's messaging service a message or a new token, as it does on a device. */
@RunWith(RobolectricTestRunner.class)
public class RemotePushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationsTestStart.Recorder delegate = new NotificationsTestStart.Recorder();
    private BackendServer backend;
    private MRGSFirebaseMessagingService service;

    @Before
    public void setUp() throws Exception {
        backend = NotificationsTestStart.start();
        MRGSNotificationCenter.getInstance().setRemoteDelegate(delegate);
        delegate.calls.clear(); // what earlier tests left queued
        // The service is built through Robolectric so that its create step runs, and handleIntent
        // is then called on it directly.
        service = Robolectric.buildService(MRGSFirebaseMessagingService.class).create().get();
    }

    @After
    public void tearDown() throws Exception {
        // The handler's delegate is set statically, so it is cleared to keep later tests from
        // calling into this test's recorder.
        MRGSPushNotificationHandler.setDelegate(null);
        NotificationsTestStart.stop(backend);
    }

    @Test
    public void aMessageIsShownAsARemoteNotificationItsDeliveryTrackedAndItsTapCounted() throws Exception {
        // The payload extra is a JSON string that holds JSON, and the delegate line shows it as
        // the map {xp=2}. The id extra, 77, becomes the tray id.
        service.handleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("google.message_id", "0:1").putExtra("from", "000000000000")
                .putExtra("id", "77").putExtra("title", "Event").putExtra("message", "Double XP tonight")
                .putExtra("payload", "\"{\\\"xp\\\":2}\""));

        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(77);
        assertEquals("Double XP tonight", posted.extras.getString(Notification.EXTRA_TEXT));
        // Each recorded line lists the event, the id, the title, the payload and whether the
        // notification is local, which is false here.
        assertEquals(Arrays.asList("received 77 Event {xp=2} false"), delegate.calls);
        assertEquals(77, NotificationsTestStart.tracked(backend, "mrgs_notification_pending").getInt("notificationId"));

        NotificationsTestStart.tap(backend, posted); // its click metric reaches the back end

        // The tap adds a second line after the received one.
        assertEquals("click 77 Event {xp=2} false", delegate.calls.get(1));
        assertEquals(77, NotificationsTestStart.tracked(backend, "mrgs_notification_click").getInt("notificationId"));
    }

    @Test
    public void aNewTokenIsKeptWhereGetTokenReadsItAndDispatched() {
        service.handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "fcm-token-1"));

        // Both the getter and the stored read must return the new token.
        assertEquals("fcm-token-1", MRGSPushNotificationHandler.getToken());
        assertEquals("fcm-token-1", MRGSPushNotificationHandler.readToken());
        // The replay cache keeps recently emitted values, so the token can be checked without a
        // collector.
        assertTrue(CoreDelegates.INSTANCE.getOnFirebasePushTokenChanged().getReplayCache().contains("fcm-token-1"));
    }
}
