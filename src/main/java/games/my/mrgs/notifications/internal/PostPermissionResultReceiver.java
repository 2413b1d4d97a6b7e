package games.my.mrgs.notifications.internal;

import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;

import games.my.mrgs.notifications.MRGSNotificationPermissionListener;

/**
 * Carries the answer of PostPermissionActivity back to the permission listener.
 */
final class PostPermissionResultReceiver extends ResultReceiver {
    static final int GRANTED = 1;
    static final int DENIED = 0;

    @NonNull
    private final MRGSNotificationPermissionListener listener;

    PostPermissionResultReceiver(@NonNull MRGSNotificationPermissionListener listener) {
        // no handler: the answer is handed on in the thread that sends it
        super(null);
        this.listener = listener;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        listener.onGrandNotificationsResult(resultCode == GRANTED);
    }
}
