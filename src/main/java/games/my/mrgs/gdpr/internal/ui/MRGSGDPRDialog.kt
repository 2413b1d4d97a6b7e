/*
 * Full-screen dialog fragment that shows the consent page in a WebView and acts as the presenter's
 * view. show packs the options and the result receiver into the arguments, and onCreate reads them
 * back to build the presenter. onCreateView and onViewCreated both need that presenter, so this
 * order must hold. The WebView stays invisible behind a spinner until the page finishes, and then
 * hideLoader swaps the two. onDestroyView detaches the presenter and drops it.
 */
package games.my.mrgs.gdpr.internal.ui

import android.app.Activity
import android.app.Dialog
import android.app.DialogFragment
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import games.my.mrgs.gdpr.R
import games.my.mrgs.gdpr.internal.ShowOptions
import games.my.mrgs.gdpr.internal.utils.applyFullScreenMode
import games.my.mrgs.gdpr.internal.utils.hide
import games.my.mrgs.gdpr.internal.utils.show

internal class MRGSGDPRDialog : DialogFragment(), Contract.View {

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    /**
     * Null before onCreate and after onDestroyView, so the !! uses below assume that they run
     * between those two calls.
     */
    private var presenter: Contract.Presenter? = null
    private val handler = Handler(Looper.getMainLooper())

    companion object {

        fun show(activity: Activity, showOptions: ShowOptions, receiver: ResultReceiver) {
            val dialog = MRGSGDPRDialog()
            val bundle = Bundle()
            bundle.putParcelable("receiver", receiver)
            bundle.putParcelable("show_options", showOptions)
            dialog.arguments = bundle
            dialog.show(activity.fragmentManager, "MRGSGDPR")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("MRGSGDPR", "MRGSGDPRDialog#onCreate")

        // Both values must have been put in by show(), and a missing one makes requireNotNull
        // throw.
        val showOptions = requireNotNull(arguments.getParcelable<ShowOptions>("show_options"))
        val resultReceiver = requireNotNull(arguments.getParcelable<ResultReceiver>("receiver"))

        presenter = GdprPresenter(this, showOptions, resultReceiver)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return object : Dialog(activity!!, R.style.GDPRTheme) {
            /**
             * Back presses go to the presenter, which sends a cancelled result and closes the
             * dialog, instead of the dialog cancelling itself.
             */
            override fun onBackPressed() {
                presenter!!.onBackPressed()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context

        val root = FrameLayout(context).apply {
            setBackgroundColor(presenter!!.backgroundColor)
        }
        // Full-screen mode is applied again each time the window focus changes.
        root.viewTreeObserver.addOnWindowFocusChangeListener {
            applyFullScreenMode(this@MRGSGDPRDialog)
        }

        webView = WebView(root.context).apply {
            visibility = View.INVISIBLE
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            isVerticalScrollBarEnabled = true
            isHorizontalScrollBarEnabled = false
            // The processor reports page events to the presenter, which implements its listener
            // interface.
            webViewClient = GdprWebViewProcessor(presenter!!)
            webChromeClient = WebViewLogger("MRGSGDPR")
            with(settings) {
                javaScriptEnabled = true
                domStorageEnabled = true
                minimumFontSize = 1
                minimumLogicalFontSize = 1
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    @Suppress("DEPRECATION")
                    safeBrowsingEnabled = false
                }
            }
        }

        root.addView(webView)

        progressBar = ProgressBar(root.context).apply {
            visibility = View.VISIBLE
            layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
            }
        }

        root.addView(progressBar)

        return root
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        presenter!!.loadContent(activity!!)
    }

    override fun onShowContent(content: String, mimeType: String, encoding: String) {
        webView.loadDataWithBaseURL(null, content, mimeType, encoding, null)
    }

    override fun hideLoader() {
        // Runs on the main thread 50 ms after the page finishes loading, then swaps the spinner
        // for the WebView.
        handler.postDelayed({
            progressBar.hide()
            webView.show()
        }, 50)
    }

    override fun closeDialog() {
        webView.stopLoading()
        // With no dialog present, showsDialog is turned off before dismissing, and
        // dismissAllowingStateLoss permits closing even after the state was saved.
        if (dialog == null) {
            showsDialog = false
        }
        dismissAllowingStateLoss()
    }

    override fun onDestroyView() {
        // After detaching, a result still posted by the presenter skips its view calls and does
        // not touch this destroyed view.
        presenter?.onDetach()
        presenter = null
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Does not call super, so no state is saved.
    }
}
