package games.my.mrgs.notifications.internal;

import android.content.Context;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.optional.Consumer;

public class FakePushMessaging implements PushMessaging {

    private static final String TAG = "FakePushMessaging";

    @Override
    public void initialize(Context context) {
        MRGSLog.d(TAG + " initialize(context), failed: push notification was not installed");
    }

    @Override
    public void getToken(Consumer<String> callback) {
        MRGSLog.function();
        MRGSLog.d(TAG + " getToken(), failed: push notification was not installed");
        // The callback still runs, with a null token, so callers waiting on it are not left
        // hanging.
        callback.accept(null);
    }
}
