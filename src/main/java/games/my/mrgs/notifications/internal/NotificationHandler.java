/*
 * Handles the push token and turns arriving notifications into system notifications. A remote push
 * enters through showRemote, which records it as pending first; a local one enters show from the
 * alarm receiver. show checks the enabled flag for the type, parses the payload, asks the
 * should-show listener and posts through post. It then calls the delegate even when the listener
 * declined or posting threw. Grouped notifications are merged through MRGSPushNotificationGrouping
 * into one system notification with the group's id, so each new member replaces what was shown for
 * that group.
 */
package games.my.mrgs.notifications.internal;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.bus.CoreDispatcher;
import games.my.mrgs.notifications.MRGSNotificationCenter;
import games.my.mrgs.notifications.MRGSPushNotification;
import games.my.mrgs.notifications.MRGSPushNotificationHandler;
import games.my.mrgs.notifications.MRGSPushNotificationHandler.OnShouldShowNotificationListener;
import games.my.mrgs.notifications.internal.utils.Utils;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The push side's start, the push token, and the display of local and remote notifications.
 */
public final class NotificationHandler {
    private NotificationHandler() {
    }

    /**
     * Starts the push side: the provider's token is kept and handed on. serviceClass is what the
     * module hands to the notification center, its diagnostic class, not a Service: nothing is
     * started from it.
     */
    static void runService(Class serviceClass) {
        // Only a non-empty token is handled; a null or empty answer from the provider is dropped.
        MRGSPushMessaging.getInstance().getToken(token -> {
            if (MRGSStringUtils.isNotEmpty(token)) {
                onNewToken(token);
            }
        });
    }

    /** A new push token: kept where MRGSPushNotificationHandler.getToken() reads it, and dispatched. */
    public static void onNewToken(@NonNull String token) {
        MRGSLog.d("MRGSNotification new push token");
        // The token is saved before dispatch, so anything reached through the dispatch already
        // gets it from getToken().
        MRGSPushNotificationHandler.saveToken(token);
        CoreDispatcher.INSTANCE.dispatchFirebasePushToken(token);
    }

    /** A remote push has arrived: its delivery is tracked, and it is shown as show() does. */
    public static void showRemote(@NonNull Context context, @NonNull MRGSPushNotification notification) {
        // Tracked before the enabled check in show, so a remote push counts as pending even when
        // remote notifications are disabled.
        NotificationTracker.trackPending(context, notification.getId());
        show(context, notification, false);
    }

    /**
     * A notification has arrived (local: its alarm fired). Unless its type is disabled, the delegate
     * gets it, and it is shown unless the game's should-show listener says no. A notification of a
     * group is shown as the group's one notification, listing its messages.
     */
    static void show(@NonNull Context context, @NonNull MRGSPushNotification notification, boolean isLocal) {
        MRGSNotificationCenter center = MRGSNotificationCenter.getInstance();
        // A disabled type is neither shown nor passed to the delegate.
        if (!center.isNotificationsEnabled(isLocal ? MRGSNotificationCenter.NOTIFICATIONS_TYPE_LOCAL : MRGSNotificationCenter.NOTIFICATIONS_TYPE_REMOTE)) {
            MRGSLog.d("MRGSNotification " + (isLocal ? "local" : "remote") + " notifications are disabled, not shown: " + notification.getId());
            return;
        }
        // The payload text goes through removeJsonExtraQuotes before parsing. When the text is
        // absent or parsing gives null, an empty map is used, so the delegate always receives a
        // map.
        MRGSMap payload = notification.getDeveloperPayload() != null ? MRGSJson.mapWithString(Utils.removeJsonExtraQuotes(notification.getDeveloperPayload())) : null;
        if (payload == null) {
            payload = new MRGSMap();
        }
        // Only display is guarded. A RuntimeException from the listener or from post is logged and
        // tracked as a show error, and the method still goes on to the delegate.
        try {
            OnShouldShowNotificationListener listener = center.getOnShouldShowListener();
            if (listener == null || listener.onShouldShowNotification(notification, isLocal)) {
                post(context, center, notification, isLocal, payload);
            }
        } catch (RuntimeException e) {
            MRGSLog.error("MRGSNotification couldn't show notification " + notification.getId(), e);
            JSONObject info = showError(notification, e);
            if (isLocal) {
                NotificationTracker.trackLocalNotificationShowError(context, info);
            } else {
                NotificationTracker.trackRemoteNotificationShowError(context, info);
            }
        }
        // Local notifications go to the center's local delegate wrapper and remote ones to the
        // handler's delegate; this runs whether or not anything was shown.
        MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate = isLocal ? center.getLocalDelegate() : MRGSPushNotificationHandler.getDelegate();
        delegate.receivedNotification(notification.getId(), notification.getTitle(), notification.getMessage(), payload, isLocal);
    }

