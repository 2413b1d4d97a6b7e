/*
 * Mirrors MRGSMaxAdProxyListener for rewarded ads. Every callback, including onUserRewarded, is
 * left to implementers except onAdLoaded, which wraps the ad in AdInfo and forwards it to the
 * singleton's AppLovinRevenueSubscriber.
 */
package games.my.mrgs.applovin

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import games.my.mrgs.MRGSLog
import games.my.mrgs.applovin.internal.AdInfo
import games.my.mrgs.applovin.internal.AppLovinWrapper
import games.my.mrgs.applovin.internal.AppLovinRevenueSubscriber

interface MRGSMaxRewardedAdProxyListener : MaxRewardedAdListener {

    override fun onAdClicked(ad: MaxAd)

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError)

    override fun onAdDisplayed(ad: MaxAd)

    override fun onAdHidden(ad: MaxAd)

    override fun onAdLoadFailed(adUnitId: String, error: MaxError)

    override fun onUserRewarded(ad: MaxAd, reward: MaxReward)

    /**
     * If base is not an AppLovinRevenueSubscriber, the safe cast yields null and the event is
     * dropped without error; thrown exceptions are only logged.
     */
    override fun onAdLoaded(maxAd: MaxAd) {
        try {
            val mrgsApplovin = MRGSAppLovin.getInstance() as AppLovinWrapper

            val adInfo = AdInfo(maxAd)

            (mrgsApplovin.base as? AppLovinRevenueSubscriber)?.onAdLoaded(adInfo)
        } catch (t: Throwable) {
            MRGSLog.error("MRGSMaxRewardedAdProxyListener#onAdLoaded failed, cause: ", t)
        }
    }
}
