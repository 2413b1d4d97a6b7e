/*
 * Holds one item built from an MRGSMap by fromMRGSMap, with its title, icon, rating, user and
 * device data, and creative image URLs with hashes at widths 800, 1200, 1920 and 2400 plus a
 * default. getSuitableImageUrl picks an image by the larger application dimension.
 * getImageFileName and getImageLocalPath take the last path segment of that image's URL and join
 * it to the directory that IStorageManager gives for this item's id. The icon methods do the same
 * for the icon URL. completeLoaded starts true and is changed only through its setter.
 */
package games.my.mrgs.gc.data;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

import java.io.File;

public class GCDataItem  {

    private String itemId;              // id
    private String appIdRecipient;      // app_id_recipient
    private String title;               // title
    private String icon;                // icon
    private String iconHash;            // icon_hash
    private float rating;               // rating
    private String description;         // description
    private String bonusTitle;          // bonus_title

    /**
     * Becomes true only when the map's install value is exactly 1, and stays false when the key is
     * absent.
     */
    private boolean installed;          // install
    private String deviceId;            // deviceId
    private String userId;              // userId
    private int registerTime;           // registerTime
    private int lastActiveTime;         // lastActiveTime
    private String language;            // language

    private String creativeFile;        // creative_file
    private String creativeFile2400;    // creative_file_2400
    private String creativeFile1920;    // creative_file_1920
    private String creativeFile1200;    // creative_file_1200
    private String creativeFile800;     // creative_file_800
    private String creativeFileHash;        // creative_file_hash
    private String creativeFileHash2400;    // creative_file_hash_2400
    private String creativeFileHash1920;    // creative_file_hash_1920
    private String creativeFileHash1200;    // creative_file_hash_1200
    private String creativeFileHash800;     // creative_file_hash_800

    private int clickTime;
    private int skip_time;
    private String link;                // link

    /**
     * Defaults to true, so a freshly parsed item counts as completely loaded until
     * setCompleteLoaded(false) is called.
     */
    private boolean completeLoaded = true;

    /**
     * Returns a raw Optional that is empty only for a null map. Otherwise every value is cast
     * straight to String or Integer, so a value of another type throws ClassCastException. Keys
     * read without a default (id, title, creative_file, creative_file_hash, link) may leave their
     * fields null.
     */
    public static Optional fromMRGSMap(MRGSMap map) {
        if (map != null) {

            // variables
            GCDataItem dataItem = new GCDataItem();

            // from map
            dataItem.itemId = (String) map.get("id");
            MRGSLog.vp("GCDataItem with id " + dataItem.itemId);
            // The map must hold app_id_recipient as an Integer, because a missing value is unboxed
            // for toString and throws NullPointerException.
            dataItem.appIdRecipient = ((Integer) map.get("app_id_recipient")).toString();
            dataItem.title = (String) map.get("title");
            dataItem.icon = (String) map.get("icon", "");
            dataItem.iconHash = (String) map.get("icon_hash", "");

            // The rating arrives as a string. When it is empty or missing, rating keeps its
            // default 0.0f. A non-numeric string makes Float.valueOf throw NumberFormatException.
            String ratingString = (String) map.get("rating", "");
            if(!MRGSStringUtils.isEmpty(ratingString)){
                dataItem.rating = Float.valueOf(ratingString);
            }
            dataItem.description = (String) map.get("description", "");
            dataItem.bonusTitle = (String) map.get("bonus_title", "");
            dataItem.installed = (Integer) map.get("install", 0) == 1;
            dataItem.deviceId = (String) map.get("deviceId", "");
            dataItem.userId = (String) map.get("userId", "");
            dataItem.registerTime = (Integer) map.get("registerTime", 0);
            dataItem.lastActiveTime = (Integer) map.get("lastActiveTime", 0);
            dataItem.language = (String) map.get("language", "");

            // The default creative and its hash have no fallback value. They become the
            // last-resort pair in getSuitableImageUrl.
            dataItem.creativeFile = (String) map.get("creative_file");
            dataItem.creativeFileHash = (String) map.get("creative_file_hash");
            // Each sized variant is assigned only when its key exists, so an absent size leaves
            // the field null, and getSuitableImageUrl skips that tier.
            if(map.containsKey("creative_file_800")){
                dataItem.creativeFile800 = (String) map.get("creative_file_800");
            }
            if(map.containsKey("creative_file_hash_800")){
                dataItem.creativeFileHash800 = (String) map.get("creative_file_hash_800");
            }
            if(map.containsKey("creative_file_1200")){
                dataItem.creativeFile1200 = (String) map.get("creative_file_1200");
            }
            if(map.containsKey("creative_file_hash_1200")){
                dataItem.creativeFileHash1200 = (String) map.get("creative_file_hash_1200");
            }
            if(map.containsKey("creative_file_1920")){
                dataItem.creativeFile1920 = (String) map.get("creative_file_1920");
            }
            if(map.containsKey("creative_file_hash_1920")){
                dataItem.creativeFileHash1920 = (String) map.get("creative_file_hash_1920");
            }
            if(map.containsKey("creative_file_2400")){
                dataItem.creativeFile2400 = (String) map.get("creative_file_2400");
            }
            if(map.containsKey("creative_file_hash_2400")){
                dataItem.creativeFileHash2400 = (String) map.get("creative_file_hash_2400");
            }
            dataItem.link = (String) map.get("link");

            return Optional.of(dataItem);
        }
        return Optional.empty();
    }

