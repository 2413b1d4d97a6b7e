/*
 * Entry point for a fired local-notification alarm. It rebuilds the notification from the intent
 * through NotificationUtils and passes it to NotificationHandler.show as local.
 */
package games.my.mrgs.notifications.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import games.my.mrgs.notifications.MRGSPushNotification;

/**
 * The alarm of a scheduled local notification: shows it.
 */
public class MRGSLocalNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        MRGSPushNotification notification = NotificationUtils.getLocalNotification(intent);
        // An intent that yields no notification is ignored, so no delegate is called for it.
        if (notification != null) {
            NotificationHandler.show(context, notification, true);
        }
    }
}
