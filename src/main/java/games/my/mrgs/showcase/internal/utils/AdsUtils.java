package games.my.mrgs.showcase.internal.utils;

import android.content.Context;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.showcase.internal.data.Campaign;
import games.my.mrgs.showcase.internal.data.SuitableImage;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.File;
import java.util.Locale;

/**
 * Where the showcase keeps its files: one folder per campaign under the showcase's cache folder,
 * holding its low and high quality images, its video and the video's ".md5".
 */
public final class AdsUtils {

    public enum QUALITY {
        LOW,
        HIGH
    }

    private AdsUtils() {
    }

    /** The showcase's own folder in the app cache; clearCache deletes it whole. */
    public static File getCacheDir(Context context) {
        return new File(context.getCacheDir(), "mrgs_showcase");
    }

    public static boolean isValid(Campaign campaign, QUALITY quality) {
        return getImageName(campaign, quality) != null;
    }

    /**
     * The file name of the image of this quality: the URL's last path segment after the quality,
     * e.g. "low_banner_800.png". Null when the URL has none.
     */
    @Nullable
    public static String getImageName(Campaign campaign, QUALITY quality) {
        String name = fileName(getSuitableImage(campaign, quality).url);
        return name == null ? null : quality.name().toLowerCase(Locale.ROOT) + "_" + name;
    }

    /**
     * LOW: the 800 px image. HIGH: the largest of the 800, 1200, 1920 and 2400 px images that the
     * screen's larger side reaches (800 whatever the screen). Either falls back to the campaign's
     * main image when there is no such variant.
     */
    public static SuitableImage getSuitableImage(Campaign campaign, QUALITY quality) {
        MRGSDevice device = MRGSDevice.getInstance();
        int maxDim = quality == QUALITY.LOW ? 0 : Math.max(device.getApplicationWidth(), device.getApplicationHeight());
        String[] urls = {campaign.getImageUrl800(), campaign.getImageUrl1200(), campaign.getImageUrl1920(), campaign.getImageUrl2400()};
        String[] hashes = {campaign.getImageFileHash800(), campaign.getImageFileHash1200(), campaign.getImageFileHash1920(), campaign.getImageFileHash2400()};
        int[] sizes = {0, 1200, 1920, 2400};
        SuitableImage image = null;
        for (int i = 0; i < urls.length; i++) {
            if (MRGSStringUtils.isNotEmpty(urls[i]) && maxDim >= sizes[i]) {
                image = new SuitableImage(urls[i], hashes[i]);
            }
        }
        return image != null ? image : new SuitableImage(campaign.getImageUrl(), campaign.getImageHash());
    }

    @Nullable
    public static String getVideoName(Campaign campaign) {
        return fileName(campaign.getVideoUrl());
    }

    public static String getCampaignFolder(Campaign campaign, File cacheDir) {
        return new File(cacheDir, campaign.getId()).getPath();
    }

    @Nullable
    public static File getImageFile(Campaign campaign, File cacheDir, QUALITY quality) {
        String name = getImageName(campaign, quality);
        return name == null ? null : new File(getCampaignFolder(campaign, cacheDir), name);
    }

    @Nullable
    public static File getVideoFile(Campaign campaign, File cacheDir) {
        String name = getVideoName(campaign);
        return name == null ? null : new File(getCampaignFolder(campaign, cacheDir), name);
    }

    /** The hash the file loader saved beside the video: "<video>.md5". */
    @Nullable
    public static File getVideoMd5File(Campaign campaign, File cacheDir) {
        File video = getVideoFile(campaign, cacheDir);
        return video == null ? null : new File(video.getPath() + ".md5");
    }

    /** The title image is asked for at the screen's width. */
    public static int getTitleImageWidth() {
        return MRGSDevice.getInstance().getScreenWidth();
    }

    /** "https://cdn/a/b.png?v=2" gives "b.png". */
    @Nullable
    private static String fileName(@Nullable String url) {
        if (MRGSStringUtils.isEmpty(url)) {
            return null;
        }
        int query = url.indexOf('?');
        String path = query < 0 ? url : url.substring(0, query);
        String name = path.substring(path.lastIndexOf('/') + 1);
        return name.isEmpty() ? null : name;
    }
}
