/*
 * Static helpers that decide where campaign files live and what they are called. The cache root is
 * "piligrim" under the app cache directory, with one subdirectory per campaign named by
 * getUniqueId. Image URLs are chosen by screen size, and file names come from the last URL path
 * segment or, without an extension, from the MD5 of the URL. The local-path lookups scan the
 * campaign directory for a matching name. removeAllDspAds deletes directories produced for
 * campaigns with a bid id.
 */
package games.my.mrgs.advertising.internal;

import android.content.Context;
import android.util.Patterns;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.io.File;

public abstract class MRGSAdvertisingUtils {

    public static File getCacheDir(Context context) {
        File piligrimCacheDir = new File(context.getCacheDir(), "piligrim");
        return piligrimCacheDir;
    }

    /**
     * With a bid id the result is "id.bid-adtech", e.g. id "42" and bid "b7" give "42.b7-adtech";
     * otherwise the plain id. The suffix is what removeAllDspAds matches.
     */
    public static String getUniqueId(MRGSAdvertisingCampaign campaign){
        final String id = campaign.getId();
        final String dspBidId = campaign.getBidId();
        return MRGSStringUtils.isNotEmpty(dspBidId) ? String.format("%s.%s%s", id, dspBidId, "-adtech") : id;
    }

    /**
     * pair.first - image url, pair.second - file hash
     */
    public static MRGSPair getSuitableImagePath(MRGSAdvertisingCampaign campaign, final int width, final int height) {
        // The larger dimension decides, so orientation does not matter. The 800 URL applies at any
        // size, and larger tiers override it when their URL is set; e.g. 1080x2340 gives max 2340,
        // which picks the 1920 tier because 2400 is not reached.
        final int maxDim = Math.max(width, height);
        MRGSPair pair = null;
        if(!MRGSStringUtils.isEmpty(campaign.getImageUrl800())) {
            pair = new MRGSPair(campaign.getImageUrl800(), campaign.getImageFileHash800());
        }
        if( maxDim >= 1200 && !MRGSStringUtils.isEmpty(campaign.getImageUrl1200())) {
            pair = new MRGSPair(campaign.getImageUrl1200(), campaign.getImageFileHash1200());
        }
        if( maxDim >= 1920 && !MRGSStringUtils.isEmpty(campaign.getImageUrl1920())) {
            pair = new MRGSPair(campaign.getImageUrl1920(), campaign.getImageFileHash1920());
        }

        if( maxDim >= 2400 && !MRGSStringUtils.isEmpty(campaign.getImageUrl2400())) {
            pair = new MRGSPair(campaign.getImageUrl2400(), campaign.getImageFileHash2400());
        }

        // Falls back to the generic image URL and hash when no tier URL is set; that URL may
        // itself be empty.
        if(pair == null) {
            pair = new MRGSPair(campaign.getImageUrl(), campaign.getImageHash());
        }

        MRGSLog.d("MRGSAdvertisingUtils.getSuitableImagePath for width: " + maxDim + " file: " + pair.first + " hash: " + pair.second);
        return pair;
    }

    public static String getImageFileName(MRGSAdvertisingCampaign campaign, final MRGSDevice device) {
        final MRGSPair imageUrlHashPair = getSuitableImagePath(campaign, device.getApplicationWidth(), device.getApplicationHeight());
        if(MRGSStringUtils.isEmpty((CharSequence) imageUrlHashPair.first)) {
            MRGSLog.d("MRGSAdvertising, Couldn't generate image file name, case: url is null or empty.");
            return null;
        }
        // Drops everything from the last '?', e.g. ".../x/banner.png?v=3" becomes "banner.png"
        // after the split.
        final String imageNameWithoutParams = ((String) imageUrlHashPair.first).contains("?") ? ((String) imageUrlHashPair.first).substring(0, ((String) imageUrlHashPair.first).lastIndexOf("?")) : (String) imageUrlHashPair.first;
        final String[] splittedUrl = imageNameWithoutParams.split("/");

        if(splittedUrl.length > 0)
        {
            final String result = splittedUrl[splittedUrl.length - 1];
            MRGSLog.d("MRGSAdvertising, created image file name from url: "+result);
            // The segment is used only if it has a file extension; otherwise the name falls
            // through to a hash.
            if(MRGSStringUtils.isNotEmpty(result) && MRGSFileManager.hasFileExtension(result)) return result;
        }


        // Hashes the full URL including its query, so URLs differing only in parameters get
        // different names.
        final String result = MRGS.md5((String) imageUrlHashPair.first);
        MRGSLog.d("MRGSAdvertising, created image file name as hash from url: "+result);
        return result;
    }

    public static String getVideoFileName(MRGSAdvertisingCampaign campaign) {

        final String videoUrl = campaign.getVideoUrl();
        if(MRGSStringUtils.isEmpty(videoUrl)) {
            MRGSLog.d("MRGSAdvertising, Couldn't generate video file name, case: url is null or empty.");
            return null;
        }

        // Same naming rule as images: strip the query, take the last segment, else use the MD5 of
        // the URL.
        final String videoNameWithoutParams = videoUrl.contains("?") ? videoUrl.substring(0, videoUrl.lastIndexOf("?")) : videoUrl;
        final String[] splittedUrl = videoNameWithoutParams.split("/");

        if(splittedUrl.length > 0)
        {
            final String result = splittedUrl[splittedUrl.length - 1];
            MRGSLog.d("MRGSAdvertising, created video file name from url: "+result);
            if(MRGSStringUtils.isNotEmpty(result) && MRGSFileManager.hasFileExtension(result)) return result;
        }


        final String result = MRGS.md5(campaign.getVideoUrl());
        MRGSLog.d("MRGSAdvertising, created image file name as hash from url: "+result);
        return result;
    }

