package games.my.support.internal

import android.util.Log

/**
 * Writes under the tag "HelpSdk" as "[tag] message", only while enabled. Messages are built
 * lazily, so a disabled logger costs no string building.
 */
internal object Logger {
    @Volatile
    var enabled = false

    fun debug(tag: String, msg: () -> String) {
        if (enabled) Log.d(LOG_TAG, "[$tag] ${msg()}")
    }

    fun warn(tag: String, msg: () -> String) {
        if (enabled) Log.w(LOG_TAG, "[$tag] ${msg()}")
    }

    fun error(tag: String, t: Throwable, msg: () -> String) {
        if (enabled) Log.e(LOG_TAG, "[$tag] ${msg()}", t)
    }

    internal const val LOG_TAG = "HelpSdk"
}
