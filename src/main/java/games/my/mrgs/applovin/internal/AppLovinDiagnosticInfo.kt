package games.my.mrgs.applovin.internal

import games.my.mrgs.internal.integration.DiagnosticInfo

/** Whether AppLovin MAX revenue reached the tracker, for checkIntegration. */
internal class AppLovinDiagnosticInfo private constructor() : DiagnosticInfo() {

    @Volatile
    var adLoaded = false

    @Volatile
    var revenuePaid = false

    override fun getIntegrationResult(): String =
        "MRGSAppLovin{\n\tadLoadedRevenueTracked: $adLoaded\n\trevenuePaidTracked: $revenuePaid\n}"
}
