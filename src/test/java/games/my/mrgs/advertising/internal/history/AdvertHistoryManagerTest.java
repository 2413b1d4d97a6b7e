/*
 * Checks that AdvertHistoryManager keeps shown campaigns in AdvertHistoryStorage for seven days of
 * the clock it is given. The clock lambda reads a one-element array, so advancing now[0] moves the
 * manager's time. A second manager built on new storage reads back what the first one saved.
 */
package games.my.mrgs.advertising.internal.history;

import static org.junit.Assert.assertEquals;

import games.my.mrgs.advertising.internal.MRGSAdvertisingCampaign;
import games.my.mrgs.utils.MRGSJson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdvertHistoryManagerTest {

    /** A shown campaign stays in the stored history for 7 days of server time, then drops out. */
    @Test
    public void shownCampaignsAreKeptSevenDays() {
        // Campaign 1 is saved at 1,000,000 s and campaign 2 at 1,518,400 s; the clock then reaches
        // 1,604,800 s. That makes campaign 1 exactly 604,800 s (7 days) old, and it is expected to
        // drop out.
        int[] now = {1_000_000};
        AdvertHistoryManager manager = new AdvertHistoryManager(new AdvertHistoryStorage(RuntimeEnvironment.getApplication()), () -> now[0]);
        manager.saveCampaign(campaign("{\"id\":\"1\",\"type\":\"static\"}"));
        now[0] += 6 * 24 * 3600;
        manager.saveCampaign(campaign("{\"id\":\"2\",\"type\":\"playable\"}"));
        now[0] += 24 * 3600;

        AdvertHistoryManager restored = new AdvertHistoryManager(new AdvertHistoryStorage(RuntimeEnvironment.getApplication()), () -> now[0]);

        List<AdvertHistoryItem> kept = restored.getShowedAdverts();
        assertEquals(1, kept.size());
        assertEquals("2", kept.get(0).campaignId);
        // The playable campaign is stored with the VIDEO history type.
        assertEquals(AdvertHistoryItem.CampaignType.VIDEO, kept.get(0).campaignType);
        assertEquals(1_000_000 + 6 * 24 * 3600, kept.get(0).viewTimeSeconds);
    }

    private static MRGSAdvertisingCampaign campaign(String json) {
        return MRGSAdvertisingCampaign.fromMRGSMap(MRGSJson.mapWithString(json));
    }
}
