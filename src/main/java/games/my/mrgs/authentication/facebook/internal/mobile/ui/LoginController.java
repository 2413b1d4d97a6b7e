/*
 * Runs Facebook OAuth login in a custom tab through CustomTabMainActivity. The static entry puts
 * the app id, permissions and a ResultReceiver wrapping the login callback into a Bundle. From
 * that Bundle the controller builds a token-response dialog URL with scope, a timestamp and a
 * random state. A redirect to the callback URL becomes a LoginResponse checked against that state
 * and is sent through the receiver, which calls onSuccess or onError on the main thread. A dismiss
 * sends an empty result, which the receiver reports as a cancellation.
 */
package games.my.mrgs.authentication.facebook.internal.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.safedk.android.utils.Logger;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.facebook.internal.FacebookUtils;
import games.my.mrgs.authentication.facebook.internal.mobile.data.FacebookLogin;
import games.my.mrgs.authentication.facebook.internal.mobile.data.LoginResponse;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.Utility;
import games.my.mrgs.authentication.internal.WebViewController;
import games.my.mrgs.authentication.internal.WebViewInterface;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

public class LoginController implements WebViewController {

	public static void loginInChromeTabs(@NonNull final Activity activity,
										 @NonNull final String appId,
										 @NonNull final ArrayList permissions,
										 @NonNull final String customTabPackage,
										 @NonNull FacebookLogin resultCallback) {
		MRGSLog.vp("MRGSFacebook LoginController loginInChromeTabs");
		Intent intent = createChromeTabsLoginIntent(activity, appId, permissions, customTabPackage, resultCallback);
		safedk_Activity_startActivity(activity, intent);
	}

	@NonNull
	private static Intent createChromeTabsLoginIntent(@NonNull final Activity activity,
													  @NonNull final String appId,
													  @NonNull final ArrayList permissions,
													  @NonNull final String customTabPackage,
													  @NonNull final FacebookLogin loginResultCallback) {
		final Bundle parameters = new Bundle();
		parameters.putString("facebook_app_id", appId);
		parameters.putStringArrayList("facebook_permissions", permissions);
		// The Parcelable receiver carries the callback through the intent extras and saved state
		// into this controller.
		parameters.putParcelable("LOGIN_RESULT_RECEIVER_KEY", new LoginResultReceiver(loginResultCallback));
		parameters.putString("DIALOG_TYPE", "LOGIN");
		parameters.putString("browser_package", customTabPackage);

		return CustomTabMainActivity.newIntent(activity, parameters);
	}


	private final String callbackUrl;
	private final String authUrl;
	private final String browserPackage;

	private final ResultReceiver resultReceiver;
	private final WeakReference loginFragmentWeakRef;

	/**
	 * Must survive recreation, otherwise the state check in LoginResponse would reject the
	 * redirect; saveStateToBundle stores it.
	 */
	private String state;

	LoginController(@NonNull final WebViewInterface loginFragment, @NonNull final Bundle parameters) {
		loginFragmentWeakRef = new WeakReference(loginFragment);
		browserPackage = parameters.getString("browser_package");

		// Redirects whose URL starts with this value are treated as the login answer.
		callbackUrl = FacebookUtils.getActionViewUrl(MRGService.getAppContext().getPackageName());

		String urlStr = String.format(Locale.US,
				"oauth?client_id=%s&auth_type=rerequest&sdk=ios&display=touch&response_type=token&redirect_uri=%s",
				parameters.getString("facebook_app_id"),
				Utility.encodeUrl(callbackUrl));

		try {
			final ArrayList permissions = parameters.getStringArrayList("facebook_permissions");
			if (permissions != null && permissions.size() > 0) {
				// Example: permissions email and public_profile give
				// &scope=email%2Cpublic_profile, since URLEncoder encodes the comma.
				urlStr += "&scope=" + URLEncoder.encode(MRGSStringUtils.join(permissions, ","), "UTF-8");
			}
			// The current time in milliseconds makes each built URL differ.
			urlStr += "&cbt=" + System.currentTimeMillis();
			// Random state, compared with the one returned in the redirect; a recreated
			// controller keeps the one its dialog was opened with
			state = parameters.getString("LOGIN_STATE", String.valueOf(MRGS.random(0, Integer.MAX_VALUE)));
			urlStr += "&state=" + state;

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		authUrl = "https://m.facebook.com/dialog/" + urlStr;

		ResultReceiver resultReceiver = parameters.getParcelable("LOGIN_RESULT_RECEIVER_KEY");
		this.resultReceiver = resultReceiver;
	}

	@NonNull
	@Override
	public String getUrl() {
		return authUrl;
	}

	@Override
	public boolean shouldOverrideUrlLoading(String url) {
		// A matching redirect is parsed, sent to the receiver, and the host is asked to close;
		// other URLs are left alone.
		if (url.startsWith(callbackUrl)) {
			final LoginResponse response = new LoginResponse(url, state);
			sendLoginResultToReceiver(response);
			close();
			return true;
		} else {
			return false;
		}
	}

	private void close() {
		final WebViewInterface loginFragment = (WebViewInterface) loginFragmentWeakRef.get();
		if (loginFragment != null) {
			loginFragment.dismiss();
		}
	}

	@Override
	public void dismiss() {
		sendLoginResultToReceiver(null);
	}

	@Override
	public void saveStateToBundle(@NonNull final Bundle outState) {
		outState.putParcelable("LOGIN_RESULT_RECEIVER_KEY", resultReceiver);
		outState.putString("DIALOG_TYPE", "LOGIN");
		outState.putString("browser_package", browserPackage);
		outState.putString("LOGIN_STATE", state);
	}

	@Nullable
	@Override
	public String getCustomTabPackage() {
		return browserPackage;
	}

	/**
	 * A null response leaves the Bundle without LOGIN_RESPONSE.
	 */
	private void sendLoginResultToReceiver(@Nullable final LoginResponse response) {
		final Bundle bundle = new Bundle();
		if (response != null) {
			bundle.putParcelable("LOGIN_RESPONSE", response);
		}

		resultReceiver.send(1233123, bundle);
	}

	/**
	 * Logs the call, then starts the activity; a null intent is skipped.
	 */
	public static void safedk_Activity_startActivity(Activity activity, Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
		if (intent == null) {
			return;
		}
		activity.startActivity(intent);
	}

	private static class LoginResultReceiver extends ResultReceiver {

		private final FacebookLogin callback;

		LoginResultReceiver(@NonNull final FacebookLogin callback) {
			super(new Handler(Looper.getMainLooper()));
			this.callback = callback;
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			// An error response without an MRGSError falls back to "login empty error", and a
			// missing response means cancellation.
			if (resultCode == 1233123) {
				final LoginResponse response = resultData.getParcelable("LOGIN_RESPONSE");
				if (response != null) {
					if (response.isError()) {
						callback.onError((MRGSError) response.getError().orElse(AuthErrors.apiError("login empty error")));
						return;
					}
					callback.onSuccess(response.getToken());
				} else {
					callback.onError(AuthErrors.canceled());
				}
			}
		}
	}
}
