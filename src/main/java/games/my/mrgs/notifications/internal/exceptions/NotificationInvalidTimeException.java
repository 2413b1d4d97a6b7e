package games.my.mrgs.notifications.internal.exceptions;

/**
 * A local notification's time is not in the future.
 */
public class NotificationInvalidTimeException extends Exception {
    public NotificationInvalidTimeException(String message) {
        super(message);
    }
}
