package games.my.mrgs.internal.firebase

/** Provides Firebase analytics ad revenue logging. **/
interface FirebaseProvider {
    /**
     * Logs one ad revenue event with its network, unit, format, amount and extra params.
     */
    fun logAdRevenue(
        adNetwork: String,
        adUnit: String,
        format: String,
        revenue: Double,
        params: Map<*, *>?
    )
}
