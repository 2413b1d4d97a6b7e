/*
 * Lists known stores with their platform, which requestCountryCode matches against.
 */
package games.my.mrgs.internal.store

import games.my.mrgs.MRGSPlatform

enum class StoreId(private val id:String, val targetPlatform: MRGSPlatform) {
    GOOGLE_PLAY_STORE("googlePlayStore", MRGSPlatform.ANDROID)
}
