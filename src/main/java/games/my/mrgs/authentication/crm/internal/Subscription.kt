/*
 * Pairs a CRM network with the time its subscription began, as MRGSCRMSubscription.
 */
package games.my.mrgs.authentication.crm.internal

import games.my.mrgs.authentication.crm.MRGSCRMNetwork
import games.my.mrgs.authentication.crm.MRGSCRMSubscription

data class Subscription(
    override val network: MRGSCRMNetwork,
    override val subscribedAt: Long
) : MRGSCRMSubscription
