/*
 * Holds one request as three parameter maps, for query, body and headers, and round-trips them
 * through JSON so events can be kept in storage. Subclasses create events through the protected
 * constructor, which sets the action query param; the Builder fills in the rest in place, and
 * build returns that same event. fromJson rebuilds all three maps from the stored keys.
 */
package games.my.mrgs.gdpr.internal.statistics.events;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSJson;

import java.util.Map;

public class Event {
    private final MRGSMap getParams = new MRGSMap();
    private final MRGSMap postParams = new MRGSMap();
    private final MRGSMap headerParams = new MRGSMap();

    /**
     * Used only by fromJson, which takes the action from the stored query params instead.
     */
    private Event() {
    }

    protected Event(String action) {
        getParams.addObject("action", action);
    }

    public static Event fromJson(String raw) {
        Event event = new Event();

        MRGSMap json = MRGSJson.mapWithString(raw);
        // When parsing gives null, the event comes back with empty maps, so getAction returns an
        // empty string.
        if (json != null) {
            if (json.containsKey("get_params")) {
                event.getParams.putAll((Map) json.get("get_params", new MRGSMap()));
            }
            if (json.containsKey("post_params")) {
                event.postParams.putAll((Map) json.get("post_params", new MRGSMap()));
            }
            if (json.containsKey("header_params")) {
                event.headerParams.putAll((Map) json.get("header_params", new MRGSMap()));
            }
        }
        return event;
    }

    public String getAction() {
        // Defaults to an empty string when no action is stored.
        return (String) getParams.get("action", "");
    }

    /**
     * Returns the event's own map rather than a copy, so callers such as the sender read, and
     * could change, the event itself.
     */
    public MRGSMap getGetParams() {
        return getParams;
    }

    public MRGSMap getPostParams() {
        return postParams;
    }

    public MRGSMap getHeaderParams() {
        return headerParams;
    }

    /**
     * Nests the three maps under get_params, post_params and header_params, the same keys fromJson
     * reads back.
     */
    public String toJson() {
        MRGSMap json = new MRGSMap();
        json.addObject("get_params", getParams);
        json.addObject("post_params", postParams);
        json.addObject("header_params", headerParams);

        return json.asJsonString();
    }

    @Override
    public String toString() {
        return "Event{" +
                "getParams=" + getParams +
                ", postParams=" + postParams +
                ", headerParams=" + headerParams +
                '}';
    }

    /**
     * Each setter writes straight into the wrapped event and returns this builder so calls chain;
     * build hands back that same event without copying it.
     */
    public static final class Builder {
        private final Event event;

        Builder(Event event) {
            this.event = event;
        }

        public Builder withAppId(String appId) {
            this.event.getParams.addObject("appId", appId);
            return this;
        }

        public Builder withAppName(String appName) {
            this.event.getParams.addObject("appName", appName);
            return this;
        }

        public Builder withAppVersion(String appVersion) {
            this.event.getParams.addObject("appVersion", appVersion);
            return this;
        }

        public Builder withAgreementVersion(int agreementVersion) {
            this.event.getParams.addObject("agreementVersion", agreementVersion);
            return this;
        }

        public Builder withCounty(String county) {
            this.event.getParams.addObject("country", county);
            return this;
        }

        public Builder withDialog(int dialogId) {
            this.event.getParams.addObject("dialog", dialogId);
            return this;
        }

        public Builder withHash(String hash) {
            this.event.getParams.addObject("hash", hash);
            return this;
        }

        public Builder withLanguage(String language) {
            this.event.getParams.addObject("language", language);
            return this;
        }

        public Builder withSendEmail(int sendEmail) {
            this.event.getParams.addObject("sendEmail", sendEmail);
            return this;
        }

        public Builder withTime(int time) {
            this.event.getParams.addObject("time", time);
            return this;
        }

        /**
         * IDFA and open UDID go into the POST body, not the query string.
         */
        public Builder withIdfa(String idfa) {
            this.event.postParams.addObject("idfa", idfa);
            return this;
        }

        public Builder withOpenUdid(String openUdid) {
            this.event.postParams.addObject("openUDID", openUdid);
            return this;
        }

        /**
         * The user agent is sent as the User-Agent HTTP header.
         */
        public Builder withUserAgent(String userAgent) {
            this.event.headerParams.addObject("User-Agent", userAgent);
            return this;
        }

        public Event build() {
            return event;
        }
    }
}
