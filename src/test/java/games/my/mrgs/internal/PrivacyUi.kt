package games.my.mrgs.internal

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Test support for the privacy screens: the main looper run while background work goes on, and their web pages. */
object PrivacyUi {
    fun await(timeoutMs: Long = 30_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out")
            idle(50)
        }
    }

    /** Runs what the main looper has for the next ms, after a moment for the other threads. */
    fun idle(ms: Long) {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    fun webView(dialog: Dialog): WebView = find(dialog.window!!.decorView)!!

    private fun find(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }

    /** The HTML the page shows. */
    fun page(web: WebView): String = shadowOf(web).lastLoadDataWithBaseURL?.data ?: ""

    /** The page navigates to url (a link, a form, its script), as the user's tap makes it. */
    fun click(web: WebView, url: String) {
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, url)
        idle(300)
    }
}
