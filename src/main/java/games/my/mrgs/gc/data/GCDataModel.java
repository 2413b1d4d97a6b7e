/*
 * Holds one snapshot of top-level data plus its item list from a data provider, and serves
 * per-position values and three kinds of bitmaps for a list display. Each bitmap follows the same
 * path: resolve a local file through the storage manager; if there is no path or no file, start a
 * download task. Otherwise start a loading task on the existing file, and on success decode it to
 * the configured size, put it in an LRU cache and tell the receiver. On failure it falls back to a
 * download. Hash sets shared across calls stop duplicate avatar and bonus icon tasks. A finished
 * download only reports success; the cache is filled by a later load call that finds the file on
 * disk.
 */
package games.my.mrgs.gc.data;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.advertising.internal.FileLoader.FileLoadingDelegate;
import games.my.mrgs.advertising.internal.FileLoader.Job;
import games.my.mrgs.advertising.internal.FileLoader.LoadingStatus;
import games.my.mrgs.advertising.internal.FileLoader.LoadingTask;
import games.my.mrgs.advertising.internal.data.MRGSAdvertisingBitmapLoader;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GCDataModel {
    /**
     * Resolves each item's local file path and opens the input stream that the bitmap loader
     * decodes from.
     */
    private final IStorageManager storageManager;
    /**
     * Target sizes for decoding. The bonus sizes are multiplied by a caller's scale factor; the
     * avatar and item sizes are used as they are.
     */
    private final GCDataParams params;
    private final GCDataReceiver dataReceiver;

    /**
     * No sizeOf override, so LruCache counts entries: each cache holds at most 10 bitmaps and
     * evicts the least recently used. Avatars and images are keyed by item id, bonus icons by
     * getGcId().
     */
    private LruCache avatars = new LruCache(10);
    private LruCache images = new LruCache(10);
    private LruCache bonusIcons = new LruCache(10);
    /**
     * A copy-on-write list, so readers indexing by position never lock. Each mutation in
     * proceedData copies the backing array.
     */
    private List items = new CopyOnWriteArrayList();
    /**
     * Empty until the first successful update. While empty, getGcId() returns "" and bonus icon
     * loading does nothing or reports errors.
     */
    private Optional gcData = Optional.empty();
    /**
     * Item ids whose avatar download is running; a second download for the same id is refused with
     * an error callback.
     */
    private HashSet avatarsInProgress = new HashSet();
    /**
     * Holds at most the current gc id while its bonus icon download runs.
     */
    private HashSet bonusIconsInProgress = new HashSet();
    /**
     * Shared by two flows with different keys: avatar checks add the icon URL, bonus icon checks
     * add the gc id. Item images never use it.
     */
    private HashSet validateInProgress = new HashSet();

    public GCDataModel(IStorageManager storageManager, GCDataParams params, GCDataReceiver dataReceiver) {
        this.storageManager = storageManager;
        this.params = params;
        this.dataReceiver = dataReceiver;
    }

    /**
     * A null provider is ignored, so the previous items and data stay in place.
     */
    public void update(IDataProvider dataProvider) {
        if (dataProvider != null)
            proceedData(dataProvider);
    }

    /**
     * Replaces the whole item list, so positions passed to every accessor afterwards index the new
     * list, and anything cached under an old item id stays until evicted.
     */
    private void proceedData(IDataProvider dataProvider) {
        // Clearing first keeps items from the previous snapshot from surviving after the new ones
        // are appended.
        this.items.clear();
        this.items.addAll(dataProvider.getDataItems());
        this.gcData = dataProvider.getData();
        // The receiver is notified on the UI thread, and only after both items and gcData have
        // been replaced, so it reads a consistent snapshot.
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                dataReceiver.onDataUpdated();
            }
        });
    }

    //////////////////////  DATA ////////////////////

    public int getItemsCount() { return items.size(); }
    /**
     * Every per-position getter down to setCompleteLoaded calls items.get directly, so a position
     * outside 0..size-1 throws IndexOutOfBoundsException. The bitmap getters below guard the upper
     * bound instead.
     */
    public String getTitle(int position) {
        GCDataItem item = (GCDataItem)items.get(position);
        return item.getTitle();
    }
    public String getDescription(int position) {
        GCDataItem item = (GCDataItem)items.get(position);
        return item.getDescription();
    }
    public float getRating(int position){
        GCDataItem item = (GCDataItem)items.get(position);
        return item.getRating();
    }
    /**
     * Registered means a strictly positive register time; zero or a negative value counts as not
     * registered.
     */
    public boolean isRegistered(int position) {
        GCDataItem item = (GCDataItem)items.get(position);
        return item.getRegisterTime() > 0;
    }
    public int getRegisteredTime(int position) {
        GCDataItem item = (GCDataItem)items.get(position);
        return item.getRegisterTime();
    }
    public int getLastLoginTime(int position) {
        GCDataItem item = (GCDataItem)items.get(position);
        return item.getLastLoginTime();
    }
    /**
     * Depends only on the title: an isEmpty title means no bonus, whatever else the item holds.
     */
    public boolean isBonusAvailable(int position) {
        GCDataItem item = (GCDataItem)items.get(position);
        return !MRGSStringUtils.isEmpty(item.getBonusTitle());
    }
    public String getBonusTitle(int position) {
        GCDataItem item = (GCDataItem)items.get(position);
        return item.getBonusTitle();
    }
    /**
     * indexOf gives the start of the first marker, or -1 when absent. For the title "Get
     * [money_file] now" the start is 4.
     */
    public int getBonusIconStartPos(int position) {
        GCDataItem item = (GCDataItem)items.get(position);
        return item.getBonusTitle().indexOf("[money_file]");
    }
    public int getBonusIconEndPos(int position) {
        // The marker is 12 characters, so the end is exclusive: start 4 gives end 16. With no
        // marker this yields 11, so call hasBonusIcon first.
        return getBonusIconStartPos(position) + "[money_file]".length();
    }
    public boolean hasBonusIcon(int position) {
        GCDataItem item = (GCDataItem)items.get(position);
        return item.getBonusTitle().contains("[money_file]");
    }
    public String getLink(int position) {
        GCDataItem item = (GCDataItem)items.get(position);
        return item.getLink();
    }
    public String getCampaignId(int position) {
        GCDataItem item = (GCDataItem)items.get(position);
        return item.getId();
    }
    public String getUserId(int position) {
        GCDataItem item = (GCDataItem)items.get(position);
        return item.getUserId();
    }
    public String getDeviceId(int position) {
        GCDataItem item = (GCDataItem)items.get(position);
        return item.getDeviceId();
    }
    /**
     * The flag lives on the item object, so it is lost when proceedData swaps in new items.
     */
    public boolean isCompleteLoaded(int position) {
        GCDataItem item = (GCDataItem)items.get(position);
        return item.isCompleteLoaded();
    }
    public void setCompleteLoaded(int position, boolean value) {
        GCDataItem item = (GCDataItem)items.get(position);
        item.setCompleteLoaded(value);
    }

    //////////////////////  BONUS ICON ////////////////////

    public String getGcId() {
        // This id is the key for the bonus icon cache and both in-progress sets, so there is one
        // bonus icon per data snapshot.
        return gcData.isPresent() ? ((GCData)gcData.get()).getId() : "";
    }
    public Optional getBonusIconAtPosition(int position) {
        // The position is not part of the lookup; every position gets the same cached icon.
        return Optional.ofNullable((Bitmap)bonusIcons.get(getGcId()));
    }
    /**
     * Without data this returns with no callback at all. A missing path or file goes straight to
     * download; an existing file is first run through a loading task, then decoded or downloaded
     * again.
     */
    public void loadBonusIconAtPosition(final int position, final float scaleFactor) {
        if (gcData.isPresent()) {
            final Optional bonus = ((GCData)gcData.get()).getBonusIconLocalPath(storageManager);
            if (!bonus.isPresent() || !((File) bonus.get()).exists()) {
                downloadBonusIcon(position);
                return;
            }
            // If validateBonusIcon skips because a task for this gc id is running, the delegate is
            // never called and this request gets no callback.
            validateBonusIcon((File) bonus.get(), new FileLoadingDelegate() {
                @Override
                public void onContentLoaded(String uid) {
                    // The key is released before decoding or re-downloading so a later request can
                    // start a new check.
                    validateInProgress.remove(getGcId());
                    loadBonusIconBitmap((File) bonus.get(), position, scaleFactor);
                }

                @Override
                public void onContentLoadingFailed(String uid, LoadingStatus reason) {
                    validateInProgress.remove(getGcId());
                    downloadBonusIcon(position);
                }
            });
        }
    }
    /**
     * Needs gcData present; its only caller checks that. It skips when either a download or a
     * check for the same gc id is already running.
     */
    private void validateBonusIcon(File bonus, FileLoadingDelegate delegate) {
        if (!bonusIconsInProgress.contains(getGcId()) && !validateInProgress.contains(getGcId())) {
            validateInProgress.add(getGcId());
            String url = ((GCData)gcData.get()).getBonusIconUrl();
            String hash = ((GCData)gcData.get()).getBonusIconHash();
            Job[] job = { new Job(url, bonus, hash) };
            LoadingTask task = new LoadingTask(getGcId(), Arrays.asList(job), delegate);
            task.executeOnExecutor(ThreadUtils.getSerialExecutor());
        }
    }
    /**
     * The decode size is the bonus size times the scale, truncated by the int cast. For example,
     * 24 * 1.5 gives 36 and 24 * 1.3 = 31.2 gives 31.
     */
    private void loadBonusIconBitmap(final File icon, final int position, float scaleFactor) {
        MRGSAdvertisingBitmapLoader.MRGSAdvertisingBitmapLoadingTask task = new MRGSAdvertisingBitmapLoader.MRGSAdvertisingBitmapLoadingTask();
        Optional inputStream = storageManager.getFileInputStream(icon);
        if (inputStream.isPresent()) {
            task.width = (int)(params.bonusWidth * scaleFactor);
            task.height = (int)(params.bonusHeight * scaleFactor);
            task.listener = new MRGSAdvertisingBitmapLoader.MRGSAdvertisingBitmapLoaderListener() {

                @Override
                public void onLoadComplete(int position, String uniqueKey, Bitmap bitmap, String error) {
                    if (bitmap != null) {
                        // Stored under the gc id, matching the lookup in getBonusIconAtPosition.
                        bonusIcons.put(getGcId(), bitmap);
                        dataReceiver.onBonusIconLoadedAtPosition(position);
                    } else {
                        dataReceiver.onBonusIconLoadingError(position);
                    }
                }

                @Override
                public void onLoadProgress(int position, int percents) {}
            };
            task.filePath = icon.getAbsolutePath();
            task.fileStream = (InputStream) inputStream.get();
            task.position = position;
            MRGSAdvertisingBitmapLoader loader = new MRGSAdvertisingBitmapLoader(task);
            loader.executeOnExecutor(ThreadUtils.getSerialExecutor());
        } else {
            // If the file cannot be opened, it falls back to downloading it again.
            downloadBonusIcon(position);
        }
    }
    /**
     * Reports an error, without starting anything, when there is no data, no local path, or a
     * download for this gc id is already running.
     */
    private void downloadBonusIcon(final int position) {
        if (gcData.isPresent()) {
            Optional icon = ((GCData)gcData.get()).getBonusIconLocalPath(storageManager);
            if (icon.isPresent()) {
                if (!bonusIconsInProgress.contains(getGcId())) {
                    String url = ((GCData)gcData.get()).getBonusIconUrl();
                    String hash = ((GCData)gcData.get()).getBonusIconHash();
                    Job[] job = { new Job(url, (File) icon.get(), hash) };
                    FileLoadingDelegate delegate = new FileLoadingDelegate() {
                        @Override
                        public void onContentLoaded(String uid) {
                            // The key is released before notifying, so a receiver that reacts by
                            // calling loadBonusIconAtPosition again is not refused.
                            bonusIconsInProgress.remove(getGcId());
                            dataReceiver.onBonusIconLoadedAtPosition(position);
                        }
                        @Override
                        public void onContentLoadingFailed(String uid, LoadingStatus reason) {
                            bonusIconsInProgress.remove(getGcId());
                            dataReceiver.onBonusIconLoadingError(position);
                        }
                    };
                    LoadingTask task = new LoadingTask(getGcId(), Arrays.asList(job), delegate);
                    // The key is added before the task starts, so it is in the set before any
                    // delegate callback can remove it.
                    bonusIconsInProgress.add(getGcId());
                    task.executeOnExecutor(ThreadUtils.getSerialExecutor());
                } else {
                    dataReceiver.onBonusIconLoadingError(position);
                }
            } else {
                dataReceiver.onBonusIconLoadingError(position);
            }
        } else {
            dataReceiver.onBonusIconLoadingError(position);
        }
    }

    //////////////////////  AVATARS ////////////////////

    public Optional getAvatarAtPosition(int position) {
        // Only the upper bound is checked: a position at or past size gives empty, but a negative
        // position still reaches items.get and throws.
        final Optional gcItem = Optional.ofNullable(position < items.size() ? (GCDataItem) items.get(position) : null);
        if (gcItem.isPresent()) {
            GCDataItem item = (GCDataItem) gcItem.get();
            // Empty both when the avatar was never decoded and when it was evicted; the receiver
            // then has to call loadAvatar.
            return Optional.ofNullable((Bitmap)avatars.get(item.getId()));
        }
        return Optional.empty();
    }
    /**
     * A position at or past the end is reported as an avatar error right away rather than ignored.
     */
    public void loadAvatar(int position) {
        final Optional gcItem = Optional.ofNullable(position < items.size() ? (GCDataItem) items.get(position) : null);
        if (gcItem.isPresent()) {
            loadAvatar((GCDataItem) gcItem.get(), position);
        } else {
            dataReceiver.onAvatarLoadingError(position);
        }
    }
    private void loadAvatar(final GCDataItem item, final int position) {
        final Optional icon = item.getIconLocalPath(storageManager);
        // exists() is checked as well as the path, since a path can be resolved for a file that
        // was never written.
        if (!icon.isPresent() || !((File) icon.get()).exists()) {
            downloadAvatar(item, position);
            return;
        }
        // As with the bonus icon, a skipped check means neither delegate method runs for this
        // call.
        validateAvatar(item, (File) icon.get(), new FileLoadingDelegate() {
            @Override
            public void onContentLoaded(String uid) {
                // Keyed by icon URL, so items sharing one URL share a single check, and the first
                // one to finish frees it.
                validateInProgress.remove(item.getIconUrl());
                loadAvatarBitmap(item, (File) icon.get(), position);
            }

            @Override
            public void onContentLoadingFailed(String uid, LoadingStatus reason) {
                validateInProgress.remove(item.getIconUrl());
                downloadAvatar(item, position);
            }

        });
    }
    private void validateAvatar(GCDataItem item, File avatar, FileLoadingDelegate delegate) {
        // Two keys guard this: the item id for a running download and the icon URL for a running
        // check.
        if (!avatarsInProgress.contains(item.getId()) && !validateInProgress.contains(item.getIconUrl())) {
            validateInProgress.add(item.getIconUrl());
            String url = item.getIconUrl();
            String hash = item.getIconHash();
            Job[] job = { new Job(url, avatar, hash) };
            // The task uid is the item id, while the check guard uses the URL.
            LoadingTask task = new LoadingTask(item.getId(), Arrays.asList(job), delegate);
            task.executeOnExecutor(ThreadUtils.getSerialExecutor());
        }
    }
    private void loadAvatarBitmap(final GCDataItem item, final File avatar, final int position) {
        MRGSAdvertisingBitmapLoader.MRGSAdvertisingBitmapLoadingTask task = new MRGSAdvertisingBitmapLoader.MRGSAdvertisingBitmapLoadingTask();
        Optional inputStream = storageManager.getFileInputStream(avatar);
        if (inputStream.isPresent()) {
            // Avatars decode at the fixed configured size; no scale factor is applied, unlike
            // bonus icons.
            task.width = params.avatarWidth;
            task.height = params.avatarHeight;
            task.listener = new MRGSAdvertisingBitmapLoader.MRGSAdvertisingBitmapLoaderListener() {

                @Override
                public void onLoadComplete(int position, String uniqueKey, Bitmap bitmap, String error) {
                    if (bitmap != null) {
                        // Cached by item id, which getAvatarAtPosition looks up after resolving
                        // the position.
                        avatars.put(item.getId(), bitmap);
                        dataReceiver.onAvatarLoadedAtPosition(position);
                    } else {
                        dataReceiver.onAvatarLoadingError(position);
                    }
                }

                @Override
                public void onLoadProgress(int position, int percents) {}
            };
            task.filePath = avatar.getAbsolutePath();
            task.fileStream = (InputStream) inputStream.get();
            task.position = position;
            MRGSAdvertisingBitmapLoader loader = new MRGSAdvertisingBitmapLoader(task);
            loader.executeOnExecutor(ThreadUtils.getSerialExecutor());
        } else {
            downloadAvatar(item, position);
        }
    }
    /**
     * Errors are reported immediately when the item has no local path or its download is already
     * running.
     */
    private void downloadAvatar(final GCDataItem item, final int position) {
        Optional icon = item.getIconLocalPath(storageManager);
        if (icon.isPresent()) {
            if (!avatarsInProgress.contains(item.getId())) {
                String url = item.getIconUrl();
                String hash = item.getIconHash();
                Job[] job = { new Job(url, (File) icon.get(), hash) };
                FileLoadingDelegate delegate = new FileLoadingDelegate() {
                    @Override
                    public void onContentLoaded(String uid) {
                        // Only the in-progress mark is cleared; no bitmap is decoded here, so the
                        // cache stays empty until the next loadAvatar for this position.
                        avatarsInProgress.remove(item.getId());
                        dataReceiver.onAvatarLoadedAtPosition(position);
                    }
                    @Override
                    public void onContentLoadingFailed(String uid, LoadingStatus reason) {
                        avatarsInProgress.remove(item.getId());
                        dataReceiver.onAvatarLoadingError(position);
                    }
                };
                LoadingTask task = new LoadingTask(item.getId(), Arrays.asList(job), delegate);
                // Marked before starting, for the same reason as the bonus icon download.
                avatarsInProgress.add(item.getId());
                task.executeOnExecutor(ThreadUtils.getSerialExecutor());
            } else {
                dataReceiver.onAvatarLoadingError(position);
            }
        } else {
            dataReceiver.onAvatarLoadingError(position);
        }
    }

    //////////////////////  IMAGES ////////////////////

    public Optional getImageAtPosition(int position) {
        // Same bound rules as getAvatarAtPosition: empty past the end, an exception for a negative
        // position.
        final Optional gcItem = Optional.ofNullable(position < items.size() ? (GCDataItem)items.get(position) : null);
        if (gcItem.isPresent()) {
            GCDataItem item = (GCDataItem)gcItem.get();
            return Optional.ofNullable((Bitmap)images.get(item.getId()));
        }
        return Optional.empty();
    }
    /**
     * Out-of-range positions get an immediate image error callback.
     */
    public void loadImage(int position) {
        final Optional gcItem = Optional.ofNullable(position < items.size() ? (GCDataItem) items.get(position) : null);
        if (gcItem.isPresent()) {
            final int pos = position;
            loadImage((GCDataItem) gcItem.get(), pos);
        } else {
            dataReceiver.onItemImageLoadingError(position);
        }
    }
    private void loadImage(final GCDataItem item, final int position) {
        final Optional image = item.getImageLocalPath(storageManager);
        if (!image.isPresent() || !((File) image.get()).exists()) {
            downloadImage(item, position);
            return;
        }
        // Images keep no in-progress set, so each call starts its own check or download even for
        // the same item.
        validateImage(item, (File) image.get(), new FileLoadingDelegate() {
            @Override
            public void onContentLoaded(String uid) {
                loadImageBitmap(item, (File) image.get(), position);
            }

            @Override
            public void onContentLoadingFailed(String uid, LoadingStatus reason) {
                downloadImage(item, position);
            }
        });
    }
    private void validateImage(GCDataItem item, File image, FileLoadingDelegate delegate) {
        MRGSDevice device = MRGSDevice.getInstance();
        // The item chooses which URL and hash pair suits the application's current width and
        // height; first is the URL, second is the hash.
        MRGSPair data = item.getSuitableImageUrl(device.getApplicationWidth(), device.getApplicationHeight());
        String url = (String)data.first;
        String hash = (String)data.second;
        Job[] job = { new Job(url, image, hash) };
        // The task uid is the item id, the same as the avatar flow uses.
        LoadingTask task = new LoadingTask(item.getId(), Arrays.asList(job), delegate);
        task.executeOnExecutor(ThreadUtils.getSerialExecutor());
    }
    private void loadImageBitmap(final GCDataItem item, final File image, final int position) {
        MRGSAdvertisingBitmapLoader.MRGSAdvertisingBitmapLoadingTask task = new MRGSAdvertisingBitmapLoader.MRGSAdvertisingBitmapLoadingTask();
        Optional inputStream = storageManager.getFileInputStream(image);
        if (inputStream.isPresent()) {
            // Decoded at the fixed item size from params.
            task.width = params.itemWidth;
            task.height = params.itemHeight;
            task.listener = new MRGSAdvertisingBitmapLoader.MRGSAdvertisingBitmapLoaderListener() {

                @Override
                public void onLoadComplete(int position, String uniqueKey, Bitmap bitmap, String error) {
                    if (bitmap != null) {
                        // Cached by item id in the image cache, separate from the avatar cache, so
                        // one id can hold both bitmaps.
                        images.put(item.getId(), bitmap);
                        dataReceiver.onItemImageLoadedAtPosition(position);
                    } else {
                        dataReceiver.onItemImageLoadingError(position);
                    }
                }

                @Override
                public void onLoadProgress(int position, int percents) {}
            };
            task.filePath = image.getAbsolutePath();
            task.fileStream = (InputStream) inputStream.get();
            task.position = position;
            MRGSAdvertisingBitmapLoader loader = new MRGSAdvertisingBitmapLoader(task);
            loader.executeOnExecutor(ThreadUtils.getSerialExecutor());
        } else {
            downloadImage(item, position);
        }
    }
    private void downloadImage(final GCDataItem item, final int position) {
        Optional image = item.getImageLocalPath(storageManager);
        if (image.isPresent()) {
            MRGSDevice device = MRGSDevice.getInstance();
            // The URL is chosen the same way as in validateImage, so a check and a download for
            // one item target the same URL and hash.
            MRGSPair data = item.getSuitableImageUrl(device.getApplicationWidth(), device.getApplicationHeight());
            String url = (String)data.first;
            String hash = (String)data.second;
            Job[] job = { new Job(url, (File) image.get(), hash) };
            FileLoadingDelegate delegate = new FileLoadingDelegate() {
                @Override
                public void onContentLoaded(String uid) {
                    // Like the avatar download, success only notifies; decoding waits for a later
                    // loadImage call.
                    dataReceiver.onItemImageLoadedAtPosition(position);
                }

                @Override
                public void onContentLoadingFailed(String uid, LoadingStatus reason) {
                    dataReceiver.onItemImageLoadingError(position);
                }
            };
            LoadingTask task = new LoadingTask(item.getId(), Arrays.asList(job), delegate);
            task.executeOnExecutor(ThreadUtils.getSerialExecutor());
        } else {
            dataReceiver.onItemImageLoadingError(position);
        }
    }

    /////////////////////////////

    public interface GCDataReceiver {
        /**
         * Called on the UI thread after proceedData has swapped in new items.
         */
        void onDataUpdated();
        /**
         * A loaded callback comes either after a bitmap was cached or after a download finished
         * without decoding. In the second case the matching get...AtPosition can still be empty.
         */
        void onAvatarLoadedAtPosition(int position);
        void onItemImageLoadedAtPosition(int position);
        void onBonusIconLoadedAtPosition(int position);
        void onAvatarLoadingError(int position);
        void onItemImageLoadingError(int position);
        void onBonusIconLoadingError(int position);
    }
    
    /**
     * Target width and height values copied into each bitmap loading task. The bonus pair is
     * scaled per call, the others are not.
     */
    public static class GCDataParams {
        public int avatarWidth;
        public int avatarHeight;
        public int itemWidth;
        public int itemHeight;
        public int bonusWidth;
        public int bonusHeight;
    }
}
