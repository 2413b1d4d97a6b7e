/*
 * Keeps a list of pending network subscription watches, saves it as a JSON array in user defaults,
 * and polls the CRM server with growing delays until each watch is confirmed or expires. addWatch
 * records a watch and saves the list. restoreAndRun reloads the saved list and starts run, whose
 * loop prunes old entries, waits, calls pollSubscriptions and saves again. pollSubscriptions
 * reports newly confirmed networks through the callback and marks those watches so the next pass
 * drops them. run calls stop first, so the field holds only the latest polling job.
 */
package games.my.mrgs.authentication.crm.internal

import games.my.mrgs.MRGS
import games.my.mrgs.MRGSLog
import games.my.mrgs.authentication.crm.MRGSCRMNetwork
import games.my.mrgs.authentication.crm.internal.api.CrmServerApi
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Tracks pending network subscriptions and polls the CRM for confirmation. Tracked
 * subscriptions are persisted in user defaults so they survive app restarts and are
 * still confirmed on the next launch.
 */
internal class SubscriptionWatcher(
    private val crmApi: CrmServerApi,
    private val langProvider: () -> String,
    private val sezamUserIdProvider: () -> String?,
    private val onNetworksSubscribed: (List<Subscription>) -> Unit
) {

    /**
     * Copy-on-write, so addWatch can change the list while the polling loop iterates over it.
     */
    private val watches = CopyOnWriteArrayList<Watch>()
    @Volatile private var runningJob: Job? = null

    fun addWatch(network: MRGSCRMNetwork, userId: String, expiresAt: Long) {
        // Replaces any earlier watch for the same network and user, so a repeated call restarts
        // its 24-hour window and clears crmNotified.
        watches.removeAll { it.network == network && it.userId == userId }
        watches.add(Watch(network, userId, MRGS.timeUnix(), expiresAt))
        persist()
    }

    /** Loads all pending subscriptions from user defaults and resumes polling. */
    suspend fun restoreAndRun() {
        try {
            val json = MRGS.getUserDefaults(PREFERENCES_KEY, null)
            if (!json.isNullOrEmpty()) {
                val array = JSONArray(json)
                // Saved entries replace whatever is in memory. An entry that fails to parse is
                // logged and skipped, so one bad entry does not lose the rest.
                watches.clear()
                for (i in 0 until array.length()) {
                    try {
                        watches.add(Watch.fromJson(array.getJSONObject(i)))
                    } catch (e: Exception) {
                        MRGSLog.error("MRGSCRM couldn't parse subscription watch, cause: ", e)
                    }
                }
            }
            if (watches.isNotEmpty()) run()
        } catch (e: Exception) {
            MRGSLog.error("MRGSCRM couldn't restore subscription watches, cause: ", e)
        }
    }

    suspend fun run() {
        stop()
        if (watches.isEmpty()) return
        // coroutineScope suspends until the launched loop ends, so run returns only once the
        // watches are gone or the job is cancelled.
        coroutineScope {
            runningJob = launch {
                // The wait doubles after each round: 5, 10, 20 … 2560 seconds, then stays at the
                // 3600-second cap.
                var delaySec = 5L
                while (isActive && watches.isNotEmpty()) {
                    val timeUnix = MRGS.timeUnix()
                    // Pruning runs before the wait, so expired watches are dropped and saved even
                    // while polling keeps failing.
                    watches.removeAll { it.isExpired(timeUnix) || it.crmNotified }
                    persist()
                    if (watches.isEmpty()) break

                    delay(TimeUnit.SECONDS.toMillis(delaySec))
                    try {
                        pollSubscriptions()
                        watches.removeAll { it.crmNotified }
                        persist()
                    } catch (e: Exception) {
                        MRGSLog.d("MRGSCRM#run failed, cause: ${e.message}")
                        // Cancellation thrown inside pollSubscriptions is caught by the general
                        // handler, so this check ends the loop instead of retrying.
                        if (e is CancellationException) break
                    }
                    // Exponential backoff, capped at one hour
                    delaySec = (delaySec * 2).coerceAtMost(3_600)
                }
            }
        }
    }

    fun stop() {
        runningJob?.takeIf { it.isActive }?.cancel()
        runningJob = null
    }

    private suspend fun pollSubscriptions() {
        val lang = langProvider()
        val userIdSezam = sezamUserIdProvider()
        // Sends one CRM request per distinct non-empty user id. Watches with an empty userId are
        // never matched and stay until they expire.
        for (userId in watches.map { it.userId }.filter { it.isNotEmpty() }.distinct()) {
            val networkSubs = crmApi.getSubscriptions(userId, lang, userIdSezam)
            val subscriptions = watches
                .filter { it.userId == userId }
                .mapNotNull { watch ->
                    networkSubs
                        .firstOrNull { it.network == watch.network }
                        ?.takeIf {
                            // Only the first entry for the network is checked, and only a positive
                            // subscribedAt counts as confirmed.
                            !watch.crmNotified && it.subscribedAt > 0
                        }
                        ?.let {
                            // The watch is flagged before the callback runs. If a later user's
                            // request throws, these flagged watches are still removed by the prune
                            // at the start of the next round.
                            watch.crmNotified = true
                            Subscription(watch.network, it.subscribedAt)
                        }
                }
            if (subscriptions.isNotEmpty()) {
                onNetworksSubscribed(subscriptions)
            }
        }
    }

    private fun persist() {
        if (watches.isEmpty()) {
            // An empty list clears the key rather than storing an empty array.
            MRGS.setUserDefaults(PREFERENCES_KEY, null)
            return
        }
        val array = JSONArray()
        watches.forEach { array.put(it.toJson()) }
        MRGS.setUserDefaults(PREFERENCES_KEY, array.toString())
    }

    private class Watch(
        val network: MRGSCRMNetwork,
        val userId: String,
        private val timestamp: Int,
        private val expiresAt: Long,
        @Volatile var crmNotified: Boolean = false
    ) {
        fun isExpired(now: Int): Boolean {
            // For a watch added at t=1000, this is true for any now above 87400, whatever
            // expiresAt is. An expiresAt of 0 means the watch has no deadline of its own.
            if (now - timestamp > POLL_WINDOW_SEC) return true
            return expiresAt > 0 && now >= expiresAt
        }

        fun toJson(): JSONObject = JSONObject().apply {
            put("network", network.name)
            put("userId", userId)
            put("timestamp", timestamp)
            put("expiresAt", expiresAt)
            put("crmNotified", crmNotified)
        }

        companion object {
            /**
             * Throws if the network name matches no enum constant or if timestamp is missing.
             * restoreAndRun catches this for each entry.
             */
            fun fromJson(json: JSONObject): Watch = Watch(
                network = MRGSCRMNetwork.valueOf(json.getString("network")),
                userId = json.optString("userId"),
                timestamp = json.getInt("timestamp"),
                expiresAt = json.optLong("expiresAt", 0),
                crmNotified = json.optBoolean("crmNotified", false)
            )
        }
    }

    private companion object {
        const val PREFERENCES_KEY = "games.my.mrgs.auth.crm.subscription_watches"
        /**
         * 24 hours in seconds (86400), measured from when the watch was added.
         */
        const val POLL_WINDOW_SEC = 24 * 60 * 60
    }
}
