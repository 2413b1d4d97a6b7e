package games.my.mrgs.gdpr.internal

import org.json.JSONObject

/** The agreement page's texts in one language, kept as the JSON of mrgsgdpr_langs.json. */
internal class Localization(val json: String) {

    constructor(json: JSONObject) : this(json.toString())

    /** Each text by its key, "language" left out. */
    fun texts(): Map<String, String> {
        val obj = JSONObject(json)
        return obj.keys().asSequence().filter { it != "language" }.associateWith { obj.getString(it) }
    }
}
