/*
 * Downloads the files an advertising campaign needs into a per-campaign cache directory and
 * reports the outcome to one delegate. loadCampaign validates the campaign's link and file name,
 * then builds download jobs for its type and runs them as a FileLoader task on ThreadUtils' serial
 * executor. Each task is kept in _tasks under the campaign id until a FileLoader callback removes
 * it. isContentAvailable combines that map with the _contentLoaded flag, removeContent deletes the
 * cached files, and exists checks the disk without downloading.
 */
package games.my.mrgs.advertising.internal;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSPair;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/*package*/ class MRGSAdvertisingLoader implements FileLoader.FileLoadingDelegate{

    /**
     * Validation failures are reported synchronously from loadCampaign; download outcomes arrive
     * later through this loader's FileLoadingDelegate callbacks.
     */
    interface MRGSAdvertisingLoadingDelegate
    {
        void onContentLoaded();
        void onContentLoadingFailed(FileLoader.LoadingStatus status);
    }

    private final MRGSAdvertisingLoadingDelegate _delegate;
    /**
     * Raw map of running tasks keyed by campaign id; a second load with the same id replaces the
     * earlier entry, and callbacks remove entries by the id they pass back.
     */
    private final TreeMap _tasks = new TreeMap();


    /**
     * Set only by onContentLoaded; cleared at the start of every load and by removeContent, so an
     * earlier success does not outlive a new load.
     */
    private boolean _contentLoaded;

    MRGSAdvertisingLoader(MRGSAdvertisingLoadingDelegate delegate) {
        _delegate = delegate;
    }

    void loadContent(final MRGSAdvertisingCampaign campaign, final File folder) {
        loadCampaign(campaign, folder);
    }

    private void loadCampaign(MRGSAdvertisingCampaign campaign, File folder)
    {
        // A null campaign or folder returns silently: no delegate call, and _contentLoaded keeps
        // its old value.
        if (campaign == null || folder == null) return;

        // Cleared before validation so isContentAvailable reports false while the new load runs or
        // after it fails.
        _contentLoaded = false;

        // The link must match Android's WEB_URL pattern; on failure a metric is sent and
        // INVALID_LINK is reported before any directory or task is created.
        if(!MRGSAdvertisingUtils.validateLink(campaign.getLink())) {
            _contentLoaded = false;
            AdvertisingMetrics.linkCheckingError(campaign.getId());
            _delegate.onContentLoadingFailed(FileLoader.LoadingStatus.INVALID_LINK);
            return;
        }

        // isValid needs a non-empty file name for the campaign type, e.g. a VIDEO campaign with an
        // empty video URL fails here with INVALID_REQUEST.
        if(!MRGSAdvertisingUtils.isValid(campaign, MRGSDevice.getInstance())) {
            _contentLoaded = false;
            _delegate.onContentLoadingFailed(FileLoader.LoadingStatus.INVALID_REQUEST);
            return;
        }

        switch (campaign.getType()) {
            case VIDEO:
                loadVideoCampaign(folder, campaign);
                break;
            case STATIC:
                loadStaticCampaign(folder, campaign);
                break;
            case PLAYABLE:
                loadPlayableCampaign(folder, campaign);
                break;
            // Any other type starts no task and calls no delegate method.
            default:
                // ignore
                break;
        }
    }

    /**
     * The optional image and the video go into one LoadingTask, so a single completion callback
     * covers both files.
     */
    private void loadVideoCampaign(File contentDir, MRGSAdvertisingCampaign campaign) {
        MRGSLog.function();
        // Uses the same device dimensions as getImageFileName, so the downloaded URL and the local
        // file name refer to the same image tier.
        final MRGSPair pair = MRGSAdvertisingUtils.getSuitableImagePath(
                campaign,
                MRGSDevice.getInstance().getApplicationWidth(),
                MRGSDevice.getInstance().getApplicationHeight());

        final String imageFileName = MRGSAdvertisingUtils.getImageFileName(campaign, MRGSDevice.getInstance());
        final String videoFileName = MRGSAdvertisingUtils.getVideoFileName(campaign);

        final File campaignDir = MRGSAdvertisingUtils.getCampaignDir(contentDir, campaign);
        campaignDir.mkdirs();

        FileLoader.LoadingTask task;

        final List<FileLoader.Job> jobs = new ArrayList<>();
        final boolean checkHashDisabled = campaign.isCheckHashDisabled();
        // A null name means no usable image URL; the image job is skipped and only the video is
        // fetched.
        if (imageFileName != null) {
            final File imageFile = new File(campaignDir, imageFileName);
            jobs.add(new FileLoader.Job((String) pair.first, imageFile, (String) pair.second, checkHashDisabled));
        }
        if (videoFileName != null) {
            final String videoUrl = campaign.getVideoUrl();
            final File videoFile = new File(campaignDir, videoFileName);
            final String videoHash = campaign.getVideoHash();
            jobs.add(new FileLoader.Job(videoUrl, videoFile, videoHash, checkHashDisabled));
        }

        // isValid already required a video file name, so jobs holds at least the video job.
        task = new FileLoader.LoadingTask(campaign.getId(), jobs, this);

        // Registered before execution so the task's completion callback can find and remove its
        // entry.
        _tasks.put(campaign.getId(), task);
        task.executeOnExecutor(ThreadUtils.getSerialExecutor());
    }

    /**
     * Downloads a single image job; isValid already guaranteed the image file name is non-null.
     */
    private void loadStaticCampaign(File contentDir, MRGSAdvertisingCampaign campaign) {
        MRGSLog.function();

        final MRGSPair pair = MRGSAdvertisingUtils.getSuitableImagePath(
                campaign,
                MRGSDevice.getInstance().getApplicationWidth(),
                MRGSDevice.getInstance().getApplicationHeight());

        final String fileName = MRGSAdvertisingUtils.getImageFileName(campaign, MRGSDevice.getInstance());
        final File campaignDir = MRGSAdvertisingUtils.getCampaignDir(contentDir, campaign);
        campaignDir.mkdirs();

        final List<FileLoader.Job> jobs = new ArrayList<>();

        if (fileName != null) {
            final File file = new File(campaignDir, fileName);
            final boolean checkHashDisabled = campaign.isCheckHashDisabled();
            jobs.add(new FileLoader.Job((String) pair.first, file, (String) pair.second, checkHashDisabled));
        }

        FileLoader.LoadingTask task = new FileLoader.LoadingTask(campaign.getId(), jobs, this);
        _tasks.put(campaign.getId(), task);
        task.executeOnExecutor(ThreadUtils.getSerialExecutor());
    }

    /**
     * Downloads the playable archive, named after the last URL segment, through ZipLoadingTask
     * instead of the plain LoadingTask.
     */
    private void loadPlayableCampaign(File contentDir, MRGSAdvertisingCampaign campaign) {
        MRGSLog.function();

        final String playableName = MRGSAdvertisingUtils.getPlayableCompressedFileName(campaign);
        final File campaignDir = MRGSAdvertisingUtils.getCampaignDir(contentDir, campaign);
        campaignDir.mkdirs();

        FileLoader.LoadingTask task;

        final List<FileLoader.Job> jobs = new ArrayList<>();

        if (playableName != null) {
            final String playableUrl = campaign.getPlayableUrl();
            final String playableHash = campaign.getPlayableHash();

            final File file = new File(campaignDir, playableName);
            final boolean checkHashDisabled = campaign.isCheckHashDisabled();
            jobs.add(new FileLoader.Job(playableUrl, file, playableHash, checkHashDisabled));
        }

        task = new FileLoader.ZipLoadingTask(campaign.getId(), jobs, this);
        _tasks.put(campaign.getId(), task);
        task.executeOnExecutor(ThreadUtils.getSerialExecutor());
    }

    /**
     * Success sets the flag before notifying the delegate, so isContentAvailable is already up to
     * date inside the callback.
     */
    @Override
    public void onContentLoaded(String bidId) {
        _contentLoaded = true;
        _tasks.remove(bidId);
        _delegate.onContentLoaded();
    }

    @Override
    public void onContentLoadingFailed(String bidId, FileLoader.LoadingStatus status) {
        _tasks.remove(bidId);
        _delegate.onContentLoadingFailed(status);
    }

    /**
     * True only after a success since the last reset with no task still pending, e.g. two loads
     * running and the first succeeding gives false until the second finishes.
     */
    boolean isContentAvailable()
    {
        return _contentLoaded && _tasks.size() == 0;
    }

    /**
     * Returns false when the campaign directory is missing. An expected image and an expected
     * video must both exist, and when a playable URL is set only the archive's presence decides.
     */
    public boolean exists(File cacheDir, MRGSAdvertisingCampaign campaign)
    {
        boolean isExists = false;
        final File campaignDir = MRGSAdvertisingUtils.getCampaignDir(cacheDir, campaign);
        if (campaignDir.exists()) {
            final String imageFileName = MRGSAdvertisingUtils.getImageFileName(campaign, MRGSDevice.getInstance());
            if (imageFileName != null) {
                final File imageFile = new File(campaignDir, imageFileName);
                isExists = imageFile.exists();
            }
            final String videoFileName = MRGSAdvertisingUtils.getVideoFileName(campaign);
            if (videoFileName != null) {
                final File imageFile = new File(campaignDir, videoFileName);
                // When no image is expected, the video alone decides; otherwise both files must be
                // present.
                isExists = (imageFileName == null || isExists) && imageFile.exists();
            }
            final String playableName = MRGSAdvertisingUtils.getPlayableCompressedFileName(campaign);

            if (playableName != null) {
                final File file = new File(campaignDir, playableName);
                isExists = file.exists();
            }
        }
        return isExists;
    }

    /**
     * Deletes the whole campaign directory and clears the flag; tasks still in _tasks are not
     * touched.
     */
    void removeContent(MRGSAdvertisingCampaign mRollerCampaign, File cacheDir) {
        final File contentDir = MRGSAdvertisingUtils.getCampaignDir(cacheDir, mRollerCampaign);
        MRGSFileManager.deleteDirectory(contentDir);
        _contentLoaded = false;
    }

}
