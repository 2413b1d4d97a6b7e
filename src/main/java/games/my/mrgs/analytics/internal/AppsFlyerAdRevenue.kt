package games.my.mrgs.analytics.internal

import games.my.mrgs.analytics.MRGSAnalytics

/**
 * Ad revenue to AppsFlyer: one "af_ad_revenue" event with the revenue, its currency, the networks
 * and the ad's other values.
 */
internal object AppsFlyerAdRevenue {

    fun logAdRevenue(
        monetizationNetwork: String,
        mediationNetwork: String?,
        currency: String?,
        revenue: Double,
        params: Map<*, *>?
    ) {
        val values = HashMap<String, Any?>()
        params?.forEach { (key, value) -> values[key.toString()] = value }
        values["af_revenue"] = revenue
        values["af_currency"] = currency
        values["monetization_network"] = monetizationNetwork
        values["mediation_network"] = mediationNetwork
        MRGSAnalytics.getInstance().appsFlyer.sendEvent("af_ad_revenue", values)
    }
}
