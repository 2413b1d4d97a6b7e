/*
 * Hosts a browser custom-tab flow for login, share and game-request dialogs. The controller is
 * chosen by the DIALOG_TYPE entry of the launch Bundle, or of the saved state after recreation. On
 * first creation the controller's URL is opened in the custom tab with request code 1994. The
 * dialog's redirect comes back as an ACTION_VIEW intent through onNewIntent and is handed to the
 * controller. A cancelled tab result schedules a dismiss 100 ms later, which a redirect arriving
 * in that window cancels.
 */
package games.my.mrgs.authentication.facebook.internal.mobile.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.internal.CustomTab;
import games.my.mrgs.authentication.internal.WebViewController;
import games.my.mrgs.authentication.internal.WebViewInterface;
import games.my.mrgs.utils.MRGSStringUtils;

public class CustomTabMainActivity extends Activity implements WebViewInterface {

	/**
	 * Extra key under which newIntent stores the parameter Bundle that onCreate reads back.
	 */
	public static final String EXTRA_PARAMS = CustomTabMainActivity.class.getSimpleName() + ".extra_params";
	public static final String EXTRA_URL = CustomTabMainActivity.class.getSimpleName() + ".extra_url";

	private WebViewController webViewController;

	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Pending cancel-and-finish task, kept so onNewIntent can remove it before it runs.
	 */
	private Runnable postponedDismiss;

	@NonNull
	public static Intent newIntent(@NonNull Context context, @NonNull Bundle params) {
		return new Intent(context, CustomTabMainActivity.class)
				.putExtra(EXTRA_PARAMS, params);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MRGSLog.vp("MRGSFacebook CustomTabMainActivity onCreate " + savedInstanceState);
		super.onCreate(savedInstanceState);

		// After recreation the controller is rebuilt from saved state and the browser is not
		// launched again.
		if (savedInstanceState != null) {
			webViewController = createController(savedInstanceState);
		} else {
			Bundle extras = getIntent().getBundleExtra(EXTRA_PARAMS);
			if (extras == null) {
				MRGSLog.error("MRGSFacebook CustomTabMainActivity, CustomTab package cannot be null or empty");
				finish();
				return;
			}
			webViewController = createController(extras);
			String packageName = webViewController.getCustomTabPackage();
			if (MRGSStringUtils.isEmpty(packageName)) {
				MRGSLog.error("MRGSFacebook Custom tabs package - extras is null or empty");
				finish();
				return;
			}
			CustomTab customTab = new CustomTab(webViewController.getUrl(), packageName);
			// The same request code is matched in onActivityResult to detect a cancelled tab.
			boolean isCustomTabLaunched = customTab.openCustomTabForResult(this, 1994);

			if (!isCustomTabLaunched) {
				MRGSLog.error("MRGSFacebook couldn't launch browser: " + packageName);
				finish();
				return;
			}
		}
		// Only ACTION_VIEW intents are acted on; the intent from newIntent carries no action, so
		// for a normal launch this does nothing.
		tryHandleLogin(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		MRGSLog.vp("MRGSFacebook CustomTabMainActivity onNewIntent " + intent);
		// A redirect that arrives after the tab reported cancellation removes the pending dismiss,
		// so the controller does not report a cancel for a completed dialog.
		if (postponedDismiss != null) {
			handler.removeCallbacks(postponedDismiss);
			postponedDismiss = null;
		}
		super.onNewIntent(intent);
		tryHandleLogin(intent);
	}

	private void tryHandleLogin(Intent intent) {
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			String url = intent.getDataString();
			MRGSLog.vp("MRGSFacebook CustomTabMainActivity tryHandleLogin : " + url);
			webViewController.shouldOverrideUrlLoading(url);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// super finishes the activity, then the controller reports the dialog as dismissed to its
		// receiver.
		webViewController.dismiss();
	}

	@NonNull
	private WebViewController createController(@NonNull Bundle parameters) {
		// Anything other than LOGIN or SHARE, including a missing type, builds a
		// GameRequestController.
		String dialogType = parameters.getString("DIALOG_TYPE");
		if ("LOGIN".equals(dialogType)) {
			return new LoginController(this, parameters);
		} else if ("SHARE".equals(dialogType)) {
			return new ShareController(this, parameters);
		} else {
			return new GameRequestController(this, parameters);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		webViewController.saveStateToBundle(outState);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The dismiss is delayed by 100 ms so that a redirect delivered just after the cancelled
		// result can still reach onNewIntent and remove it.
		if (requestCode == 1994 && resultCode == Activity.RESULT_CANCELED) {
			final CustomTabMainActivity activity = this;
			postponedDismiss = () -> {
				MRGSLog.vp("MRGSFacebook CustomTabMainActivity onActivityResult with resultCode: " + requestCode);
				activity.webViewController.dismiss();
				activity.dismiss();
			};
			handler.postDelayed(postponedDismiss, 100L);
		}
	}

	@Override
	public void dismiss() {
		if (!isFinishing()) {
			finish();
		}
	}
}
