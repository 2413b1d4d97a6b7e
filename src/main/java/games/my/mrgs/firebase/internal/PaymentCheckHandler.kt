package games.my.mrgs.firebase.internal

import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSMap
import games.my.mrgs.firebase.MRGSFirebaseAnalytics
import games.my.mrgs.internal.MRGSTransferManager
import org.json.JSONObject

class PaymentCheckHandler : MRGSTransferManager.MRGSTransferManagerDelegate {

    override fun uploadFinished(response: String?, headers: MRGSMap?) {
        response?.let {
            val json: JSONObject? = try {
                JSONObject(response)
            } catch (e: Exception) {
                MRGSLog.d("MRGSFirebase - payment handler error: $e")
                null
            }

            if (json != null) {
                // This is the outer envelope status, not the payment status that PaymentCheck
                // reads. A missing status reads as 0, so the response is ignored.
                if (json.optInt("status") == 200)
                {
                    val obj = json.optJSONObject("response");
                    obj?.let {
                        // Parsing and tracking errors are caught here so they never reach the
                        // transfer manager.
                        try {
                            val check = PaymentCheck(it);
                            if (!check.isFirstClientValidation()) {
                                MRGSLog.d("MRGSFirebase trackPurchase was sent before: $check")
                            } else {
                                MRGSLog.d("MRGSFirebase trackPurchase: $check")
                                trackPurchase(check)
                            }
                        } catch(e: java.lang.Exception) {
                            MRGSLog.error("MRGSFirebase trackPurchase failed, cause: ${e.message}", e);
                        }
                    }
                }
            }
        }
    }

    /**
     * A failed upload tracks nothing.
     */
    override fun uploadFailed(fields: MRGSMap?, prefix: String?, query: MRGSMap?) {}

    private fun trackPurchase(check: PaymentCheck) {
        val analytics = MRGSFirebaseAnalytics.getInstance()
        // Only FirebaseAnalyticsImpl exposes trackPurchase. With any other instance, nothing is
        // tracked.
        if (analytics !is FirebaseAnalyticsImpl)
            return

        for (p in check.getProducts()) {
            val productId = p.productId;
            val currency = p.currency;
            val quantity = p.quantity;
            val price = p.price;
            // The test and first-payment flags belong to the whole check and are applied to every
            // product. Test purchases report a zero amount.
            val paymentAmount = if (check.isTestPurchase) 0.0 else p.paymentAmount;
            val isFirstPaymentUser = check.isFirstPaymentUser;
            val isTestPurchase = check.isTestPurchase;

            analytics.trackPurchase(
                productId,
                price,
                currency,
                paymentAmount,
                quantity,
                isFirstPaymentUser,
                isTestPurchase
            )
        }
    }
}
