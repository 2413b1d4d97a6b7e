package games.my.mrgs.gdpr.internal

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import games.my.mrgs.gdpr.internal.ui.MRGSGDPRDialog

/** The agreement dialog's outcome. */
internal interface GDPRDialogResultReceiver {
    fun onAgreementAccepted(isAccepted: Boolean, withAdvertising: Boolean)
}

/** Shows the dialog with a receiver that hands its result (as the presenter sends it) to [receiver] on the main thread. */
internal fun MRGSGDPRDialog.Companion.show(activity: Activity, showOptions: ShowOptions, receiver: GDPRDialogResultReceiver) {
    show(activity, showOptions, object : ResultReceiver(Handler(Looper.getMainLooper())) {
        override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
            receiver.onAgreementAccepted(
                resultCode == Activity.RESULT_OK,
                resultData?.getBoolean("ADVERTISING_ACCEPT_RESULT") ?: false
            )
        }
    })
}
