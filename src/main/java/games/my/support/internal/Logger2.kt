package games.my.support.internal

import android.util.Log

/**
 * Trace logging (HTTP traffic, timer tasks), written at verbose level while Logger is enabled.
 */
internal object Logger2 {
    fun t(tag: String, msg: () -> String) {
        if (Logger.enabled) Log.v(Logger.LOG_TAG, "[$tag] ${msg()}")
    }

    fun t(tag: String, t: Throwable, msg: () -> String) {
        if (Logger.enabled) Log.v(Logger.LOG_TAG, "[$tag] ${msg()}", t)
    }
}
