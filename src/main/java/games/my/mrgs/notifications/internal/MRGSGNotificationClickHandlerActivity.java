/*
 * Handles taps on notifications by relaunching the app and then reporting the click. Both onCreate
 * and onNewIntent pass the intent to processIntent. That method snapshots the tapped group's ids
 * and payloads from MRGSPushNotificationGrouping, deletes the group, and starts the launcher
 * activity. Later, onStop calls processDelegate, which reads the extras of the stored intent and
 * notifies the group delegate and then the single-notification delegate. The mIds and mPayloads
 * fields carry the group snapshot from the first phase to the second.
 */
package games.my.mrgs.notifications.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.notifications.MRGSNotificationCenter;
import games.my.mrgs.notifications.MRGSPushNotificationHandler;
import games.my.mrgs.notifications.internal.utils.Utils;
import games.my.mrgs.utils.MRGSJson;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("Registered")
public class MRGSGNotificationClickHandlerActivity extends Activity {

    /**
     * Copy of the tapped group's notification ids, taken before the group is deleted from storage;
     * stays null unless an intent carried a positive group id.
     */
    private List mIds;
    private List mPayloads;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MRGServiceImpl.setAppContext(this);
        MRGSLog.d("MRGSGCMActivity onCreate");
        processIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        MRGSLog.d("MRGSGCMActivity onNewIntent");
        processIntent(intent);

    }

    @Override
    protected void onStop() {
        super.onStop();
        MRGSLog.d("MRGSGCMActivity onStop");
        // Delegates are notified here rather than in onCreate, so the calls happen once the
        // launched app activity has covered this one.
        processDelegate();
    }

    private void processIntent(Intent intent)
    {
        // Storing the intent lets processDelegate in onStop read the most recent tap instead of
        // the intent that first created the activity.
        setIntent(intent);
        MRGSLog.d("MRGSGCMActivity processIntent");
        Bundle extras = intent.getExtras();
        if (extras != null) {
            int groupId = extras.getInt("MRGSNotificationGroupId");
            if (groupId > 0) {
                // Copies are needed because remove, two lines down, deletes the stored lists. For
                // example, group 5 holding ids [12, 9] yields mIds [12, 9], newest first, and
                // mPayloads in the same order.
                mIds = new ArrayList<>(MRGSPushNotificationGrouping.instance(getApplicationContext()).getGroupIds(groupId));
                mPayloads = new ArrayList<>(MRGSPushNotificationGrouping.instance(getApplicationContext()).getGroupPayloads(groupId));
                MRGSPushNotificationGrouping.instance(getApplicationContext()).remove(groupId);
            }
        }

        String packageName = getPackageName();
        PackageManager pm = getPackageManager();
        if (pm != null) {
            Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
            if (launchIntent != null) {
                // CLEAR_TOP with SINGLE_TOP brings an existing launcher activity to the front
                // instead of stacking a new one on top of it.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(launchIntent);
            }
        }
    }

    private void processDelegate()
    {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null)
        {
            String title = extras.getString("MRGSNotificationTitle");
            String msg = extras.getString("MRGSNotificationMessage");
            // Bundle.getInt returns 0 for a missing key, so a groupId of 0 means the tap was not
            // on a group.
            int notifyId = (int)extras.getInt("MRGSNotificationId");
            int groupId = (int)extras.getInt("MRGSNotificationGroupId");
            MRGSMap notificationPayload = new MRGSMap();
            String developerPayload = extras.getString("MRGSNotificationDeveloperPayload");
            // Without a developer payload string, the delegate receives an empty map instead of
            // null.
            if (developerPayload != null) {
                notificationPayload = MRGSJson.mapWithString(Utils.removeJsonExtraQuotes(developerPayload));
            }

            boolean isLocal = extras.getBoolean("MRGSNotificationIsLocal", false);

            MRGSLog.vp("title = " + title);
            MRGSLog.vp("msg = " + msg);
            MRGSLog.vp("notifyId = " + notifyId);

            MRGSNotificationCenter center = MRGSNotificationCenter.getInstance();
            // The group delegate runs only when a non-empty group snapshot exists and a local
            // group delegate is registered.
            if (groupId > 0 && mIds != null && mIds.size() > 0 && center.getLocalGroupDelegate() != null)
                center.getLocalGroupDelegate().clickOnNotificationGroup(groupId, mIds, mPayloads, true);

            MRGSPushNotificationHandler.MRGSPushNotificationDelegate gDelegate = null;
            // Local notifications go to the notification center's local delegate, and remote ones
            // go to the push handler's delegate, which also counts a tracked click.
            if (isLocal)
                gDelegate = center.getLocalDelegate();
            else
                gDelegate = MRGSPushNotificationHandler.getDelegate();

            if (!isLocal) {
                NotificationTracker.trackClick(notifyId);
            }

            if (gDelegate != null)
                gDelegate.clickOnNotification(notifyId, title, msg, notificationPayload, isLocal);

            // The activity finishes only on this path, after the delegates have been notified.
            super.finish();
        }
    }
}
