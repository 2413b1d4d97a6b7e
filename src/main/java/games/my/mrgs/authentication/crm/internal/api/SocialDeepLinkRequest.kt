/*
 * Input for the deep-link POST. network, userId and lang are always sent. Every other field
 * defaults to null and is left out of the JSON body when null.
 */
package games.my.mrgs.authentication.crm.internal.api

import games.my.mrgs.authentication.crm.MRGSCRMNetwork

data class SocialDeepLinkRequest(
    val network: MRGSCRMNetwork,
    val userId: String,
    val lang: String,
    val email: String? = null,
    val accessToken: String? = null,
    val country: String? = null,
    val language: String? = null,
    val platform: String? = null,
    val sessionToken: String? = null,
    val customHost: String? = null,
    val sezamUserId: String? = null,
)
