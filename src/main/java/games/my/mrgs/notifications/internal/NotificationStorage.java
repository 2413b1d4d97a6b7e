/*
 * Keeps the scheduled local notifications in their own shared preferences file, keyed by
 * notification id. read rebuilds the id-to-notification map from the stored JSON array, and write
 * replaces the whole array with the map's values. A caller therefore reads, changes and writes
 * back the complete map; writing back part of the map drops the other entries.
 */
package games.my.mrgs.notifications.internal;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.notifications.MRGSPushNotification;
import games.my.mrgs.utils.MRGSSharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.HashMap;
import java.util.Map;

/**
 * The scheduled local notifications, kept across restarts: a JSON array of their getJson().
 */
final class NotificationStorage {
    private static final String KEY = "local_notifications";

    @NonNull
    private final SharedPreferences preferences;

    NotificationStorage(@NonNull Context context) {
        preferences = MRGSSharedPreferences.newInstance(context, "games.my.mrgs.notifications.storage");
    }

    @NonNull
    Map<Integer, MRGSPushNotification> read() {
        Map<Integer, MRGSPushNotification> notifications = new HashMap<>();
        try {
            // A missing key falls back to an empty array, so a first run yields an empty map.
            JSONArray array = new JSONArray(preferences.getString(KEY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                MRGSPushNotification notification = MRGSPushNotification.create(array.getString(i));
                if (notification != null) {
                    // Entries that create rejects are skipped, and when two entries share an id
                    // the later one wins.
                    notifications.put(notification.getId(), notification);
                }
            }
        } catch (JSONException e) {
            // Unparsable stored text is logged and not rethrown; the caller gets whatever was
            // collected, which is empty when the array itself can't be parsed.
            MRGSLog.error("MRGSNotification couldn't read the saved local notifications", e);
        }
        return notifications;
    }

    void write(@NonNull Map<Integer, MRGSPushNotification> notifications) {
        JSONArray array = new JSONArray();
        for (MRGSPushNotification notification : notifications.values()) {
            array.put(notification.getJson());
        }
        preferences.edit().putString(KEY, array.toString()).apply();
    }
}
