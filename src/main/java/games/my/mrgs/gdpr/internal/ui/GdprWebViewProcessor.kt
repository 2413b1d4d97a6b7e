/*
 * Watches navigation inside the consent page and turns it into listener calls. A URL starting with
 * about:blank is consumed, and all later navigations are blocked. After 128 ms that URL is checked
 * for the agree and contact flags. Any other URL goes to the listener as an external link, and a
 * load error reports a cancelled result.
 */
package games.my.mrgs.gdpr.internal.ui

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient

internal class GdprWebViewProcessor(private val listener: OnProcessorListener) : WebViewClient() {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Never reset, so after the first about:blank URL every later URL is swallowed.
     */
    private var isFinishing = false

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        if (isFinishing) {
            return true
        }
        if (url.startsWith("about:blank")) {
            isFinishing = true
            handler.postDelayed({
                dismissIfNeeded(url)
            }, 128L)
            return true
        } else {
            return listener.onOpenExternalLink(url)
        }
    }

    private fun dismissIfNeeded(url: String) {
        val isAccepted = url.contains("checkboxAgree")
        val contactAllowed = url.contains("checkboxContact")
        // Without checkboxAgree nothing is reported here, so the dialog stays open.
        if (isAccepted) {
            listener.onAgreementAccepted(true, contactAllowed)
        }
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        listener.onPageFinished()
    }

    override fun onReceivedError(view: WebView, errorCode: Int, desc: String, url: String) {
        Log.d("MRGSGDPR", "MRGSGDPRDialog#onReceivedError: $desc ($errorCode)")
        listener.onAgreementAccepted(false)
    }

    internal interface OnProcessorListener {
        fun onPageFinished()
        fun onAgreementAccepted(accepted: Boolean, contactAllowed:Boolean=false)
        fun onOpenExternalLink(link: String): Boolean
    }
}
