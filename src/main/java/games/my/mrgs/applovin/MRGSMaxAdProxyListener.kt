/*
 * Declares a MAX ad listener whose only default method, onAdLoaded, wraps the loaded ad in AdInfo
 * and hands it to the AppLovinRevenueSubscriber held by the MRGSAppLovin singleton. Implementers
 * supply every other callback.
 */
package games.my.mrgs.applovin

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import games.my.mrgs.MRGSLog
import games.my.mrgs.applovin.internal.AdInfo
import games.my.mrgs.applovin.internal.AppLovinWrapper
import games.my.mrgs.applovin.internal.AppLovinRevenueSubscriber

interface MRGSMaxAdProxyListener : MaxAdListener {

    override fun onAdClicked(ad: MaxAd)

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError)

    override fun onAdDisplayed(ad: MaxAd)

    override fun onAdHidden(ad: MaxAd)

    override fun onAdLoadFailed(adUnitId: String, error: MaxError)

    /**
     * Any failure while forwarding, including the cast below, is logged and swallowed, so the
     * implementer's ad flow is not interrupted.
     */
    override fun onAdLoaded(maxAd: MaxAd) {
        try {
            val mrgsApplovin = MRGSAppLovin.getInstance() as AppLovinWrapper

            val adInfo = AdInfo(maxAd)

            (mrgsApplovin.base as? AppLovinRevenueSubscriber)?.onAdLoaded(adInfo)
        } catch (t: Throwable) {
            MRGSLog.error("MRGSMaxAdProxyListener#onAdLoaded failed, cause: ", t)
        }
    }
}
