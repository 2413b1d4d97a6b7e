package games.my.mrgs.notifications;

/**
 * Получает результат запроса разрешения на отображение нотификаций.
 */
public interface MRGSNotificationPermissionListener {
    void onGrandNotificationsResult(boolean isGranted);
}
