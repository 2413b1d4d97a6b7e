/*
 * Tracks AppLovin MAX ad-loaded and ad-revenue events through the MRGS Tracker and marks each
 * success in AppLovinDiagnosticInfo. Ad-loaded events arrive through onAdLoaded and are always
 * tracked. Paid revenue has two sources, chosen by paidRevenueEnabled: onAdRevenuePaid from the
 * listener interfaces when the flag is on, and messages on the max_revenue_events communicator
 * topic when it is off, so only one path reports revenue at a time. The subscription starts in the
 * constructor, so an instance receives messages as soon as it is created.
 */
package games.my.mrgs.applovin.internal

import android.content.Context
import com.applovin.communicator.AppLovinCommunicator
import com.applovin.communicator.AppLovinCommunicatorMessage
import com.applovin.communicator.AppLovinCommunicatorSubscriber
import games.my.mrgs.MRGSLog
import games.my.mrgs.applovin.MRGSAppLovin
import games.my.mrgs.internal.integration.MRGSIntegrationCheck
import games.my.mrgs.internal.utils.ThreadUtils
import games.my.mrgs.tracker.Tracker

internal class AppLovinRevenueSubscriber(context: Context) : MRGSAppLovin(), AppLovinCommunicatorSubscriber {

    private companion object {
        /**
         * Reports the load as an ad event in USD with the revenue from AdInfo, attaching the full
         * toMap parameters, including the waterfall.
         */
        fun trackAdLoadedRevenue(adInfo: AdInfo) {
            try {
                Tracker.getInstance().trackAdEvent(
                    "mrgs_ad_loaded_revenue_event",
                    adInfo.networkName,
                    "ApplovinMax",
                    "USD",
                    adInfo.revenue,
                    AppLovinUtils.toMap(adInfo)
                )
                (MRGSIntegrationCheck.getDiagnosticInfo(AppLovinDiagnosticInfo::class.java) as AppLovinDiagnosticInfo).adLoaded = true
            } catch (t: Throwable) {
                MRGSLog.error("MRGSAppLovin#onAdLoad failed, cause: ", t)
            }
        }

        /**
         * Uses trackAdRevenue with the smaller adInfoToRevenueMap parameter set. On error it only
         * logs, and revenuePaid stays unset.
         */
        fun trackAdRevenuePaid(adInfo: AdInfo) {
            try {
                Tracker.getInstance().trackAdRevenue(
                    adInfo.networkName,
                    "ApplovinMax",
                    "USD",
                    adInfo.revenue,
                    AppLovinUtils.adInfoToRevenueMap(adInfo)
                )
                (MRGSIntegrationCheck.getDiagnosticInfo(AppLovinDiagnosticInfo::class.java) as AppLovinDiagnosticInfo).revenuePaid = true
            } catch (t: Throwable) {
                MRGSLog.error("MRGSAppLovin#onAdRevenuePaid failed, cause: ", t)
            }
        }
    }

    /**
     * Written by enablePaidRevenueListener and read in onMessageReceived and onAdRevenuePaid,
     * which may run on other threads; volatile makes a change visible to them without locking.
     */
    @Volatile
    private var paidRevenueEnabled = false

    init {
        AppLovinCommunicator.getInstance(context).subscribe(this, "max_revenue_events")
    }

    fun onAdLoaded(adInfo: AdInfo) {
        MRGSLog.d("MRGSAppLovin#onAdLoaded: $adInfo")

        // Tracking is handed to ThreadUtils.invokeInBackground instead of running inside the ad
        // callback.
        ThreadUtils.invokeInBackground {
            trackAdLoadedRevenue(adInfo)
        }
    }

    override fun enablePaidRevenueListener(enable: Boolean) {
        MRGSLog.d("MRGSAppLovin#enablePaidRevenueListener: $enable")
        paidRevenueEnabled = enable
    }

    override fun getCommunicatorId(): String = "MRGSAppLovin"

    override fun onMessageReceived(message: AppLovinCommunicatorMessage?) {
        // Communicator revenue events are tracked only while the paid revenue listener is disabled.
        if (paidRevenueEnabled) return

        MRGSLog.d("MRGSAppLovin#onMessageReceived: $message")

        // Both the expected topic and a data bundle are required; the safe call makes a null
        // message fall through to the skip branch.
        if (message?.topic == "max_revenue_events" && message.messageData != null) {
            try {
                val messageData = message.messageData
                val networkName = messageData.getString("network_name", "")
                // Bundle.getDouble returns 0.0 when the key is absent, so a message without
                // revenue is still tracked with zero revenue.
                val revenue = messageData.getDouble("revenue")
                Tracker.getInstance().trackAdRevenue(
                    networkName,
                    "ApplovinMax",
                    "USD",
                    revenue,
                    AppLovinUtils.toCommunicatorMap(messageData)
                )
                (MRGSIntegrationCheck.getDiagnosticInfo(AppLovinDiagnosticInfo::class.java) as AppLovinDiagnosticInfo).revenuePaid = true
            } catch (t: Throwable) {
                MRGSLog.error("MRGSAppLovin#onMessageReceived failed, cause: ", t)
            }
        } else {
            MRGSLog.d("MRGSAppLovin#onMessageReceived skipped, cause data is null.")
        }
    }

    fun onAdRevenuePaid(adInfo: AdInfo) {
        // With the flag off this call is ignored, because revenue then comes from communicator
        // messages instead.
        if (paidRevenueEnabled) {
            MRGSLog.d("MRGSAppLovin#onAdRevenuePaid: $adInfo")

            ThreadUtils.invokeInBackground {
                trackAdRevenuePaid(adInfo)
            }
        }
    }
}
