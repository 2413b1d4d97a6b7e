package games.my.mrgs.internal

import games.my.mrgs.MRGService
import games.my.mrgs.internal.firebase.FirebaseProvider

object MRGSFirebaseAnalyticsDispatcher {
    /**
     * Logs ad revenue through the Firebase provider, if one is available.
     *
     * @param monetizationNetwork network on which ad was monetized
     * @param mediationNetwork SDK through which ad was mediated
     * @param currencyCode payable currency code
     * @param revenue [Double] revenue amount
     * @param params [Map] of additional params
     */
    fun dispatchAdRevenue(
        monetizationNetwork: String,
        mediationNetwork: String,
        currencyCode: String,
        revenue: Double,
        params: Map<*, *>?
    ) {
        // Does nothing when no Firebase provider is available.
        firebaseProvider?.logAdRevenue(monetizationNetwork, mediationNetwork, currencyCode, revenue, params)
    }

    /**
     * Resolved on every access. The cast throws ClassCastException if the service instance is not
     * an MRGServiceImpl.
     */
    private val firebaseProvider: FirebaseProvider?
        get() = (MRGService.getInstance() as MRGServiceImpl).firebaseProvider
}
