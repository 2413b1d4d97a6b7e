/*
 * Stores the name and adapter details of a mediated network, built either from the SDK object or
 * from JSON with camelCase keys. Both constructors leave every field non-null: SDK nulls are
 * replaced by empty strings, and absent JSON keys read as empty strings through optString.
 */
package games.my.mrgs.applovin.internal

import com.applovin.mediation.MaxMediatedNetworkInfo
import org.json.JSONObject

internal class MediatedNetworkInfo {

    constructor(network: MaxMediatedNetworkInfo) {
        name = network.name ?: ""
        adapterClassName = network.adapterClassName ?: ""
        adapterVersion = network.adapterVersion ?: ""
        sdkVersion = network.sdkVersion ?: ""
    }

    constructor(json: JSONObject) {
        name = json.optString("name")
        adapterClassName = json.optString("adapterClassName")
        adapterVersion = json.optString("adapterVersion")
        sdkVersion = json.optString("sdkVersion")
    }

    val name: String
    val adapterClassName: String
    val adapterVersion: String
    val sdkVersion: String

    override fun toString(): String {
        return "MRGSMediatedNetworkInfo(" +
                "name=$name, " +
                "adapterClassName=$adapterClassName, " +
                "adapterVersion=$adapterVersion, " +
                "sdkVersion=$sdkVersion)"
    }
}
