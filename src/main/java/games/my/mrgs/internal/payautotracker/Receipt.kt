/*
 * Describes a purchase receipt by token, type, product ids, purchase time and id, with optional
 * raw JSON, signature and order id, plus JSON serialization.
 */
package games.my.mrgs.internal.payautotracker

import org.json.JSONException
import org.json.JSONObject

internal interface Receipt {

    @Throws(JSONException::class)
    fun originalJson(): JSONObject?
    fun signature(): String?
    val purchaseToken: String
    val productType: ProductType
    val productIds: List<String>
    fun orderId(): String?
    val purchaseTime: Long
    val id: String

    @Throws(JSONException::class)
    fun toJson(): JSONObject
}
