/*
 * Keeps a process-wide record of which rollers and static campaigns were shown and when, in two
 * in-memory maps keyed by id that are mirrored to a Storage. Creation loads the stored items,
 * splits them by type, and drops entries 7 days old or older. Each save replaces one item's view
 * time, prunes again through getShowedAdverts, and writes the combined list back. The public reads
 * and saves are synchronized on the instance, and the injected time Supplier must return an
 * Integer.
 */
package games.my.mrgs.showcase.internal.history;

import games.my.mrgs.MRGService;
import games.my.mrgs.showcase.internal.data.Campaign;
import games.my.mrgs.utils.optional.Supplier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HistoryManager {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile HistoryManager instance = null;

    private Map showedRollers = new HashMap();
    private Map showedCampaigns = new HashMap();

    private Storage storage;
    private Supplier currentTimeProvider;

    /**
     * Package-private so a different storage and clock can be passed in. restore must run before
     * pruning because pruning only works on the maps.
     */
    HistoryManager(Storage storage, Supplier timeProvider) {
        this.storage = storage;
        this.currentTimeProvider = timeProvider;

        restore();
        removeOutdatedHistoryItems();
    }

    private static HistoryManager create() {
        Storage historyStorage = new HistoryStorage(MRGService.getAppContext());
        Supplier time = new CurrentTimeProvider();
        return new HistoryManager(historyStorage, time);
    }

    public static HistoryManager getInstance() {
        if(instance == null) {
            synchronized (HistoryManager.class) {
                if(instance == null) {
                    instance = HistoryManager.create();
                }
            }
        }
        return instance;
    }

    private void restore() {
        List<HistoryItem> items = (List<HistoryItem>) storage.read();
        for (HistoryItem item : items) {
            if(item.campaignType == HistoryItem.CampaignType.ROLLER)
                showedRollers.put(item.campaignId, item);
            else
                showedCampaigns.put(item.campaignId, item);
        }
    }

    private void removeOutdatedHistoryItems() {

        // The cutoff is 604800 seconds: an item viewed at 1000 is dropped once the time reaches
        // 605800. Looping over copies of the values lets the maps be changed during the loop
        // without a ConcurrentModificationException.
        long currentTime = (Integer) currentTimeProvider.get();
        List rollers = new ArrayList(showedRollers.values());
        for (HistoryItem item : (List<HistoryItem>) rollers) {
            if(item.viewTimeSeconds + 7 * 24 * 60 * 60L <= currentTime) {
                showedRollers.remove(item.campaignId);
            }
        }
        List campaigns = new ArrayList(showedCampaigns.values());
        for (HistoryItem item : (List<HistoryItem>) campaigns) {
            if(item.viewTimeSeconds + 7 * 24 * 60 * 60L <= currentTime) {
                showedCampaigns.remove(item.campaignId);
            }
        }
    }

    synchronized public List getShowedAdverts() {
        removeOutdatedHistoryItems();

        // Static campaigns come first, then rollers; order within each group follows HashMap
        // iteration.
        List showedAdverts = new ArrayList(showedCampaigns.values());
        showedAdverts.addAll(this.showedRollers.values());
        return showedAdverts;
    }

    synchronized public void saveRoller(String rollerId) {
        HistoryItem item = HistoryItem.create(rollerId,
                HistoryItem.CampaignType.ROLLER,
                (Integer) currentTimeProvider.get());
        // Keeps only the latest view time per roller id.
        showedRollers.remove(rollerId);
        showedRollers.put(rollerId, item);

        // getShowedAdverts prunes first, so the list written never holds entries older than the
        // 7-day window.
        storage.write(getShowedAdverts());
    }

    synchronized public void saveCampaign(Campaign campaign) {
        saveCampaign(campaign.getId());
    }

    /**
     * Not synchronized itself; its only caller is the synchronized public overload, which already
     * holds the lock.
     */
    private void saveCampaign(String campaignId) {
        HistoryItem item = HistoryItem.create(campaignId,
                HistoryItem.CampaignType.STATIC,
                (Integer) currentTimeProvider.get());
        showedCampaigns.remove(campaignId);
        showedCampaigns.put(campaignId, item);

        storage.write(getShowedAdverts());
    }
}