    public static File getCampaignDir(File cacheDir, MRGSAdvertisingCampaign campaign) {
        File campaignCacheDir = new File(cacheDir, getUniqueId(campaign));
        return campaignCacheDir;
    }

    /**
     * this method SHOULD be called from another thread, because it executes disk operations
     * @return image file path
     */
    public static String getImageLocalFilePath(File cacheDir, MRGSAdvertisingCampaign campaign) {
        // Returns the first listed file whose name contains the expected image name, or null if
        // the directory is missing or empty or no name can be built. The match is by substring,
        // not equality.
        final File campaignDir = MRGSAdvertisingUtils.getCampaignDir(cacheDir, campaign);
        String absoluteFilePath = null;

        // listFiles returns null when the directory does not exist or is not a directory.
        final File[] rollerFiles = campaignDir.listFiles();

        if(rollerFiles == null || rollerFiles.length == 0) {
            MRGSLog.d("MRGSAdvertising, there is no files for: "+campaign.getId());
            return null;
        }

        final String screenFileName = getImageFileName(campaign, MRGSDevice.getInstance());
        if(MRGSStringUtils.isEmpty(screenFileName)) {
            MRGSLog.d("MRGSAdvertising, couldn't find image file for "+campaign.getId()+", case: image name is null or empty");
            return null;
        }

        for (File rollerFile : rollerFiles) {
            final String fileName = rollerFile.getName();

            if(fileName.contains(screenFileName))
            {
                absoluteFilePath = rollerFile.getAbsolutePath();
                break;
            }
        }

        if(absoluteFilePath == null) {
            MRGSLog.d("MRGSAdvertising, couldn't find image file "+screenFileName+" for "+campaign.getId());
        }

        return absoluteFilePath;
    }


    /**
     * this method SHOULD be called from another thread, because it executes disk operations
     * @return video file path
     */
    public static String getVideoLocalFilePath(File cacheDir, MRGSAdvertisingCampaign campaign) {
        // Same scan as getImageLocalFilePath, matching against the video file name instead.
        final File campaignDir = MRGSAdvertisingUtils.getCampaignDir(cacheDir, campaign);
        String absoluteFilePath = null;

        final File[] rollerFiles = campaignDir.listFiles();

        if(rollerFiles == null || rollerFiles.length == 0) {
            MRGSLog.d("MRGSAdvertising, there is no files for: "+campaign.getId());
            return null;
        }

        final String screenFileName = getVideoFileName(campaign);
        if(MRGSStringUtils.isEmpty(screenFileName)) {
            MRGSLog.d("MRGSAdvertising, couldn't find image file for "+campaign.getId()+", case: image name is null or empty");
            return null;
        }

        for (File rollerFile : rollerFiles) {
            final String fileName = rollerFile.getName();

            if(fileName.contains(screenFileName))
            {
                absoluteFilePath = rollerFile.getAbsolutePath();
                break;
            }
        }

        if(absoluteFilePath == null) {
            MRGSLog.d("MRGSAdvertising, couldn't find video file "+screenFileName+" for "+campaign.getId());
        }

        return absoluteFilePath;
    }

    public static boolean validateLink(final String link) {
        // The link must be non-null, because Pattern.matcher throws NullPointerException on null
        // input.
        return Patterns.WEB_URL.matcher(link).matches();
    }

    /**
     * Keeps the last path segment as is, query included, with no hash fallback, e.g.
     * ".../game.zip" gives "game.zip".
     */
    public static String getPlayableCompressedFileName(MRGSAdvertisingCampaign campaign){
        if (!MRGSStringUtils.isEmpty(campaign.getPlayableUrl())) {
            final String[] playableName = campaign.getPlayableUrl().split("/");
            return playableName[playableName.length-1];
        }
        return null;
    }

    public static String getPlayableAdsBackground(File cacheDir, MRGSAdvertisingCampaign playableCampaign){
        File playableCampaignDir = getCampaignDir(cacheDir, playableCampaign);
        File backgroundImageFile = new File(playableCampaignDir, "mrgs_background.png");

        // The background image has a fixed name inside the campaign directory; null when it is
        // absent.
        return backgroundImageFile.exists() ? backgroundImageFile.getAbsolutePath() : null;
    }

    public static String getPlayableAdsLocalFilePath(File cacheDir, MRGSAdvertisingCampaign campaign){
        File playableRoot = getCampaignDir(cacheDir, campaign);
        File html_5_main_file = new File(playableRoot, "index.html");
        // Returns the index.html path without checking that the file exists.
        return html_5_main_file.getAbsolutePath();
    }

    public static boolean isValid(final MRGSAdvertisingCampaign campaign, final MRGSDevice device) {
        // A campaign is valid when a file name can be built for its type; unknown types are
        // invalid.
        switch (campaign.getType()) {
            case VIDEO:
                return !MRGSStringUtils.isEmpty(getVideoFileName(campaign));
            case STATIC:
                return !MRGSStringUtils.isEmpty(getImageFileName(campaign, device));
            case PLAYABLE:
                return !MRGSStringUtils.isEmpty(getPlayableCompressedFileName(campaign));
            default:
                return false;
        }
    }

    public static void removeAllDspAds(final Context context) {
        // Runs off the calling thread, so init is not blocked by disk work; a null listing is
        // skipped.
        MRGSThreadUtil.invokeInBackground(() -> {
            final File cacheDir = getCacheDir(context);
            if(cacheDir.exists()) {
                final File[] files = cacheDir.listFiles();
                if(files != null){
                    for (File file : files) {
                        if(file != null && file.isDirectory() && file.getName().contains("-adtech")) {
                            MRGSFileManager.deleteDirectory(file);
                        }
                    }
                }
            }
        });
    }
}
