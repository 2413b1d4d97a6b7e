/*
 * Runs the Facebook game-request dialog in a custom tab through CustomTabMainActivity. The static
 * entry packs the dialog options and a ResultReceiver that wraps the caller's callback into a
 * Bundle; the activity builds this controller from that Bundle, or from saved state after
 * recreation. When the browser is redirected to the app's callback URL, the invited ids or an
 * error are parsed from it and sent through the receiver with code 1233123. The receiver's
 * callback then runs on the main thread. A dismiss that comes before any redirect reports
 * cancellation.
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

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSSocial;
import games.my.mrgs.authentication.facebook.internal.FacebookUtils;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.Utility;
import games.my.mrgs.authentication.internal.WebViewController;
import games.my.mrgs.authentication.internal.WebViewInterface;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GameRequestController implements WebViewController {

	public static void requestWithChromeTabs(@NonNull final Activity activity,
											 @NonNull final String appId,
											 @NonNull final String title,
											 @NonNull final String message,
											 final boolean notInGame,
											 final List friendIds,
											 @NonNull String customTabPackage,
											 @NonNull final MRGSSocial.GameRequestResultCallback callback) {
		MRGSLog.vp("MRGSFacebook requestWithChromeTabs");
		Intent intent = createGameRequestIntent(activity, appId, title, message, notInGame, friendIds, customTabPackage, callback);
		safedk_Activity_startActivity(activity, intent);
	}

	@NonNull
	private static Intent createGameRequestIntent(@NonNull final Activity activity,
												  @NonNull final String appId,
												  @NonNull final String title,
												  @NonNull final String message,
												  final boolean notInGame,
												  final List friendIds,
												  @NonNull final String customTabPackage,
												  @NonNull final MRGSSocial.GameRequestResultCallback callback) {
		final Bundle parameters = new Bundle();
		// The receiver is Parcelable, so it travels inside the intent extras and the saved state
		// to whichever controller instance handles the redirect.
		parameters.putParcelable("RESULT_RECEIVER_KEY", new GameRequestResultReceiver(callback));
		parameters.putString("DIALOG_TYPE", "REQUEST");
		parameters.putString("facebook_app_id", appId);
		parameters.putString("TITLE", title);
		parameters.putString("MESSAGE", message);
		parameters.putBoolean("NOT_IN_GAME", notInGame);
		parameters.putString("browser_package", customTabPackage);

		// A null or empty list is left out of the Bundle; the controller then keeps its empty list
		// and adds no to parameter.
		if (friendIds != null && !friendIds.isEmpty()) {
			parameters.putStringArrayList("FRIENDS", new ArrayList<>(friendIds));
		}
		return CustomTabMainActivity.newIntent(activity, parameters);
	}

	private final String callbackUrl;
	private final String requestUrl;
	private final String browserPackage;

	private String title;
	private String message;
	private final ArrayList to = new ArrayList(); // Friends list
	/**
	 * Added as the filters value only when notInGame is true.
	 */
	private final String filters = "app_non_users";

	private final boolean notInGame;

	private final ResultReceiver resultReceiver;
	private final WeakReference webViewFragmentWeakReference;

	/**
	 * Set once a redirect result has been sent; it stops dismiss from also sending a cancellation.
	 */
	private boolean handledRedirect;

	GameRequestController(@NonNull WebViewInterface webViewFragment, @NonNull final Bundle parameters) {
		webViewFragmentWeakReference = new WeakReference(webViewFragment);
		browserPackage = parameters.getString("browser_package");

		// Redirects whose URL starts with this value are intercepted as the dialog's answer.
		callbackUrl = FacebookUtils.getActionViewUrl(MRGService.getAppContext().getPackageName());
		MRGSLog.vp("MRGSFacebook GameRequestController callbackUrl: " + callbackUrl);
		requestUrl = "https://m.facebook.com/dialog/" + String.format(Locale.US,
				"apprequests?app_id=%s&redirect_uri=%s",
				parameters.getString("facebook_app_id"),
				Utility.encodeUrl(callbackUrl));
		MRGSLog.vp("MRGSFacebook GameRequestController requestUrl: " + requestUrl);

		ResultReceiver resultReceiver = parameters.getParcelable("RESULT_RECEIVER_KEY");
		this.resultReceiver = resultReceiver;

		notInGame = parameters.getBoolean("NOT_IN_GAME");

		// The empty defaults mean a missing title or message is simply omitted from the URL.
		setMessage(parameters.getString("MESSAGE", ""));
		setTitle(parameters.getString("TITLE", ""));
		setFriendsList(parameters.getStringArrayList("FRIENDS"));
	}

	/**
	 * A null list keeps the current friends; a non-null one replaces them.
	 */
	public void setFriendsList(List friendList) {
		if (friendList != null) {
			to.clear();
			to.addAll(friendList);
		}
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public boolean shouldOverrideUrlLoading(String url) {
		if (url.startsWith(callbackUrl)) {
			final MRGSPair result = tryParseResponse(url);
			sendResultToReceiver((ArrayList) result.first, (MRGSError) result.second);
			handledRedirect = true;
			close();
		}

		return handledRedirect;
	}

	@NonNull
	@Override
	public String getUrl() {
		// Example: title Hi, friends 1 and 2, notInGame true gives requestUrl followed by
		// &title=Hi, &to= with the encoded form of "1,2", and &filters=app_non_users.
		final StringBuilder uri = new StringBuilder(requestUrl);

		if (MRGSStringUtils.isNotEmpty(title)) {
			uri.append("&title=");
			uri.append(Utility.encodeUrl(title));
		}

		if (MRGSStringUtils.isNotEmpty(message)) {
			uri.append("&message=");
			uri.append(Utility.encodeUrl(message));
		}

		if (!to.isEmpty()) {
			final String friendsString = MRGSStringUtils.join(to, ",");
			uri.append("&to=");
			uri.append(Utility.encodeUrl(friendsString));
		}

		if (notInGame) {
			uri.append("&filters=");
			uri.append(filters);
		}
		return uri.toString();
	}

	private void close() {
		final WebViewInterface fragment = (WebViewInterface) webViewFragmentWeakReference.get();
		if (fragment != null) {
			fragment.dismiss();
		}
	}

	@Override
	public void dismiss() {
		if (!handledRedirect) {
			sendResultToReceiver(null, AuthErrors.canceled());
		}
	}

	@Override
	public void saveStateToBundle(@NonNull final Bundle outState) {
		outState.putParcelable("RESULT_RECEIVER_KEY", resultReceiver);
		outState.putString("DIALOG_TYPE", "REQUEST");
		outState.putBoolean("NOT_IN_GAME", notInGame);
		outState.putString("MESSAGE", message);
		outState.putString("TITLE", title);
		outState.putString("browser_package", browserPackage);

		outState.putStringArrayList("FRIENDS", to);
	}

	@Nullable
	@Override
	public String getCustomTabPackage() {
		return browserPackage;
	}

	@NonNull
	private MRGSPair tryParseResponse(@NonNull final String url) {
		final Bundle parameters = Utility.parseResponseUri(url);

		final ArrayList<String> resultIds = parameters.getStringArrayList("to");
		if (resultIds != null) {
			MRGSPair result = new MRGSPair(resultIds, null);
			return result;
		} else {
			final String error = parameters.getString("error_message", "");
			MRGSPair result;
			if (!MRGSStringUtils.isEmpty(error)) {
				result = new MRGSPair(null, AuthErrors.apiError(Utility.decodeUrl(error)));
			} else {
				result = new MRGSPair(null, AuthErrors.apiError("Can not get users list"));
			}
			return result;
		}
	}

	/**
	 * Either value may be absent; the receiver checks the error first.
	 */
	private void sendResultToReceiver(@Nullable final ArrayList<String> users, @Nullable final MRGSError error) {
		final Bundle bundle = new Bundle();
		if (error != null) {
			bundle.putParcelable("RESPONSE_ERROR", error);
		}

		if (users != null) {
			bundle.putStringArrayList("RESPONSE_KEY", users);
		}

		// 1233123 is the only result code the receiver acts on.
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

	private static class GameRequestResultReceiver extends ResultReceiver {

		private final MRGSSocial.GameRequestResultCallback callback;

		GameRequestResultReceiver(@NonNull final MRGSSocial.GameRequestResultCallback callback) {
			// The main-looper handler makes onReceiveResult, and so the callback, run on the main
			// thread.
			super(new Handler(Looper.getMainLooper()));
			this.callback = callback;
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			// An error wins over users; with neither key present, onSuccess receives null.
			if (resultCode == 1233123) {
				final MRGSError error = resultData.getParcelable("RESPONSE_ERROR");
				if (error != null) {
					callback.onError(error);

				} else {
					final ArrayList<String> users = resultData.getStringArrayList("RESPONSE_KEY");
					callback.onSuccess(users);
				}
			}
		}
	}
}
