/*
 * Chooses which of the known backend hosts requests go to, and stores the choice with a timestamp
 * in user defaults. Request failures reported through onHandle are counted against the current
 * host. Once that host passes the failure limit, the timestamp is cleared and runPingAsync pings
 * every host at once. The fastest host is then stored, except that the main host keeps its place
 * while it is within 30% of the fastest. A stored choice less than an hour old makes later ping
 * requests a no-op.
 */
package games.my.mrgs.internal.api

import games.my.mrgs.MRGS
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGService
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.internal.utils.DeviceUtils
import games.my.mrgs.internal.utils.tookTimeDirty
import java.io.IOException
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

internal class HostProvider {
    internal class PingResult(val host: String, val tookTime: Float)

    companion object {
        /**
         * A stored timestamp younger than this window makes runPingAsync skip pinging.
         */
        private const val HOST_UPDATE_INTERVAL = 36_00_000L // 1hour
        /**
         * The counter rises until it reaches 10, so the 11th failure on the current host is the
         * one that forces a ping.
         */
        private const val HOST_ERRORS_COUNT_MAX = 10

        /**
         * The slash is stripped, leaving a bare host name that can be compared with URI hosts.
         */
        private val DEFAULT_MAIN_HOST = "mrgs.my.games/".replace("/", "")
        /**
         * Only these hosts are accepted from storage or from failed URLs, and only these are
         * pinged.
         */
        private val DEFAULT_HOSTS = listOf(DEFAULT_MAIN_HOST, "mrgs.mg-inf.com")

        private val instanceHolder = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { HostProvider() }
        @JvmStatic
        fun getInstance() = instanceHolder.value

        /**
         * A response code of 0 is treated as no reply from the server, so the ping client retries
         * it.
         */
        private fun shouldRetryOnNoCode(ctx: HttpRequestRetry.ShouldRetryContext, request: HttpRequest, response: HttpResponse): Boolean {
            return response.code == 0
        }
    }


