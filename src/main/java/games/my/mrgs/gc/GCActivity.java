/*
 * Hosts the full-screen campaign screen. It lays out gc_layout, locks the screen orientation and
 * hands each named view to a GCActivityController, which does the wiring and data loading. Calls
 * into the controller follow a fixed order: onCreate, then setOrientation, then one onViewCreated
 * per view, then synchronizeRecyclers. onStart and onStop forward to the controller. The activity
 * also acts as the view that shows the authentication dialog.
 */
package games.my.mrgs.gc;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import games.my.mrgs.gc.auth.FacebookAuthController;
import games.my.mrgs.gc.auth.FacebookAuthDialog;
import games.my.mrgs.gc.auth.IGCAuthController;
import games.my.mrgs.utils.optional.Optional;

@Deprecated
public class GCActivity extends Activity implements FacebookAuthController.FacebookAuthView {
    private   View decorView;
    private ImageView loginButton;

    /**
     * Created with the activity and emptied in onDestroy, and every use checks isPresent first, so
     * callbacks that arrive after teardown do nothing.
     */
    Optional controller = Optional.of(new GCActivityController());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This has to come before setContentView, because the platform rejects window feature
        // requests once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        decorView = getWindow().getDecorView();

        setContentView(R.layout.gc_layout);
        if (controller.isPresent()) {
            GCActivityController controller = (GCActivityController)this.controller.get();
            // A false return means no MRGSGameCenter instance exists, so the screen closes instead
            // of wiring its views.
            if (controller.onCreate(savedInstanceState, this)) {
                // The orientation must be set before the views are handed over, because the
                // controller reads it when it builds the slider and avatar list layouts.
                controller.setOrientation(lockScreenOrientation());
                controller.onViewCreated(findViewById(R.id.root_layout), R.id.root_layout);
                controller.onViewCreated(findViewById(R.id.slider_view), R.id.slider_view);
                controller.onViewCreated(findViewById(R.id.avatar_view), R.id.avatar_view);
                controller.onViewCreated(findViewById(R.id.navbar), R.id.navbar);
                controller.onViewCreated(findViewById(R.id.close_button), R.id.close_button);
                controller.onViewCreated(findViewById(R.id.info_button), R.id.info_button);
                loginButton = findViewById(R.id.logout_button);
                controller.onViewCreated(loginButton, R.id.logout_button);
                // This runs last because it needs both the slider and the avatar list to have been
                // registered above.
                controller.synchronizeRecyclers();
            }
            else {
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // The flags are reapplied each time focus returns, for example after a dialog closes,
            // so the bars stay hidden; the sticky immersive flag lets a swipe reveal them only
            // briefly.
            decorView.setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (controller.isPresent()) {
            ((GCActivityController)controller.get()).onStart();
        }
    }

    @Override
    protected void onStop() {
        if (controller.isPresent()) {
            ((GCActivityController)controller.get()).onStop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (controller.isPresent()) {
            ((GCActivityController)controller.get()).onDestroy();
        }
        // The controller is emptied after its own teardown, so any later callback finds no
        // controller.
        controller = Optional.empty();
        super.onDestroy();
    }

    public ImageView getLoginButton() {
        return loginButton;
    }


    /**
     * Locks the activity to the orientation the screen shows now and returns the chosen
     * ActivityInfo constant. A natural-landscape device is detected as landscape at rotation 0 or
     * 180, or portrait at 90 or 270. Example: a tablet at rotation 90 reports portrait and gets
     * REVERSE_PORTRAIT, while a phone at rotation 90 reports landscape, takes the second branch
     * and gets LANDSCAPE.
     */
    public int lockScreenOrientation() {
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Configuration config = getResources().getConfiguration();
        int rot = wm.getDefaultDisplay().getRotation();
        int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        // Devices whose natural orientation is landscape
        if ((config.orientation == Configuration.ORIENTATION_LANDSCAPE &&
                (rot == Surface.ROTATION_0 || rot == Surface.ROTATION_180)) ||
                (config.orientation == Configuration.ORIENTATION_PORTRAIT &&
                        (rot == Surface.ROTATION_90 || rot == Surface.ROTATION_270))) {
            switch (rot) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        } else {
            switch (rot) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        }
        // After this call the screen no longer follows device rotation. The returned value is what
        // GCActivity passes to the controller's setOrientation.
        setRequestedOrientation(orientation);
        return orientation;
    }

    @Override
    public void showFacebookAuthDialog(final IGCAuthController facebookAuth, final IGCAuthController.IAuthResult listener) {
        // Part of the FacebookAuthView contract: the dialog receives the auth controller and the
        // result listener directly.
        FacebookAuthDialog dialog = new FacebookAuthDialog(this, facebookAuth, listener);
        dialog.show();
    }
}
