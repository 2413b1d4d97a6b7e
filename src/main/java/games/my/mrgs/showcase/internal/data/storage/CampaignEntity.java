/*
 * Keeps a campaign's id and recipient id as an immutable value that can be built from a Campaign
 * or from a JSON object, and written back as JSON under the keys "id" and "recipient_id". Equality
 * and hash code use both fields, so a set of these entities keeps only one entity per (id,
 * recipient id) pair.
 */
package games.my.mrgs.showcase.internal.data.storage;

import games.my.mrgs.showcase.internal.data.Campaign;

import org.json.JSONException;
import org.json.JSONObject;

public final class CampaignEntity {

    private final String id;
    private final int recipientId;

    private CampaignEntity(Campaign c) {
        id = c.getId();
        recipientId = c.getRecipientId();
    }

    /**
     * getString and getInt throw JSONException when a key is missing or cannot be converted, so a
     * partial JSON object never produces an entity.
     */
    private CampaignEntity(JSONObject source) throws JSONException {
        id = source.getString("id");
        recipientId = source.getInt("recipient_id");
    }

    public static CampaignEntity fromCampaign(Campaign c) {
        return new CampaignEntity(c);
    }

    public static CampaignEntity fromJson(JSONObject source) throws JSONException {
        return new CampaignEntity(source);
    }

    public String getId() {
        return id;
    }

    public int getRecipientId() {
        return recipientId;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("recipient_id", recipientId);
        return json;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CampaignEntity that = (CampaignEntity) o;
        // Both fields must match; for example ("a", 1) and ("a", 2) are different entities.
        return recipientId == that.recipientId && id.equals(that.id);
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, so equal entities always hash alike.
        int result = id.hashCode();
        result = 31 * result + recipientId;
        return result;
    }
}
