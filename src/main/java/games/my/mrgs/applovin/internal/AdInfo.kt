/*
 * Holds one ad's read-only revenue fields, filled by either of two constructors: one from a MaxAd,
 * one from JSON. Either way the waterfall, when present, is wrapped in an AdWaterfallInfo.
 * toString prints a subset of the fields.
 */
package games.my.mrgs.applovin.internal

import com.applovin.mediation.MaxAd
import org.json.JSONObject

/**
 * A loaded or paid MAX ad's revenue data, from the SDK's MaxAd or from the Unity plugin's JSON
 * (keys named as the properties, like the waterfall's).
 */
internal class AdInfo {

    constructor(ad: MaxAd) {
        adUnitId = ad.adUnitId
        // A null format gives a null adFormat, not an exception.
        adFormat = ad.format?.label
        networkName = ad.networkName
        networkPlacement = ad.networkPlacement
        placement = ad.placement
        latencyMillis = ad.requestLatencyMillis
        creativeId = ad.creativeId
        adReviewCreativeId = ad.adReviewCreativeId
        revenue = ad.revenue
        revenuePrecision = ad.revenuePrecision
        dspName = ad.dspName
        dspId = ad.dspId
        // The waterfall is converted only when the ad has one, and is otherwise null.
        waterfall = ad.waterfall?.let { AdWaterfallInfo(it) }
    }

    /** Missing keys give null (0 for the numbers); a waterfall without networkResponses throws. */
    constructor(json: JSONObject) {
        // optStringOrNull maps both a missing key and a JSON null to null, instead of optString's
        // fallback.
        adUnitId = json.optStringOrNull("adUnitId")
        adFormat = json.optStringOrNull("adFormat")
        networkName = json.optStringOrNull("networkName")
        networkPlacement = json.optStringOrNull("networkPlacement")
        placement = json.optStringOrNull("placement")
        // optLong gives 0 for a missing or non-numeric key.
        latencyMillis = json.optLong("latencyMillis")
        creativeId = json.optStringOrNull("creativeId")
        adReviewCreativeId = json.optStringOrNull("adReviewCreativeId")
        // Missing revenue becomes 0.0 rather than NaN, optDouble's own fallback.
        revenue = json.optDouble("revenue", 0.0)
        revenuePrecision = json.optStringOrNull("revenuePrecision")
        dspName = json.optStringOrNull("dspName")
        dspId = json.optStringOrNull("dspId")
        waterfall = json.optJSONObject("waterfall")?.let { AdWaterfallInfo(it) }
    }

    /**
     * With no primary constructor, each secondary constructor must assign every val exactly once.
     */
    val adUnitId: String?
    val adFormat: String?
    val networkName: String?
    val networkPlacement: String?
    val placement: String?
    val latencyMillis: Long
    val creativeId: String?
    val adReviewCreativeId: String?
    val revenue: Double
    val revenuePrecision: String?
    val dspName: String?
    val dspId: String?
    val waterfall: AdWaterfallInfo?

    override fun toString(): String {
        return "MRGSAdInfo(adUnitId=$adUnitId, adFormat=$adFormat, networkName=$networkName, " +
                "networkPlacement=$networkPlacement, placement=$placement, latencyMillis=$latencyMillis, " +
                "creativeId=$creativeId, revenue=$revenue, revenuePrecision=$revenuePrecision, waterfall=$waterfall)"
    }

    /**
     * isNull is true for an absent key as well as for an explicit null.
     */
    private fun JSONObject.optStringOrNull(key: String): String? = if (isNull(key)) null else optString(key)
}
