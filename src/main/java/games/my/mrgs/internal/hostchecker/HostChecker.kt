/*
 * Checks a list of HTTP or HTTPS URLs by sending HEAD requests with retries, then reports the
 * reachable ones sorted by response time and the unreachable ones with error codes. check copies
 * the list and launches one coroutine in the given scope on the IO dispatcher. It runs checkHost
 * for each host, with a semaphore limiting how many run at once. It splits the results through the
 * private HostOutcome type and hands one result to the callback on callbackDispatcher. errorCode
 * and message turn the last failure into an MRGSError.
 */
package games.my.mrgs.internal.hostchecker

import android.util.Log
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSHostChecker
import games.my.mrgs.utils.optional.Consumer
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore

/**
 * The default scope uses a SupervisorJob, so one failed launched coroutine does not cancel the
 * scope for other check calls.
 */
class HostChecker(
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName("MRGSHostChecker")),
    private val callbackDispatcher: CoroutineDispatcher = Dispatchers.Main
) : MRGSHostChecker() {

    override fun check(hosts: List<String>, callback: Consumer<HostCheckResult>) {
        check(hosts, HostCheckConfig.newBuilder().build(), callback)
    }

    override fun check(hosts: List<String>, config: HostCheckConfig, callback: Consumer<HostCheckResult>) {
        require(hosts.isNotEmpty()) { "hosts must not be empty" }
        // Copied so changes the caller makes to the list after check returns do not affect this
        // run.
        val hostSnapshot = hosts.toList()
        scope.launch(Dispatchers.IO) {
            // At most 8 hosts are checked at the same time.
            val semaphore = Semaphore(8)
            // Outcomes keep input order; checkHost catches exceptions from validation and from
            // each attempt.
            val outcomes = hostSnapshot.map { host ->
                async {
                    semaphore.acquire()
                    try {
                        checkHost(host, config)
                    } finally {
                        semaphore.release()
                    }
                }
            }.awaitAll()
            val reachable = outcomes.filterIsInstance<HostOutcome.Reachable>()
                .map { it.info }
                .sortedBy { it.responseTimeMs }
            val unreachable = outcomes.filterIsInstance<HostOutcome.Unreachable>()
                .map { it.info }
            withContext(callbackDispatcher) {
                // Exceptions from the callback are logged instead of failing the launched
                // coroutine.
                try {
                    callback.accept(games.my.mrgs.internal.hostchecker.HostCheckResult(reachable, unreachable))
                } catch (ex: Exception) {
                    Log.e("MRGSHostChecker", "MRGSHostChecker#check consumer threw exception (ignore it): ", ex)
                }
            }
        }
    }

    private suspend fun checkHost(host: String, config: HostCheckConfig): HostOutcome {
        val url = try {
            validateUrl(host)
        } catch (ex: Exception) {
            // A host that fails validation is reported with code -1 without any connection
            // attempt.
            return unreachable(host, -1, message(ex))
        }
        var lastError: Exception? = null
        // For example, retryCount 2 gives 3 attempts, and retryDelayMs is waited only before the
        // second and third.
        val attempts = config.retryCount + 1
        for (attempt in 0 until attempts) {
            if (attempt > 0 && config.retryDelayMs > 0) {
                delay(config.retryDelayMs)
            }
            var connection: HttpURLConnection? = null
            try {
                connection = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "HEAD"
                    connectTimeout = config.connectTimeoutMs.toInt()
                    readTimeout = config.readTimeoutMs.toInt()
                    // Redirects are not followed, so a 3xx answer counts as reachable with that
                    // code.
                    instanceFollowRedirects = false
                    useCaches = false
                }
                // The request is sent when responseCode is read, so the measured time covers
                // connecting and receiving the response headers.
                val start = System.nanoTime()
                val responseCode = connection.responseCode
                // A negative code means the reply was not valid HTTP, so it is treated as a
                // failure and retried.
                if (responseCode < 0) throw IOException("Server returned no HTTP response")
                val responseTimeMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start)
                return HostOutcome.Reachable(
                    games.my.mrgs.internal.hostchecker.HostInfo(host, responseTimeMs, responseCode)
                )
            } catch (ex: Exception) {
                lastError = ex
            } finally {
                // Runs after both success and failure, so each attempt releases its connection.
                connection?.disconnect()
            }
        }
        return unreachable(
            host = host,
            errorCode = errorCode(lastError),
            errorMessage = message(lastError)
        )
    }

    @Throws(MalformedURLException::class)
    private fun validateUrl(host: String): URL {
        require(host.isNotBlank()) { "host must not be empty" }
        // URI.create throws on bad syntax, and checkHost catches that; a missing scheme is null
        // and fails the next check.
        val uri = URI.create(host.trim())
        val protocol = uri.scheme
        require(protocol.equals("http", ignoreCase = true) || protocol.equals("https", ignoreCase = true)) {
            "Host URL must use HTTP or HTTPS: $host"
        }
        require(uri.host != null) { "Invalid host URL: $host" }
        return uri.toURL()
    }

    // Maps the first recognised exception in the cause chain to an error code.
    private fun errorCode(ex: Exception?): Int {
        var current: Throwable? = ex
        while (current != null) {
            // Subtypes are tested before IOException, which they all extend; a
            // SocketTimeoutException gives -3, not -6.
            when (current) {
                is UnknownHostException -> return -2
                is SocketTimeoutException -> return -3
                is ConnectException -> return -4
                is SSLException -> return -5
                is IOException -> return -6
            }
            current = current.cause
        }
        // Reached for a null input or a cause chain with no IOException.
        return -7
    }

    private fun unreachable(host: String, errorCode: Int, errorMessage: String): HostOutcome.Unreachable {
        return HostOutcome.Unreachable(
            games.my.mrgs.internal.hostchecker.UnreachableHostInfo(
                host,
                MRGSError(errorCode, errorMessage)
            )
        )
    }

    private fun message(ex: Throwable?): String {
        // An empty message falls back to the exception's class name, and a null exception falls
        // back to the fixed text.
        return ex?.message?.takeIf { it.isNotEmpty() }
            ?: ex?.javaClass?.simpleName
            ?: "Unknown host check error"
    }

    /**
     * Lets check separate the results by type with filterIsInstance.
     */
    private sealed class HostOutcome {
        class Reachable(val info: MRGSHostChecker.HostInfo) : HostOutcome()
        class Unreachable(val info: MRGSHostChecker.UnreachableHostInfo) : HostOutcome()
    }
}
