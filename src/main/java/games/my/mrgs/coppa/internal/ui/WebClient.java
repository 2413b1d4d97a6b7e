/*
 * Forwards WebView navigation and load errors to a WebClientHandler instead of letting the WebView
 * handle them itself.
 */
package games.my.mrgs.coppa.internal.ui;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;

class WebClient extends WebViewClient {

    private final Handler handler;
    private final WebClientHandler webClientHandler;

    WebClient(WebClientHandler webClientHandler) {
        // Defaults to the main looper; the second constructor allows a different handler to be
        // injected.
        this(webClientHandler, new Handler(Looper.getMainLooper()));
    }

    WebClient(WebClientHandler webClientHandler, Handler handler) {
        this.webClientHandler = webClientHandler;
        this.handler = handler;
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        // Returning true stops the WebView from loading the URL, and the router handles it after a
        // 128 ms delay on the handler.
        handler.postDelayed(() -> webClientHandler.onShouldOverrideUrlLoading(url), 128);
        return true;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Description and error code are combined into one IOException, which is delivered at once
        // on the calling thread.
        final IOException exception = new IOException(description + " (" + errorCode + ")");
        webClientHandler.onReceivedError(exception);
    }

    public interface WebClientHandler {
        void onShouldOverrideUrlLoading(final String url);

        void onReceivedError(IOException exception);
    }
}
