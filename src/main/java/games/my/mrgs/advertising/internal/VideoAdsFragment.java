/*
 * Plays a video ad with a mute button and, afterwards, its image banner. All decisions are left to
 * a VideoAdsController, which this fragment feeds with lifecycle, player and click events. Views
 * are looked up in onViewCreated. onActivityCreated then builds the controller before any listener
 * is attached, because every listener calls it. The controller drives the screen back through the
 * public show and hide methods: the video path, the mute icon and its visibility, the banner
 * container and hiding the video.
 */
package games.my.mrgs.advertising.internal;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import games.my.mrgs.advertising.R;
import games.my.mrgs.advertising.internal.controllers.VideoAdsController;

/**
 * A video ad: the campaign's video with its mute button and close countdown, then its banner.
 */
public class VideoAdsFragment extends AdsFragment {

    private VideoAdsController controller;
    private VideoView video;
    private View imageContainer;
    private ImageView image;
    private View muteButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.video_ads, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        video = view.findViewById(R.id.video);
        imageContainer = view.findViewById(R.id.image_container);
        image = view.findViewById(R.id.image);
        muteButton = view.findViewById(R.id.mute_button);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Made once the dialog holds the views: a controller without its arguments closes the ad
        // at once.
        controller = new VideoAdsController(this, getArguments());
        // The prepared, completion and error callbacks go straight to the controller, which
        // decides what the player and the screen do next.
        video.setOnPreparedListener(controller::onVideoPrepared);
        video.setOnCompletionListener(controller::onVideoComplete);
        video.setOnErrorListener(controller::onVideoError);
        // Returning true for every event means the VideoView does no touch handling of its own.
        // Only ACTION_UP reaches the controller, so one tap gives one onVideoTouch rather than one
        // call for the press and another for the release.
        video.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                controller.onVideoTouch();
            }
            return true;
        });
        image.setOnClickListener(v -> controller.onImageClick());
        muteButton.setOnClickListener(v -> controller.onMuteButtonClick());
        controller.onViewCreated();
    }

    @Override
    public void onResume() {
        super.onResume();
        controller.onResume();
    }

    @Override
    public void onPause() {
        controller.onPause();
        super.onPause();
    }

    @Override
    void onBackPressed() {
        controller.onBackPressed();
    }

    @Override
    void onCloseButtonClick() {
        controller.onCloseButtonClick();
    }

    public void showMuteddButton() {
        // The mute state is shown by the button's background drawable. Visibility is handled
        // separately by showMuteButton and hideMuteButton.
        muteButton.setBackgroundResource(R.drawable.ic_banner_sound_off);
    }

    public void showUnmutedButton() {
        muteButton.setBackgroundResource(R.drawable.ic_banner_sound_on);
    }

    /** path is null when the video is not in the cache. */
    public void showVideoAdFromPath(String path) {
        // With a null path, no source is set on the VideoView here.
        if (path != null) {
            video.setVideoPath(path);
        }
    }

    public void showImageAdDrawable(Drawable drawable) {
        image.setImageDrawable(drawable);
    }

    public void showMuteButton() {
        muteButton.setVisibility(View.VISIBLE);
    }

    public void hideMuteButton() {
        // GONE rather than INVISIBLE also frees the button's space in the layout.
        muteButton.setVisibility(View.GONE);
    }

    public void showImageBanner() {
        // The banner container is only made visible here; the image inside it is filled separately
        // through showImageAdDrawable.
        imageContainer.setVisibility(View.VISIBLE);
    }

    public void hideVideoView() {
        // GONE removes the video from the layout, so that the banner container can take its place
        // on screen.
        video.setVisibility(View.GONE);
    }
}
