/*
 * Asks Google billing for the user's country and keeps the first code it gets. The code is read
 * without locking, then checked again under a Mutex, so only one billing request runs at a time.
 * Each request has a time limit, and the billing connection is ended afterwards.
 */
package games.my.mrgs.internal.store.google

import android.content.Context
import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.store.Store
import games.my.mrgs.internal.store.StoreId
import games.my.mrgs.internal.utils.unwrapCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class GoogleStore(private val context: Context) : Store {
    private val lock = Mutex()
    private var countryCode: String? = null
    /**
     * Null when the constructor throws; isAvailable then reports false, so getCountryCode returns
     * null.
     */
    private val billing: BillingClient? = try {
        BillingClient(context)
    } catch (th: Exception) {
        MRGSLog.d("MRGSGoogleStore(core) couldn't create google billing: $th")
        null
    }

    override val id: StoreId = StoreId.GOOGLE_PLAY_STORE

    override val lasKnownCountryCode: String?
        get() = countryCode

    override suspend fun isAvailable(): Boolean {
        return billing?.isAvailable() == true
    }

    override suspend fun getCountryCode(): String? {
        if (countryCode != null) {
            return countryCode
        }
        if (!isAvailable()) {
            return countryCode
        }

        // Coroutines that wait here see the code cached by the one that held the lock, so they do
        // not make a second request.
        return lock.withLock {
            if (countryCode != null) {
                // withLock is inline, so this returns from getCountryCode, and the lock is still
                // released.
                return countryCode
            }
            if (!isAvailable()) {
                return countryCode
            }
            try {
                // 10000 ms; when it runs out, a timeout exception goes to the catch, which logs it
                // and throws it again.
                withTimeout(10000) {
                    val result = billing?.getBillingConfigAsync()
                    result?.result?.let {
                        MRGSLog.d("MRGSGoogleStore(core) getBillingConfigAsync result: ${it.responseCode}, ${it.debugMessage}")
                    }
                    result?.config?.let { cfg ->
                        MRGSLog.d("MRGSGoogleStore(core) getBillingConfigAsync config: ${cfg.countryCode}")
                        countryCode = cfg.countryCode
                    }
                    // Stays null when the config is missing, so null is returned without an
                    // exception.
                    countryCode
                }
            } catch (th: Throwable) {
                MRGSLog.d("Couldn't request google billing country code: ${unwrapCancellationException(th)}")
                throw th
            } finally {
                // Runs after both success and failure; runCatching keeps an error here from hiding
                // the result.
                billing?.runCatching { endConnection() }
            }
        }
    }
}
