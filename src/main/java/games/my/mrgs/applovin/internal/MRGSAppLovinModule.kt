/*
 * Registers the AppLovin integration as an MRGS module. It reports the module's name and version
 * and, on init, installs a new AppLovinRevenueSubscriber as the base of the MRGSAppLovin
 * singleton.
 */
package games.my.mrgs.applovin.internal

import games.my.mrgs.MRGService
import games.my.mrgs.MRGServiceParams
import games.my.mrgs.applovin.MRGSAppLovin
import games.my.mrgs.internal.MRGSModule
import games.my.mrgs.internal.MRGSModules
import games.my.mrgs.internal.integration.MRGSIntegrationCheck

internal class MRGSAppLovinModule : MRGSModule {

    override fun getName(): String = MRGSModules.APPLOVIN_SOURCE.moduleName

    override fun getVersionString(): String = "6.38.4:11443"

    override fun init(mrgsService: MRGService, params: MRGServiceParams, clientParams: Map<*, *>, serverParams: Map<*, *>): Boolean {
        MRGSIntegrationCheck.getDiagnosticInfo(AppLovinDiagnosticInfo::class.java)
        val context = MRGService.getAppContext()
        (MRGSAppLovin.getInstance() as AppLovinWrapper).base = AppLovinRevenueSubscriber(context)
        return true
    }

}
