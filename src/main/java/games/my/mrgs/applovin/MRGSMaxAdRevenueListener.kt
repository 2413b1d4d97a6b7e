/*
 * Supplies a default onAdRevenuePaid for MAX revenue listeners that wraps the ad in AdInfo and
 * passes it to the AppLovinRevenueSubscriber set on the MRGSAppLovin singleton, logging instead of
 * throwing on failure.
 */
package games.my.mrgs.applovin

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import games.my.mrgs.MRGSLog
import games.my.mrgs.applovin.internal.AdInfo
import games.my.mrgs.applovin.internal.AppLovinWrapper
import games.my.mrgs.applovin.internal.AppLovinRevenueSubscriber

interface MRGSMaxAdRevenueListener : MaxAdRevenueListener {
    override fun onAdRevenuePaid(maxAd: MaxAd) {
        try {
            val mrgsApplovin = MRGSAppLovin.getInstance() as AppLovinWrapper

            val adInfo = AdInfo(maxAd)

            (mrgsApplovin.base as? AppLovinRevenueSubscriber)?.onAdRevenuePaid(adInfo)
        } catch (t: Throwable) {
            MRGSLog.error("MRGSMaxAdRevenueListener#onAdRevenuePaid failed, cause: ", t)
        }
    }
}
