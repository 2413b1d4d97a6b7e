package games.my.support.internal

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Runs tasks on the main thread or on a pool that grows as needed, so that many tasks (HTTP
 * requests and the response-code waits they start) run in parallel.
 */
internal object ThreadUtils2 {
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    private val pool: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "HelpSdk-worker").apply { isDaemon = true }
    }

    fun execute(mainThread: Boolean, r: Runnable) {
        if (mainThread) {
            mainHandler.post(r)
        } else {
            pool.execute(r)
        }
    }
}

internal fun execute2(mainThread: Boolean, block: () -> Unit) {
    ThreadUtils2.execute(mainThread, Runnable(block))
}
