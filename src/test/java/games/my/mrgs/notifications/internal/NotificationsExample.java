/*
 * Walks one local notification through its life under Robolectric. The notifications module is
 * started with a back end and a delegate that prints clicks and receipts. A notification dated
 * five seconds ahead is added, and the test waits until the center holds it under id 42. Then the
 * first scheduled alarm is fired and the main looper drained so the notification gets posted. The
 * posted notification is tapped through the helper, which waits for its click metric. The delegate
 * is cleared and the back end stopped at the end.
 */
package games.my.mrgs.notifications.internal;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.notifications.MRGSNotificationCenter;
import games.my.mrgs.notifications.MRGSPushNotification;
import games.my.mrgs.notifications.MRGSPushNotificationHandler;
import games.my.mrgs.stub.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * README example: a local notification scheduled a few seconds ahead, its alarm fired, the
 * notification posted, tapped, and the game's delegate called.
 * Run it with: mvn -B -q test -Dtest=NotificationsExample
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsExample {
    @Test
    public void run() throws Exception {
        BackendServer backend = NotificationsTestStart.start();
        Application app = RuntimeEnvironment.getApplication();
        MRGSNotificationCenter center = MRGSNotificationCenter.getInstance();
        System.out.println("== notification center started; icons: " + center.getPushIcon() + ", " + center.getPushLargeIcon());
        center.setLocalDelegate(new MRGSPushNotificationHandler.MRGSPushNotificationDelegate() {
            @Override
            public void clickOnNotification(int id, String title, String msg, MRGSMap payload, boolean isLocal) {
                System.out.println("   delegate: clicked " + id + " '" + title + "' payload " + payload);
            }

            @Override
            public void receivedNotification(int id, String title, String msg, MRGSMap payload, boolean isLocal) {
                System.out.println("   delegate: received " + id + " '" + title + "'");
            }
        });

        // The notification date is in whole seconds, not milliseconds: a clock of 1,000,000,500 ms
        // gives 1,000,000 + 5 = 1,000,005 s.
        long inFiveSeconds = System.currentTimeMillis() / 1000 + 5;
        MRGSPushNotification reward = new MRGSPushNotification(42, "Daily reward", "Your chest is ready", inFiveSeconds);
        reward.setDeveloperPayload("{\"chest\":\"gold\"}");
        center.addLocalPush(reward);
        // Adding does not finish at once, so the test polls for up to 30 seconds until id 42 can
        // be read back before it looks for the alarm.
        NotificationsTestStart.await(() -> center.getLocalPush(42) != null);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Takes the first scheduled alarm, which is the notification's one only if the add
        // scheduled it first.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        // Printing both shows the alarm time in milliseconds next to the notification date in
        // seconds.
        System.out.println("== scheduled: alarm at " + alarm.getTriggerAtMs() + " ms (notification date " + reward.getDate().getTime() + " s)");

        System.out.println("== the alarm fires");
        alarms.fireAlarm(alarm);
        // Firing only delivers the alarm; idling the main looper runs the queued work that posts
        // the notification.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        System.out.println("   posted: '" + posted.extras.getString(Notification.EXTRA_TITLE) + "' / '"
                + posted.extras.getString(Notification.EXTRA_TEXT) + "' on channel " + posted.getChannelId());

        System.out.println("== the player taps it");
        NotificationsTestStart.tap(backend, posted);
        // Drains, in order, each activity start the tap recorded, until the queue returns null.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            // the game's launcher activity, and the permission screen of the app's first start
            System.out.println("   activity started: " + started.getComponent().getClassName());
        }
        // Cleared so this delegate is not called from later tests in the same JVM, where the SDK
        // stays started.
        center.setLocalDelegate(null);
        NotificationsTestStart.stop(backend);
    }
}
