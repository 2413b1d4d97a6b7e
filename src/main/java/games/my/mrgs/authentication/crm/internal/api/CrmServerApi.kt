/*
 * Contract for CRM server calls that fetch a user's subscriptions and create social deep links.
 */
package games.my.mrgs.authentication.crm.internal.api

interface CrmServerApi {

    suspend fun getSubscriptions(userId: String, lang: String, sezamUserId: String?): List<NetworkSubscription>

    suspend fun createSocialDeepLink(params: SocialDeepLinkRequest): SocialDeepLink
}
