/*
 * Wraps a list of HistoryItem values and turns them into an MRGSMap with separate "campaigns" and
 * "rollers" lists. Rollers become roller_id and view_time entries, while every other item becomes
 * campaign_id, a lowercase type name and view_time.
 */
package games.my.mrgs.showcase.internal.history;

import games.my.mrgs.MRGSMap;

import java.util.ArrayList;
import java.util.List;

public class WatchHistory {

    private List items;

    /**
     * An empty list yields null instead of a wrapper, so callers get null when there is no history
     * to send.
     */
    public static WatchHistory from(List items) {
        if(items.isEmpty())
            return null;
        return new WatchHistory(items);
    }

    private WatchHistory(List items) {
        this.items = items;
    }

    public MRGSMap toMRGSMap() {
        List rollers = new ArrayList();
        List campaigns = new ArrayList();

        for (HistoryItem item : (List<HistoryItem>) items) {

            MRGSMap h = new MRGSMap();
            if(item.campaignType == HistoryItem.CampaignType.ROLLER) {
                h.put("roller_id", item.campaignId);
                h.put("view_time", item.viewTimeSeconds);
                rollers.add(h);
            } else {
                h.put("campaign_id", item.campaignId);
                // The enum name is lowercased; for example STATIC becomes "static".
                h.put("campaign_type", item.campaignType.name().toLowerCase());
                h.put("view_time", item.viewTimeSeconds);
                campaigns.add(h);
            }
        }

        MRGSMap historyMap = new MRGSMap();
        historyMap.put("campaigns", campaigns);
        historyMap.put("rollers", rollers);

        return historyMap;
    }
}
