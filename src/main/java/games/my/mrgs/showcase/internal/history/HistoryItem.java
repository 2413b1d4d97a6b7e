/*
 * A seen roller or campaign, converted to and from the MRGSMap form that the watch history stores.
 * fromMRGSMap reverses toMRGSMap, with the type stored as its enum name.
 */
package games.my.mrgs.showcase.internal.history;

import games.my.mrgs.MRGSMap;

/**
 * One seen roller or campaign and when it was seen (seconds). Stored as
 * {"campaign_id", "campaign_type", "view_time"}.
 */
class HistoryItem {

    enum CampaignType {
        ROLLER,
        STATIC
    }

    final String campaignId;
    final CampaignType campaignType;
    final int viewTimeSeconds;

    private HistoryItem(String campaignId, CampaignType campaignType, int viewTimeSeconds) {
        this.campaignId = campaignId;
        this.campaignType = campaignType;
        this.viewTimeSeconds = viewTimeSeconds;
    }

    static HistoryItem create(String campaignId, CampaignType campaignType, Integer viewTimeSeconds) {
        // viewTimeSeconds is unboxed here, so a null Integer throws NullPointerException.
        return new HistoryItem(campaignId, campaignType, viewTimeSeconds);
    }

    /**
     * Throws on a malformed entry: an unknown type name makes valueOf throw
     * IllegalArgumentException, and a missing view_time throws NullPointerException. view_time may
     * be any Number; for example, a Long 1700 from parsed JSON becomes int 1700.
     */
    static HistoryItem fromMRGSMap(MRGSMap map) {
        return new HistoryItem(String.valueOf(map.get("campaign_id")),
                CampaignType.valueOf(String.valueOf(map.get("campaign_type"))),
                ((Number) map.get("view_time")).intValue());
    }

    MRGSMap toMRGSMap() {
        return new MRGSMap("campaign_id", campaignId)
                .addObject("campaign_type", campaignType.name())
                .addObject("view_time", viewTimeSeconds);
    }
}
