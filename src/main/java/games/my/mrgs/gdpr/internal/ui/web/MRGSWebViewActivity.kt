/*
 * Shows a single web page in an activity with a toolbar and a loading spinner. The companion start
 * method packs the title and URL into intent extras. onCreate reads them back and closes the
 * screen at once if the URL is missing or empty; otherwise it sets up the toolbar and WebView and
 * starts loading with the spinner visible. The inner client hides the spinner shortly after a page
 * finishes and cancels any request that fails SSL checks. Back and toolbar-up presses step through
 * the WebView history before they close the activity.
 */
package games.my.mrgs.gdpr.internal.ui.web

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.safedk.android.utils.Logger
import games.my.mrgs.gdpr.R
import games.my.mrgs.gdpr.internal.utils.hide
import games.my.mrgs.gdpr.internal.utils.show
import games.my.mrgs.internal.utils.SystemBarStyle
import games.my.mrgs.internal.utils.defaultDarkScrim
import games.my.mrgs.internal.utils.enableEdgeToEdge

internal class MRGSWebViewActivity :
    AppCompatActivity(R.layout.mrgs_activity_gdpr_web_view) {

    private lateinit var loaderView: ProgressBar
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge(SystemBarStyle.dark(defaultDarkScrim))
        super.onCreate(savedInstanceState)

        val url = intent.getStringExtra(KEY_URL)
        if (url.isNullOrEmpty()) {
            Log.d(TAG, "url cannot be null or empty")
            finish()
            return
        }

        // A missing title, including a null passed to start, becomes an empty toolbar title.
        val title = intent.getStringExtra(KEY_TITLE) ?: ""
        setUpToolbar(title)

        // The layout is passed to the constructor and set during super.onCreate, so these lookups
        // only work after that call.
        loaderView = findViewById(R.id.loader_view)
        webView = findViewById(R.id.web_view)
        setUpWebView(webView)

        // The spinner is shown only here, so later navigations inside the page load without it.
        loaderView.show()
        webView.loadUrl(url)
    }

    private fun setUpToolbar(title: String) {
        this.title = title
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setUpWebView(webView: WebView) {
        webView.webViewClient = WebClient()

        webView.apply {
            isVerticalScrollBarEnabled = true
            isHorizontalScrollBarEnabled = false
            with(settings) {
                javaScriptEnabled = true
                domStorageEnabled = true

                minimumFontSize = 1
                minimumLogicalFontSize = 1
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    safeBrowsingEnabled = false
                }
            }
        }
    }

    /**
     * The toolbar's up arrow takes the same path as the back key, so it first steps back through
     * visited pages.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    private inner class WebClient : WebViewClient() {
        /**
         * Posting to the main looper makes the delayed hide run on the UI thread.
         */
        private val handler = Handler(Looper.getMainLooper())

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)

            // The spinner stays a quarter second after each finished page, and hideLoader logs a
            // failure instead of throwing it.
            handler.postDelayed({ hideLoader() }, 250)
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            // The error is logged and the request is cancelled, not proceeded.
            Log.e(TAG, "MRGSGDPRWebViewClient#onReceivedSslError: $error")
            handler.cancel()
        }
    }

    private fun hideLoader() {
        try {
            loaderView.hide()
        } catch (e: Exception) {
            Log.e(TAG, "Hide loader failed: ${e.message}", e)
        }
    }

    companion object {
        private const val TAG = "MRGSWebViewActivity"
        private const val KEY_URL = "url"
        private const val KEY_TITLE = "title"

        /**
         * A null title is stored as a null extra and read back as an empty string in onCreate.
         */
        fun start(context: Context, title: String?, url: String) {
            val intent = Intent(
                context,
                MRGSWebViewActivity::class.java
            )
            intent.putExtra(KEY_TITLE, title)
            intent.putExtra(KEY_URL, url)
            // A context that is not an activity (e.g. the application) has no task to start it in.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            safedk_Context_startActivity(context, intent)
        }

        // Logged call wrapper for Context.startActivity
        @JvmStatic
        fun safedk_Context_startActivity(context: Context, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            // A null intent is dropped silently, and otherwise the call goes straight to
            // Context.startActivity after the debug log line.
            if (intent == null) {
                return
            }
            context.startActivity(intent)
        }
    }
}
