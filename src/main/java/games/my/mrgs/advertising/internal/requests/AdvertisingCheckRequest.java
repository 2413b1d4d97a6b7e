package games.my.mrgs.advertising.internal.requests;

import games.my.mrgs.advertising.internal.history.WatchHistory;
import games.my.mrgs.internal.MRGSRequest;

import java.util.Map;

/**
 * Asks the back end for a cross-promo campaign (action iuas_check_campaign). SENDING_PARAMS keep
 * cross_promo and the index of the asking advert, which the module reads back with the answer.
 */
public class AdvertisingCheckRequest extends MRGSRequest {

    private AdvertisingCheckRequest() {
        super("iuas_check_campaign");
        sendingParams.put("cross_promo", 1);
        post.put("cross_promo", 1);
    }

    public static class Builder {
        private final AdvertisingCheckRequest request = new AdvertisingCheckRequest();

        public Builder addAdvertisingId(int id) {
            request.sendingParams.put("advertisingid", id);
            return this;
        }

        public Builder enablePlayableAds(boolean enabled) {
            request.post.put("playable_enabled", enabled);
            return this;
        }

        public Builder setUserAgent(String userAgent) {
            request.post.put("user_agent", userAgent);
            return this;
        }

        public Builder checkOnlyVideo(boolean onlyVideo) {
            request.post.put("only_video", onlyVideo);
            return this;
        }

        /** history may be null: nothing was shown in the last 7 days. */
        public Builder setWatchHistory(WatchHistory history) {
            if (history != null) {
                request.post.put("history", history.toMRGSMap());
            }
            return this;
        }

        public Builder setPortraitOrientation(boolean portrait) {
            request.post.put("portrait", portrait);
            return this;
        }

        public Builder setAdsSettings(Map adsSettings) {
            if (adsSettings != null) {
                request.post.put("ads_settings", adsSettings);
            }
            return this;
        }

        public AdvertisingCheckRequest build() {
            return request;
        }
    }
}
