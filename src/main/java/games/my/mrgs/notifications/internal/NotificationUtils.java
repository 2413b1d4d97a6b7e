package games.my.mrgs.notifications.internal;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.notifications.MRGSPushNotification;

final class NotificationUtils {
    private static final String EXTRA_NOTIFICATION = "games.my.mrgs.notifications.notification";

    private NotificationUtils() {
    }

    /** Its time (seconds) is not after now (seconds), as addLocalPush refuses a time that is not in the future. */
    static boolean isNotificationExpired(@NonNull MRGSPushNotification notification, long now) {
        return notification.getDate().getTime() <= now;
    }

    /**
     * The alarm's intent: only the component and an extra, so that it equals the plain
     * intent that removeLocalPush cancels with (extras do not count).
     */
    @NonNull
    static Intent newLocalNotificationIntent(@NonNull Context context, @NonNull MRGSPushNotification notification) {
        return new Intent(context, MRGSLocalNotificationReceiver.class).putExtra(EXTRA_NOTIFICATION, notification.getJson());
    }

    @Nullable
    static MRGSPushNotification getLocalNotification(@NonNull Intent intent) {
        return MRGSPushNotification.create(intent.getStringExtra(EXTRA_NOTIFICATION));
    }
}
