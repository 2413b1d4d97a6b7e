/*
 * One subscription parsed from the server, with its network and subscription timestamp.
 */
package games.my.mrgs.authentication.crm.internal.api

import games.my.mrgs.authentication.crm.MRGSCRMNetwork

data class NetworkSubscription(val network: MRGSCRMNetwork, val subscribedAt: Long)