    public String getId() {
        return itemId;
    }

    /**
     * Uses the text after the last '/', so "a/b/c.png" gives "c.png", and a URL with no '/' is
     * returned whole. An empty URL from the chosen pair gives an empty Optional.
     */
    public Optional<String> getImageFileName(MRGSDevice mrgsDevice){
        MRGSPair<String, String> imageUrl = getSuitableImageUrl(mrgsDevice.getApplicationWidth(), mrgsDevice.getApplicationHeight());
        if(!MRGSStringUtils.isEmpty(imageUrl.first)) {
            String[] split = imageUrl.first.split("/");
            return Optional.of(split[split.length - 1]);
        }
        return Optional.empty();
    }

    public Optional<String> getIconFileName() {
        if(!MRGSStringUtils.isEmpty(icon)){
            String[] split = icon.split("/");
            return Optional.of(split[split.length - 1]);
        }
        return Optional.empty();
    }


    /**
     * The file name comes from MRGSDevice.getInstance(), not from a caller-supplied device. The
     * result lives in the storage manager's directory for this itemId.
     */
    public Optional<File> getImageLocalPath(IStorageManager storageManager) {
        File imageDir = storageManager.getCampaignsDir(itemId);
        Optional<String> fileNameOptional = getImageFileName(MRGSDevice.getInstance());
        if(!fileNameOptional.isPresent()) return Optional.empty();
        return Optional.of(new File(imageDir, fileNameOptional.get()));
    }

    public String getIconUrl() {
        return icon;
    }

    public String getIconHash() {
        return iconHash;
    }

    /**
     * Mirrors getImageLocalPath for the icon. It is empty when the icon URL is empty, which is the
     * default set by fromMRGSMap.
     */
    public Optional<File> getIconLocalPath(IStorageManager storageManager) {
        File imageDir = storageManager.getCampaignsDir(itemId);
        Optional<String> iconFileNameOptional = getIconFileName();
        if(!iconFileNameOptional.isPresent()) return Optional.empty();
        return Optional.of(new File(imageDir, iconFileNameOptional.get()));
    }

