/*
 * Serializes a Play Billing product's details into an org.json tree for the purchase auto-tracker.
 * toJson writes the top-level text fields, then passes each one-time offer and each subscription
 * offer to a private toJson extension for its own type, which in turn calls the extensions for
 * nested parts such as discounts, rentals and pricing phases. Every list becomes a JSONArray
 * through one generic helper. put is used for values that are always written, while putOpt skips a
 * null value, so a missing optional section leaves out its key instead of writing a JSON null.
 */
package games.my.mrgs.internal.payautotracker.google

import com.android.billingclient.api.ProductDetails
import games.my.mrgs.internal.payautotracker.Product
import org.json.JSONArray
import org.json.JSONObject

internal class GoogleProduct(private val product: ProductDetails) : Product {

    companion object {
        private const val KEY_PRODUCT_ID = "productId"
        private const val KEY_PRODUCT_TYPE = "productType"
        private const val KEY_TITLE = "title"
        private const val KEY_NAME = "name"
        private const val KEY_DESCRIPTION = "description"
        private const val KEY_ONE_TIME_PURCHASE_OFFER_DETAILS = "oneTimePurchaseOfferDetails"
        private const val KEY_SUBSCRIPTION_OFFER_DETAILS = "subscriptionOfferDetails"
    }

    override fun toJson(): JSONObject {
        val json = JSONObject()
        json.put(KEY_PRODUCT_ID, product.productId)
        json.put(KEY_PRODUCT_TYPE, product.productType)
        json.put(KEY_TITLE, product.title)
        json.put(KEY_NAME, product.name)
        json.put(KEY_DESCRIPTION, product.description)
        // Both offer lists are nullable, and when one is null its key is left out entirely,
        // whereas an empty list still yields an empty array.
        json.putOpt(KEY_ONE_TIME_PURCHASE_OFFER_DETAILS, product.oneTimePurchaseOfferDetailsList?.toJsonArray { it.toJson() })
        json.putOpt(KEY_SUBSCRIPTION_OFFER_DETAILS, product.subscriptionOfferDetails?.toJsonArray { it.toJson() })
        return json
    }

    private fun ProductDetails.OneTimePurchaseOfferDetails.toJson(): JSONObject {
        val json = JSONObject()
        json.put("formattedPrice", formattedPrice)
        // Micros are the price times one million, so 990000 stands for 0.99 in priceCurrencyCode.
        json.put("priceAmountMicros", priceAmountMicros)
        json.put("priceCurrencyCode", priceCurrencyCode)
        // Fields from here on go through putOpt, so an offer without them is written without those
        // keys.
        json.putOpt("offerId", offerId)
        json.putOpt("purchaseOptionId", purchaseOptionId)
        json.putOpt("fullPriceMicros", fullPriceMicros)
        json.putOpt("offerTags", offerTags?.toJsonArray { it })
        json.putOpt("discountDisplayInfo", discountDisplayInfo?.toJson())
        json.putOpt("limitedQuantityInfo", limitedQuantityInfo?.toJson())
        json.putOpt("rentalDetails", rentalDetails?.toJson())
        json.putOpt("validTimeWindow", validTimeWindow?.toJson())
        return json
    }

    private fun ProductDetails.OneTimePurchaseOfferDetails.DiscountDisplayInfo.toJson(): JSONObject {
        val json = JSONObject()
        json.putOpt("discountAmount", discountAmount?.toJson())
        json.putOpt("percentageDiscount", percentageDiscount)
        return json
    }

    private fun ProductDetails.OneTimePurchaseOfferDetails.DiscountDisplayInfo.DiscountAmount.toJson(): JSONObject {
        val json = JSONObject()
        json.put("discountAmountMicros", discountAmountMicros)
        json.put("discountAmountCurrencyCode", discountAmountCurrencyCode)
        json.put("formattedDiscountAmount", formattedDiscountAmount)
        return json
    }

    private fun ProductDetails.OneTimePurchaseOfferDetails.LimitedQuantityInfo.toJson(): JSONObject {
        val json = JSONObject()
        json.put("maximumQuantity", maximumQuantity)
        json.put("remainingQuantity", remainingQuantity)
        return json
    }

    private fun ProductDetails.OneTimePurchaseOfferDetails.RentalDetails.toJson(): JSONObject {
        val json = JSONObject()
        json.put("rentalExpirationPeriod", rentalExpirationPeriod)
        json.put("rentalPeriod", rentalPeriod)
        return json
    }

    private fun ProductDetails.OneTimePurchaseOfferDetails.ValidTimeWindow.toJson(): JSONObject {
        val json = JSONObject()
        // Both window bounds are optional, so a window with neither yields an empty object.
        json.putOpt("startTimeMillis", startTimeMillis)
        json.putOpt("endTimeMillis", endTimeMillis)
        return json
    }

    private fun ProductDetails.SubscriptionOfferDetails.toJson(): JSONObject {
        val json = JSONObject()
        json.put("basePlanId", basePlanId)
        // Pricing phases nest one extra level, under pricingPhases.pricingPhaseList, rather than
        // as a bare array.
        json.put("pricingPhases", pricingPhases.toJson())
        json.putOpt("offerId", offerId)
        json.putOpt("offerTags", offerTags?.toJsonArray { it })
        json.putOpt("installmentPlanDetails", installmentPlanDetails?.toJson())
        return json
    }

    private fun ProductDetails.InstallmentPlanDetails.toJson(): JSONObject {
        val json = JSONObject()
        json.put("installmentPlanCommitmentPaymentsCount", installmentPlanCommitmentPaymentsCount)
        json.put("subsequentInstallmentPlanCommitmentPaymentsCount", subsequentInstallmentPlanCommitmentPaymentsCount)
        return json
    }

    private fun ProductDetails.PricingPhases.toJson(): JSONObject {
        val json = JSONObject()
        json.put("pricingPhaseList", pricingPhaseList.toJsonArray { it.toJson() })
        return json
    }

    private fun ProductDetails.PricingPhase.toJson(): JSONObject {
        val json = JSONObject()
        json.put("formattedPrice", formattedPrice)
        json.put("priceAmountMicros", priceAmountMicros)
        json.put("priceCurrencyCode", priceCurrencyCode)
        json.put("billingPeriod", billingPeriod)
        // billingCycleCount and recurrenceMode are written as the raw integers the library
        // reports, not mapped to names.
        json.put("billingCycleCount", billingCycleCount)
        json.put("recurrenceMode", recurrenceMode)
        return json
    }

    /**
     * Converts elements in list order, and an empty list gives an empty JSONArray. Each convert
     * result goes straight into JSONArray.put, so offer tags pass through unchanged via the
     * identity lambda.
     */
    private fun <T> List<T>.toJsonArray(convert: (T) -> Any): JSONArray {
        val array = JSONArray()
        forEach { array.put(convert(it)) }
        return array
    }
}
