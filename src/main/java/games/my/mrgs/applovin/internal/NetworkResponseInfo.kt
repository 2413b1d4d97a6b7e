/*
 * Captures one network's response in a MAX waterfall, built either from the SDK object or from
 * JSON with camelCase keys, and nests the network details in MediatedNetworkInfo.
 */
package games.my.mrgs.applovin.internal

import com.applovin.mediation.MaxNetworkResponseInfo
import org.json.JSONObject

internal class NetworkResponseInfo {

    constructor(network: MaxNetworkResponseInfo) {
        // Only the enum ordinal is kept, and the JSON constructor reads the same value back as an
        // int.
        adLoadState = network.adLoadState.ordinal
        mediatedNetwork = MediatedNetworkInfo(network.mediatedNetwork)

        credentials = JSONObject()
        // Credentials are copied key by key from the Bundle into a new JSONObject.
        for (key in network.credentials.keySet()) {
            credentials.put(key, network.credentials[key])
        }

        isBidding = network.isBidding
        latencyMillis = network.latencyMillis
    }

    constructor(json: JSONObject) {
        adLoadState = json.optInt("adLoadState")
        // mediatedNetwork is required, so getJSONObject throws when it is absent, while the other
        // keys fall back to 0, false or an empty object.
        mediatedNetwork = MediatedNetworkInfo(json.getJSONObject("mediatedNetwork"))
        credentials = json.optJSONObject("credentials") ?: JSONObject()
        isBidding = json.optBoolean("isBidding")
        latencyMillis = json.optLong("latencyMillis")
    }

    val adLoadState: Int
    val mediatedNetwork: MediatedNetworkInfo
    val isBidding: Boolean
    val latencyMillis: Long
    val credentials: JSONObject

    /**
     * The string form leaves out credentials.
     */
    override fun toString(): String {
        return "MRGSNetworkResponseInfo(" +
                "adLoadState=$adLoadState, " +
                "mediatedNetwork=$mediatedNetwork, " +
                "isBidding=$isBidding, " +
                "latencyMillis=$latencyMillis)"
    }
}
