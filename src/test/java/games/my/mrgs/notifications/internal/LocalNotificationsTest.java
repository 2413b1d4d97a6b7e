/*
 * Tests local notifications end to end. They are scheduled as alarms, the alarms are fired as the
 * system fires them, and the tray, the tap intent and the delegate calls are then checked. A
 * restart is simulated by stopping the back end and starting the module again. Such restarts show
 * that saved notifications are armed again, expired ones are dropped, the enable state is kept and
 * events raised without a delegate are replayed later. setUp attaches one recorder as both
 * delegates. tearDown detaches them, removes the show listener and enables every type again, so
 * the next test starts from the defaults.
 */
package games.my.mrgs.notifications.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import games.my.mrgs.notifications.MRGSNotificationCenter;
import games.my.mrgs.notifications.MRGSPushNotification;
import games.my.mrgs.notifications.MRGSPushNotificationHandler;
import games.my.mrgs.stub.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationsTestStart.Recorder delegate = new NotificationsTestStart.Recorder();
    /**
     * The center is one shared instance, so every delegate and listener set on it is reset in
     * tearDown.
     */
    private final MRGSNotificationCenter center = MRGSNotificationCenter.getInstance();
    private BackendServer backend;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager tray;

    @Before
    public void setUp() throws Exception {
        backend = NotificationsTestStart.start();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        tray = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        center.setLocalDelegate(delegate);
        center.setLocalGroupDelegate(delegate);
        delegate.calls.clear(); // what earlier tests left queued
    }

    @After
    public void tearDown() throws Exception {
        center.setLocalDelegate(null);
        center.setLocalGroupDelegate(null);
        center.setOnShouldShowListener(null);
        center.enableNotifications(MRGSNotificationCenter.NOTIFICATIONS_TYPE_ALL);
        NotificationsTestStart.stop(backend);
    }

    /**
     * Notification dates are whole seconds since the epoch, while alarm times are milliseconds,
     * hence the multiplications by 1000 below.
     */
    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * The test waits until the center can look the notification up by id, since the assertions
     * that follow need it to be stored.
     */
    private void schedule(MRGSPushNotification notification) throws InterruptedException {
        center.addLocalPush(notification);
        NotificationsTestStart.await(() -> center.getLocalPush(notification.getId()) != null);
    }

    /** The alarm of that notification, fired as the system fires it. */
    private void fire(int id) {
        // An alarm is matched by the request code of its PendingIntent against the notification
        // id, and every match is fired.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == id) {
                alarms.fireAlarm(alarm);
            }
        }
        // Idling the main looper runs any work the fired alarm queued there before the assertions
        // read the tray or the delegate.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void moduleStartResolvesTheManifestIconsAndReArmsTheSavedNotificationsDroppingExpiredOnes() throws Exception {
        // One notification is an hour ahead and one an hour past, and both are written straight
        // into the module's storage.
        Map<Integer, MRGSPushNotification> saved = new HashMap<>();
        saved.put(1, new MRGSPushNotification(1, "Later", "still to come", now() + 3600));
        saved.put(2, new MRGSPushNotification(2, "Gone", "its time has passed", now() - 3600));
        new NotificationStorage(app).write(saved);

        // Starting again makes the module load that storage, as it would on an app start.
        backend.stop();
        backend = NotificationsTestStart.start();

        assertEquals("push_icon", center.getPushIcon());
        assertEquals("push_icon_large", center.getPushLargeIcon());
        // the center drops the expired one, then stores what is left
        NotificationsTestStart.await(() -> center.getAllLocalPushes().size() == 1
                && new NotificationStorage(app).read().size() == 1);
        assertEquals(Arrays.asList(1), new java.util.ArrayList<>(new NotificationStorage(app).read().keySet()));
        assertEquals(1, alarms.getScheduledAlarms().size());
        // The trigger time must be the saved date in milliseconds. The tolerance is 2000 ms
        // because now() is read again here and truncated to seconds.
        assertEquals((now() + 3600) * 1000, alarms.getScheduledAlarms().get(0).triggerAtTime, 2000);
    }

    @Test
    public void scheduleInSecondsLookUpAndCancel() throws Exception {
        // For a date 90 s ahead, the alarm must trigger at exactly date × 1000 ms with RTC_WAKEUP.
        long date = now() + 90;
        MRGSPushNotification notification = new MRGSPushNotification(5, "Energy", "full again", date);
        notification.setDeveloperPayload("{\"refill\":1}");
        schedule(notification);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(date * 1000, alarm.triggerAtTime);
        assertEquals(notification.getJson(), center.getLocalPush(5).getJson());
        assertEquals(1, center.getAllLocalPushes().size());

        // Removing the notification must cancel its alarm as well as drop the stored copy.
        center.removeLocalPush(5);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertNull(center.getLocalPush(5));

        // a time that is not in the future is refused
        center.addLocalPush(new MRGSPushNotification(6, "Late", "too late", now()));
        // There is nothing to wait for on a refusal, so the test sleeps a fixed 300 ms before
        // checking that nothing was stored or armed.
        Thread.sleep(300);
        assertNull(center.getLocalPush(6));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void theAlarmShowsTheNotificationOnTheDefaultChannelAndTellsTheDelegate() throws Exception {
        MRGSPushNotification notification = new MRGSPushNotification(8, "Chest", "ready to open", now() + 60);
        notification.setDeveloperPayload("{\"chest\":\"gold\"}");
        schedule(notification);
        fire(8);

        Notification posted = tray.getNotification(8);
        assertEquals("Chest", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("ready to open", posted.extras.getString(Notification.EXTRA_TEXT));
        // The notification must use the default channel and the push_icon drawable that the center
        // reports as its push icon.
        assertEquals(MRGSNotificationCenter.DEFAULT_CHANNEL_ID, posted.getChannelId());
        assertEquals(app.getResources().getIdentifier("push_icon", "drawable", app.getPackageName()), posted.getSmallIcon().getResId());
        // The tap intent targets the click-handler activity and carries each field a click needs.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(MRGSGNotificationClickHandlerActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(8, tap.getIntExtra("MRGSNotificationId", 0));
        // The read default of -1 would reveal a missing extra. A notification with no group set
        // must carry 0.
        assertEquals(0, tap.getIntExtra("MRGSNotificationGroupId", -1));
        assertEquals("Chest", tap.getStringExtra("MRGSNotificationTitle"));
        assertEquals("ready to open", tap.getStringExtra("MRGSNotificationMessage"));
        assertEquals("{\"chest\":\"gold\"}", tap.getStringExtra("MRGSNotificationDeveloperPayload"));
        assertTrue(tap.getBooleanExtra("MRGSNotificationIsLocal", false));
        assertEquals(Arrays.asList("received 8 Chest {chest=gold} true"), delegate.calls);
    }

    @Test
    public void aTapBringsTheGameToTheFrontAndTellsTheDelegate() throws Exception {
        schedule(new MRGSPushNotification(9, "Raid", "starts now", now() + 60));
        fire(9);
        // The received call from firing is cleared, so only the tap's calls remain.
        delegate.calls.clear();

        NotificationsTestStart.tap(backend, tray.getNotification(9));

        Intent front;
        // Started activities come from a queue, so entries are read until the game's start
        // activity appears.
        do {
            front = shadowOf(app).getNextStartedActivity();
        } while (!front.getComponent().getClassName().equals("com.my.ifly.StartActivity"));
        // Exactly these two flags must be set, so an existing game activity is brought forward
        // rather than a new one being stacked.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP, front.getFlags());
        // With no developer payload set, the payload shows as {}.
        assertEquals(Arrays.asList("click 9 Raid {} true"), delegate.calls);
    }

    @Test
    public void aGroupIsOneInboxNotificationAndItsTapGivesTheGroupsIdsAndPayloads() throws Exception {
        // Both notifications share group 7, and their dates are one second apart.
        MRGSPushNotification first = new MRGSPushNotification(21, "Clan", "Ann joined", now() + 60);
        first.setGroupId(7);
        first.setDeveloperPayload("{\"who\":\"Ann\"}");
        MRGSPushNotification second = new MRGSPushNotification(22, "Clan", "Bob joined", now() + 61);
        second.setGroupId(7);
        second.setDeveloperPayload("{\"who\":\"Bob\"}");
        schedule(first);
        schedule(second);
        fire(21);
        fire(22);

        // one notification for the group, under its oldest id, listing the newest first
        assertEquals(1, tray.size());
        Notification group = tray.getNotification(21);
        assertEquals(Arrays.asList("Bob joined", "Ann joined"), Arrays.asList(group.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
        // The count of messages in the group.
        assertEquals(2, group.number);
        delegate.calls.clear();

        NotificationsTestStart.tap(backend, group);

        // A group tap first reports the group with its ids and payloads, newest first, and then a
        // click for its newest member, 22.
        assertEquals("group 7 [22, 21] [{who=Bob}, {who=Ann}] true", delegate.calls.get(0));
        assertEquals("click 22 Clan {who=Bob} true", delegate.calls.get(1));
    }

    @Test
    public void disabledLocalNotificationsAndTheShouldShowListenerKeepANotificationOff() throws Exception {
        schedule(new MRGSPushNotification(31, "Quest", "new quest", now() + 60));
        // The listener refuses only id 31, so that notification is received but never posted.
        center.setOnShouldShowListener((notification, isLocal) -> notification.getId() != 31);
        fire(31);
        // not shown, but received
        assertEquals(0, tray.size());
        assertEquals(Arrays.asList("received 31 Quest {} true"), delegate.calls);

        // With only the local type off, remote still reads as enabled and ALL reads as disabled.
        center.disableNotifications(MRGSNotificationCenter.NOTIFICATIONS_TYPE_LOCAL);
        assertFalse(center.isNotificationsEnabled(MRGSNotificationCenter.NOTIFICATIONS_TYPE_LOCAL));
        assertTrue(center.isNotificationsEnabled(MRGSNotificationCenter.NOTIFICATIONS_TYPE_REMOTE));
        assertFalse(center.isNotificationsEnabled(MRGSNotificationCenter.NOTIFICATIONS_TYPE_ALL));
        center.setOnShouldShowListener(null);
        // Local is now disabled and no listener is set, so firing 31 again must neither post
        // anything nor add a delegate call. Adding 32 must be refused.
        fire(31);
        center.addLocalPush(new MRGSPushNotification(32, "Quest", "another", now() + 60));
        Thread.sleep(300);
        assertEquals(0, tray.size());
        assertEquals(1, delegate.calls.size());
        assertNull(center.getLocalPush(32));

        // the state is saved: a new start keeps it
        backend.stop();
        // A restart must keep local disabled until everything is enabled again.
        backend = NotificationsTestStart.start();
        assertFalse(center.isNotificationsEnabled(MRGSNotificationCenter.NOTIFICATIONS_TYPE_LOCAL));
        center.enableNotifications(MRGSNotificationCenter.NOTIFICATIONS_TYPE_ALL);
        assertTrue(center.isNotificationsEnabled(MRGSNotificationCenter.NOTIFICATIONS_TYPE_ALL));

        // areNotificationsEnabled follows the system setting, which the shadow turns off apart
        // from the center's own types.
        tray.setNotificationsEnabled(false);
        assertFalse(center.areNotificationsEnabled(app));
    }

    @Test
    public void eventsWithoutADelegateWaitForItAlsoAcrossARestart() throws Exception {
        // A wrapper with no delegate takes both events. The click metric is awaited so that the
        // click has been fully handled before a second wrapper is made.
        MRGSPushNotificationHandler.MRGSPushNotificationDelegateWrappter before = new MRGSPushNotificationHandler.MRGSPushNotificationDelegateWrappter("Test");
        before.receivedNotification(41, "Gift", "for you", null, true);
        NotificationsTestStart.openMetricsWindow();
        before.clickOnNotification(41, "Gift", "for you", null, true);
        NotificationsTestStart.awaitClickMetric(backend, 41);

        // the next process: the events come from the file
        MRGSPushNotificationHandler.MRGSPushNotificationDelegateWrappter after = new MRGSPushNotificationHandler.MRGSPushNotificationDelegateWrappter("Test");
        // A new wrapper with the same name must hand both events over, in order, once a delegate
        // is set. The null payload shows as null.
        after.setDelegate(delegate);
        assertEquals(Arrays.asList("received 41 Gift null true", "click 41 Gift null true"), delegate.calls);
    }
}
