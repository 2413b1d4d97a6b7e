package games.my.mrgs.showcase.internal.requests;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.showcase.internal.history.WatchHistory;

/** Asks for one given roller (action iuas_test_campaign, POST roller_id), for testing a campaign. */
public final class RollerAdsTestRequest {

    private RollerAdsTestRequest() {
    }

    public static MRGSMap newRequest(int rollerId, @Nullable WatchHistory history) {
        MRGSMap request = new RollerAdsRequest("iuas_test_campaign", history).build();
        ((MRGSMap) request.get("POST")).put("roller_id", rollerId);
        return request;
    }
}
