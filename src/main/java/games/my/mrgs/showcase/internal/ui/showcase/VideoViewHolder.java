package games.my.mrgs.showcase.internal.ui.showcase;

import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import games.my.mrgs.showcase.R;
import games.my.mrgs.showcase.internal.data.Image;

import java.io.File;

/** A banner with a video: the video plays over the image, muted and looped, once it is cached. */
public class VideoViewHolder extends ImageViewHolder {
    private final VideoView videoView;
    private File videoFile;
    private File playingFile;

    public VideoViewHolder(ViewGroup parent) {
        super(parent, R.layout.mrgs_showcase_item_video);
        videoView = itemView.findViewById(R.id.mrgs_showcase_video);
        videoView.setOnPreparedListener(player -> {
            player.setLooping(true);
            player.setVolume(0f, 0f);
        });
    }

    /** A recycled holder forgets the video of the campaign it showed before. */
    @Override
    public void setImage(Image image) {
        super.setImage(image);
        videoFile = null;
    }

    /** The cached video, or null while it is not downloaded. */
    public void setVideoFile(File file) {
        videoFile = file;
    }

    public void playVideo() {
        if (videoFile == null) {
            return;
        }
        if (!videoFile.equals(playingFile)) {
            playingFile = videoFile;
            videoView.setVideoPath(videoFile.getPath());
        }
        videoView.setVisibility(View.VISIBLE);
        videoView.start();
    }

    public void stopVideo() {
        playingFile = null;
        videoView.stopPlayback();
        videoView.setVisibility(View.GONE);
    }
}
