/*
 * Builds the gc_campaign_complete request with the campaign id in POST; the private constructor
 * leaves createRequest as the only way to get the built map.
 */
package games.my.mrgs.gc.requests;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSRequest;

/**
 * Statistic: a campaign's card was shown.
 */
public final class GCCampaignCompleteRequest extends MRGSRequest {

    private GCCampaignCompleteRequest(String campaignId) {
        super("gc_campaign_complete");
        post.put("campaign_id", campaignId);
    }

    public static MRGSMap createRequest(String campaignId) {
        return new GCCampaignCompleteRequest(campaignId).build();
    }
}
