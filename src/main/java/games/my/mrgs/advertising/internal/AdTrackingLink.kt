package games.my.mrgs.advertising.internal

import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

/**
 * A tracking link waiting to be sent, with the number of failed attempts so far.
 */
class AdTrackingLink(val link: String, val attempts: AtomicInteger = AtomicInteger()) {

    constructor(json: JSONObject) : this(json.getString("link"), AtomicInteger(json.optInt("attempts")))

    fun toJson(): JSONObject = JSONObject().put("link", link).put("attempts", attempts.get())
}
