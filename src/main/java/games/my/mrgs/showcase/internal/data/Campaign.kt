/*
 * Campaign holds one showcase ad campaign: its id, recipient id and link, a required main image
 * with its hash, optional image variants at widths 800, 1200, 1920 and 2400 with their hashes, and
 * an optional video with its hash. The JSON constructor reads server data and insists on the
 * required fields. The entity constructor restores only the id and recipient id and leaves every
 * content field empty or null.
 */
package games.my.mrgs.showcase.internal.data

import games.my.mrgs.internal.utils.optStringOrNull
import games.my.mrgs.internal.utils.requireNotEmpty
import games.my.mrgs.showcase.internal.data.storage.CampaignEntity
import org.json.JSONObject

internal class Campaign {
    val id: String
    val recipientId: Int
    val link: String

    val imageUrl: String
    val imageHash: String

    val imageUrl800: String?
    val imageFileHash800: String?
    val imageUrl1200: String?
    val imageFileHash1200: String?
    val imageUrl1920: String?
    val imageFileHash1920: String?
    val imageUrl2400: String?
    val imageFileHash2400: String?

    val videoUrl: String?
    val videoFileHash: String?

    private val originalJson: JSONObject

    /**
     * Builds a campaign from server JSON; org.json getString and getInt throw JSONException when a
     * key is absent, so a missing required key aborts construction, and each required string also
     * goes through requireNotEmpty.
     */
    constructor(json: JSONObject) {
        id = json.getString("id").requireNotEmpty { "id cannot be null or empty" }
        link = json.getString("link").requireNotEmpty { "link cannot be null or empty" }
        recipientId = json.getInt("recipient_id")

        imageUrl = json.getString("creative_file").requireNotEmpty { "creative file cannot be null or empty" }
        imageHash = json.getString("creative_file_hash").requireNotEmpty { "creative hash cannot be null or empty" }

        // Each size variant and the video are optional, and every URL is paired with its own hash
        // key.
        imageUrl800 = json.optStringOrNull("creative_file_800")
        imageFileHash800 = json.optStringOrNull("creative_file_hash_800")

        imageUrl1200 = json.optStringOrNull("creative_file_1200")
        imageFileHash1200 = json.optStringOrNull("creative_file_hash_1200")

        imageUrl1920 = json.optStringOrNull("creative_file_1920")
        imageFileHash1920 = json.optStringOrNull("creative_file_hash_1920")

        imageUrl2400 = json.optStringOrNull("creative_file_2400")
        imageFileHash2400 = json.optStringOrNull("creative_file_hash_2400")

        videoUrl = json.optStringOrNull("creative_video_file")
        videoFileHash = json.optStringOrNull("creative_video_file_hash")

        originalJson = json
    }

    /**
     * Restores a campaign from storage with only its identity, so link and imageUrl are empty
     * strings and all variant and video fields are null.
     */
    constructor(entity: CampaignEntity) {
        id = entity.id
        recipientId = entity.recipientId
        link = ""
        imageUrl = ""
        imageHash = ""

        imageUrl800 = null
        imageFileHash800 = null
        imageUrl1200 = null
        imageFileHash1200 = null
        imageUrl1920 = null
        imageFileHash1920 = null
        imageUrl2400 = null
        imageFileHash2400 = null

        videoUrl = null
        videoFileHash = null
        originalJson = JSONObject()
    }
}
