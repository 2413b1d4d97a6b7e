/*
 * Wraps a list of history items and turns it into a map holding a "campaigns" list and a "rollers"
 * list, both present even when empty. Campaign entries carry campaign_id, a lower-case
 * campaign_type and view_time; roller entries carry roller_id and view_time.
 */
package games.my.mrgs.advertising.internal.history;

import games.my.mrgs.MRGSMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WatchHistory {
    private List<AdvertHistoryItem> items;

    public static WatchHistory from(List<AdvertHistoryItem> list) {
        // An empty list gives null rather than a history with no items, so callers must check for
        // null.
        if (list.isEmpty()) {
            return null;
        }
        return new WatchHistory(list);
    }

    private WatchHistory(List<AdvertHistoryItem> items) {
        this.items = items;
    }

    public MRGSMap toMRGSMap() {
        List<MRGSMap> campaigns = new ArrayList<>();
        List<MRGSMap> rollers = new ArrayList<>();
        for (AdvertHistoryItem item : items) {
            MRGSMap itemMap = new MRGSMap();
            if (item.campaignType != AdvertHistoryItem.CampaignType.ROLLER) {
                itemMap.put("campaign_id", item.campaignId);
                // Locale.ROOT keeps the lower-casing independent of the device locale, so VIDEO
                // always becomes video.
                itemMap.put("campaign_type", item.campaignType.name().toLowerCase(Locale.ROOT));
                itemMap.put("view_time", item.viewTimeSeconds);

                campaigns.add(itemMap);
            }else {
                itemMap.put("roller_id", item.campaignId);
                itemMap.put("view_time", item.viewTimeSeconds);

                rollers.add(itemMap);
            }
        }

        MRGSMap historyMap = new MRGSMap();
        historyMap.put("campaigns", campaigns);
        historyMap.put("rollers", rollers);
        return historyMap;
    }
}