    /**
     * Uses the larger of the two dimensions, so the result is the same in portrait and landscape.
     * A tier counts only when both its URL and its hash are non-empty. Each later check overwrites
     * the earlier one, so the largest qualifying tier wins. For example, 1080x2220 gives
     * targetWidth 2220: the 800 pair, then 1200, then 1920 apply, 2400 fails, and the 1920 pair is
     * returned.
     */
    public MRGSPair<String, String> getSuitableImageUrl(int width, int height) {
        int targetWidth = width > height ? width : height;
        MRGSPair<String, String> imageUrlHash = null;

        // The 800 tier has no width threshold, so when present it is the floor for any screen
        // size.
        if(!MRGSStringUtils.isEmpty(creativeFile800) && !MRGSStringUtils.isEmpty(creativeFileHash800)){
            imageUrlHash = new MRGSPair<>(creativeFile800, creativeFileHash800);
        }
        if(targetWidth >= 1200 && !MRGSStringUtils.isEmpty(creativeFile1200) && !MRGSStringUtils.isEmpty(creativeFileHash1200)){
            imageUrlHash = new MRGSPair<>(creativeFile1200, creativeFileHash1200);
        }
        if(targetWidth >= 1920 && !MRGSStringUtils.isEmpty(creativeFile1920) && !MRGSStringUtils.isEmpty(creativeFileHash1920)){
            imageUrlHash = new MRGSPair<>(creativeFile1920, creativeFileHash1920);
        }
        if(targetWidth >= 2400 && !MRGSStringUtils.isEmpty(creativeFile2400) && !MRGSStringUtils.isEmpty(creativeFileHash2400)){
            imageUrlHash = new MRGSPair<>(creativeFile2400, creativeFileHash2400);
        }

        // The default pair is used only when no sized tier qualified. Its URL or hash can be null
        // if the map lacked them.
        if(imageUrlHash == null) imageUrlHash = new MRGSPair<>(creativeFile, creativeFileHash);

        // imageUrlHash is non-null here because the fallback above always assigns a pair.
        MRGSLog.vp("GCDataItem.getSuitableImagePath for width: " + targetWidth + " file: " + imageUrlHash.first + " hash: " + imageUrlHash.second);
        return imageUrlHash;
    }

    public String getBonusTitle() {
        return bonusTitle;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public float getRating() {
        return rating;
    }

    public int getRegisterTime() {
        return registerTime;
    }

    public String getLink() {
        return link;
    }

    /**
     * Returns the value parsed from the map's lastActiveTime key.
     */
    public int getLastLoginTime() {
        return lastActiveTime;
    }

    /**
     * Gives callers an empty string instead of null.
     */
    public String getUserId() {
        return userId != null ? userId : "";
    }

    /**
     * Gives callers an empty string instead of null, like getUserId.
     */
    public String getDeviceId() {
        return deviceId != null ? deviceId : "";
    }

    public boolean isCompleteLoaded() {
        return completeLoaded;
    }

    public void setCompleteLoaded(boolean completeLoaded) {
        this.completeLoaded = completeLoaded;
    }

    /**
     * Logs the full field dump from toString through MRGSLog.vp.
     */
    public void print() {
        MRGSLog.vp(toString());
    }

    @Override
    public String toString() {
        // Lists every field, including clickTime and skip_time, which nothing in this class
        // assigns, so they print their default 0.
        return "GCDataItem{" +
                "itemId='" + itemId + '\'' +
                ", appIdRecipient='" + appIdRecipient + '\'' +
                ", title='" + title + '\'' +
                ", icon='" + icon + '\'' +
                ", iconHash='" + iconHash + '\'' +
                ", rating=" + rating +
                ", description='" + description + '\'' +
                ", bonusTitle='" + bonusTitle + '\'' +
                ", installed=" + installed +
                ", deviceId='" + deviceId + '\'' +
                ", userId='" + userId + '\'' +
                ", registerTime=" + registerTime +
                ", lastActiveTime=" + lastActiveTime +
                ", language='" + language + '\'' +
                ", creativeFile='" + creativeFile + '\'' +
                ", creativeFile2400='" + creativeFile2400 + '\'' +
                ", creativeFile1920='" + creativeFile1920 + '\'' +
                ", creativeFile1200='" + creativeFile1200 + '\'' +
                ", creativeFile800='" + creativeFile800 + '\'' +
                ", creativeFileHash='" + creativeFileHash + '\'' +
                ", creativeFileHash2400='" + creativeFileHash2400 + '\'' +
                ", creativeFileHash1920='" + creativeFileHash1920 + '\'' +
                ", creativeFileHash1200='" + creativeFileHash1200 + '\'' +
                ", creativeFileHash800='" + creativeFileHash800 + '\'' +
                ", clickTime=" + clickTime +
                ", skip_time=" + skip_time +
                ", link='" + link + '\'' +
                '}';
    }
}
