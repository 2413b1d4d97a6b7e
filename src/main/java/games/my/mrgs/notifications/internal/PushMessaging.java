package games.my.mrgs.notifications.internal;

import android.content.Context;

import games.my.mrgs.utils.optional.Consumer;

/**
 * A push provider: its set-up, and the device's push token (null when it has none).
 */
public interface PushMessaging {
    void initialize(Context context);

    void getToken(Consumer<String> callback);
}
