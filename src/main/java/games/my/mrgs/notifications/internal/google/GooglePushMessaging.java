/*
 * Adapts Firebase Cloud Messaging to PushMessaging. initialize sets up the default Firebase app if
 * none exists, and getToken gives the callback either the token or null, so callers only need to
 * test for null.
 */
package games.my.mrgs.notifications.internal.google;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.notifications.internal.PushMessaging;
import games.my.mrgs.utils.optional.Consumer;

/**
 * Push through Firebase Cloud Messaging. The token is null when FCM can't give one.
 */
public class GooglePushMessaging implements PushMessaging {
    private static final String TAG = "GooglePushMessaging";

    @Override
    public void initialize(Context context) {
        // initializeApp runs only when no Firebase app exists yet; it returns null when the app
        // has no Firebase options, which is only logged.
        if (FirebaseApp.getApps(context).isEmpty() && FirebaseApp.initializeApp(context) == null) {
            MRGSLog.d(TAG + " initialize(context): no Firebase options in the app's resources");
        }
    }

    @Override
    public void getToken(Consumer<String> callback) {
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    MRGSLog.d(TAG + " getToken(), failed: " + task.getException());
                }
                // Called once the task completes; failure and success both end here, so the
                // callback is always invoked.
                callback.accept(task.isSuccessful() ? task.getResult() : null);
            });
        } catch (RuntimeException e) {
            MRGSLog.d(TAG + " getToken(), failed: " + e);
            callback.accept(null);
        }
    }
}
