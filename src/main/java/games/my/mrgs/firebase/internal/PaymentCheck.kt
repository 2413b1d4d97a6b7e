package games.my.mrgs.firebase.internal

import games.my.mrgs.MRGSLog
import org.json.JSONObject

class PaymentCheck(private val json: JSONObject) {

    internal enum class PaymentStatus(val code: Int) {
        UNKNOWN(-1),
        OK(0),
        ALREADY_EXIST(1),
        EXIST_AND_CLOSED(2);
    }

    /**
     * A missing status defaults to UNKNOWN (-1), so it is never first. An explicit flag overrides
     * the status. Otherwise only OK counts, so status 1 or 2 gives false.
     */
    fun isFirstClientValidation() : Boolean {
        var status = json.optInt("status", PaymentStatus.UNKNOWN.code)
        if (status < PaymentStatus.OK.code)
            return false
        if (json.has("isFirstClientValidation"))
            return json.optBoolean("isFirstClientValidation", false)

        return status == PaymentStatus.OK.code
    }

    fun getProducts() : List<Product> {
        val list = mutableListOf<Product>()

        if (json.has("products")) {
            val array = json.optJSONArray("products")
            array?.let {
                for (i in 0 until array.length()) {
                    try {
                        val json = array.optJSONObject(i)
                        // A non-object entry or a missing required field throws. The entry is
                        // logged and skipped, and the others are kept.
                        list.add(Product(json!!))
                    } catch (e: Exception) {
                        MRGSLog.d("MRGSFirebase error: $e")
                    }
                }
            }
        }
        return list
    }

    val isTestPurchase: Boolean = json.optBoolean("isTestPurchase", false)

    val isFirstPaymentUser: Boolean = json.optBoolean("isFirstPaymentUser", false)

    class Product(json: JSONObject) {
        val productId = json.getString("productId")
        val price = json.getDouble("price")
        val currency = json.getString("currency")
        val paymentAmount = json.getDouble("paymentAmount")
        // A missing quantity counts as one unit.
        val quantity = json.optInt("quantity", 1)
    }

    override fun toString(): String {
        return json.toString()
    }
}
