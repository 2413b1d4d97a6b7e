package games.my.mrgs.advertising.internal;

import android.content.Context;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.advertising.internal.history.AdvertHistoryManager;
import games.my.mrgs.internal.MRGSTransferManager;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Sends an ad's events to the back end (action iuas_event: the campaign, the event and the
 * placement the game showed it for). The show is counted once per ad, whoever reports it first,
 * and goes into the 7-day watch history.
 */
public class CommonEventSender {

    private final MRGSAdvertisingCampaign campaign;
    private final String payload;
    private final AtomicBoolean shown = new AtomicBoolean();

    public CommonEventSender(MRGSAdvertisingCampaign campaign, String payload) {
        this.campaign = campaign;
        this.payload = payload;
    }

    public void onShow(Context context) {
        show(null);
    }

    public void onClick(Context context) {
        send("click", null);
    }

    void show(MRGSMap params) {
        if (shown.compareAndSet(false, true)) {
            AdvertHistoryManager.getInstance().saveCampaign(campaign);
            send("show", params);
        }
    }

    void send(String event, MRGSMap params) {
        MRGSMap post = new MRGSMap("event", event);
        post.put("campaign_id", campaign.getId());
        post.put("bid_id", campaign.getBidId());
        post.put("type", campaign.getType().name().toLowerCase(Locale.ROOT));
        post.put("placement", payload);
        if (params != null) {
            post.putAll(params);
        }
        MRGSMap request = new MRGSMap("GET", new MRGSMap("action", "iuas_event"));
        request.put("POST", post);
        MRGSTransferManager.addToSendingBuffer(request);
    }
}
