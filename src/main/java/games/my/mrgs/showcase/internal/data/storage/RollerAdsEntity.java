/*
 * Holds the stored form of a roller: its id, a set of campaign entities, and a timestamp in
 * milliseconds for when it was last saved to the shown history. It is built either from a live
 * RollerAds, which leaves the timestamp at 0, or from stored JSON, and toJson writes back the same
 * three keys that fromJson reads. Campaigns live in a HashSet that relies on CampaignEntity
 * equality, so merging through addCampaigns drops duplicates. The order of the written campaign
 * array follows hash order, not insertion order.
 */
package games.my.mrgs.showcase.internal.data.storage;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.showcase.internal.data.Campaign;
import games.my.mrgs.showcase.internal.data.RollerAds;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RollerAdsEntity {

    private final String id;
    private final Set<CampaignEntity> campaigns = new HashSet<>();
    private long timestamp = 0;

    private RollerAdsEntity(RollerAds roller) {
        id = roller.getId();
        for (Campaign c : roller.getCampaigns()) {
            campaigns.add(CampaignEntity.fromCampaign(c));
        }
    }

    private RollerAdsEntity(JSONObject json) throws JSONException {
        id = json.getString("id");
        // A missing timestamp reads as 0, so such a roller counts as the oldest when the storage
        // picks one to evict.
        timestamp = json.optLong("timestamp", 0);

        // The "campaigns" array is required, and its absence fails the whole roller. A single
        // malformed element is only logged and skipped, so the rest of the roller survives.
        JSONArray campaignsJsonArray = json.getJSONArray("campaigns");
        for (int i = 0; i < campaignsJsonArray.length(); i++) {
            try {
                JSONObject cJson = campaignsJsonArray.getJSONObject(i);
                campaigns.add(CampaignEntity.fromJson(cJson));
            } catch (JSONException e) {
                MRGSLog.error("RollerAdsEntity.init(json) exception", e);
            }
        }
    }

    public static RollerAdsEntity fromRollerAds(RollerAds roller) {
        return new RollerAdsEntity(roller);
    }

    public static RollerAdsEntity fromJson(JSONObject json) throws JSONException {
        return new RollerAdsEntity(json);
    }


    public String getId() {
        return id;
    }

    public List<CampaignEntity> getCampaigns() {
        // Returns a new list each call so callers cannot change the internal set; its order is
        // unspecified.
        return new ArrayList<>(campaigns);
    }

    /**
     * The raw list is expected to hold CampaignEntity values. Entries equal to existing ones are
     * ignored by the set.
     */
    public void addCampaigns(List campaigns) {
        this.campaigns.addAll(campaigns);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject jsonRoller = new JSONObject();
        jsonRoller.put("id", id);
        jsonRoller.put("timestamp", timestamp);

        JSONArray jsonCampaigns = new JSONArray();
        for(CampaignEntity c : campaigns) {
            JSONObject jsonCampaign = c.toJson();
            jsonCampaigns.put(jsonCampaign);
        }
        jsonRoller.put("campaigns", jsonCampaigns);
        return jsonRoller;
    }
}
