/*
 * Feeds a carousel of campaigns with images and video files. It returns whatever is ready at once
 * and starts background work for the rest. getImage prefers a decoded high-quality bitmap from the
 * memory cache and falls back to the low-quality one. Missing bitmaps are decoded from disk on a
 * three-thread pool or downloaded through CampaignLoader. Results come back through the loader
 * callbacks, which fill the cache and tell the SourceUpdateListener to rebind a position. getVideo
 * hands out a file only after its md5 matches a saved hash, otherwise it queues a capped download.
 * bitmapTasks and videoTasks stop duplicate in-flight work, and onStop cancels and clears both.
 * Campaigns that fail to load are removed from the slider, so later positions shift down by one.
 */
package games.my.mrgs.showcase.internal.data;

import android.graphics.Bitmap;

import androidx.collection.LruCache;
import androidx.collection.SparseArrayCompat;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.showcase.internal.utils.AdsUtils;
import games.my.mrgs.showcase.internal.utils.BitmapLoaderUtils;
import games.my.mrgs.utils.MRGSStreamUtils;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DataSource implements
        BitmapLoaderUtils.BitmapLoaderListener, CampaignLoader.CampaignLoaderListener {

    private static final String TAG = DataSource.class.getSimpleName();
    /**
     * Runs the disk decode tasks started by loadImageFromStorage.
     */
    private final Executor executor = Executors.newFixedThreadPool(3);
    /**
     * Keyed by absolute file path. An entry exists only while its decode is in flight, so repeated
     * getImage calls for the same file start one task; onLoadComplete removes it.
     */
    private final HashMap bitmapTasks = new HashMap<>();
    /**
     * Keyed by campaign position. It holds in-flight video downloads until they complete, fail,
     * are cancelled by the size cap, or are cleared by onStop.
     */
    private final HashMap videoTasks = new HashMap<>();
    /**
     * With the default entry size this keeps at most ten decoded bitmaps, keyed by absolute path.
     * An evicted bitmap is decoded again on its next request.
     */
    private final LruCache images = new LruCache(10);
    /**
     * Maps a campaign id to a video file whose hash was already checked, so the md5 check runs
     * once per campaign while the file exists.
     */
    private final Map videos = new HashMap<>();
    private final File cacheDir;
    private final CampaignLoader campaignLoader;
    /**
     * Last progress value reported for each position, written by onLoadProgress.
     */
    private final SparseArrayCompat _status;
    private final RollerAds slider;

    private SourceUpdateListener _listener;

    public DataSource(RollerAds slider, File cacheDir) {
        this.campaignLoader = new CampaignLoader(this);
        this.slider = slider;
        this.cacheDir = cacheDir;
        this._status = new SparseArrayCompat<>(slider.getCampaignsSize());
    }

    public int getSize() {
        return slider.getCampaignsSize();
    }

    public ContentType getContentType(int position) {
        Campaign campaign = (Campaign) slider.getCampaigns().get(position);
        return MRGSStringUtils.isNotEmpty(campaign.getVideoUrl()) ? ContentType.VIDEO : ContentType.IMAGE;
    }

    public void setDelegate(SourceUpdateListener listener) {
        this._listener = listener;
    }

    public enum ContentType {
        IMAGE,
        VIDEO
    }

    /**
     * Never waits on I/O. Example: the high-quality file is on disk but not decoded, so a decode
     * is queued and the cached low bitmap (or the default) is returned. When the decode finishes,
     * onItemChanged prompts the caller to ask again, and this time it gets HIGH.
     */
    public Image getImage(int width, int height, int position) {
        List<Campaign> campaigns = slider.getCampaigns();
        // An out-of-range position yields the placeholder image instead of throwing.
        if (position >= campaigns.size()) {
            MRGSLog.vp(TAG + " trying to get bitmap at position: " + position + " but has only: " + campaigns.size());
            return Image.defaultImage();
        }

        Campaign campaign = campaigns.get(position);

        // Get HIGH
        File file = AdsUtils.getImageFile(campaign, cacheDir, AdsUtils.QUALITY.HIGH);
        if (file != null && file.exists()) {
            Bitmap image = (Bitmap) this.images.get(file.getAbsolutePath());
            if (image != null) {
                return Image.newImage(image, AdsUtils.QUALITY.HIGH);
            }
            loadImageFromStorage(file, width, height, position);

            // Return low quality
            return lowQualityImage(campaign);
        }

        // Get low quality
        file = AdsUtils.getImageFile(campaign, cacheDir, AdsUtils.QUALITY.LOW);
        if (file != null && file.exists()) {
            Bitmap image = (Bitmap) this.images.get(file.getAbsolutePath());
            if (image != null) {
                // The low version is shown now, and the high version is requested so a later call
                // can upgrade to it.
                loadImageFromNetwork(campaign, AdsUtils.QUALITY.HIGH);
                return Image.newImage(image, AdsUtils.QUALITY.LOW);
            }
            loadImageFromStorage(file, width, height, position);
            // Neither quality is in memory yet, so the placeholder shows until the decode reports
            // back.
            return Image.defaultImage();
        }
        // No file exists on disk at all. The low version is fetched first, and the high one is
        // requested only once a low bitmap is cached.
        loadImageFromNetwork(campaign, AdsUtils.QUALITY.LOW);
        return Image.defaultImage();
    }

    /**
     * Reads the cache only and never starts a load. It is used while the high-quality decode is
     * pending.
     */
    private Image lowQualityImage(Campaign campaign) {
        File file = AdsUtils.getImageFile(campaign, cacheDir, AdsUtils.QUALITY.LOW);
        if (file != null && file.exists()) {
            Bitmap image = (Bitmap) images.get(file.getAbsolutePath());
            if (image != null) {
                return Image.newImage(image, AdsUtils.QUALITY.LOW);
            }
        }
        return Image.defaultImage();
    }

    private void loadImageFromStorage(File file, int width, int height, int position) {
        BitmapLoaderUtils.BitmapLoaderTask task = (BitmapLoaderUtils.BitmapLoaderTask) bitmapTasks.get(file.getAbsolutePath());
        if (task == null) {
            task = BitmapLoaderUtils.with(file, width, height, position);
            bitmapTasks.put(file.getAbsolutePath(), task);
            task.load(executor, this);
        }
    }

    public void loadImageFromNetwork(Campaign campaign, AdsUtils.QUALITY quality) {
        campaignLoader.loadImage(campaign, cacheDir, quality);
    }

    // BitmapLoaderListener

    @Override
    public void onLoadComplete(Bitmap bitmap, String filePath, int position, String error) {
        bitmapTasks.remove(filePath);
        if (bitmap != null) {
            images.put(filePath, bitmap);
        }
        if (_listener != null) {
            if (bitmap != null) {
                _listener.onItemChanged(position);
            } else if (position < slider.getCampaignsSize()) {
                Campaign campaign = slider.removeCampaign(position);
                _listener.onItemFailed(campaign, error);
            }
        }
    }

    /**
     * Returns null when the position is out of range, when no file path can be built, or when the
     * file is not yet verified; in the last case a download is queued.
     */
    public File getVideo(int position) {
        List<Campaign> campaigns = slider.getCampaigns();
        if (position >= campaigns.size()) {
            MRGSLog.d(TAG + " trying to get video at position: " + position + " but has only: " + campaigns.size());
            return null;
        }

        Campaign campaign = campaigns.get(position);
        // cache
        File file = (File) videos.get(campaign.getId());
        if (file != null && file.exists()) {
            return file;
        }
        file = AdsUtils.getVideoFile(campaign, cacheDir);
        if (file == null) {
            return null;
        }
        File hashFile = AdsUtils.getVideoMd5File(campaign, cacheDir);
        // Both the video and its hash file must exist. An empty hash, a mismatch or a read error
        // all fall through to a new download.
        if (file.exists() && hashFile != null && hashFile.exists()) {
            try {
                String fileHash = MRGS.md5File(file.getAbsolutePath());
                String savedHash = MRGSStreamUtils.streamToString(new FileInputStream(hashFile));
                if (MRGSStringUtils.isNotEmpty(fileHash)
                        && MRGSStringUtils.isNotEmpty(savedHash)
                        && fileHash.equals(savedHash)) {
                    videos.put(campaign.getId(), file);
                    return file;
                }
            } catch (IOException e) {
                MRGSLog.d(TAG + " Couldn't read hash sum for video file: " + campaign.getId());
            }
        }

        loadVideoFromNetwork(position, campaign);
        return null;
    }

    /**
     * Trims the queue first. A position that already has a task is not downloaded twice, and a
     * null task is not recorded.
     */
    private void loadVideoFromNetwork(int position, Campaign campaign) {
        cancelLoadingVideo(position);
        if (!videoTasks.containsKey(position)) {
            FileLoader.LoadingTask task = campaignLoader.loadVideo(campaign, cacheDir);
            if (task != null) {
                videoTasks.put(position, task);
            }
        }
    }

    /**
     * With five or more downloads pending, one is chosen as victim: the highest pending position
     * if the new position is at or below it, otherwise the lowest. Example: pending {2,4,6,7,9};
     * new position 5 gives victim 9, and new position 12 gives victim 2. At most one task is
     * cancelled per call, so the map can grow past five when the victim is kept.
     */
    private void cancelLoadingVideo(int position) {
        // Отменяем одну из загрузок, если их накопилось пять или больше
        if (videoTasks.size() >= 5) {
            int targetPosition = Integer.MAX_VALUE;
            int maxPosition = 0;
            for (Integer pend : (Set<Integer>) videoTasks.keySet()) {
                if (pend < targetPosition) {
                    targetPosition = pend;
                }
                if (pend > maxPosition) {
                    maxPosition = pend;
                }
            }
            targetPosition = position <= maxPosition ? maxPosition : targetPosition;
            FileLoader.LoadingTask task = (FileLoader.LoadingTask) videoTasks.get(targetPosition);
            if (task == null) {
                return;
            }
            // отменяем, если новый файл или текущий еще не скачан на 80%
            if (task.getJobSize() - task.getJobIndex() > 1) {
                task.cancel(false);
                videoTasks.remove(targetPosition);
            } else {
                long loaded = task.getContentLoadedLength();
                long total = task.getContentLength();
                // Integer percent, for example 900 of 1000 bytes gives 90, so the task is kept. A
                // non-positive length counts as unknown and cancels the task.
                if (total <= 0 || loaded <= 0 || loaded * 100 / total < 80) {
                    task.cancel(false);
                    videoTasks.remove(targetPosition);
                }
            }
        }
    }

    @Override
    public void onLoadProgress(int position, int progress) {
        // Recorded even when no listener is set.
        _status.put(position, progress);
        if (_listener != null) {
            _listener.onProgress(position, progress);
        }
    }

    /**
     * Looks up the current position by id because removals shift positions. This works only when a
     * listener is set, and it takes the first campaign with a matching id.
     */
    @Override
    public void onContentLoaded(String contentId) {
        if (_listener != null) {
            int position = -1;
            List<Campaign> campaigns = slider.getCampaigns();
            for (int i = 0; i < slider.getCampaignsSize(); i++) {
                Campaign c = campaigns.get(i);
                if (contentId.equals(c.getId())) {
                    position = i;
                    break;
                }
            }
            if (position >= 0) {
                videoTasks.remove(position);
                _listener.onItemChanged(position);
            }
        }
    }

    /**
     * A campaign is removed only if the file is broken, a listener is set, and no task was
     * recorded at that position. A failed task that was tracked only loses its entry, so a later
     * getVideo retries it.
     */
    @Override
    public void onContentLoadingFailed(String contentId, FileLoader.LoadingStatus status) {
        MRGSLog.d(TAG + " onContentLoadingFailed campaignId: " + contentId + ", cause: " + status.name());
        // delete from source if file broken
        boolean broken = _listener != null && status == FileLoader.LoadingStatus.BROKEN_FILE;
        int position = -1;
        List<Campaign> campaigns = slider.getCampaigns();
        for (int i = 0; i < slider.getCampaignsSize(); i++) {
            Campaign c = campaigns.get(i);
            if (contentId.equals(c.getId())) {
                position = i;
                break;
            }
        }
        if (position >= 0) {
            FileLoader.LoadingTask removed = (FileLoader.LoadingTask) videoTasks.remove(position);
            if (broken && removed == null) {
                Campaign campaign = slider.removeCampaign(position);
                _listener.onItemFailed(campaign, "couldn't load file");
            }
        }
    }

    public void onStart() {
    }

    /**
     * Cancels every pending decode and download without interrupting it, then clears both maps so
     * later requests start afresh. Cached bitmaps and verified videos are kept.
     */
    public void onStop() {
        for (Object pend : bitmapTasks.values()) {
            BitmapLoaderUtils.BitmapLoaderTask task = (BitmapLoaderUtils.BitmapLoaderTask) pend;
            task.cancel(false);
        }
        bitmapTasks.clear();

        for (Object pend : videoTasks.values()) {
            FileLoader.LoadingTask task = (FileLoader.LoadingTask) pend;
            task.cancel(false);
        }
        videoTasks.clear();
    }

    interface SourceUpdateListener {

        public void onItemChanged(int position);

        public void onItemFailed(Campaign campaign, String error);

        public void onProgress(int position, int status);
    }
}
