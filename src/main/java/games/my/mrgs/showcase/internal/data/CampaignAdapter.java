/*
 * Adapts a DataSource of campaigns to a RecyclerView and acts as the source's delegate for
 * updates. Items get image holders, or video holders for video content. A scroll listener reports
 * the first fully visible item, and onVisibleItemPositionChanged records it; updateVideoBanner
 * then stops the previous video and plays the one at that position. When more than two items fit
 * fully on screen and the list is near its end, all trailing videos are stopped or played
 * together. The host calls onStart and onStop to link the delegate and playback to its lifecycle,
 * and greed mode shows only images with this tracking off.
 */
package games.my.mrgs.showcase.internal.data;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import games.my.mrgs.showcase.R;
import games.my.mrgs.showcase.internal.metrics.AdsEvents;
import games.my.mrgs.showcase.internal.ui.showcase.ImageViewHolder;
import games.my.mrgs.showcase.internal.ui.showcase.VideoViewHolder;
import games.my.mrgs.showcase.internal.utils.AdsUtils;

import java.io.File;

import kotlin.Unit;

public class CampaignAdapter extends PlaceholderAdapter implements DataSource.SourceUpdateListener {
    private final Context context;
    private final DataSource dataSource;
    private RecyclerView recyclerView;
    /**
     * Last position taken as first fully visible, or NO_POSITION until the next bind or scroll
     * report after a reset.
     */
    private int fistCompleteVisibleItemPosition = RecyclerView.NO_POSITION;
    /**
     * Position of the video currently playing, or NO_POSITION when none is playing.
     */
    private int visibleVideoPosition = RecyclerView.NO_POSITION;
    private boolean isGreedMode = false;
    /**
     * Set once more than two items fit fully on screen; only enableGreedMode clears it again.
     */
    private boolean isBigScreen = false;
    private final boolean isDebugMode;

    private final OnBannerPositionChangedListener onBannerPositionChangedListener = new OnBannerPositionChangedListener(this::onVisibleItemPositionChanged);

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Every holder this adapter creates is an ImageViewHolder (VideoViewHolder is returned as
        // one), so this cast holds.
        onBindViewHolder((ImageViewHolder) holder, position);
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        onViewAttachedToWindow((ImageViewHolder) holder);
    }

    public CampaignAdapter(Context context, DataSource dataSource, boolean isDebugMode) {
        this.context = context;
        this.dataSource = dataSource;
        dataSource.setDelegate(this);
        this.isDebugMode = isDebugMode;
    }

    /**
     * Resets the tracked positions and the screen-size flag so they are worked out afresh in the
     * new mode, and turns the scroll listener off while greed mode is on.
     */
    public void enableGreedMode(boolean isGreedMode) {
        isBigScreen = false;
        this.isGreedMode = isGreedMode;
        visibleVideoPosition = RecyclerView.NO_POSITION;
        fistCompleteVisibleItemPosition = RecyclerView.NO_POSITION;
        onBannerPositionChangedListener.setEnabled(!isGreedMode);
    }

    public void onStart() {
        // Registers again as delegate because onStop cleared it, and rebinds the video that was
        // playing so binding runs again for it.
        dataSource.setDelegate(this);
        dataSource.onStart();
        if (visibleVideoPosition != RecyclerView.NO_POSITION) {
            notifyItemChanged(visibleVideoPosition);
        }
    }

    public void onStop() {
        dataSource.onStop();
        dataSource.setDelegate(null);
    }

    @Override
    public int getItemCount() {
        return dataSource.getSize();
    }

    @Override
    public int getItemViewType(int position) {
        // Greed mode forces view type 0, so videos show as plain images; otherwise VIDEO content
        // gets type 1.
        if (isGreedMode) {
            return 0;
        } else {
            DataSource.ContentType contentType = dataSource.getContentType(position);

            switch (contentType) {
                case VIDEO:
                    return 1;
                default:
                    return 0;
            }
        }
    }

