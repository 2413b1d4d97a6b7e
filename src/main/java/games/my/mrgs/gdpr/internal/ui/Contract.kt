/*
 * Pairs a dialog view with its presenter: the presenter loads the page and reports the outcome,
 * and it also takes the web page callbacks as the processor's listener.
 */
package games.my.mrgs.gdpr.internal.ui

import android.app.Activity
import android.content.Context

internal interface Contract {

    interface View {
        fun hideLoader()
        fun closeDialog()

        fun getActivity(): Activity?

        fun onShowContent(content: String, mimeType: String, encoding: String)
    }

    interface Presenter : GdprWebViewProcessor.OnProcessorListener {
        val backgroundColor: Int

        fun loadContent(context: Context)
        fun onBackPressed()
        fun onDetach()
    }
}
