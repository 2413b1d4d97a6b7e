/*
 * Records one viewed campaign and converts it to and from an MRGSMap with the keys campaign_id,
 * campaign_type and view_time. In that map the type is written in lower case, and reading it back
 * upper-cases it before the enum lookup, so VIDEO travels as "video" and returns as VIDEO.
 */
package games.my.mrgs.advertising.internal.history;

import games.my.mrgs.MRGSMap;

import java.util.Locale;

/**
 * One shown advert or roller, with the server time (in seconds) it was viewed at.
 */
public class AdvertHistoryItem {

    public enum CampaignType {
        STATIC, VIDEO, ROLLER
    }

    public final String campaignId;
    public final CampaignType campaignType;
    public final int viewTimeSeconds;

    private AdvertHistoryItem(String campaignId, CampaignType campaignType, int viewTimeSeconds) {
        this.campaignId = campaignId;
        this.campaignType = campaignType;
        this.viewTimeSeconds = viewTimeSeconds;
    }

    public static AdvertHistoryItem create(String campaignId, CampaignType campaignType, int viewTimeSeconds) {
        return new AdvertHistoryItem(campaignId, campaignType, viewTimeSeconds);
    }

    /**
     * A missing campaign_id becomes the text "null". A missing or unknown campaign_type makes
     * valueOf throw IllegalArgumentException. view_time defaults to 0 and may be any Number, which
     * is narrowed with intValue.
     */
    public static AdvertHistoryItem fromMRGSMap(MRGSMap map) {
        return new AdvertHistoryItem(
                String.valueOf(map.get("campaign_id")),
                CampaignType.valueOf(String.valueOf(map.get("campaign_type")).toUpperCase(Locale.ROOT)),
                ((Number) map.get("view_time", 0)).intValue());
    }

    public MRGSMap toMRGSMap() {
        MRGSMap map = new MRGSMap();
        map.put("campaign_id", campaignId);
        // Locale.ROOT keeps the case mapping independent of the device language; the Turkish
        // locale, for example, would change the letter i.
        map.put("campaign_type", campaignType.name().toLowerCase(Locale.ROOT));
        map.put("view_time", viewTimeSeconds);
        return map;
    }
}