    @NonNull
    @Override
    public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0:
                return new ImageViewHolder(parent);
            case 1:
                return new VideoViewHolder(parent);
            default:
                // getItemViewType only yields 0 or 1, so any other value is an error.
                throw new IllegalStateException("Unknown view type: " + viewType);
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        this.recyclerView.addOnScrollListener(onBannerPositionChangedListener);
    }

    @Override
    public void onBindViewHolder(@NonNull ImageViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        // Before attachment there is no list height to size the request from, so binding stops
        // after the base class bind.
        if (recyclerView == null) {
            return;
        }

        float ratio = ResourcesCompat.getFloat(context.getResources(), R.dimen.mrgs_showcase_banner_max_width_ratio);
        // The image is requested at the list's height and a width scaled by the resource ratio;
        // for example, a 600 px tall list with ratio 1.5 requests 900 by 600.
        int requestWidth = (int) (recyclerView.getHeight() * ratio);
        int requestHeight = recyclerView.getHeight();
        Image image = dataSource.getImage(requestWidth, requestHeight, position);
        holder.setImage(image);

        if (isDebugMode) {
            holder.setResolution(resolutionText(image));
        }
        // A video file is attached only when the high-quality image is available; with a
        // low-quality or default image the holder gets no video.
        if (holder instanceof VideoViewHolder && image.quality == AdsUtils.QUALITY.HIGH) {
            File video = dataSource.getVideo(position);
            ((VideoViewHolder) holder).setVideoFile(video);
        }

        // With nothing tracked yet, the first bound item is taken as first visible; rebinding the
        // tracked item runs updateVideoBanner again for it.
        if (!isGreedMode) {
            if (fistCompleteVisibleItemPosition == RecyclerView.NO_POSITION) {
                onVisibleItemPositionChanged(position);
            } else if (fistCompleteVisibleItemPosition == position) {
                updateVideoBanner(position);
            }
        }
    }

    private String resolutionText(Image image) {
        if (image.quality == null) {
            return "Default";
        } else if (image.quality == AdsUtils.QUALITY.LOW) {
            return "lq cache";
        } else {
            return "hq cache";
        }
    }

    /**
     * Returns Unit because it is passed as a Kotlin-typed callback to
     * OnBannerPositionChangedListener; stores the reported position, then moves playback to it.
     */
    private Unit onVisibleItemPositionChanged(int firstVisibleItemPosition) {
        fistCompleteVisibleItemPosition = firstVisibleItemPosition;

        updateVideoBanner(firstVisibleItemPosition);

        return Unit.INSTANCE;
    }

    private void updateVideoBanner(int firstVisibleItemPosition) {
        stopVideos(firstVisibleItemPosition);
        startVideos(firstVisibleItemPosition);
    }

    /**
     * Does nothing when no video is playing or it is already at the new position, so a video is
     * not interrupted while the first visible item stays the same.
     */
    private void stopVideos(int firstVisibleItemPosition) {
        if (visibleVideoPosition == RecyclerView.NO_POSITION || visibleVideoPosition == firstVisibleItemPosition || recyclerView == null) {
            return;
        }

        RecyclerView.ViewHolder visibleVideoViewHolder = recyclerView.findViewHolderForAdapterPosition(visibleVideoPosition);

        if (visibleVideoViewHolder instanceof VideoViewHolder) {
            ((VideoViewHolder) visibleVideoViewHolder).stopVideo();
        }

        if (!isBigScreen) {
            return;
        }

        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        if (layoutManager == null) {
            return;
        }

        int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        // Count of fully visible items; for example, first 2 and last 4 give 3.
        int fullVisibleCount = layoutManager.findLastCompletelyVisibleItemPosition() - firstCompletelyVisibleItemPosition + 1;

        // The loop runs only near the list end. With 10 items, a video at 8 and 3 fully visible,
        // 8+3 is not below 10, so the holders at 8 and 9 are stopped. With the video at 5, 5+3 <
        // 10 and it returns.
        if ((visibleVideoPosition + fullVisibleCount) < dataSource.getSize()) {
            return;
        }

        for (int i = visibleVideoPosition; i < dataSource.getSize(); i++) {
            RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(i);
            if (viewHolder instanceof VideoViewHolder) {
                ((VideoViewHolder) viewHolder).stopVideo();
            }
        }
    }

    private void startVideos(int firstVisibleItemPosition) {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(firstVisibleItemPosition);

        // No video at the new first visible position clears the playing position, so the next
        // stopVideos call returns at once.
        if (!(viewHolder instanceof VideoViewHolder)) {
            visibleVideoPosition = RecyclerView.NO_POSITION;
            return;
        }

        ((VideoViewHolder) viewHolder).playVideo();
        visibleVideoPosition = firstVisibleItemPosition;

        if (!isBigScreen) {
            return;
        }

        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager == null) {
            return;
        }

        int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        int fullVisibleCount = layoutManager.findLastCompletelyVisibleItemPosition() - firstCompletelyVisibleItemPosition + 1;

        // Same end-of-list test as in stopVideos; here every video holder from the playing one to
        // the end is played together.
        if ((visibleVideoPosition + fullVisibleCount) < dataSource.getSize()) {
            return;
        }

        for (int i = visibleVideoPosition; i < dataSource.getSize(); i++) {
            RecyclerView.ViewHolder videoViewHolder = recyclerView.findViewHolderForAdapterPosition(i);
            if (videoViewHolder instanceof VideoViewHolder) {
                ((VideoViewHolder) videoViewHolder).playVideo();
            }
        }
    }

    @Override
    public void onItemChanged(int position) {
        notifyItemChanged(position);
    }

    @Override
    public void onItemFailed(Campaign campaign, String error) {
        if (campaign != null) {
            AdsEvents event = new AdsEvents(campaign);
            event.sendCampaignFailed(error);
        }
        // The failure gives no position, so the whole list is refreshed, with or without a
        // campaign.
        notifyDataSetChanged();
    }

    @Override
    public void onProgress(int position, int value) {
        notifyItemChanged(position);
    }

    public void onViewAttachedToWindow(@NonNull ImageViewHolder holder) {
        super.onViewAttachedToWindow(holder);

        // Attached videos are stopped first, so playback only begins through startVideos.
        if (holder instanceof VideoViewHolder) {
            ((VideoViewHolder) holder).stopVideo();
        }

        // The screen size is only measured while isBigScreen is false; once true it stays so until
        // enableGreedMode resets it.
        if (isBigScreen || recyclerView == null) {
            return;
        }

        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager == null) {
            return;
        }

        int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        int fullVisibleCount = layoutManager.findLastCompletelyVisibleItemPosition() - firstCompletelyVisibleItemPosition + 1;

        isBigScreen = (fullVisibleCount > 2);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        // Clearing the reference makes binding and the playback methods return early until the
        // adapter is attached again.
        recyclerView.removeOnScrollListener(onBannerPositionChangedListener);
        this.recyclerView = null;
        super.onDetachedFromRecyclerView(recyclerView);
    }
}
