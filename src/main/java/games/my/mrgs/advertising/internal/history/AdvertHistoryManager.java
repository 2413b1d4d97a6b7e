/*
 * Keeps an in-memory record of which advertising campaigns and rollers were shown and when, keyed
 * by id and mirrored to a HistoryStorage. The constructor loads stored items and drops those older
 * than seven days (604800 seconds) by the supplied clock; getShowedAdverts prunes again before
 * returning both maps merged. saveCampaign stamps an item with the current time and writes the
 * pruned full list back, so storage holds no expired entries after a save. One process-wide
 * instance is built lazily by getInstance.
 */
package games.my.mrgs.advertising.internal.history;

import games.my.mrgs.MRGService;
import games.my.mrgs.advertising.internal.MRGSAdvertisingCampaign;
import games.my.mrgs.utils.optional.Supplier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdvertHistoryManager {
    private static final long KEEP_HISTORY_SECONDS = 604800L;
    /**
     * volatile makes the double-checked creation in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile AdvertHistoryManager instance;

    private final Map<String,AdvertHistoryItem> showedRollers = new HashMap<>();
    private final Map<String,AdvertHistoryItem> showedCampaigns = new HashMap<>();
    private final HistoryStorage storage;
    private final Supplier currentTimeProvider;

    AdvertHistoryManager(HistoryStorage storage, Supplier<Integer> provider) {
        this.storage = storage;
        this.currentTimeProvider = provider;

        restore();
        removeOutdatedHistoryItems();
    }

    private static AdvertHistoryManager create(){
        return new AdvertHistoryManager(
                new AdvertHistoryStorage(MRGService.getAppContext()),
                new CurrentTimeProvider()
        );
    }

    public static AdvertHistoryManager getInstance(){
        if(instance == null){
            synchronized (AdvertHistoryManager.class) {
                if (instance == null) {
                    instance = create();
                }
            }
        }
        return instance;
    }

    @SuppressWarnings("unchecked")
    private void restore(){
        // Items whose type isn't ROLLER go to the campaign map; for duplicate ids the later stored
        // item replaces the earlier one.
        for (AdvertHistoryItem historyItem : (List<AdvertHistoryItem>) storage.read()) {
            if (historyItem.campaignType != AdvertHistoryItem.CampaignType.ROLLER) {
                showedCampaigns.put(historyItem.campaignId, historyItem);
            }else {
                showedRollers.put(historyItem.campaignId, historyItem);
            }
        }
    }

    private void removeOutdatedHistoryItems() {
        final int now = (int) currentTimeProvider.get();
        // Iterates over a copy because removing from the map while iterating its values view would
        // throw. Example: an item viewed at 1000000 is removed once now reaches 1604800.
        for (AdvertHistoryItem historyItem : new ArrayList<>(showedRollers.values())) {
            if (historyItem.viewTimeSeconds + KEEP_HISTORY_SECONDS <= now) {
                showedRollers.remove(historyItem.campaignId);
            }
        }
        for (AdvertHistoryItem historyItem : new ArrayList<>(showedCampaigns.values())) {
            if (historyItem.viewTimeSeconds + KEEP_HISTORY_SECONDS <= now) {
                showedCampaigns.remove(historyItem.campaignId);
            }
        }
    }

    public synchronized List<AdvertHistoryItem> getShowedAdverts(){
        removeOutdatedHistoryItems();

        List<AdvertHistoryItem> result = new ArrayList<>();
        result.addAll(showedCampaigns.values());
        result.addAll(showedRollers.values());
        return result;
    }

    public synchronized void saveCampaign(MRGSAdvertisingCampaign c) {
        // Any content type other than STATIC is recorded as VIDEO; saveCampaign never records
        // rollers, which enter only through restore.
        AdvertHistoryItem.CampaignType type = c.getType() == MRGSAdvertisingCampaign.ContentType.STATIC ?
                AdvertHistoryItem.CampaignType.STATIC : AdvertHistoryItem.CampaignType.VIDEO;
        saveCampaign(c.getId(), type);
    }

    @SuppressWarnings("unchecked")
    private void saveCampaign(String id, AdvertHistoryItem.CampaignType type) {
        AdvertHistoryItem campaignItem = AdvertHistoryItem.create(
                id, type, (int) currentTimeProvider.get());

        showedCampaigns.remove(id);
        showedCampaigns.put(id, campaignItem);
        storage.write(getShowedAdverts());
    }
}
