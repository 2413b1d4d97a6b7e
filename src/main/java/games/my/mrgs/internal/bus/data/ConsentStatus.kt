/*
 * Outcomes published to consent listeners through CoreDispatcher.dispatchConsentStatus.
 */
package games.my.mrgs.internal.bus.data

import androidx.annotation.Keep

@Keep
enum class ConsentStatus {
    FINISHED,
    NOT_TCF_COUNTRY,
    TIMEOUT,
    AGE_RESTRICTED
}
