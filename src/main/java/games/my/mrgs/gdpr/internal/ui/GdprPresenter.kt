/*
 * Reads an HTML asset, runs it through HtmlPageBuilder with the show options and hands the
 * finished page to the view. Every way out of the dialog ends in onAgreementAccepted, which lets
 * only its first call through. That call then posts to the main thread to send a result code and a
 * bundle to the ResultReceiver and to close the view. Links tapped in the page open either in the
 * in-app web view activity or in a browser. After onDetach the view reference is null, so later
 * callbacks skip every view call.
 */
package games.my.mrgs.gdpr.internal.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.util.Log
import games.my.mrgs.gdpr.internal.HtmlPageBuilder
import games.my.mrgs.gdpr.internal.ShowOptions
import games.my.mrgs.gdpr.internal.ui.web.MRGSWebViewActivity
import java.util.concurrent.atomic.AtomicBoolean

internal class GdprPresenter(
    private var view: Contract.View?,
    private val showOptions: ShowOptions,
    private val resultReceiver: ResultReceiver
): Contract.Presenter {

    override val backgroundColor: Int
        get() = showOptions.backgroundColor

    /**
     * Set by the first onAgreementAccepted call, so a later back press, load failure or web error
     * is ignored and the receiver gets at most one result.
     */
    private val isDialogDismissed = AtomicBoolean(false)
    private val handler = Handler(Looper.getMainLooper())

    override fun loadContent(context: Context) {
        try {
            val html = context.assets.open(showOptions.fileName)
                .bufferedReader().use { br -> br.readText() }
                .run {
                // An empty asset counts as a failure: the throw lands in the catch below and leads
                // to a cancelled result.
                if (this.isEmpty()) throw IllegalStateException("html is empty")
                HtmlPageBuilder(
                    projectId = showOptions.projectId,
                    publisherName = showOptions.publisher,
                    html = this,
                    endpoint = showOptions.host,
                    localization = showOptions.localization
                ).buildHtml()
            }
            view?.onShowContent(html, "text/html", "utf-8")
            return
        } catch (e: java.lang.Exception) {
            Log.e("MRGSGDPR", "Couldn't read html file from assets: ${showOptions.fileName}", e)
        }
        // Reached only when reading or building the page failed, so the dialog closes with
        // RESULT_CANCELED and contactAllowed false.
        onAgreementAccepted(false)
    }

    override fun onBackPressed() {
        onAgreementAccepted(false)
    }

    override fun onPageFinished() {
        view?.hideLoader()
    }

    override fun onAgreementAccepted(accepted: Boolean, contactAllowed: Boolean) {
        if (isDialogDismissed.compareAndSet(false, true)) {
            handler.post {
                val resultCode = if (accepted) Activity.RESULT_OK else Activity.RESULT_CANCELED
                val data = Bundle().apply {
                    putBoolean("ADVERTISING_ACCEPT_RESULT", contactAllowed)
                }
                resultReceiver.send(resultCode, data)
                view?.closeDialog()
            }
        }
    }

    override fun onOpenExternalLink(link: String): Boolean {
        Log.d("MRGSGDPR", "MRGSGDPRDialog - Opening external URL - $link")
        view?.getActivity()?.run {
            if (showOptions.isExternalLinksInWebViewAllowed) {
                MRGSWebViewActivity.start(this, "GDPR", link)
            } else {
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
                // resolveActivity returns null when no app handles the view intent, and the link
                // then falls back to the in-app web view.
                val browser = browserIntent.resolveActivity(packageManager)
                if (browser == null) {
                    MRGSWebViewActivity.start(this, "GDPR", link)
                } else {
                    startActivity(browserIntent)
                }
            }
        }
        // Always true, so the WebView never loads the link itself, even when there is no activity
        // to open it.
        return true
    }

    override fun onDetach() {
        view = null
    }
}
