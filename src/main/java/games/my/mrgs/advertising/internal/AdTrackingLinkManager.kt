/*
 * Keeps a list of ad tracking URLs and sends each one as an HTTP GET on a single background
 * thread, saving pending links through AdTrackingLinkStorage. prepare restores saved links once,
 * addLinks appends new ones, and onStart or onStop allows or halts sending, with onStop also
 * writing the pending list. runExecutor lets at most one send pass be queued or running, guarded
 * by isRunning. If links arrive during a pass, hasUpdates triggers one more pass. Links that
 * succeed are removed; failed links stay in the list until a later pass sends them or they are
 * dropped after too many attempts.
 */
package games.my.mrgs.advertising.internal

import android.content.Context
import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.api.HttpLoggingInterceptor
import games.my.mrgs.internal.api.HttpRequest
import games.my.mrgs.internal.api.RestClient
import games.my.mrgs.tracker.MRGSTracker
import java.io.IOException
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * A single process-wide instance, reached through the lazily created instance property.
 */
internal class AdTrackingLinkManager private constructor() {

    companion object {
        @JvmStatic
        val instance: AdTrackingLinkManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { AdTrackingLinkManager() }
    }

    /**
     * One client is shared by every request, with 30-second connect and read timeouts.
     */
    private val client = RestClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(HttpLoggingInterceptor())
        .build()

    /**
     * True from the moment a pass is submitted until that pass ends.
     */
    private val isRunning = AtomicBoolean(false)
    /**
     * Starts true, so nothing is sent until onStart is called.
     */
    private val isShutDown = AtomicBoolean(true)
    /**
     * Ensures prepare restores stored links at most once.
     */
    private val isPrepared = AtomicBoolean(false)
    /**
     * Set by addLinks and cleared after a pass, when it causes one more pass so the new links are
     * picked up.
     */
    private val hasUpdates = AtomicBoolean(false)

    private val storage = AdTrackingLinkStorage()
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * The list is synchronized, but copying it and writing it to storage are compound steps, so
     * those lock on the list itself.
     */
    private val readyLinks = Collections.synchronizedList(ArrayList<AdTrackingLink>())

    fun addLinks(context: Context, links: List<String>) {
        MRGSLog.d("MRGSAdvertising(LinkManager) add links: ${links.size}")
        links.forEach { readyLinks.add(AdTrackingLink(it)) }
        hasUpdates.set(true)
        // If a pass is already running this returns at once; the hasUpdates flag makes that pass
        // start another when it ends.
        runExecutor(context.applicationContext)
    }

    fun prepare(context: Context) {
        if (isPrepared.compareAndSet(false, true)) {
            // Restoring runs on the single sending thread, so it never overlaps a send pass.
            executor.submit {
                synchronized(readyLinks) {
                    val list = storage.read(context)
                    MRGSLog.d("MRGSAdvertising(LinkManager) restored links: ${list.size}")
                    readyLinks.addAll(list)
                }
                // Called from inside the executor, so the new pass is queued behind this task
                // instead of running inside it.
                runExecutor(context.applicationContext)
            }
        }
    }

    fun onStart(context: Context) {
        // Must clear the flag first, because runExecutor returns early while shut down.
        isShutDown.set(false)
        runExecutor(context.applicationContext)
    }

    fun onStop(context: Context) {
        isShutDown.set(true)
        // Runs on the caller's thread. A running pass checks the flag before each link, so it
        // stops once its current request finishes.
        saveLinks(context.applicationContext)
    }

    /**
     * Holding the list lock keeps concurrent adds and removes out of the snapshot being written.
     */
    private fun saveLinks(context: Context) {
        val startedAt = System.currentTimeMillis()
        synchronized(readyLinks) {
            MRGSLog.d("MRGSAdvertising(LinkManager) save links: ${readyLinks.size}")
            storage.write(context, readyLinks)
        }
        val time = System.currentTimeMillis() - startedAt
        MRGSLog.d("MRGSAdvertising(LinkManager) save ended: ${time}ms")
    }

    fun runExecutor(context: Context) {
        // getAndSet comes last, so isRunning is only claimed when the list is non-empty and not
        // shut down. For example, an empty list returns without touching isRunning.
        if (readyLinks.isEmpty() || isShutDown.get() || isRunning.getAndSet(true)) {
            return
        }

        executor.submit {
            // A snapshot: links added during this pass are not in the queue and wait for the
            // hasUpdates rerun.
            val queue = LinkedBlockingQueue<AdTrackingLink>()
            synchronized(readyLinks) {
                MRGSLog.d("MRGSAdvertising(LinkManager) ready links: ${readyLinks.size}")
                queue.addAll(readyLinks)
            }

            while (!isShutDown.get() && queue.isNotEmpty()) {
                MRGSLog.d("MRGSAdvertising(LinkManager) running links: ${queue.size}")
                val item = queue.poll()

                try {
                    MRGSLog.d("MRGSAdvertising(LinkManager) next links: ${item!!.link}")
                    val request = with(HttpRequest.Builder()) {
                        url(item.link)
                        get()
                        build()
                    }
                    // execute blocks the executor thread for up to the client timeouts.
                    val response = client.newCall(request).execute()
                    when {
                        // Removal is from the shared list; the item has already been polled from
                        // the local queue.
                        response.isSuccessful -> readyLinks.remove(item)
                        // A zero code is not treated as a failure; the link stays queued.
                        response.code() == 0 -> Unit
                        else -> throw IOException("code: ${response.code()}, message: ${response.message()}")
                    }
                } catch (e: Exception) {
                    MRGSLog.d("MRGSAdvertising(LinkManager) sending link error: $e")
                    // After more than 10 failed attempts the link is dropped and reported.
                    if ((item?.attempts?.incrementAndGet() ?: 0) > 10) {
                        readyLinks.remove(item)
                        trackFiledSending(item!!, e.message ?: "Unknown io exception.")
                    }
                }
            }

            // Saving after the pass keeps sent or dropped links from coming back on the next
            // restore.
            saveLinks(context)
            // Cleared before checking hasUpdates so that the nested runExecutor call can get past
            // its guard.
            isRunning.set(false)
            if (hasUpdates.compareAndSet(true, false)) {
                runExecutor(context)
            }
        }
    }

    /**
     * Reports a dropped link as a tracker event, putting the link and the error message in a JSON
     * string under customParams.
     */
    private fun trackFiledSending(link: AdTrackingLink, error: String) {
        MRGSTracker.trackEvent(
            "advertising_tracking_error",
            mutableMapOf(
                "customString1" to "advertising_tracking_error",
                "customParams" to JSONObject(mapOf(
                    "link" to link.link,
                    "errorMessage" to error
                )).toString()
            )
        )
    }
}
