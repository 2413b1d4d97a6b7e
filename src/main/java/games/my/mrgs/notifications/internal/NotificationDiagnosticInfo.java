package games.my.mrgs.notifications.internal;

/** What the notification center tells its diagnostic. */
interface NotificationDiagnosticInfo {
    void initialized();
}
