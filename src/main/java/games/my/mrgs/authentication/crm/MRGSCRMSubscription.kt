package games.my.mrgs.authentication.crm

/** A confirmed subscription: the channel and when (Unix seconds). */
interface MRGSCRMSubscription {
    val network: MRGSCRMNetwork
    val subscribedAt: Long
}
