/*
 * Hides one store behind an availability check and a country code query.
 */
package games.my.mrgs.internal.store

internal interface Store {
    val id: StoreId
    val lasKnownCountryCode: String?

    suspend fun isAvailable(): Boolean
    suspend fun getCountryCode(): String?
}
