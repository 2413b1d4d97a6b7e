package games.my.mrgs.showcase.internal.metrics;

import games.my.mrgs.showcase.internal.data.Campaign;
import games.my.mrgs.tracker.MRGSTracker;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A campaign's events, sent through the SDK's tracker: the failure of a campaign that the
 * showcase dropped because its file could not be loaded or decoded.
 */
public final class AdsEvents {

    private final Campaign campaign;

    public AdsEvents(Campaign campaign) {
        this.campaign = campaign;
    }

    public void sendCampaignFailed(String error) {
        Map<String, String> params = new HashMap<>();
        params.put("customString1", "showcase_campaign_failed");
        try {
            params.put("customParams", new JSONObject()
                    .put("campaignId", campaign.getId())
                    .put("recipientId", campaign.getRecipientId())
                    .put("errorMessage", String.valueOf(error))
                    .toString());
        } catch (JSONException ignored) {
            // put fails only for non-finite numbers
        }
        MRGSTracker.trackEvent("showcase_campaign_failed", params);
    }
}
