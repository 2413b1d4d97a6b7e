/*
 * start launches the activity with the receiver parceled into its intent. onCreate records that
 * the request was shown and asks for the permission. onRequestPermissionsResult then reads the
 * receiver back from the same intent, sends granted or denied, and finishes.
 */
package games.my.mrgs.notifications.internal;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;

/**
 * Asks for the POST_NOTIFICATIONS permission (Android 13+) and sends the answer to its receiver.
 * It notes that the request was shown, which tells a denied permission from one never asked for.
 */
public final class PostPermissionActivity extends Activity {
    private static final String EXTRA_RECEIVER = "games.my.mrgs.notifications.permission_receiver";
    private static final String POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";

    static void start(@NonNull Activity activity, @NonNull PostPermissionResultReceiver receiver) {
        activity.startActivity(new Intent(activity, PostPermissionActivity.class).putExtra(EXTRA_RECEIVER, receiver));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on first creation; after the activity is recreated, the earlier request still
        // delivers its result, so asking again would repeat the dialog.
        if (savedInstanceState == null) {
            MRGS.setUserDefaults("post_notification_request_was_show", true);
            // The request code is not checked when the result arrives.
            requestPermissions(new String[]{POST_NOTIFICATIONS}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty result, which Android reports when the request is interrupted, counts as
        // denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        MRGSLog.d("Post notifications permission granted: " + granted);
        ResultReceiver receiver = getIntent().getParcelableExtra(EXTRA_RECEIVER);
        if (receiver != null) {
            receiver.send(granted ? PostPermissionResultReceiver.GRANTED : PostPermissionResultReceiver.DENIED, null);
        }
        // Finishes even when there is no receiver, so the activity does not stay on screen.
        finish();
    }
}
