/*
 * An immutable snapshot of the notification permission state: the authorization status and whether
 * the app may still ask for the permission. Both are fixed in the constructor, and the getters and
 * toString return them unchanged.
 */
package games.my.mrgs.notifications.internal;

import androidx.annotation.NonNull;

final class NotificationSettingsImpl implements MRGSNotificationSettings {
    @NonNull
    private final AuthorizationStatus status;
    private final boolean canRequestPermission;

    NotificationSettingsImpl(@NonNull AuthorizationStatus status, boolean canRequestPermission) {
        this.status = status;
        this.canRequestPermission = canRequestPermission;
    }

    @NonNull
    @Override
    public AuthorizationStatus getAuthorizationStatus() {
        return status;
    }

    @Override
    public boolean canRequestPermission() {
        return canRequestPermission;
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSNotificationSettings{status=" + status + ", canRequestPermission=" + canRequestPermission + '}';
    }
}
