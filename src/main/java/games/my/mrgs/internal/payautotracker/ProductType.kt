/*
 * Billing product kinds with their string keys; GoogleApi treats SUBS as a subscription.
 */
package games.my.mrgs.internal.payautotracker

internal enum class ProductType(val key: String) {
    INAPP("inapp"),
    SUBS("subs")
}
