package games.my.mrgs.authentication.internal.utils

import android.content.Context
import android.webkit.CookieManager

/** Whether a WebView can be created here (the WebView package may be missing or being updated). */
fun Context.isWebViewAvailable(): Boolean = try {
    CookieManager.getInstance()
    true
} catch (e: Exception) {
    false
}
