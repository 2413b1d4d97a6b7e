/*
 * Extends the Unity player activity to run fullscreen, forward VIEW-intent deep links to the Unity
 * scene and request runtime permissions for Unity code. onCreate stores the instance in a static
 * field that RequestPermission relies on, and onDestroy clears it. A request stores one callback,
 * and DispatchPermissionCallback hands it the result once.
 */
package com.my.ifly;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.my.ifly.tools.Downloader;
import com.my.ifly.tools.Tools;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class StartActivity extends UnityPlayerActivity {
    private static final int IFLY_REQUEST_PERSMISSIONS_CODE = 45132;
    protected static final String deeplinkMethod = "OnDeeplink";
    protected static final String gameObject = "DeepLinksHandler";
    /**
     * Set in onCreate and cleared in onDestroy; RequestPermission dereferences it, so it must be
     * called only while the activity exists.
     */
    private static StartActivity mActivity = null;
    private RequestPermissionCallback mPermissionCallback;

    public interface RequestPermissionCallback {
        void OnPermissionsResult(boolean granted);
    }

    /**
     * Posts to the UI thread. A non-zero check result asks the system, and the answer comes back
     * through onRequestPermissionsResult; otherwise the callback gets true at once. Only one
     * callback is held, so a second request made before the first answer replaces the first
     * callback.
     */
    public static void RequestPermission(final String permission, final RequestPermissionCallback callback) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                StartActivity.mActivity.mPermissionCallback = callback;
                if (ContextCompat.checkSelfPermission(StartActivity.mActivity, permission) != 0) {
                    ActivityCompat.requestPermissions(StartActivity.mActivity, new String[]{permission}, StartActivity.IFLY_REQUEST_PERSMISSIONS_CODE);
                } else {
                    StartActivity.mActivity.DispatchPermissionCallback(true);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Other request codes are left to the base class; an empty result array, as from an
        // interrupted dialog, counts as not granted.
        if (requestCode == IFLY_REQUEST_PERSMISSIONS_CODE) {
            DispatchPermissionCallback(grantResults.length > 0 && grantResults[0] == 0);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void DispatchPermissionCallback(boolean value) {
        // Clearing the field before invoking makes a later result with no pending request a no-op.
        RequestPermissionCallback c = this.mPermissionCallback;
        this.mPermissionCallback = null;
        if (c != null) {
            c.OnPermissionsResult(value);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Stored before any other setup so static callers see this instance from the start of
        // creation.
        mActivity = this;
        requestWindowFeature(1);
        getWindow().setFlags(1024, 1024);
        Tools.OnCreate(this);
        super.onCreate(savedInstanceState);
        Downloader.OnCreate(this);
        // A deep link that launched the activity arrives in the starting intent; later ones come
        // through onNewIntent.
        onDeeplink(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        onDeeplink(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mActivity = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        Tools.OnResume();
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Runs on every focus gain, not only once at startup.
            hideSystemUI();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @TargetApi(19)
    private void hideSystemUI() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(5894);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Mark every touch as coming from a touchscreen
        event.setSource(4098);
        return super.dispatchTouchEvent(event);
    }

    private void sendKeyDownEvent(int keyCode) {
        dispatchKeyEvent(new KeyEvent(0, keyCode));
    }

    private void sendKeyUpEvent(int keyCode) {
        dispatchKeyEvent(new KeyEvent(1, keyCode));
    }

    protected void onDeeplink(Intent intent) {
        // Only VIEW intents with a non-null data string are forwarded; the URL goes to the
        // OnDeeplink method of the DeepLinksHandler Unity object.
        if ("android.intent.action.VIEW".equals(intent.getAction())) {
            String url = intent.getDataString();
            if (url != null) {
                UnityPlayer.UnitySendMessage(gameObject, deeplinkMethod, url);
            }
        }
    }
}
