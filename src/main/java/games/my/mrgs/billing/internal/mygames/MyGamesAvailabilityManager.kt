/*
 * Answers whether MyGames billing is available in the device's region, through two separate flows
 * that both call BillingApi.checkRegionAvailability and turn its callback into a coroutine result.
 * The Boolean flow queues caller callbacks, runs one request at a time and hands the outcome to
 * every queued callback on the main thread. That outcome is cached in memory and in
 * SharedPreferences, and the stored value is the fallback when a request fails. The region flow
 * returns a RegionAvailabilityResult, keeps one in-memory entry keyed by store and custom country
 * codes, and makes concurrent callers with the same key wait for a single fetch.
 */
package games.my.mrgs.billing.internal.mygames

import android.content.SharedPreferences
import androidx.core.content.edit
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.billing.MRGSMyGamesBillingRequestRegionResult
import games.my.mrgs.billing.internal.RegionAvailabilityResult
import games.my.mrgs.internal.api.HttpResponse
import games.my.mrgs.internal.api.exceptions.MRGSHttpException
import games.my.mrgs.internal.store.CountryStoreProvider
import games.my.mrgs.internal.utils.DeviceUtils
import games.my.mrgs.utils.optional.BiConsumer
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class MyGamesAvailabilityManager(private val billingApi: BillingApi, private val billingPrefs: SharedPreferences) {
    /**
     * Callbacks waiting for the running availability request; they are read and changed only under
     * callbackMutex, and are emptied after each delivery.
     */
    private val callbacks = mutableListOf<BiConsumer<Boolean, MRGSError?>>()
    /**
     * Set only after a successful response; a value loaded from billingPrefs never fills it.
     */
    private var cachedAvailability: Boolean? = null

    /**
     * Keeps availability requests to one at a time; its locked state also tells later callers that
     * a request is already running.
     */
    private val requestMutex = Mutex()
    private val callbackMutex = Mutex()
    private val regionMutex = Mutex()
    /**
     * Volatile so that the fast path in requestRegionAvailability, which reads without
     * regionMutex, sees the latest stored pair.
     */
    @Volatile
    private var cachedRegionResult: Pair<RequestKey, RegionAvailabilityResult>? = null

    suspend fun isAvailableInCurrentRegion(callback: BiConsumer<Boolean, MRGSError?>) {
        val availability = cachedAvailability
        if (availability != null) {
            MRGSLog.d("MyGamesAvailabilityManager Using in-memory cached availability: $availability")
            withContext(Dispatchers.Main) {
                callback.accept(availability, null)
            }
        } else {
            tryRunAvailableRequest(callback)
        }
    }

    private suspend fun tryRunAvailableRequest(consumer: BiConsumer<Boolean, MRGSError?>) {
        callbackMutex.withLock {
            callbacks.add(consumer)
        }
        // A request is already running; its result will be delivered to the queued callback.
        if (requestMutex.isLocked) return
        // Inside the lock, the queue and cache are checked again because an earlier holder may
        // have already delivered to these callbacks or filled the cache.
        requestMutex.withLock {
            if (callbacks.isNotEmpty()) {
                val cache = cachedAvailability
                if (cache != null) {
                    handleResult(cache, null)
                    return
                }

                withContext(Dispatchers.Default) {
                    val countryCode = DeviceUtils.getGPStoreCountryCode()
                    val (response, t) = suspendCoroutine<Pair<HttpResponse?, Throwable?>> { continuation ->
                        billingApi.checkRegionAvailability(countryCode, null, PairCallback(continuation))
                    }
                    handleResponse(response, t)
                }
            }
        }
    }

    private suspend fun handleResponse(response: HttpResponse?, t: Throwable?) {
        try {
            // Every failure is turned into an exception so the catch block below handles all
            // errors the same way.
            if (t != null) throw MRGSHttpException(0, t.message ?: "Unknown error")
            if (response == null) throw MRGSHttpException(0, "Error and Response are null, can't handle result.")
            if (!response.isSuccessful) {
                throw MRGSHttpException(response.code(), "Couldn't request availability, cause: code -${response.code()}, message -  ${response.message()}")
            }

            val responseJson = JSONObject(response.body()!!)
            val successAvailability = responseJson.getJSONObject("response").getBoolean("available")

            cachedAvailability = successAvailability
            billingPrefs.edit { putBoolean(PREF_AVAILABILITY, successAvailability) }
            handleResult(successAvailability, null)
        } catch (e: Exception) {
            // Try get previous availability in case of error.
            // Cached local value should be already be checked in isAvailableInCurrentRegion.
            val previousAvailability = if (billingPrefs.contains(PREF_AVAILABILITY)) {
                billingPrefs.getBoolean(PREF_AVAILABILITY, false)
            } else {
                null
            }
            handleResult(previousAvailability ?: false, if (previousAvailability == null) MRGSError(response?.code() ?: 0, e.message) else null)
        }
    }

    private suspend fun handleResult(available: Boolean, error: MRGSError?) {
        MRGSLog.d("MyGamesAvailabilityManager Result available: $available, error: $error")
        // callbackMutex stays held during delivery and clear, so a callback added meanwhile waits
        // until the clear and is not dropped unnotified.
        callbackMutex.withLock {
            withContext(Dispatchers.Main) {
                callbacks.forEach { it.accept(available, error) }
                callbacks.clear()
            }
        }
    }

    /**
     * Only one entry is kept, so a key that differs in either code is a miss.
     */
    private fun getCachedRegionResult(key: RequestKey): MRGSMyGamesBillingRequestRegionResult? {
        val (cacheKey, result) = cachedRegionResult ?: return null
        return if (key == cacheKey) result else null
    }

    suspend fun requestRegionAvailability(customCountryCode: String?): Result<MRGSMyGamesBillingRequestRegionResult> {
        val cachedCountryResult = CountryStoreProvider.requestCountryCode()
                .onFailure { MRGSLog.d("MRGSMyGamesBilling#requestRegionAvailability couldn't get country code, cause: ${it}") }
        val cachedCountryCode = cachedCountryResult.getOrNull()
        val countryCode = cachedCountryCode?.countryCode?.lowercase()
        // Both codes are lowercased only for the key, so for example custom "DE" and "de" share a
        // cache entry. The API still receives the codes as given.
        val requestKey = RequestKey(countryCode, customCountryCode?.lowercase())

        getCachedRegionResult(requestKey)
            ?.let {
                MRGSLog.d("MRGSMyGamesBilling#requestRegionAvailability result from memory: $it")
                return Result.success(it)
            }

        // Double-checked under regionMutex: callers that were waiting on the lock find the first
        // caller's stored result and skip a second fetch. The early return leaves withLock, which
        // releases the mutex.
        return regionMutex.withLock {
            getCachedRegionResult(requestKey)
                ?.let {
                    MRGSLog.d("MRGSMyGamesBilling#requestRegionAvailability result from memory: $it")
                    return Result.success(it)
                }
            fetchRegionResult(billingApi, cachedCountryCode?.countryCode, customCountryCode)
                .also {
                    if (it.isSuccess) {
                        MRGSLog.d("MRGSMyGamesBilling#requestRegionAvailability new result: ${it.getOrNull()}")
                        // Only successes are cached, so a failed fetch is tried again on the next
                        // call.
                        cachedRegionResult = requestKey to it.getOrThrow()
                    } else {
                        MRGSLog.error("MRGSMyGamesBilling#requestRegionAvailability failed, cause: ", it.exceptionOrNull())
                    }
                }
        }
    }

    /**
     * Suspends until ResponseCallback resumes with the parsed result or a failure.
     */
    private suspend fun fetchRegionResult(api: BillingApi, codeFromStore: String? = null, customCountryCode: String? = null) : Result<RegionAvailabilityResult> =
        suspendCancellableCoroutine { continuation ->
            billingApi.checkRegionAvailability(codeFromStore, customCountryCode, ResponseCallback(continuation))
        }

    /**
     * Data-class equality over both codes is what the cache lookup compares.
     */
    private data class RequestKey(
        private val countryCode: String?,
        private val customCountryCode: String?
    )

    private companion object {
        /**
         * Preferences key holding the last successful availability for the fallback in
         * handleResponse.
         */
        const val PREF_AVAILABILITY = "regionAvailability"
    }
}
