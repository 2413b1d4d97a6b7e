/*
 * Drives a Facebook send dialog inside an embedded web view and reports its outcome through a
 * ResultReceiver. The constructor builds the dialog URL from the app id in the params bundle and a
 * redirect URL derived from it, and takes the receiver from the same bundle. getUrl supplies the
 * page to open. shouldOverrideUrlLoading intercepts the redirect, parses the recipient list, sends
 * either the list or an error to the receiver, and closes the view. dismiss sends a cancellation
 * error instead, and ShareResultReceiver turns the bundle back into callback calls.
 */
package games.my.mrgs.authentication.facebook.internal.mobile.ui;

import android.os.Bundle;
import android.os.ResultReceiver;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSSocial;
import games.my.mrgs.authentication.facebook.internal.FacebookUtils;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.Utility;
import games.my.mrgs.authentication.internal.WebViewController;
import games.my.mrgs.authentication.internal.WebViewInterface;
import games.my.mrgs.utils.MRGSPair;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public class ShareController implements WebViewController {

    /**
     * Held weakly so this controller does not keep the web view interface reachable; it may
     * already be collected when the redirect arrives, which is why the result handler checks for
     * null before dismissing.
     */
    private final WeakReference webViewFragmentWeakReference;
    private final String requestUrl;
    private final String callbackUrl;
    private final ResultReceiver resultReceiver;

    ShareController(WebViewInterface webViewInterface, Bundle mParams) {
        this.webViewFragmentWeakReference = new WeakReference<>(webViewInterface);

        String mAppId = mParams.getString("facebook_app_id");
        callbackUrl = FacebookUtils.getRedirectUrl(mAppId);

        // The app id goes in raw, but the redirect and link values are URL-encoded because they
        // are URLs themselves, and their ':', '/' and '?' characters would otherwise break the
        // query string.
        requestUrl = "https://m.facebook.com/dialog/"
                + String.format(Locale.US, "send?app_id=%s&redirect_uri=%s&display=popup&link=%s",
                mAppId, Utility.encodeUrl(callbackUrl), Utility.encodeUrl("https://sdk.example"));

        // Read under the same key that saveStateToBundle writes, so a saved bundle can supply the
        // receiver again.
        resultReceiver = mParams.getParcelable("RESULT_RECEIVER_KEY");
    }

    @Override
    public boolean shouldOverrideUrlLoading(String url) {
        // Only navigations starting with the redirect URL are consumed and return true; any other
        // URL returns false and is not handled here.
        if (url.startsWith(callbackUrl)) {
            final MRGSPair resultPair = tryParseResponse(url);
            // tryParseResponse puts the list in first and the error in second, and exactly one of
            // them is non-null.
            final ArrayList usersArray = (ArrayList) resultPair.first;
            final MRGSError mrgsError = (MRGSError) resultPair.second;
            sendResultToReceiver(usersArray, mrgsError);
            final WebViewInterface webView = (WebViewInterface) webViewFragmentWeakReference.get();
            if (webView != null) {
                webView.dismiss();
            }
            return true;
        }
        return false;
    }

    @Override
    public String getUrl() {
        return new StringBuilder(requestUrl).toString();
    }

    @Override
    public void dismiss() {
        sendResultToReceiver(null, AuthErrors.canceled());
    }

    @Override
    public void saveStateToBundle(Bundle outState) {
        outState.putParcelable("RESULT_RECEIVER_KEY", resultReceiver);
        outState.putString("DIALOG_TYPE", "SHARE");
    }

    @Override
    public String getCustomTabPackage() {
        return null;
    }

    private MRGSPair tryParseResponse(String url) {
        // Recipients come from the "to" entry of the parsed redirect; if that entry is absent, the
        // result becomes an API error with no list.
        Bundle bundle = Utility.parseResponseUri(url);
        ArrayList<String> arrayList = bundle.getStringArrayList("to");

        if (arrayList != null) {
            return new MRGSPair(arrayList, null);
        }

        return new MRGSPair(null, AuthErrors.apiError("Can not get users list"));
    }

    private void sendResultToReceiver(ArrayList users, MRGSError error) {
        final Bundle bundle = new Bundle();
        if (error != null) {
            bundle.putParcelable("RESPONSE_ERROR", error);
        }
        if (users != null) {
            bundle.putStringArrayList("RESPONSE_KEY", users);
        }

        // Either entry may be missing from the bundle. The same fixed result code is what
        // ShareResultReceiver filters on, so the two values must stay equal.
        resultReceiver.send(1233123, bundle);
    }

    private static class ShareResultReceiver extends ResultReceiver {

        private MRGSSocial.ShareCallback callback;

        protected ShareResultReceiver() {
            // With a null Handler, ResultReceiver calls onReceiveResult directly on the thread
            // that calls send.
            super(null);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Other codes are ignored. Success is inferred only from the absence of an error, and
            // the recipient list is not read.
            if (resultCode == 1233123) {
                final MRGSError error = resultData.getParcelable("RESPONSE_ERROR");
                if (error != null) {
                    callback.onError(error);
                } else {
                    callback.onSuccess();
                }
            }
        }
    }
}
