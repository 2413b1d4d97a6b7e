/*
 * Sends each console message from the page to the debug log, formatted as source:line followed by
 * the text.
 */
package games.my.mrgs.gdpr.internal.ui

import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

/** Writes the page's console messages to the log. */
internal class WebViewLogger(private val tag: String) : WebChromeClient() {
    override fun onConsoleMessage(message: ConsoleMessage): Boolean {
        Log.d(tag, "${message.sourceId()}:${message.lineNumber()} ${message.message()}")
        // Returning true marks the message as handled, so WebChromeClient's default handling is
        // skipped.
        return true
    }
}
