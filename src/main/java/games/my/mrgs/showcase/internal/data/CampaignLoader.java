/*
 * Downloads campaign images and videos into a folder per campaign under a cache directory, running
 * up to three FileLoader tasks at once. _tasks holds one pending task per campaign id, so a second
 * request for the same id is dropped while one runs. The FileLoader callbacks remove the entry and
 * pass success or failure on to the listener. _contentLoaded is set by a success and cleared by
 * new image requests and deletions; together with an empty task map it answers isContentAvailable.
 */
package games.my.mrgs.showcase.internal.data;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.showcase.internal.utils.AdsUtils;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.File;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class CampaignLoader implements FileLoader.OnLoadingCallback {
    /**
     * Fixed pool of three threads shared by all image and video tasks.
     */
    private final Executor executor = Executors.newFixedThreadPool(3);

    private final CampaignLoaderListener _delegate;
    private final TreeMap _tasks = new TreeMap();

    private boolean _contentLoaded;

    public CampaignLoader(CampaignLoaderListener delegate) {
        this._delegate = delegate;
    }

    public void preLoadContent(RollerAds events, File cacheDirectory) {
        List<Campaign> campaigns = events.getCampaigns();
        if (!campaigns.isEmpty()) {
            // Only the first three campaigns are preloaded, at low quality; exists checks the same
            // three.
            int maxImages = 3;
            List<Campaign> campaignsSubList = campaigns.subList(0, Math.min(campaigns.size(), maxImages));

            for (Campaign campaign : campaignsSubList) {
                loadImage(campaign, cacheDirectory, AdsUtils.QUALITY.LOW);
            }
        } else {
            // With no campaigns there is nothing to wait for, so loading is reported done with an
            // empty id.
            _contentLoaded = true;
            _delegate.onContentLoaded("");
        }
    }

    public void loadImage(Campaign content, File path, AdsUtils.QUALITY quality) {
        // Any new image request marks content as not loaded until a load completes.
        _contentLoaded = false;

        if (!AdsUtils.isValid(content, quality)) {
            _contentLoaded = false;
            _delegate.onContentLoadingFailed(content.getId(), FileLoader.LoadingStatus.INVALID_REQUEST);
            return;
        }

        // If a task, image or video, is already pending for this id, the request is dropped with
        // no callback.
        if (_tasks.containsKey(content.getId())) return;

        String imageName = AdsUtils.getImageName(content, quality);
        // Each campaign gets its own folder named by its id; if it can't be created, the failure
        // is reported as BROKEN_FILE.
        File imagePath = new File(path, content.getId());
        if (!imagePath.exists() && !imagePath.mkdirs()) {
            MRGSLog.d("MRGSShowcase load image failed cause: couldn't create dir " + imagePath.getAbsolutePath());
            _delegate.onContentLoadingFailed(content.getId(), FileLoader.LoadingStatus.BROKEN_FILE);
            return;
        }

        SuitableImage suitableImage = AdsUtils.getSuitableImage(content, quality);
        // The job carries the URL, target file and expected hash of the image AdsUtils picks for
        // the requested quality.
        FileLoader.Job job = new FileLoader.Job(suitableImage.url, new File(imagePath, imageName), suitableImage.hash);
        FileLoader.LoadingTask task = FileLoader.loadFile(content.getId(), job, this);
        _tasks.put(content.getId(), task);
        task.executeOnExecutor(executor);
    }

    /**
     * Returns the started task, or null when a task for the id is pending, no file name can be
     * derived or the folder can't be made; only the folder failure notifies the listener.
     */
    public FileLoader.LoadingTask loadVideo(Campaign campaign, File path) {
        if (_tasks.containsKey(campaign.getId())) return null;

        String videoName = AdsUtils.getVideoName(campaign);

        if (MRGSStringUtils.isEmpty(videoName)) {
            MRGSLog.d("MRGSShowcase load video failed cause: couldn't create file name for: " + campaign.getVideoUrl());
            return null;
        }

        File videoPath = new File(path, campaign.getId());
        if (!videoPath.exists() && !videoPath.mkdirs()) {
            MRGSLog.d("MRGSShowcase load video failed cause: couldn't create dir " + videoPath.getAbsolutePath());
            _delegate.onContentLoadingFailed(campaign.getId(), FileLoader.LoadingStatus.BROKEN_FILE);
            return null;
        }

        String videoUrl = campaign.getVideoUrl();
        String videoHash = campaign.getVideoFileHash();
        FileLoader.Job job = new FileLoader.Job(videoUrl, new File(videoPath, videoName), videoHash);
        FileLoader.LoadingTask task = FileLoader.loadFile(campaign.getId(), job, this);
        _tasks.put(campaign.getId(), task);
        task.executeOnExecutor(executor);
        return task;
    }

    @Override
    public void onContentLoaded(String campaignId) {
        _contentLoaded = true;
        _tasks.remove(campaignId);
        _delegate.onContentLoaded(campaignId);
    }

    @Override
    public void onContentLoadingCanceled(String campaignId) {
        _tasks.remove(campaignId);
    }

    @Override
    public void onContentLoadingFailed(String campaignId, FileLoader.LoadingStatus status) {
        _tasks.remove(campaignId);
        _delegate.onContentLoadingFailed(campaignId, status);
    }

    public boolean isContentAvailable() {
        // True only after at least one load has succeeded and no task is still pending.
        return _contentLoaded && _tasks.isEmpty();
    }

    /**
     * True when the low-quality image of each of the first three campaigns is cached. Null
     * arguments give false, and an empty campaign list gives true because nothing is checked.
     */
    public boolean exists(RollerAds campaigns, File path) {
        if (campaigns == null || path == null) return false;

        List<Campaign> campaignsList = campaigns.getCampaigns();
        boolean result = true;

        int maxImages = 3;
        List<Campaign> campaignSublist = campaignsList.subList(0, Math.min(campaignsList.size(), maxImages));

        for (Campaign item : campaignSublist) {
            result &= exists(item, path);
        }

        return result;
    }

    private boolean exists(Campaign campaign, File path) {
        File cacheDir = new File(path, campaign.getId());
        // False when the campaign folder is missing or no image name can be derived.
        if (cacheDir.exists()) {
            String imageName = AdsUtils.getImageName(campaign, AdsUtils.QUALITY.LOW);
            if (imageName != null) {
                File image = new File(cacheDir, imageName);
                return image.exists();
            }
        }
        return false;
    }

    public void removeContent(Campaign item, File path) {
        File itemFile = new File(AdsUtils.getCampaignFolder(item, path));
        boolean isSuccess = false;

        if (itemFile.exists() && itemFile.isDirectory()) {
            File[] itemFiles = itemFile.listFiles();

            if (itemFiles != null) {
                for (File file : itemFiles) {
                    // isSuccess reflects each file in turn and is finally overwritten by the
                    // folder deletion; any file deleted clears _contentLoaded.
                    isSuccess = file.exists() && file.delete();
                    if (isSuccess) {
                        _contentLoaded = false;
                        MRGSLog.vp("CampaignLoader content deleted at path " + file.getAbsolutePath());
                    } else {
                        MRGSLog.vp("CampaignLoader wasn't deleted at path " + file.getAbsolutePath());
                    }
                }
            }

            // The folder is deleted after its files because File.delete fails on a non-empty
            // directory.
            isSuccess = itemFile.delete();
            MRGSLog.vp("CampaignLoader delete content(id: " + item.getId() + ") success: " + isSuccess);
        } else {
            MRGSLog.error("CampaignLoader Couldn't delete content. No file at path " + path.getAbsolutePath());
        }
    }

    // interfaces
    public interface CampaignLoaderListener {
        void onContentLoaded(String id);

        void onContentLoadingFailed(String id, FileLoader.LoadingStatus error);
    }
}
