package games.my.mrgs.gc.requests;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSRequest;

/**
 * Statistic: the player tapped a campaign's card, with the player's ids in that game.
 */
public final class GCClickAction extends MRGSRequest {

    private GCClickAction(String campaignId, String userId, String deviceId) {
        super("gc_click");
        post.put("campaign_id", campaignId);
        post.put("userId", userId);
        post.put("deviceId", deviceId);
    }

    public static MRGSMap createRequest(String campaignId, String userId, String deviceId) {
        return new GCClickAction(campaignId, userId, deviceId).build();
    }
}
