package games.my.mrgs.gdpr.internal.utils

import android.app.DialogFragment
import android.view.View

/** Full screen for the dialog's window: no status or navigation bar until the user swipes. */
@Suppress("DEPRECATION")
internal fun applyFullScreenMode(fragment: DialogFragment) {
    fragment.dialog?.window?.decorView?.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            or View.SYSTEM_UI_FLAG_FULLSCREEN
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)
}

internal fun View.hide() {
    visibility = View.GONE
}

internal fun View.show() {
    visibility = View.VISIBLE
}
