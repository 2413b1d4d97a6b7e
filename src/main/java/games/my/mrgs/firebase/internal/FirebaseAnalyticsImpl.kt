/*
 * Turns purchase and ad-revenue data into Firebase Analytics events. Both public methods fill a
 * Bundle mostly with Firebase's standard parameter keys and pass it to log(). log() writes a debug
 * line, then calls logEvent on an instance fetched on first use with the SDK's app context.
 */
package games.my.mrgs.firebase.internal

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGService
import games.my.mrgs.firebase.MRGSFirebaseAnalytics

/**
 * Reports to Firebase Analytics (the default Firebase app, from the app's google-services
 * resources): validated purchases as "purchase" and ad revenue as "ad_impression" events.
 */
class FirebaseAnalyticsImpl : MRGSFirebaseAnalytics() {

    /**
     * Fetched on the first event, not at construction, so creating the reporter never touches
     * Firebase.
     */
    private val analytics by lazy { FirebaseAnalytics.getInstance(MRGService.getAppContext()) }

    fun trackPurchase(
        productId: String,
        price: Double,
        currency: String,
        paymentAmount: Double,
        quantity: Int,
        isFirstPaymentUser: Boolean,
        isTestPurchase: Boolean
    ) {
        val params = Bundle().apply {
            putString(FirebaseAnalytics.Param.ITEM_ID, productId)
            putDouble(FirebaseAnalytics.Param.PRICE, price)
            putString(FirebaseAnalytics.Param.CURRENCY, currency)
            // VALUE takes the amount paid, while PRICE keeps the product's price.
            putDouble(FirebaseAnalytics.Param.VALUE, paymentAmount)
            // The Firebase QUANTITY parameter is stored as a long, so the Int is widened.
            putLong(FirebaseAnalytics.Param.QUANTITY, quantity.toLong())
            // Booleans are sent as the text "true" or "false".
            putString("is_first_payment_user", isFirstPaymentUser.toString())
            putString("is_test_purchase", isTestPurchase.toString())
        }
        log(FirebaseAnalytics.Event.PURCHASE, params)
    }

    /** Follows the caller's order: the network that monetized the ad, then the mediation. */
    fun logAdRevenue(monetizationNetwork: String, mediationNetwork: String, currency: String, revenue: Double, params: Map<*, *>?) {
        val bundle = Bundle().apply {
            // Caller entries go in first, so the fixed keys below overwrite any clash. For
            // example, params {"currency": "EUR"} with currency "USD" logs "USD". Keys and values
            // become strings, and a null value is stored as a null string.
            params?.forEach { (key, value) -> putString(key.toString(), value?.toString()) }
            putString(FirebaseAnalytics.Param.AD_PLATFORM, mediationNetwork)
            putString(FirebaseAnalytics.Param.AD_SOURCE, monetizationNetwork)
            putString(FirebaseAnalytics.Param.CURRENCY, currency)
            putDouble(FirebaseAnalytics.Param.VALUE, revenue)
        }
        log(FirebaseAnalytics.Event.AD_IMPRESSION, bundle)
    }

    private fun log(event: String, params: Bundle) {
        MRGSLog.d("MRGSFirebaseAnalytics#logEvent: $event $params")
        analytics.logEvent(event, params)
    }
}
