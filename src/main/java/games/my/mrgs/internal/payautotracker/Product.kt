/*
 * A product that serializes itself to JSON and may throw JSONException.
 */
package games.my.mrgs.internal.payautotracker

import org.json.JSONException
import org.json.JSONObject

internal interface Product {

    @Throws(JSONException::class)
    fun toJson(): JSONObject
}
