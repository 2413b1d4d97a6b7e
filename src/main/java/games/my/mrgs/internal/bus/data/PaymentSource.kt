/*
 * Store a purchase came from, with its lowercase string key.
 */
package games.my.mrgs.internal.bus.data

import androidx.annotation.Keep

@Keep
enum class PaymentSource(val source: String) {
    GOOGLE("google")
}
