package games.my.mrgs.gc.requests;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSRequest;

/**
 * The Game Center's campaign check. It shares the action iuas_check_campaign with the adverts and
 * the showcase: "gc" in POST tells the back end it asks for the Game Center's campaigns, and "gc" in
 * SENDING_PARAMS routes the answer to the Game Center's module.
 */
public final class GCCheckCampaigns extends MRGSRequest {
    public static final String ACTION = "iuas_check_campaign";

    private GCCheckCampaigns() {
        super(ACTION);
        post.put("gc", true);
        sendingParams.put("gc", true);
    }

    public static boolean isGCRequest(MRGSMap request) {
        return request != null && request.getFromPath("SENDING_PARAMS", "gc") != null;
    }

    public static class Builder {
        private final GCCheckCampaigns request = new GCCheckCampaigns();

        /**
         * The Game Center to ask for in test mode.
         */
        public Builder setID(String id) {
            request.post.put("id", id);
            return this;
        }

        public Builder ignoreUser(boolean ignoreUser) {
            request.post.put("ignoreUser", ignoreUser);
            return this;
        }

        public Builder testMode(boolean testMode) {
            request.post.put("testMode", testMode);
            return this;
        }

        public Builder setSocial(String social) {
            request.post.put("social", social);
            return this;
        }

        public Builder setUserId(String userId) {
            request.post.put("userId", userId);
            return this;
        }

        public Builder setToken(String token) {
            request.post.put("token", token);
            return this;
        }

        /**
         * Kept with the request on the device: the transfer manager sends every request shortly
         * after it is queued.
         */
        public Builder sendNow(boolean sendNow) {
            request.sendingParams.put("sendNow", sendNow);
            return this;
        }

        public MRGSMap build() {
            return request.build();
        }
    }
}
