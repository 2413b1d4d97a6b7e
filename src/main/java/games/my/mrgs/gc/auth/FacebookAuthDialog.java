/*
 * Shows a web view over the whole window that opens an OAuth token-grant page and watches for
 * navigation to a fixed redirect address. When a page at that address starts loading, the
 * access_token value is read from the URL and the dialog dismisses itself. dismiss is the one
 * place that reports to the result callback: onAuthorized for a non-empty token, onAuthFailed
 * otherwise. The other ways the dialog closes, a back press or a load error, go through it too. A
 * spinner covers the web view until a page finishes loading.
 */
package games.my.mrgs.gc.auth;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.io.IOException;
import java.util.Locale;

@SuppressWarnings({"WeakerAccess", "deprecation"})
public class FacebookAuthDialog extends Dialog {

    private static final FrameLayout.LayoutParams MATCH = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    private final IGCAuthController.IAuthResult authResult;
    private final IGCAuthController authController;
    private String authToken;
    // Defaults to false; when true, onCreate hides the status and navigation bars before building
    // the layout.
    private boolean mFullscreen;
    // Set by dismiss so that handleError returns early once the dialog has closed; reset in
    // onCreate.
    private boolean mAlreadyDismissed;
    private WebView mWebView;
    // Read later by the delayed runnable in setProgress; volatile keeps the latest write visible
    // to it.
    private volatile boolean mInProgress;
    private ProgressBar mProgress;
    private String mErrorMessage = "Fail to load page";
    private String mErrorTitle = "Connection error";
    private String mErrorButton = "OK";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MRGSLog.vp("FacebookAuthDialog onCreate");
        mAlreadyDismissed = false;
        // Must run before setContentView, because Android rejects window feature requests once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if (mFullscreen) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
            );
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                            | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
        FrameLayout layout = new FrameLayout(getContext());
        layout.setBackgroundColor(Color.WHITE);
        // The web view is added first so the spinner, added next, is drawn above it in the
        // FrameLayout.
        addWebView(layout);
        addProgressBar(layout);
        // Hides the web view until the first onPageFinished schedules it to be shown.
        setProgress(true);
        setContentView(layout);
        // Runs after addWebView, since it loads into mWebView.
        loadData();
    }

    public FacebookAuthDialog(Activity activity, IGCAuthController authController, IGCAuthController.IAuthResult  authResult) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        this.authResult = authResult;
        this.authController = authController;
    }

    @Override
    public void onBackPressed() {
        dismiss();
    }

    @Override
    public void dismiss() {
        mAlreadyDismissed = true;
        mWebView.stopLoading();
        // authToken is set only by getAuthTokenFromUrl just before the redirect-triggered dismiss.
        // A back press or error before that leaves it unset, giving onAuthFailed.
        if (!MRGSStringUtils.isEmpty(authToken)) {
            authResult.onAuthorized(authToken);
        } else {
            authResult.onAuthFailed();
        }
        super.dismiss();
    }

    private void addWebView(ViewGroup layout) {
        mWebView = new WebView(getContext());
        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setWebViewClient(new SupportWebViewClient());
        mWebView.setWebChromeClient(new SupportWebChromeClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mWebView.setLayoutParams(MATCH);
        layout.addView(mWebView);
    }

    private void addProgressBar(ViewGroup layout) {
        mProgress = new ProgressBar(getContext());
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        progressParams.gravity = Gravity.CENTER;
        mProgress.setLayoutParams(progressParams);
        layout.addView(mProgress);
    }

    // Showing the spinner is immediate. Hiding it waits 50 ms and is skipped if mInProgress has
    // become true again by the time the runnable runs.
    private void setProgress(boolean inProgress) {
        mInProgress = inProgress;
        if (inProgress) {
            mProgress.setVisibility(View.VISIBLE);
            mWebView.setVisibility(View.INVISIBLE);
        } else {
            new  Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!mInProgress) {
                        mProgress.setVisibility(View.INVISIBLE);
                        mWebView.setVisibility(View.VISIBLE);
                    }
                }
            }, 50);
        }
    }

    private void loadData() {
        Locale locale = Locale.getDefault();
        String redirectUri = "https://auth.example/gamecenter/login.php";
        String clientId = "YOUR_FACEBOOK_APP_ID";
        String format = "https://www.facebook.com/v3.0/dialog/oauth?client_id=%s&redirect_uri=%s&state=%d&response_type=token";
        // Yields the dialog URL with client_id, redirect_uri, state=1 and response_type=token. The
        // redirect address is inserted as-is, without URL encoding.
        String facebookOuth = String.format(locale, format, clientId, redirectUri, 1);
        mWebView.loadUrl(facebookOuth);
    }

    private class SupportWebChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            MRGSLog.vp("FacebookAuthDialog Console " + String.format("%s - %s",
                    consoleMessage.messageLevel(), consoleMessage.message()));
            return super.onConsoleMessage(consoleMessage);
        }
    }

    @SuppressWarnings("deprecation")
    private class SupportWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Defers to default handling, so links and redirects load inside this web view.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Same address as redirect_uri in loadData. Catching it as the page starts lets the
            // token be read and the dialog closed, and dismiss then stops the load.
            if (url.startsWith("https://auth.example/gamecenter/login.php")) {
                getAuthTokenFromUrl(url);
                dismiss();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Called for every page that finishes, each time scheduling the reveal of the web
            // view.
            setProgress(false);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            // Any load error reported through this callback ends the flow. The result is still
            // decided by whether a token was captured earlier.
            handleError(new IOException(description + " (" + errorCode + ")"));
        }
    }

    private void handleError(final Exception error) {
        if (mAlreadyDismissed)
            return;
        // Posted to the UI thread; blanking the page before dismissing clears any error content
        // from the web view.
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl("about:blank");
                dismiss();
            }
        });
    }

    private void getAuthTokenFromUrl(String url) {
        MRGSMap map = MRGS.fromHTTP(url);
        // The cast expects a String. dismiss tests the stored value with isEmpty to choose success
        // or failure.
        authToken = (String)map.get("access_token");
    }
}
