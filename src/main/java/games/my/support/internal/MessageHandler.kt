package games.my.support.internal

import android.os.Handler
import android.os.Looper
import android.os.Message

/**
 * Handler that passes every message to the given function.
 */
internal class MessageHandler(looper: Looper, private val onMessage: (Message) -> Unit) : Handler(looper) {
    override fun handleMessage(msg: Message) {
        onMessage(msg)
    }
}

internal fun createMessage(handler: Handler, what: Int, obj: Any?): Message =
    Message.obtain(handler, what, obj)
