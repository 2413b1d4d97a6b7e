/*
 * Finds the country of the app store for a platform and returns it. initialize sets the default
 * platform and fills a list of stores. requestCountryCode picks the first store whose id matches
 * the platform, asks it for a code and wraps the answer or any error in a Result. A Google Play
 * code is also saved under a user-defaults key.
 */
package games.my.mrgs.internal.store

import android.content.Context
import games.my.mrgs.MRGS
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSPlatform
import games.my.mrgs.internal.store.google.GoogleStore
import games.my.mrgs.internal.utils.requireNotEmpty
import games.my.mrgs.internal.utils.unwrapCancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object CountryStoreProvider {
    /**
     * Stays empty if creating GoogleStore throws, so every request then fails with
     * NoSupportedStoreException.
     */
    private val supportedStores: MutableList<Store> = mutableListOf()
    private lateinit var targetPlatform: MRGSPlatform

    fun initialize(context: Context, targetPlatform: MRGSPlatform) {
        this.targetPlatform = targetPlatform
        // runCatching swallows a constructor failure instead of letting initialize throw.
        supportedStores.runCatching {
            add(GoogleStore(context))
        }
    }

    /** Asks the store's country in the background and logs the answer; a found code is saved (see below). */
    fun requestCountryCodeInBackground() {
        // Each call makes a new scope that nothing cancels or waits on.
        CoroutineScope(Dispatchers.Default).launch {
            MRGSLog.d("MRGSStoreCountry: asking the store's country")
            requestCountryCode()
                .onSuccess { MRGSLog.d("MRGSStoreCountry: $it") }
                .onFailure { MRGSLog.d("MRGSStoreCountry: no store country, cause: $it") }
        }
    }

    suspend fun requestCountryCode(platform: MRGSPlatform? = null): Result<StoreCountryCode> {
        // If initialize never ran and no platform is given, reading the lateinit field throws
        // here, outside the try, so the caller gets the exception and not a Result.
        val target = platform ?: targetPlatform
        val store = supportedStores.firstOrNull { it.id.targetPlatform == target }
        ?: return Result.failure(NoSupportedStoreException("No supported store for platform $target"))

        return try {
            val storeId = store.id
            // Anything thrown by the store or requireNotEmpty goes to the catch below and becomes
            // a failed Result.
            val countryCode = store.getCountryCode().requireNotEmpty()
            if(storeId == StoreId.GOOGLE_PLAY_STORE) {
                MRGS.setUserDefaults("billing.google.country_code", countryCode)
            }
            Result.success(StoreCountryCode(storeId, countryCode))
        } catch (th: Throwable) {
            // unwrapCancellationException is applied before wrapping, so a cancellation is
            // returned as a failure rather than rethrown.
            Result.failure(unwrapCancellationException(th))
        }
    }
}
