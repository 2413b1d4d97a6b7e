/*
 * Tests that HistoryManager keeps seen rollers and campaigns in HistoryStorage, with time taken
 * from a supplied clock in seconds. A second manager over the same storage stands for an app
 * restart. At exactly seven days the roller is no longer sent, while the campaign, saved an hour
 * later, is sent with its save time.
 */
package games.my.mrgs.showcase.internal.history;

import static org.junit.Assert.assertEquals;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.showcase.internal.data.Campaign;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoryManagerTest {

    @Test
    public void seenItemsAreKeptAcrossRestartsForSevenDays() throws Exception {
        HistoryStorage storage = new HistoryStorage(RuntimeEnvironment.getApplication());
        // A one-element array lets the clock lambda see the test move time forward.
        int[] now = {1_000_000};
        HistoryManager history = new HistoryManager(storage, () -> now[0]);
        history.saveRoller("7");
        now[0] += 3600;
        history.saveCampaign(new Campaign(new JSONObject().put("id", "101").put("link", "https://games.example.com/racer")
                .put("recipient_id", 11).put("creative_file", "racer.png").put("creative_file_hash", "0123")));

        now[0] = 1_000_000 + 7 * 24 * 3600; // the roller is seven days old, the campaign an hour less
        // New manager, same storage, same clock: only persisted history can show up here.
        MRGSMap sent = WatchHistory.from(new HistoryManager(storage, () -> now[0]).getShowedAdverts()).toMRGSMap();

        // Saved at 1_000_000 and read at 1_000_000 + 604_800, the roller is exactly seven days old
        // and is excluded.
        assertEquals(List.of(), sent.get("rollers"));
        List<?> campaigns = (List<?>) sent.get("campaigns");
        assertEquals(1, campaigns.size());
        // view_time is the save time, 1_000_000 + 3600.
        assertEquals(new MRGSMap("campaign_id", "101").addObject("campaign_type", "static").addObject("view_time", 1_003_600), campaigns.get(0));
    }
}
