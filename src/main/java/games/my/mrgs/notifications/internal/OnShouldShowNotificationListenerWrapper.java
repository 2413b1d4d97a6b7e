package games.my.mrgs.notifications.internal;

import androidx.annotation.Nullable;

import games.my.mrgs.notifications.MRGSPushNotificationHandler.OnShouldShowNotificationListener;

/**
 * Holds the game's should-show listener, so that one set before the notification center starts
 * is kept.
 */
final class OnShouldShowNotificationListenerWrapper {
    @Nullable
    private volatile OnShouldShowNotificationListener base;

    @Nullable
    OnShouldShowNotificationListener getBase() {
        return base;
    }

    void setBase(@Nullable OnShouldShowNotificationListener base) {
        this.base = base;
    }
}
