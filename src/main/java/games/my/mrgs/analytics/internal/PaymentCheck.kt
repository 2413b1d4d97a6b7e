package games.my.mrgs.analytics.internal

import games.my.mrgs.MRGSLog
import org.json.JSONObject

/**
 * The back end's answer to a store's payment check: its status and the products paid.
 */
class PaymentCheck(private val json: JSONObject) {

    /**
     * A negative or missing status is never first. An explicit flag overrides the status;
     * otherwise only status 0 counts.
     */
    fun isFirstClientValidation(): Boolean {
        val status = json.optInt("status", -1)
        if (status < 0) return false
        if (json.has("isFirstClientValidation")) return json.optBoolean("isFirstClientValidation", false)
        return status == 0
    }

    val shouldSendToAppsflyer: Boolean = json.optBoolean("sendToAf", true)

    val isTestPurchase: Boolean = json.optBoolean("isTestPurchase", false)

    /** A product without one of the required fields is logged and left out. */
    val products: List<Product> = json.optJSONArray("products").let { array ->
        (0 until (array?.length() ?: 0)).mapNotNull { i ->
            try {
                Product(array!!.getJSONObject(i))
            } catch (e: Exception) {
                MRGSLog.d("MRGSAnalytics payment check, product left out: $e")
                null
            }
        }
    }

    class Product(json: JSONObject) {
        val productId: String = json.getString("productId")
        val price: Double = json.getDouble("price")
        val currency: String = json.getString("currency")
        val quantity: Int = json.optInt("quantity", 1)
        val isSubscription: Boolean = json.optBoolean("isSubscription", false)
        val isNewSubscription: Boolean = json.optBoolean("isNewSubscription", false)
        val isTrialPeriod: Boolean = json.optBoolean("isTrialPeriod", false)
    }

    override fun toString(): String = json.toString()
}
