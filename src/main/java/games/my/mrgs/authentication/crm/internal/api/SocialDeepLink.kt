/*
 * Parsed deep-link response: the link, its expiry and the subscription flag.
 */
package games.my.mrgs.authentication.crm.internal.api

data class SocialDeepLink(
    val url: String,
    val expiresAt: Long,
    val subscribed: Boolean,
)
