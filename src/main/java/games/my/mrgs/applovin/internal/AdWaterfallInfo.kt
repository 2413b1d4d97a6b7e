/*
 * Holds a copy of a MAX waterfall, built either from the SDK object or from a JSONObject with
 * camelCase keys, with each network response wrapped in NetworkResponseInfo.
 */
package games.my.mrgs.applovin.internal

import com.applovin.mediation.MaxAdWaterfallInfo
import org.json.JSONObject

internal class AdWaterfallInfo {

    constructor(adWaterfallInfo: MaxAdWaterfallInfo) {
        name = adWaterfallInfo.name
        testName = adWaterfallInfo.testName
        latencyMillis = adWaterfallInfo.latencyMillis
        networkResponses =
            adWaterfallInfo.networkResponses.map {
                NetworkResponseInfo(
                    it
                )
            } as ArrayList<NetworkResponseInfo>
    }

    /**
     * A missing name or testName becomes an empty string and a missing latencyMillis becomes 0. A
     * missing networkResponses array makes getJSONArray throw, so the whole parse fails.
     */
    constructor(json: JSONObject) {
        name = json.optString("name")
        testName = json.optString("testName")
        latencyMillis = json.optLong("latencyMillis")

        val networkResponseInfos = json.getJSONArray("networkResponses")
        val responses = ArrayList<NetworkResponseInfo>()
        // Responses are added in array order, which keeps the waterfall sequence.
        for (i in 0 until networkResponseInfos.length()) {
            val obj = networkResponseInfos.getJSONObject(i)
            responses.add(NetworkResponseInfo(obj))
        }
        networkResponses = responses
    }

    val name: String
    val testName: String
    val latencyMillis: Long
    val networkResponses: ArrayList<NetworkResponseInfo>

    override fun toString(): String {
        return "MRGSAdWaterfallInfo(name='$name', testName='$testName', latencyMillis=$latencyMillis, networkResponseInfos=$networkResponses)"
    }
}
