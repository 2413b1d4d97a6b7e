/*
 * Saves tracking links as one JSON array string under the key "links" in a private
 * SharedPreferences file, and reads them back. Each entry is converted on its own, so an entry
 * that fails to serialize or parse is logged and skipped and the others are kept.
 * AdTrackingLinkManager calls write while holding its list lock and calls read once when it
 * restores links.
 */
package games.my.mrgs.advertising.internal

import android.content.Context
import android.content.SharedPreferences
import games.my.mrgs.MRGSLog
import org.json.JSONArray
import org.json.JSONException

class AdTrackingLinkStorage {

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(
            "games.my.mrgs.advertising.tracking-links",
            Context.MODE_PRIVATE
        )
    }

    /**
     * Replaces the whole stored list each time. An empty list is stored as "[]". apply saves the
     * preferences asynchronously.
     */
    fun write(context: Context, links: List<AdTrackingLink>) {
        val array = JSONArray()
        links.forEach {
            try {
                array.put(it.toJson())
            } catch (e: JSONException) {
                MRGSLog.d("MRGSAdvertising(Storage) failed creation json: $e")
            }
        }
        MRGSLog.d("MRGSAdvertising(Storage) saved links: ${array.length()}")
        getPrefs(context).edit()
            .putString("links", array.toString())
            .apply()
    }

    /**
     * Returns an empty list when nothing is stored, when the value is empty, or when the array
     * cannot be parsed.
     */
    fun read(context: Context): List<AdTrackingLink> {
        val list = ArrayList<AdTrackingLink>()
        val pref = getPrefs(context)

        var jsonArray: JSONArray? = null

        val jsonString = pref.getString("links", null)
        if (!jsonString.isNullOrEmpty()) {
            try {
                jsonArray = JSONArray(jsonString)
            } catch (e: JSONException) {
                MRGSLog.d("MRGSAdvertising failed couldn't read tracking links json: $e")
            }
        }

        if (jsonArray != null && jsonArray.length() != 0) {
            for (i in 0 until jsonArray.length()) {
                // An element that is not an object or that AdTrackingLink rejects is skipped, and
                // the loop moves on.
                try {
                    val item = jsonArray.getJSONObject(i)
                    list.add(AdTrackingLink(item))
                } catch (e: JSONException) {
                    MRGSLog.d("MRGSAdvertising failed couldn't read tracking link json: $e")
                }
            }
        }

        return list
    }
}
