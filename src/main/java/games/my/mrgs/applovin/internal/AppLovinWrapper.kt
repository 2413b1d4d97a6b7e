package games.my.mrgs.applovin.internal

import games.my.mrgs.applovin.MRGSAppLovin

/**
 * MRGSAppLovin until the module starts: keeps the paid-revenue choice and hands it to the revenue
 * subscriber (base) the module installs.
 */
open class AppLovinWrapper : MRGSAppLovin() {

    @Volatile
    private var paidRevenueEnabled = false

    @Volatile
    var base: MRGSAppLovin? = null
        set(value) {
            field = value
            value?.enablePaidRevenueListener(paidRevenueEnabled)
        }

    override fun enablePaidRevenueListener(enable: Boolean) {
        paidRevenueEnabled = enable
        base?.enablePaidRevenueListener(enable)
    }
}
