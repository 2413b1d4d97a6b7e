package games.my.mrgs.notifications.internal;

import androidx.annotation.NonNull;

/**
 * Настройки нотификаций: разрешено ли приложению их показывать и можно ли ещё запросить разрешение.
 */
public interface MRGSNotificationSettings {

    enum AuthorizationStatus {
        NOT_DETERMINED,
        AUTHORIZED,
        DENIED
    }

    @NonNull
    AuthorizationStatus getAuthorizationStatus();

    boolean canRequestPermission();
}
