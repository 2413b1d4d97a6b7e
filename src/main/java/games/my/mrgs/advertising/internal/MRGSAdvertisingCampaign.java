/*
 * Wraps one campaign map once fromMRGSMap has checked it for an id and a known content type, and
 * these two stay fixed from then on. Every other getter reads the stored map on each call, so
 * later changes to that map show through. Text fields give the value's toString or null. Numeric
 * fields read 0 when they are absent or not a Number.
 */
package games.my.mrgs.advertising.internal;

import games.my.mrgs.MRGSMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One cross-promo campaign as the back end sends it under "response" of iuas_check_campaign. It
 * keeps the map it was read from, so toMRGSMap gives it back for the ad screens to read again.
 */
public class MRGSAdvertisingCampaign {

    /**
     * Matched against the map's "type" after upper-casing, so "video" or "Video" both give VIDEO.
     */
    public enum ContentType {
        VIDEO, STATIC, PLAYABLE
    }

    private final MRGSMap map;
    private final String id;
    private final ContentType type;

    private MRGSAdvertisingCampaign(MRGSMap map, String id, ContentType type) {
        this.map = map;
        this.id = id;
        this.type = type;
    }

    /**
     * Null for a null map, one without an id, or one of an unknown type.
     */
    public static MRGSAdvertisingCampaign fromMRGSMap(MRGSMap map) {
        if (map == null || map.get("id") == null) {
            return null;
        }
        try {
            // Locale.ROOT keeps upper-casing independent of the device locale. A missing type
            // becomes the string "null", which matches no constant, so valueOf throws and the
            // catch returns null.
            ContentType type = ContentType.valueOf(String.valueOf(map.get("type")).toUpperCase(Locale.ROOT));
            // String.valueOf turns a numeric id such as 42 into "42".
            return new MRGSAdvertisingCampaign(map, String.valueOf(map.get("id")), type);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public MRGSMap toMRGSMap() {
        return map;
    }

    private String string(String key) {
        Object value = map.get(key);
        // Non-string values come back through toString, so a number 800 gives "800".
        return value != null ? value.toString() : null;
    }

    private double number(String key) {
        Object value = map.get(key);
        // A numeric string such as "5" is not a Number and reads as 0.
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    public String getId() {
        return id;
    }

    public String getBidId() {
        return string("bid_id");
    }

    public ContentType getType() {
        return type;
    }

    public String getLink() {
        return string("link");
    }

    public String getImageUrl() {
        return string("creative_file");
    }

    public String getImageHash() {
        return string("creative_file_hash");
    }

    public String getImageUrl800() {
        return string("creative_file_800");
    }

    public String getImageFileHash800() {
        return string("creative_file_hash_800");
    }

    public String getImageUrl1200() {
        return string("creative_file_1200");
    }

    public String getImageFileHash1200() {
        return string("creative_file_hash_1200");
    }

    public String getImageUrl1920() {
        return string("creative_file_1920");
    }

    public String getImageFileHash1920() {
        return string("creative_file_hash_1920");
    }

    public String getImageUrl2400() {
        return string("creative_file_2400");
    }

    public String getImageFileHash2400() {
        return string("creative_file_hash_2400");
    }

    public String getVideoUrl() {
        return string("creative_video_file");
    }

    public String getVideoHash() {
        return string("creative_video_file_hash");
    }

    public String getPlayableUrl() {
        return string("playable_file");
    }

    public String getPlayableHash() {
        return string("playable_file_hash");
    }

    public boolean isCheckHashDisabled() {
        // Accepts a nonzero number such as 1, or Boolean true. The string "true" reads as false.
        return number("check_hash_disabled") != 0 || Boolean.TRUE.equals(map.get("check_hash_disabled"));
    }

    /** Never null. */
    public List<String> getImpressionLinks() {
        List<String> links = new ArrayList<>();
        Object value = map.get("impression_links");
        // Any value other than a List yields an empty result, and null entries are skipped. The
        // list is built anew on each call, so changing it leaves the map untouched.
        if (value instanceof List) {
            for (Object link : (List<?>) value) {
                if (link != null) {
                    links.add(link.toString());
                }
            }
        }
        return links;
    }

    public int getSkipSeconds() {
        // The cast truncates, so 4.9 seconds becomes 4.
        return (int) number("skip_seconds");
    }

    /** The share of the skip time after which the show is counted, 0 to 1. */
    public double getSendTime() {
        return number("send_time");
    }

    public int getClickInSeconds() {
        // Truncated the same way, and an absent value means 0.
        return (int) number("click_in_seconds");
    }

    public String getCompanionClickThrough() {
        return string("companion_click_through");
    }
}
