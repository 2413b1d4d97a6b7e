/*
 * A TimerTask that runs its lambda with itself as receiver, so the lambda can read the volatile
 * cancelled flag set by cancel. Anything the lambda throws is logged instead of escaping run, so
 * one failure does not end the Timer thread.
 */
package games.my.support.internal

import java.util.TimerTask

internal class SimpleTask(val task: SimpleTask.() -> Unit) : TimerTask() {

    @Volatile var cancelled = false
    private set

    override fun cancel(): Boolean {
        cancelled = true
        return super.cancel()
    }

    override fun run() {
        try {
            task()
        } catch (t: Throwable) {
            Logger2.t("SimpleTask", t) { runFailedMessage() }
        }
    }

    companion object {
        private fun runFailedMessage() = "Run failed, cause: "
    }
}