    private static void post(Context context, MRGSNotificationCenter center, MRGSPushNotification notification, boolean isLocal, MRGSMap payload) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android 8 a notification needs a channel, so the default channel is created on the
        // first post that finds it missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(MRGSNotificationCenter.DEFAULT_CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(MRGSNotificationCenter.DEFAULT_CHANNEL_ID, MRGSNotificationCenter.DEFAULT_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT));
        }
        // icon() gives the named resource or else the app's icon, so a missing push icon name
        // still yields a small icon.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, MRGSNotificationCenter.DEFAULT_CHANNEL_ID)
                .setSmallIcon(icon(context, center.getPushIcon()))
                .setContentTitle(notification.getTitle())
                .setContentText(notification.getMessage())
                .setAutoCancel(true);
        // decodeResource returns null for a resource it cannot decode as a bitmap, such as a
        // vector drawable. In that case no large icon is set.
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), icon(context, center.getPushLargeIcon()));
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }

        final int groupId = notification.getGroupId();
        // An ungrouped notification is posted under its own id; a group overrides this below.
        int systemId = notification.getId();
        if (groupId != 0) {
            MRGSPushNotificationGrouping grouping = MRGSPushNotificationGrouping.instance(context);
            // Added to the stored group first, so the message list read below already includes
            // this message.
            grouping.add(groupId, notification.getId(), payload, notification.getMessage());
            // Every member of a group posts under this id, so notify replaces the group's earlier
            // notification. For example, if the stored group holds two messages, the inbox shows
            // two lines and the number 2.
            systemId = grouping.getNotificationId(groupId);
            List messages = grouping.getGroupMessages(groupId);
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle().setBigContentTitle(notification.getTitle());
            for (Object message : messages) {
                style.addLine(String.valueOf(message));
            }
            builder.setStyle(style).setNumber(messages.size());
        }

        // the extras that MRGSGNotificationClickHandlerActivity reads
        Intent tap = new Intent(context, MRGSGNotificationClickHandlerActivity.class)
                .putExtra("MRGSNotificationGroupId", groupId)
                .putExtra("MRGSNotificationTitle", notification.getTitle())
                .putExtra("MRGSNotificationMessage", notification.getMessage())
                .putExtra("MRGSNotificationId", notification.getId())
                .putExtra("MRGSNotificationDeveloperPayload", notification.getDeveloperPayload())
                .putExtra("MRGSNotificationIsLocal", isLocal);
        // The request code is systemId, and FLAG_UPDATE_CURRENT refreshes the extras of an
        // existing pending intent with the same code. A group's tap therefore carries the newest
        // member's extras, while notifications with different ids keep separate intents. Apps
        // targeting Android 12 or later must set FLAG_IMMUTABLE or FLAG_MUTABLE.
        builder.setContentIntent(PendingIntent.getActivity(context, systemId, tap, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        manager.notify(systemId, builder.build());
        MRGSLog.d("MRGSNotification shown: " + notification.getId() + (groupId != 0 ? " in group " + groupId : ""));
    }

    /** The drawable (or else mipmap) of that name, or the app's icon. */
    private static int icon(Context context, @Nullable String name) {
        Resources resources = context.getResources();
        // Resource id 0 means not found. A null or empty name skips both lookups and goes straight
        // to the app's icon; otherwise drawable is tried before mipmap.
        int id = 0;
        if (MRGSStringUtils.isNotEmpty(name)) {
            id = resources.getIdentifier(name, "drawable", context.getPackageName());
            if (id == 0) {
                id = resources.getIdentifier(name, "mipmap", context.getPackageName());
            }
        }
        return id != 0 ? id : context.getApplicationInfo().icon;
    }

    /**
     * The error record passed to the tracker holds the notification id and the exception's
     * toString text.
     */
    private static JSONObject showError(MRGSPushNotification notification, Exception error) {
        try {
            return new JSONObject().put("notificationId", notification.getId()).put("error", String.valueOf(error));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
