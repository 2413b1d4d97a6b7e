/*
 * Wraps a Play Billing Purchase and its product type as a Receipt and round-trips them through
 * JSON. toJson writes the original purchase JSON, the signature and the type key, and the
 * JSONObject constructor rebuilds the same Purchase and type from those three keys.
 */
package games.my.mrgs.internal.payautotracker.google

import com.android.billingclient.api.Purchase
import games.my.mrgs.MRGS
import games.my.mrgs.internal.payautotracker.ProductType
import games.my.mrgs.internal.payautotracker.Receipt
import org.json.JSONObject

internal class GoogleReceipt(private val purchase: Purchase, private val type: ProductType) : Receipt {

    /**
     * Hashed once at construction, so the id stays fixed for a given purchase token.
     */
    override val id: String = MRGS.sha256Hex(purchase.purchaseToken)

    /**
     * A missing key, or a product_type that matches no ProductType key, throws an exception
     * instead of falling back to a default.
     */
    constructor(json: JSONObject): this(
        Purchase(json.getString("original_json"), json.getString("signature")),
        json.getString("product_type").let { key ->
            ProductType.entries.find { it.key == key }
                ?: error("Unknown type: $key")
        }
    )

    override fun originalJson(): JSONObject = JSONObject(purchase.originalJson)

    override fun orderId(): String? = purchase.orderId

    override fun signature(): String = purchase.signature

    override val productType: ProductType
        get() = type
    override val productIds: List<String>
        get() = purchase.products
    override val purchaseToken: String
        get() = purchase.purchaseToken
    override val purchaseTime: Long
        get() = purchase.purchaseTime

    override fun toJson(): JSONObject {
        return JSONObject().apply {
            put("original_json", purchase.originalJson)
            put("signature", purchase.signature)
            put("product_type", type.key)
        }
    }

}
