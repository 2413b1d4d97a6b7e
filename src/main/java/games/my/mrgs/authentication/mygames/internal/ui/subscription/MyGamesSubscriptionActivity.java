package games.my.mrgs.authentication.mygames.internal.ui.subscription;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.mygames.internal.MyGamesUtilsKt;

/**
 * The MyGames e-mail subscription page in a web view. The page's "continue" sends the web view
 * to the app's redirect scheme (customRedirectScheme()); the page is then closed. The close
 * button and Back close it as the player's choice. The listener hears exactly one close.
 */
public final class MyGamesSubscriptionActivity extends Activity {

    public interface OnSubscriptionEvent {
        void onContinuePressed();

        /** Closed by the player (close button or Back). */
        void onClosedByUser();

        /** Closed otherwise (after "continue", or by the system). */
        void onClosed();
    }

    private static final String EXTRA_URL = "url";

    /** The listener of the page being opened: it can't travel in the intent. */
    @Nullable
    private static OnSubscriptionEvent pendingListener;

    @Nullable
    private OnSubscriptionEvent listener;

    public static void start(@NonNull Activity activity, @NonNull String url, @NonNull OnSubscriptionEvent listener) {
        pendingListener = listener;
        activity.startActivity(new Intent(activity, MyGamesSubscriptionActivity.class).putExtra(EXTRA_URL, url));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listener = pendingListener;
        pendingListener = null;
        String url = getIntent().getStringExtra(EXTRA_URL);
        if (listener == null || url == null) {
            MRGSLog.error("MyGamesSubscriptionActivity: no page to show.");
            finish();
            return;
        }

        String redirect = MyGamesUtilsKt.customRedirectScheme() + "://";
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String loading) {
                if (loading == null || !loading.startsWith(redirect)) {
                    return false;
                }
                if (listener != null) {
                    listener.onContinuePressed();
                }
                finish();
                return true;
            }
        });
        Button close = new Button(this);
        close.setText(android.R.string.cancel);
        close.setOnClickListener(v -> closeByUser());

        FrameLayout layout = new FrameLayout(this);
        layout.addView(webView);
        layout.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        closeByUser();
    }

    private void closeByUser() {
        OnSubscriptionEvent closed = listener;
        listener = null;
        if (closed != null) {
            closed.onClosedByUser();
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        OnSubscriptionEvent closed = listener;
        listener = null;
        if (closed != null) {
            closed.onClosed();
        }
    }
}