    @Volatile var isEnabled: Boolean = true
        private set
    /**
     * Reset to 0 each time a ping starts, so failures are counted afresh for whichever host wins.
     */
    @Volatile private var caughtFailedRequests = 0
    @Volatile var currentHost: String = DEFAULT_MAIN_HOST
        private set
    /**
     * While this job is active, onHandle and runPingAsync start nothing new, so pings never
     * overlap.
     */
    @Volatile internal var runningPingJob: Job? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName("MRGService.HostProvider"))
    /**
     * This client has no host-swap interceptor, so each ping goes to exactly the host named in its
     * URL. It retries up to 2 times on code 0 or on an exception.
     */
    private val httpClient = RestClient.Builder()
        .readTimeout(15, TimeUnit.SECONDS)
        .connectTimeout(15, TimeUnit.SECONDS)
        .requestTimeout(20, TimeUnit.SECONDS)
        .addInterceptor(RetryRequestInterceptorV2 {
            maxRetries = 2
            retryIf(::shouldRetryOnNoCode)
            retryOnException(true)
        })
        .addInterceptor(HttpLoggingInterceptor())
        .build()

    init {
        currentHost = MRGS.getUserDefaults("core.current_host", "")
        // An unknown stored host falls back to the main host, and the timestamp is zeroed so the
        // next runPingAsync is not skipped.
        if (currentHost.isEmpty() || !DEFAULT_HOSTS.contains(currentHost)) {
            currentHost = DEFAULT_MAIN_HOST
            MRGS.setUserDefaults("core.current_host_timestamp", 0L)
        }
    }

    val currentApiHost: String get() = ApiUtils.toApiHost(currentHost)
    val isUsingDefaultHost: Boolean get() = currentHost == DEFAULT_MAIN_HOST
    /**
     * Re-enabling tries a ping right away, still subject to the one-hour cache.
     */
    fun enable() {
        if (!isEnabled) {
            isEnabled = true
            runPingAsync()
        }
    }

    fun disable() {
        if (isEnabled) {
            isEnabled = false
            // Cancelling makes the job's isActive check fail, so a ping finishing late cannot swap
            // the host.
            runningPingJob?.cancel()
            runningPingJob = null
        }
    }

    /**
     * Failures are ignored while disabled, while a ping runs, or with no network, since none of
     * these says anything about the current host.
     */
    fun onHandle(failedUrl: String, error: IOException) {
        if (!isEnabled) return
        if (runningPingJob?.isActive == true) return
        if (!DeviceUtils.isNetworkAvailable()) return


        MRGSLog.error("HostProvider: handle error: $error for url: $failedUrl")
        try {
            val asUri = URI.create(failedUrl)
            val failedHost = when {
                // Removing "-api" maps an API host back to its base host for the DEFAULT_HOSTS
                // lookup. A URL with no host throws here and is logged by the catch below.
                asUri.host!!.contains("-api") -> asUri.host!!.replace("-api", "")
                else -> asUri.host
            }

            if (failedHost.isNullOrEmpty())
                error("Couldn't read host: $failedUrl")
            if (failedHost !in DEFAULT_HOSTS)
                error("Unknown host, this url should be here: $failedUrl")

            if (failedHost == currentHost) {
                // The host is checked again under the lock because another thread may have swapped
                // it after the unlocked check.
                synchronized(this) {
                    when {
                        failedHost != currentHost -> {
                            MRGSLog.d("HostProvider: $failedHost was changed to $currentHost already")
                            null
                        }
                        caughtFailedRequests < HOST_ERRORS_COUNT_MAX -> {
                            caughtFailedRequests += 1
                            MRGSLog.d("HostProvider: $failedHost failed times: $caughtFailedRequests (Max: $HOST_ERRORS_COUNT_MAX)")
                            null
                        }
                        else -> {
                            // Zeroing the timestamp stops runPingAsync from skipping on an
                            // unexpired cache.
                            MRGS.setUserDefaults("core.current_host_timestamp", 0L)
                            runPingAsync()
                        }
                    }
                }
            } else {
                MRGSLog.d("HostProvider: $failedHost was changed to $currentHost already")
            }
        } catch (e: Exception) {
            MRGSLog.error("HostProvider: couldn't handle http error, cause: ${e.message}", e)
        }
    }

    fun runPingAsync() {
        val latestUpdate = MRGS.getUserDefaults("core.current_host_timestamp", 0L)
        val now = System.currentTimeMillis()
        // Example: stored 1,000,000 and now 2,000,000 gives 4,600,000 > now, so the ping is
        // skipped. A timestamp of 0 or one in the future never skips.
        if (latestUpdate < now && latestUpdate + HOST_UPDATE_INTERVAL > now) {
            MRGSLog.d("HostProvider: run ping was skipped, cause: unexpired cache.")
            return
        }
        if (!isEnabled) return
        if (runningPingJob?.isActive == true) return

        // The checks repeat under the lock so two racing callers cannot both launch a ping.
        synchronized(this@HostProvider) {
            if (!isEnabled) return
            if (runningPingJob?.isActive == true) return

            try {
                caughtFailedRequests = 0
                runningPingJob = runPing()
            } catch (e: Exception) {
                MRGSLog.error("HostProvider: couldn't run ping, cause: ${e.message}", e)
            }
        }
    }

    private fun runPing(): Job {
        MRGSLog.d("HostProvider run ping.")
        return scope.launch {
            // Each host is pinged on the IO dispatcher at the same time. Failed pings yield null
            // and are dropped, and the rest are ordered fastest first.
            val results = DEFAULT_HOSTS
                .map { host -> async(Dispatchers.IO) { ping(host) } }
                .mapNotNull { it.await() }
                .sortedBy { result -> result.tookTime }

            if (results.isNotEmpty()) {
                // Keep the main host unless the fastest one is more than 30% faster.
                val newHostCandidate = results.first()
                val mainHostResult = results.find { it.host == DEFAULT_MAIN_HOST }
                val newHost = when {
                    mainHostResult == newHostCandidate -> mainHostResult
                    // Example: main 130 ms against 100 ms gives a ratio of 1.3, so the main host
                    // stays. At 140 ms the ratio is 1.4 and the faster host wins.
                    mainHostResult != null -> if (mainHostResult.tookTime / newHostCandidate.tookTime <= 1.3) mainHostResult else newHostCandidate
                    else -> newHostCandidate
                }
                when {
                    isActive -> swapHost(newHost)
                }
            } else {
                MRGSLog.d("HostProvider: there is no available hosts, try in 30 seconds.")
                delay(TimeUnit.SECONDS.toMillis(30))
                // The retry runs in a new coroutine that first joins this job, so runPingAsync
                // does not see this job as still active and bail out.
                val pingJob = coroutineContext[Job]
                scope.launch {
                    pingJob?.join()
                    runPingAsync()
                }
            }
        }
    }

    private suspend fun ping(host: String): PingResult? = supervisorScope {
        try {
            // The scheme comes from the service's configured host, and "/country2" is requested as
            // the probe.
            @Suppress("DEPRECATION") val scheme = (MRGService.getInstance() as MRGServiceImpl).host.scheme
            val response = httpClient.request {
                url("$scheme$host/country2")
            }
            // Code 0 means no reply even after the client's retries, so the host is counted as
            // unreachable.
            if (response.code == 0) error("Couldn't reach server.")
            PingResult(
                host = host,
                tookTime = response.tookTimeDirty()
            )
        } catch (e: Exception) {
            MRGSLog.d("HostProvider ping failed, cause: ${e::class.qualifiedName} - ${e.message}")
            null
        }
    }

    /**
     * The host and a fresh timestamp are always stored, even when the host is unchanged, which
     * starts a new one-hour window.
     */
    internal fun swapHost(newHost: PingResult) {
        when {
            currentHost != newHost.host -> {
                MRGSLog.d("HostProvider: swap host to ${newHost.host}")
            }
            else -> Unit
        }
        currentHost = newHost.host
        MRGS.setUserDefaults("core.current_host", currentHost)
        MRGS.setUserDefaults("core.current_host_timestamp", System.currentTimeMillis())
    }

}
