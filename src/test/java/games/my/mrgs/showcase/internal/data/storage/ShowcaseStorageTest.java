/*
 * Robolectric tests of ShowcaseStorage over the "mrgs.showcase.ads" SharedPreferences. One test
 * seeds a first-version record under roller_ads_shown and expects updateStorage to make it
 * readable by roller id, with version set to 2. The other saves more rollers than the store keeps
 * and expects the oldest to be evicted.
 */
package games.my.mrgs.showcase.internal.data.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import games.my.mrgs.showcase.internal.data.RollerAds;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The shown rollers, against which new campaigns are counted. */
@RunWith(RobolectricTestRunner.class)
public class ShowcaseStorageTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void shownRollerOfTheFirstVersionIsMigrated() {
        // commit writes synchronously, so the seed is in place before the storage is created.
        context.getSharedPreferences("mrgs.showcase.ads", Context.MODE_PRIVATE).edit()
                .putString("roller_ads_shown", "{\"id\":\"7\",\"timestamp\":5,\"campaigns\":[{\"id\":\"101\",\"recipient_id\":11}]}").commit();
        ShowcaseStorage storage = new ShowcaseStorage(context);
        storage.updateStorage();

        assertEquals(11, storage.readShowedRollerAds("7").getCampaigns().get(0).getRecipientId());
        // 0 is only the default when no version key exists. The migration must leave 2.
        assertEquals(2, context.getSharedPreferences("mrgs.showcase.ads", Context.MODE_PRIVATE).getInt("version", 0));
    }

    @Test
    public void atMostTwelveShownRollersAreKeptTheOldestGoesFirst() throws Exception {
        ShowcaseStorage storage = new ShowcaseStorage(context);
        // i runs from 0 to 12 inclusive, thirteen saves, one more than the twelve kept, so r0 is
        // the one dropped.
        for (int i = 0; i <= 12; i++) {
            storage.saveShowedRollerAds(new RollerAds(new JSONObject().put("id", "r" + i)));
        }
        assertNull(storage.readShowedRollerAds("r0"));
        assertNotNull(storage.readShowedRollerAds("r1"));
        assertNotNull(storage.readShowedRollerAds("r12"));
    }
}
