/*
 * Converts ad data into the string-keyed parameter maps that AppLovinRevenueSubscriber passes to
 * the Tracker. It also offers JSON-string entry points that parse an AdInfo and route it to the
 * subscriber held by the MRGSAppLovin singleton. The three map builders use different key sets:
 * toMap for ad-loaded events, adInfoToRevenueMap for listener revenue and toCommunicatorMap for
 * communicator messages. All three derive ad_type from the ad format through getAdType.
 */
package games.my.mrgs.applovin.internal

import android.os.Bundle
import games.my.mrgs.MRGSLog
import games.my.mrgs.applovin.MRGSAppLovin
import games.my.mrgs.internal.MapUtils
import org.json.JSONArray
import org.json.JSONObject

internal object AppLovinUtils {

    @JvmStatic
    fun toMap(adInfo: AdInfo): HashMap<String, Any?> = HashMap<String, Any?>().also {
        MapUtils.putOpt(it, "ad_unit_id", adInfo.adUnitId)
        MapUtils.putOpt(it, "ad_format", adInfo.adFormat)
        MapUtils.putOpt(it, "network_name", adInfo.networkName)
        MapUtils.putOpt(it, "network_placement", adInfo.networkPlacement)
        MapUtils.putOpt(it, "placement", adInfo.placement)
        MapUtils.putOpt(it, "request_latency_millis", adInfo.latencyMillis.toString())
        MapUtils.putOpt(it, "creative_id", adInfo.creativeId)
        MapUtils.putOpt(it, "ad_review_creative_id", adInfo.adReviewCreativeId)
        MapUtils.putOpt(it, "revenue", adInfo.revenue.toString())
        MapUtils.putOpt(it, "revenue_precision", adInfo.revenuePrecision.toString())
        MapUtils.putOpt(it, "dsp_name", adInfo.dspName.toString())
        MapUtils.putOpt(it, "dsp_id", adInfo.dspId.toString())
        MapUtils.putOpt(it, "ad_type", getAdType(adInfo.adFormat))
        adInfo.waterfall?.also { waterfallInfo ->
            val waterfall = JSONObject().apply {
                putOpt("name", waterfallInfo.name)
                putOpt("test_name", waterfallInfo.testName)
                putOpt("latency_millis", waterfallInfo.latencyMillis.toString())
                putOpt("network_response_infos", JSONArray().apply {
                    for (response in waterfallInfo.networkResponses) {
                        put(JSONObject().apply {
                            putOpt("ad_load_state", response.adLoadState)
                            putOpt("credentials", response.credentials)
                            putOpt("is_bidding", response.isBidding)
                            putOpt("latency_millis", response.latencyMillis)
                            putOpt("mediated_network", JSONObject().apply {
                                val mediatedNetwork = response.mediatedNetwork
                                putOpt("name", mediatedNetwork.name)
                                putOpt("adapter_class_name", mediatedNetwork.adapterClassName)
                                putOpt("adapter_version", mediatedNetwork.adapterVersion)
                                putOpt("sdk_version", mediatedNetwork.sdkVersion)
                            })
                        })
                    }
                })
            }
            MapUtils.putOpt(it, "waterfall", waterfall.toString())
        }
    }

    @JvmStatic
    fun adInfoToRevenueMap(adInfo: AdInfo): HashMap<String, Any?> = HashMap<String, Any?>().apply {
        MapUtils.putOpt(this, "max_ad_unit_id", adInfo.adUnitId)
        MapUtils.putOpt(this, "ad_format", adInfo.adFormat)
        MapUtils.putOpt(this, "network_placement", adInfo.networkPlacement)
        MapUtils.putOpt(this, "placement", adInfo.placement)
        MapUtils.putOpt(this, "creative_id", adInfo.creativeId)
        MapUtils.putOpt(this, "revenue_precision", adInfo.revenuePrecision)
        MapUtils.putOpt(this, "ad_type", getAdType(adInfo.adFormat))
    }

    @JvmStatic
    fun toCommunicatorMap(bundle: Bundle): HashMap<String, Any?> {
        return HashMap<String, Any?>().apply {
            MapUtils.putOpt(this, "id", bundle.getString("id", ""))
            MapUtils.putOpt(this, "creative_id", bundle.getString("creative_id", ""))
            MapUtils.putOpt(this, "max_ad_unit_id", bundle.getString("max_ad_unit_id", ""))
            MapUtils.putOpt(this, "third_party_ad_placement_id", bundle.getString("third_party_ad_placement_id", ""))
            MapUtils.putOpt(this, "network_placement", bundle.getString("network_placement", ""))
            MapUtils.putOpt(this, "ad_format", bundle.getString("ad_format", ""))
            MapUtils.putOpt(this, "revenue_event", bundle.getString("revenue_event", ""))
            MapUtils.putOpt(this, "revenue_precision", bundle.getString("precision", ""))
            MapUtils.putOpt(this, "revenue_country_code", bundle.getString("country_code", ""))
            MapUtils.putOpt(this, "custom_sdk_network_name", bundle.getString("custom_sdk_network_name", ""))
            MapUtils.putOpt(this, "video_view", bundle.getString("video_view", ""))
            MapUtils.putOpt(this, "user_segment", bundle.getString("user_segment", ""))
            MapUtils.putOpt(this, "ad_type", getAdType(bundle.getString("ad_format", "")))
        }
    }

    /**
     * Compares the whole format without regard to case, so "rewarded" gives rewarded_video and
     * "inter" gives interstitial, while null, "BANNER" or any longer name containing these words
     * gives other.
     */
    private fun getAdType(adFormat: String?): String = when {
        "REWARDED".equals(adFormat, true) -> "rewarded_video"
        "INTER".equals(adFormat, true) -> "interstitial"
        else -> "other"
    }

    @JvmStatic
    fun onAdLoaded(adInfo: String) {
        try {
            val info = AdInfo(JSONObject(adInfo))
            (MRGSAppLovin.getInstance() as AppLovinWrapper).base.let {
                (it as? AppLovinRevenueSubscriber)?.onAdLoaded(info)
            }
        } catch (t: Throwable) {
            MRGSLog.error("MRGSAppLovinUnity#onAdLoad failed, cause: $t")
        }
    }

    @JvmStatic
    fun onAdRevenuePaid(adInfo: String) {
        try {
            val info = AdInfo(JSONObject(adInfo))
            (MRGSAppLovin.getInstance() as AppLovinWrapper).base.let {
                (it as? AppLovinRevenueSubscriber)?.onAdRevenuePaid(info)
            }
        } catch (t: Throwable) {
            MRGSLog.error("MRGSAppLovinUnity#onAdRevenuePaid failed, cause: $t")
        }
    }

}
