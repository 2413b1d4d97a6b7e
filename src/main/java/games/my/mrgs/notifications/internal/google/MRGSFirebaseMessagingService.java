package games.my.mrgs.notifications.internal.google;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import games.my.mrgs.notifications.MRGSPushNotification;
import games.my.mrgs.notifications.internal.NotificationHandler;

import java.util.Map;

/**
 * FCM's messages and tokens (declared in the manifest for com.google.firebase.MESSAGING_EVENT).
 * A message is shown as the SDK's remote notification: its title and text are the message's
 * notification part, else its data "title" and "message"; its data "id", "group" and "payload"
 * are the notification's id, group id and developer payload.
 */
public class MRGSFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(@NonNull String token) {
        NotificationHandler.onNewToken(token);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        Map<String, String> data = message.getData();
        RemoteMessage.Notification notification = message.getNotification();
        String title = notification != null && notification.getTitle() != null ? notification.getTitle() : data.get("title");
        String text = notification != null && notification.getBody() != null ? notification.getBody() : data.get("message");
        MRGSPushNotification push = new MRGSPushNotification(number(data.get("id")), title, text, message.getSentTime() / 1000L);
        push.setGroupId(number(data.get("group")));
        push.setDeveloperPayload(data.get("payload"));
        NotificationHandler.showRemote(this, push);
    }

    private static int number(String value) {
        try {
            return value != null ? Integer.parseInt(value.trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
