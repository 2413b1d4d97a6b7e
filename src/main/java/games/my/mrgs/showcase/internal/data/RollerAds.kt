/*
 * RollerAds groups campaigns under one id. From server JSON it keeps the original object for
 * toJson and skips any campaign that fails to parse; from a stored entity it rebuilds each
 * campaign from its entity and keeps an empty JSON object. Reads get a copy of the list, while
 * removeCampaign changes the stored list.
 */
package games.my.mrgs.showcase.internal.data

import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.utils.requireNotEmpty
import games.my.mrgs.showcase.internal.data.storage.RollerAdsEntity
import org.json.JSONObject

private val TAG = RollerAds::class.java.simpleName

internal class RollerAds {
    private val campaignList = mutableListOf<Campaign>()
    val id: String

    /**
     * A new list on each read, so callers cannot change campaignList and later removals do not
     * affect an earlier snapshot.
     */
    val campaigns: List<Campaign>
        get() = ArrayList(campaignList)

    val campaignsSize: Int
        get() = campaignList.size

    private val originalJson: JSONObject

    constructor(entity: RollerAdsEntity) {
        id = entity.id
        originalJson = JSONObject()

        for (entityCampaign in entity.campaigns) {
            campaignList.add(Campaign(entityCampaign))
        }
    }

    constructor(json: JSONObject) {
        id = json.getString("id").requireNotEmpty { "id cannot be null or empty" }
        originalJson = json

        // A missing or non-array campaigns value leaves the list empty.
        json.optJSONArray("campaigns")?.also {
            for (i in 0 until it.length()) {
                // A bad entry, such as one without a link, is logged and skipped, so campaignsSize
                // can be smaller than the array length.
                try {
                    campaignList.add(Campaign(it.getJSONObject(i)))
                } catch (ex: Exception) {
                    MRGSLog.error("$TAG couldn't parse campaign, cause: ", ex)
                }
            }
        }
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside the list; later campaigns move down
     * one index.
     */
    fun removeCampaign(index: Int): Campaign {
        return campaignList.removeAt(index)
    }

    /**
     * Returns the stored object itself, not a copy, and an empty object for an instance built from
     * an entity.
     */
    fun toJson() = originalJson
}
