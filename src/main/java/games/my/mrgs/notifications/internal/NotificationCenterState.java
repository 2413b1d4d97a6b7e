package games.my.mrgs.notifications.internal;

import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import games.my.mrgs.notifications.MRGSNotificationCenter;
import games.my.mrgs.utils.MRGSSharedPreferences;

/**
 * The notification center's saved settings: the icon names given by the SDK's params, and whether
 * local and remote notifications are enabled (both are, until disabled). Every change is saved at
 * once; the enabled flags are read back by restoreState.
 */
final class NotificationCenterState {
    private static final String PREFERENCES = "games.my.mrgs.notifications.state";
    private static final String SMALL_ICON = "small_icon";
    private static final String LARGE_ICON = "large_icon";
    private static final String LOCAL_ENABLED = "local_enabled";
    private static final String REMOTE_ENABLED = "remote_enabled";

    private volatile boolean localEnabled = true;
    private volatile boolean remoteEnabled = true;

    /** restore: read the saved enabled flags; false keeps both enabled for this run. */
    void restoreState(boolean restore) {
        if (restore) {
            localEnabled = preferences().getBoolean(LOCAL_ENABLED, true);
            remoteEnabled = preferences().getBoolean(REMOTE_ENABLED, true);
        }
    }

    void setSmallIcon(String icon) {
        preferences().edit().putString(SMALL_ICON, icon).apply();
    }

    @Nullable
    String getSmallIcon() {
        return preferences().getString(SMALL_ICON, null);
    }

    void setLargeIcon(String icon) {
        preferences().edit().putString(LARGE_ICON, icon).apply();
    }

    @Nullable
    String getLargeIcon() {
        return preferences().getString(LARGE_ICON, null);
    }

    void enableNotifications(int type) {
        setEnabled(type, true);
    }

    void disableNotifications(int type) {
        setEnabled(type, false);
    }

    /** ALL: both local and remote are enabled. */
    boolean isNotificationsEnabled(int type) {
        switch (type) {
            case MRGSNotificationCenter.NOTIFICATIONS_TYPE_LOCAL:
                return localEnabled;
            case MRGSNotificationCenter.NOTIFICATIONS_TYPE_REMOTE:
                return remoteEnabled;
            default:
                return localEnabled && remoteEnabled;
        }
    }

    private void setEnabled(int type, boolean enabled) {
        if (type != MRGSNotificationCenter.NOTIFICATIONS_TYPE_REMOTE) {
            localEnabled = enabled;
        }
        if (type != MRGSNotificationCenter.NOTIFICATIONS_TYPE_LOCAL) {
            remoteEnabled = enabled;
        }
        preferences().edit().putBoolean(LOCAL_ENABLED, localEnabled).putBoolean(REMOTE_ENABLED, remoteEnabled).apply();
    }

    private static SharedPreferences preferences() {
        return MRGSSharedPreferences.newInstance(PREFERENCES);
    }
}
