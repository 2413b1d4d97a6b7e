package games.my.mrgs.showcase.internal.requests;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.showcase.internal.history.WatchHistory;

/**
 * The showcase's campaign request: action iuas_check_campaign, which the cross-promo adverts send
 * too. "showcase" in SENDING_PARAMS routes the answer to the showcase; in POST it tells the back
 * end to answer with a roller. POST also has the user agent and the watch history, if any.
 */
public class RollerAdsRequest extends MRGSRequest {

    RollerAdsRequest(String action, @Nullable WatchHistory history) {
        super(action);
        sendingParams.put("showcase", true);
        post.put("showcase", true);
        if (history != null) {
            post.put("history", history.toMRGSMap());
        }
    }

    public static MRGSMap newRequest(String userAgent, @Nullable WatchHistory history) {
        RollerAdsRequest request = new RollerAdsRequest("iuas_check_campaign", history);
        request.post.put("user_agent", userAgent);
        return request.build();
    }
}
