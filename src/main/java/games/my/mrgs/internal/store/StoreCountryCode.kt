/*
 * Holds a store's country code; the private storeId still counts in equals.
 */
package games.my.mrgs.internal.store

data class StoreCountryCode(
    private val storeId: StoreId,
    val countryCode: String
)
