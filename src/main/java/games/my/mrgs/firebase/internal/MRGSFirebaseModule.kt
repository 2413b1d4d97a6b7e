package games.my.mrgs.firebase.internal

import games.my.mrgs.MRGService
import games.my.mrgs.MRGServiceParams
import games.my.mrgs.firebase.MRGSFirebaseAnalytics
import games.my.mrgs.internal.MRGSModule
import games.my.mrgs.internal.MRGSModules
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.internal.firebase.FirebaseProvider

/**
 * Firebase Analytics module: validated Google purchases (the core's purchase flow) and store
 * payment checks reach Firebase as purchases; it is the SDK's FirebaseProvider for ad revenue.
 */
internal class MRGSFirebaseModule : MRGSModule, FirebaseProvider {

    override fun getName(): String = MRGSModules.FIREBASE.moduleName

    override fun getVersionString(): String = "6.38.4:11443"

    override fun init(service: MRGService, params: MRGServiceParams, paramsByClass: Map<*, *>, settings: Map<*, *>): Boolean {
        FirebaseAnalyticsKt(analytics()).initialize()
        (service as MRGServiceImpl).registerTransferManagerDelegate("payments_catappult_add", PaymentCheckHandler())
        return true
    }

    override fun logAdRevenue(adNetwork: String, adUnit: String, format: String, revenue: Double, params: Map<*, *>?) {
        analytics().logAdRevenue(adNetwork, adUnit, format, revenue, params)
    }

    private fun analytics() = MRGSFirebaseAnalytics.getInstance() as FirebaseAnalyticsImpl
}
