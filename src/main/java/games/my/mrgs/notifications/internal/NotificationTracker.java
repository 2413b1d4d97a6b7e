/*
 * Each kind string is both the preference key and the event-name suffix. Each kind has
 * has/get/remove accessors over the same preferences file, so the notification center can read a
 * saved record back and remove it once handled. Saving overwrites, so only the newest record of a
 * kind survives. Pending and click save the id as decimal text; the show errors save the text of
 * their info JSON.
 */
package games.my.mrgs.notifications.internal;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.tracker.Tracker;
import games.my.mrgs.utils.MRGSSharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Tracking of notifications: a remote one delivered (pending) or tapped (click), and a local or
 * remote one that could not be shown. Each goes to the back end as a tracker event
 * ("mrgs_notification_" + kind); while the SDK's transfer path is not up (e.g. a push that woke
 * the app before the game started the SDK) the last record of each kind is saved instead, and the
 * notification center sends it at its next start.
 */
final class NotificationTracker {
    private static final String PENDING = "pending";
    private static final String CLICK = "click";
    private static final String LOCAL_SHOW_ERROR = "local_show_error";
    private static final String REMOTE_SHOW_ERROR = "remote_show_error";

    private NotificationTracker() {
    }

    static boolean hasPendingNotification(Context context) {
        return preferences(context).contains(PENDING);
    }

    static long getPendingNotification(Context context) {
        // The saved record is the id's decimal text, and the "0" default is reached only when
        // nothing is saved, so callers check hasPendingNotification first. A record that is not a
        // long throws NumberFormatException.
        return Long.parseLong(preferences(context).getString(PENDING, "0"));
    }

    static void removePendingNotification(Context context) {
        remove(context, PENDING);
    }

    static void trackPending(Context context, long notificationId) {
        // The id is the only event parameter. For example, id 42 sends mrgs_notification_pending
        // with {notificationId=42}, or saves "42" under pending when there is no client.
        track(context, PENDING, new JSONObject(Collections.singletonMap("notificationId", notificationId)), String.valueOf(notificationId));
    }

    static boolean hasClickedNotification(Context context) {
        return preferences(context).contains(CLICK);
    }

    static long getClickedNotification(Context context) {
        return Long.parseLong(preferences(context).getString(CLICK, "0"));
    }

    static void removeClickedNotificationAction(Context context) {
        remove(context, CLICK);
    }

    static void trackClick(long notificationId) {
        // Unlike the other track methods, this one takes its context from MRGService instead of a
        // parameter.
        track(MRGService.getAppContext(), CLICK, new JSONObject(Collections.singletonMap("notificationId", notificationId)), String.valueOf(notificationId));
    }

    static boolean hasLocalNotificationShowError(Context context) {
        return preferences(context).contains(LOCAL_SHOW_ERROR);
    }

    @Nullable
    static JSONObject getLocalNotificationShowError(Context context) {
        // Returns null both when nothing is saved and when the saved text is not a JSON object.
        return json(preferences(context).getString(LOCAL_SHOW_ERROR, null));
    }

    static void removeLocalNotificationShowError(Context context) {
        remove(context, LOCAL_SHOW_ERROR);
    }

    static void trackLocalNotificationShowError(Context context, @Nullable JSONObject info) {
        // A null info is saved as the text "null". json later turns that into null because it is
        // not a JSON object, so has returns true while get returns null. When a client exists, a
        // null info sends the event with no values.
        track(context, LOCAL_SHOW_ERROR, info, String.valueOf(info));
    }

    static boolean hasRemoteNotificationShowError(Context context) {
        return preferences(context).contains(REMOTE_SHOW_ERROR);
    }

    @Nullable
    static JSONObject getRemoteNotificationShowError(Context context) {
        return json(preferences(context).getString(REMOTE_SHOW_ERROR, null));
    }

    static void removeRemoteNotificationShowError(Context context) {
        remove(context, REMOTE_SHOW_ERROR);
    }

    static void trackRemoteNotificationShowError(Context context, @Nullable JSONObject info) {
        track(context, REMOTE_SHOW_ERROR, info, String.valueOf(info));
    }

    /**
     * record is what gets saved when there is no client, and params is what gets sent otherwise.
     * The client check comes first, so a record is never both sent and saved.
     */
    private static void track(Context context, String kind, @Nullable JSONObject params, String record) {
        if (TransferManager.getClient() == null) {
            MRGSLog.d("MRGSNotification tracking saved until the SDK starts: " + kind + " " + record);
            // Overwrites any earlier record of the same kind.
            preferences(context).edit().putString(kind, record).apply();
            return;
        }
        Map<String, Object> values = new HashMap<>();
        // Copies the top-level JSON members into a flat map. Nested objects or arrays are passed
        // on as the JSONObject or JSONArray values that opt returns.
        for (Iterator<String> keys = params != null ? params.keys() : Collections.emptyIterator(); keys.hasNext(); ) {
            String key = keys.next();
            values.put(key, params.opt(key));
        }
        Tracker.getInstance().trackStat("mrgs_notification_" + kind, values);
    }

    private static void remove(Context context, String kind) {
        preferences(context).edit().remove(kind).apply();
    }

    @Nullable
    private static JSONObject json(@Nullable String record) {
        try {
            return record != null ? new JSONObject(record) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    @NonNull
    private static SharedPreferences preferences(Context context) {
        // The preferences are obtained on every call under one file name, so the static methods
        // share state only through that stored file.
        return MRGSSharedPreferences.newInstance(context, "games.my.mrgs.notifications.tracker");
    }
}
