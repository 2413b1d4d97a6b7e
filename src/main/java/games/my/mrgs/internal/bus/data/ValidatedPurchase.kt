/*
 * Turns a server validation response into a purchase status, a product list and a send flag, all
 * parsed in the constructor. Malformed JSON, a missing status or products key, or an unknown
 * status code throws during construction. Each nested Product parses its own JSON object, and
 * optional fields fall back to defaults.
 */
package games.my.mrgs.internal.bus.data

import androidx.annotation.Keep
import org.json.JSONObject

@Keep
class ValidatedPurchase(
    @Keep val paymentSource: PaymentSource,
    @Keep val orderId: String,
    @Keep val purchaseToken: String,
    @Keep val originalServerResponse: String
) {

    @Keep val shouldSendToAppsflyer: Boolean
    @Keep val status: PaymentStatus
    @Keep val products: List<Product>

    init {
        val json = JSONObject(originalServerResponse)
        // A missing sendToAf key counts as true.
        shouldSendToAppsflyer = json.optBoolean("sendToAf", true)

        // Codes mirror PaymentStatus, for example 2 gives EXIST_AND_CLOSED, while 5 throws
        // IllegalStateException quoting the whole response.
        status = when (val statusCode = json.getInt("status")) {
            0 -> PaymentStatus.OK
            1 -> PaymentStatus.ALREADY_EXIST
            2 -> PaymentStatus.EXIST_AND_CLOSED
            -1 -> PaymentStatus.INVALID
            else -> error("Unknown status($statusCode) in: $originalServerResponse")
        }

        val productsJson = json.getJSONArray("products")
        products = List(productsJson.length()) {
            Product(productsJson.optJSONObject(it))
        }
    }

    @Keep
    class Product(json: JSONObject) {
        @Keep val productId: String = json.getString("productId")
        @Keep val price: Double = json.getDouble("price")
        @Keep val currency: String = json.getString("currency")
        @Keep val quantity: Int = json.optInt("quantity", 1)
        /**
         * Unlike quantity and the flags, paymentAmount is required and getDouble throws when it is
         * absent.
         */
        @Keep val paymentAmount: Double = json.getDouble("paymentAmount")
        @Keep val isTrialPeriod: Boolean = json.optBoolean("isTrialPeriod", false)
        @Keep val isTestPurchase: Boolean = json.optBoolean("isTestPurchase", false)
        @Keep val isSubscription: Boolean = json.optBoolean("isSubscription", false)
        @Keep val isNewSubscription: Boolean = json.optBoolean("isNewSubscription", false)
        @Keep val isFirstPaymentUser: Boolean = json.optBoolean("isFirstPaymentUser", false)
        /**
         * A product without its own status gets -1, so isFirstClientValidation returns false for
         * it.
         */
        @Keep private val status: Int = json.optInt("status", PaymentStatus.INVALID.code)

        @Keep
        private val isFirstClientValidation = if (json.has("isFirstClientValidation")) {
            json.getBoolean("isFirstClientValidation")
        } else null

        // An explicit flag from the server wins; otherwise only an OK status counts as first validation
        @Keep
        fun isFirstClientValidation(): Boolean {
            // A negative status overrides even an explicit true flag, for example status -1 with
            // the flag true gives false.
            if (status < 0) return false

            isFirstClientValidation?.let { return it }

            return status == PaymentStatus.OK.code
        }
    }

    @Keep
    enum class PaymentStatus(@Keep val code: Int) {
        INVALID(-1),
        OK(0),
        ALREADY_EXIST(1),
        EXIST_AND_CLOSED(2)
    }

}
