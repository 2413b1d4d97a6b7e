/*
 * Runs a full-screen video ad inside a VideoAdsFragment. showAds packs the campaign JSON, payload
 * and a ResultReceiver into the fragment arguments, and the constructor unpacks the same keys.
 * After that, fragment lifecycle calls (onViewCreated, onPause, onResume) and MediaPlayer
 * callbacks (prepared, seek complete, complete, error) drive shared state: the saved position, the
 * seconds left on the close countdown, and the mute level. Three CountDownTimers run beside
 * playback: the close-button countdown, a delayed show event, and per-second progress reports.
 * close dismisses the fragment, reports the show, and answers the receiver.
 */
package games.my.mrgs.advertising.internal.controllers;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.core.os.BundleCompat;

import com.safedk.android.utils.Logger;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.advertising.internal.AdvertisingMetrics;
import games.my.mrgs.advertising.internal.MRGSAdvertisingCampaign;
import games.my.mrgs.advertising.internal.MRGSAdvertisingUtils;
import games.my.mrgs.advertising.internal.VideoAdsFragment;
import games.my.mrgs.advertising.internal.VideoEventSender;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSImageUtils;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Implements OnSeekCompleteListener so that playback starts only after seekTo has reached the
 * saved position; onVideoPrepared registers this object on each prepared player.
 */
public class VideoAdsController implements MediaPlayer.OnSeekCompleteListener {

    /**
     * Argument keys written by showAds and read by the constructor; if one side changes alone, the
     * constructor closes the ad at once.
     */
    private static final String RESULT_RECEIVER = "result_receiver";
    private static final String BUNDLE_CAMPAIGN_KEY = "campaign";
    private static final String BUNDLE_PAYLOAD_KEY = "payload";
    /**
     * Result keys in the bundle that close sends to resultReceiver; close always puts false under
     * the skipped key.
     */
    private static final String BUNDLE_RESULT_SKIPPED = "games.my.mrgs.advertising.callback.skipped";
    private static final String BUNDLE_RESULT_UNCOMPLETED = "games.my.mrgs.advertising.callback.uncompleted";

    private final ResultReceiver resultReceiver;

    /**
     * Each UI call re-reads this reference and does nothing once it is null or cleared by close.
     */
    @NonNull private WeakReference weakFragment;
    @NonNull private MRGSAdvertisingCampaign campaign;

    @Nullable private MediaPlayer mediaPlayer;
    @Nullable private AudioManager audioManager;
    @Nullable private VideoEventSender eventSender;
    @Nullable private CountDownTimer closeButtonTimer;
    @Nullable private CountDownTimer videoProgressCheckTimer;

    @Nullable private CountDownTimer sendCampaignShowEventTimer;

    /**
     * Wall-clock time in ms before which onVideoTouch ignores taps; for example, clickInSeconds 3
     * at construction time T gives T + 3000.
     */
    private long disableClicksUntil;

    /**
     * Seconds of close countdown still to run, computed by saveCurrentPosition on pause; until the
     * first pause it is 0, so onVideoPrepared falls back to skipSeconds.
     */
    private int secondsLeft;
    /**
     * Seconds until the show event is sent. The send timer's ticks keep it current so that a pause
     * and resume restart from what is left, and onFinish sets it to 0 so no new timer is made.
     */
    private int sendingShowEventCountdown;
    private boolean closeButtonEnabled;
    private boolean bannerClickEnabled;
    /**
     * Set in the UI callback once the banner drawable has loaded; onVideoComplete swaps the video
     * for the banner only when this is true.
     */
    private volatile boolean hasBanner = false;
    /**
     * Music-stream level to restore; unMuteAudio writes it back only when it is above 0, so a
     * stream that was silent at start stays silent.
     */
    private int volume = 0;
    @Nullable private String videoLink;
    @Nullable private String bannerLink;
    private boolean videoComplete;
    /**
     * Playback position in ms, rounded down to a whole second on pause; startVideo seeks here, and
     * onVideoComplete resets it to 0.
     */
    private int stopPosition = 0;
    /**
     * Close-button delay in seconds; a campaign value of 0 means the whole video, and
     * onVideoPrepared then fills it in from the duration.
     */
    private int skipSeconds;

    public VideoAdsController(@NonNull VideoAdsFragment fragment, @NonNull Bundle arguments) {
        // Set first: the error paths below close through it.
        weakFragment = new WeakReference(fragment);
        resultReceiver = BundleCompat.getParcelable(arguments, RESULT_RECEIVER, ResultReceiver.class);
        if (resultReceiver == null) {
            MRGSLog.d("VideoAdsController can not extract result receiver from intent");
            // A missing receiver, campaign or parsable campaign ends the ad before any timer or
            // player exists, and close(true) marks it as not completed.
            close(true);
            return;
        }

        final String campaignJson = arguments.getString(BUNDLE_CAMPAIGN_KEY);
        if (campaignJson == null) {
            MRGSLog.d("VideoAdsController can not extract campaign from intent");
            close(true);
            return;
        }

        final String payloadJson = arguments.getString(BUNDLE_PAYLOAD_KEY);
        campaign = createCampaign(campaignJson);
        if (campaign == null) {
            MRGSLog.d("VideoAdsController can not extract campaign from json");
            close(true);
            return;
        }
        eventSender = new VideoEventSender(campaign, payloadJson);

        skipSeconds = (int) campaign.getSkipSeconds();
        // Show-event delay as a fraction of the skip time, truncated to whole seconds: skipSeconds
        // 6 and sendTime 0.5 give 3, and 5 × 0.5 = 2.5 gives 2. A product below 1 gives 0, and
        // then no send timer is ever created.
        sendingShowEventCountdown = (int) (skipSeconds * campaign.getSendTime());
        disableClicksUntil = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(campaign.getClickInSeconds());

        videoLink = campaign.getLink();
        bannerLink = campaign.getCompanionClickThrough();
    }

    @Nullable
    private MRGSAdvertisingCampaign createCampaign(@Nullable String json) {
        // A null result here makes the constructor close the ad.
        return MRGSAdvertisingCampaign.fromMRGSMap(MRGSJson.mapWithString(json));
    }

    /**
     * Checks the activity, then serialises the campaign back to JSON and passes it, the payload
     * and the receiver to a new fragment as arguments. A null or destroyed activity is only
     * logged, and the receiver is not called in that case.
     */
    public static void showAds(@Nullable Activity activity, @NonNull MRGSAdvertisingCampaign campaign, @Nullable String json, @NonNull ResultReceiver receiver) {
        if (activity == null) {
            MRGSLog.d("MRGSAdvertising showVideoAds failed, cause: activity is null.");
            return;
        }
        if (activity.isDestroyed()) {
            final String cause = activity.getClass().getName() + " is broken (isDestroyed). Impossible to attach video to destroyed activity.";
            MRGSLog.d("MRGSAdvertising showVideoAds failed, cause: " + cause);
            return;
        }

        final FragmentManager manager = activity.getFragmentManager();
        final VideoAdsFragment fragment = new VideoAdsFragment();
        final Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_CAMPAIGN_KEY, campaign.toMRGSMap().asJsonString());
        bundle.putString(BUNDLE_PAYLOAD_KEY, json);
        bundle.putParcelable(RESULT_RECEIVER, receiver);
        fragment.setArguments(bundle);
        fragment.show(manager, VideoAdsController.class.getSimpleName());
    }

    /**
     * Records the current music volume as the baseline for unMuteAudio. If the fragment is gone,
     * audioManager stays null and every mute operation leaves the stream alone.
     */
    private void initAudio() {
        Fragment fragment = (VideoAdsFragment) weakFragment.get();
        if (fragment != null) {
            AudioManager audio = (AudioManager) fragment.getActivity().getSystemService(Context.AUDIO_SERVICE);
            audioManager = audio;
            if (audio != null)
                volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
    }

    /**
     * Arms the show-event timer, reads the audio state to pick the mute icon, then loads the
     * banner and the video. initAudio must run before isMuted, which answers false while
     * audioManager is null.
     */
    public void onViewCreated() {
        Fragment fragment = (VideoAdsFragment) weakFragment.get();
        if (fragment != null) {
            if (sendingShowEventCountdown > 0)
                createSendShowEventTimer(sendingShowEventCountdown);
            initAudio();
            if (isMuted())
                ((VideoAdsFragment) fragment).showMuteddButton();
            else
                ((VideoAdsFragment) fragment).showUnmutedButton();
            loadData();
        }
    }

    /**
     * Builds the close countdown without starting it, so callers must call start(). It ticks every
     * 16 ms to animate the progress, and onFinish enables closing. While a timer exists, further
     * calls are ignored, so a new duration applies only after cancelCloseButtonTimer.
     */
    private void createCloseButtonTimer(int seconds) {
        if (closeButtonTimer == null) {
            final long millis = TimeUnit.SECONDS.toMillis(seconds);
            closeButtonTimer = new CountDownTimer(millis, 16L) {
                @Override
                public void onTick(long millisUntilFinished) {
                    setCloseButtonCountdown(millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    setCloseButtonBackground();
                }
            };
        }
    }

    /**
     * Cancels the countdown and nulls it so that createCloseButtonTimer, which does nothing while
     * a timer exists, can build a fresh one.
     */
    private void cancelCloseButtonTimer() {
        if (closeButtonTimer != null) {
            closeButtonTimer.cancel();
            closeButtonTimer = null;
        }
    }

    /**
     * The one-second interval only refreshes sendingShowEventCountdown; onFinish reports the show
     * through eventSender with the current player position.
     */
    private void createSendShowEventTimer(int seconds) {
        final long millis = TimeUnit.SECONDS.toMillis(seconds);
        if (sendCampaignShowEventTimer == null) {
            // This timer is started here, and only here: start() on a running CountDownTimer adds
            // a second tick chain, and onFinish would run twice.
            sendCampaignShowEventTimer = new CountDownTimer(millis, TimeUnit.SECONDS.toMillis(1)) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Truncates, so 2.4 s left is stored as 2 and the timer recreated after a
                    // pause runs slightly short.
                    sendingShowEventCountdown = (int) TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    sendingShowEventCountdown = 0;
                    if (eventSender != null) {
                        Context context = MRGService.getAppContext();
                        eventSender.onShowCompleted(context, currentVideoPositionSeconds(), true);
                    }
                }
            }.start();
        }
    }

    /**
     * Nulls the timer after cancelling so that onResume can recreate it from the remaining
     * seconds.
     */
    private void cancelSendShowEventTimer() {
        if (sendCampaignShowEventTimer != null) {
            sendCampaignShowEventTimer.cancel();
            sendCampaignShowEventTimer = null;
        }
    }

    /**
     * Resolves the cached file paths for this campaign. The banner is decoded in the background
     * only when an image path exists, while the video goes to the fragment straight away, so the
     * banner can arrive after playback has begun.
     */
    private void loadData() {
        VideoAdsFragment fragment = (VideoAdsFragment) weakFragment.get();
        if (fragment != null) {
            final File cacheDir = MRGSAdvertisingUtils.getCacheDir(((VideoAdsFragment) fragment).getActivity());
            final String videoFilePath = MRGSAdvertisingUtils.getVideoLocalFilePath(cacheDir, campaign);
            final String imageFilePath = MRGSAdvertisingUtils.getImageLocalFilePath(cacheDir, campaign);

            if (imageFilePath != null) {
                loadImageBannerFromPath(imageFilePath);
            }
            MRGSLog.d("VideoAdsController show campaign id: " + campaign.getId() + " video path: " + videoFilePath);
            MRGSLog.d("VideoAdsController show campaign id: " + campaign.getId() + " image path: " + imageFilePath);
            fragment.showVideoAdFromPath(videoFilePath);
        }
    }

    /**
     * Runs off the UI thread. It reads the image bounds, decodes the image scaled against the
     * screen size, and wraps it in a drawable. It returns an empty Optional for an empty
     * rectangle, a gone fragment or a failed decode.
     */
    private Callable createLoadingImageTask(final String imageFilePath) {
        return () -> {
            final Fragment fragment = (VideoAdsFragment) weakFragment.get();

            Rect pictureRect = MRGSImageUtils.getBitmapSize(imageFilePath);
            if (!pictureRect.isEmpty() && fragment != null) {
                Drawable image;
                int maxWidth = (int) MRGSDevice.getInstance().getScreenWidth();
                int maxHeight = (int) MRGSDevice.getInstance().getScreenHeight();
                int imageWidth = pictureRect.width();
                int imageHeight = pictureRect.height();
                Bitmap imagePic = null;
                imagePic = MRGSImageUtils.loadScaledBitmapFromFilePath(imageFilePath, imageWidth, imageHeight, maxWidth, maxHeight);
                if (imagePic != null) {
                    image = new BitmapDrawable(fragment.getActivity().getResources(), imagePic);
                    return Optional.of(image);
                }
            }
            return Optional.empty();
        };
    }

    @UiThread
    private void loadImageBannerFromPath(String imageFilePath) {
        // The callback receives an Optional around the task result. An absent outer value is
        // counted as a content-loading error; a present but empty inner value is neither shown nor
        // counted.
        ThreadUtils.invokeInBackground(createLoadingImageTask(imageFilePath), image -> {
            if (image.isPresent()) {
                VideoAdsFragment fragment = (VideoAdsFragment) weakFragment.get();
                Optional optionalImage = (Optional) image.get();
                if (fragment != null && optionalImage.isPresent()) {
                    hasBanner = true;
                    fragment.showImageAdDrawable((Drawable) optionalImage.get());
                }
            } else {
                AdvertisingMetrics.contentLoadingError(campaign.getId());
            }
        });
    }

    /**
     * Stops every timer and records the position so that onResume and onVideoPrepared can continue
     * from the same point.
     */
    public void onPause() {
        cancelCloseButtonTimer();
        cancelSendShowEventTimer();
        saveCurrentPosition();
        stopVideoPlayCheckTimer();
        if (eventSender != null) {
            eventSender.onPauseVideo();
        }
    }

    public void onResume() {
        // Re-arms video clicks on every resume, since onVideoTouch disarms them after one tap.
        bannerClickEnabled = true;
        // Only resumes a countdown saved by onPause; on the first resume secondsLeft is 0, and
        // onVideoPrepared starts the countdown instead.
        if (closeButtonTimer == null && secondsLeft > 0) {
            createCloseButtonTimer(secondsLeft);
            closeButtonTimer.start();
        }

        // createSendShowEventTimer starts the timer itself, so no start() follows here.
        if (sendCampaignShowEventTimer == null && sendingShowEventCountdown > 0) {
            createSendShowEventTimer(sendingShowEventCountdown);
        }

        if (eventSender != null) {
            Context context = MRGService.getAppContext();
            eventSender.onStartVideo(context);
        }
    }

    public void onBackPressed() {
        onCloseButtonClick();
    }

    /**
     * Ignored until the countdown's onFinish or video completion sets closeButtonEnabled; back
     * presses follow the same rule.
     */
    public void onCloseButtonClick() {
        if (closeButtonEnabled) {
            close(false);
            stopVideoPlayCheckTimer();
        }
    }

    /**
     * A tap counts only after disableClicksUntil, and only once per resume, because
     * bannerClickEnabled is cleared here and set again only in onResume.
     */
    public void onVideoTouch() {
        if (System.currentTimeMillis() >= disableClicksUntil && bannerClickEnabled) {
            bannerClickEnabled = false;

            VideoAdsFragment fragment = (VideoAdsFragment) weakFragment.get();
            if (fragment != null) {
                if (eventSender != null) {
                    eventSender.onClickVideo(fragment.getActivity());
                }
                openStoreLink(fragment, videoLink);
            }
        }
    }

    /**
     * Unlike video taps, banner taps have no delay or once-per-resume limit, and each one reports
     * a click and opens a link.
     */
    public void onImageClick() {
        VideoAdsFragment fragment = (VideoAdsFragment) weakFragment.get();
        if (fragment != null) {
            if (eventSender != null) {
                eventSender.onClickBanner(fragment.getActivity());
            }
            openStoreLink(fragment, bannerLinkAsString());
        }
    }

    /**
     * Opens the link with whatever app handles ACTION_VIEW; a missing handler or a bad link is
     * only logged, and the ad stays open.
     */
    private void openStoreLink(VideoAdsFragment fragment, String link) {
        try {
            safedk_Fragment_startActivity(fragment, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (ActivityNotFoundException e) {
            MRGSLog.d("MRGSAdvertising openStoreLink error: browser not found");
        } catch (Exception e) {
            MRGSLog.d("MRGSAdvertising openStoreLink error: " + e);
        }
    }

    /**
     * Only muting is reported to the event sender; unmuting is not.
     */
    public void onMuteButtonClick() {
        if (isMuted()) {
            unMuteAudio();
        } else {
            muteAudio();
            if (eventSender != null) {
                final Context context = MRGService.getAppContext();
                eventSender.onMuteVideo(context);
            }
        }
    }

    /**
     * Shows the banner only if it has finished loading, then enables closing at once through
     * setCloseButtonBackground. Clearing mediaPlayer and stopPosition makes a later prepare replay
     * from the start and makes position lookups return 0.
     */
    public void onVideoComplete(MediaPlayer mp) {
        videoComplete = true;
        if (hasBanner) {
            hideMuteButton();
            showImageBanner();
            hideVideoView();
        }
        showCloseButton();
        setCloseButtonBackground();
        if (eventSender != null) {
            final Context context = MRGService.getAppContext();
            eventSender.onVideoCompleted(context);
        }

        stopVideoPlayCheckTimer();

        mediaPlayer = null;
        stopPosition = 0;
    }

    /**
     * Runs on each prepare, including after a resume; the seek to stopPosition ends in
     * onSeekComplete, which starts playback.
     */
    public void onVideoPrepared(MediaPlayer mp) {
        mediaPlayer = mp;
        mediaPlayer.setOnSeekCompleteListener(this);

        startVideo();

        showMuteButton();

        if (skipSeconds == 0) {
            // A skip of 0 means waiting for the full video: a duration of 14 200 ms gives
            // ceil(14.2) = 15 seconds.
            skipSeconds = (int) Math.ceil(mp.getDuration() / 1000f);
        }

        // No countdown starts once closing is allowed or the video has ended. A countdown saved on
        // pause takes priority over the full skip time.
        if (!closeButtonEnabled && !videoComplete && skipSeconds > 0) {
            createCloseButtonTimer(secondsLeft > 0 ? secondsLeft : skipSeconds);
            showCloseButton();
            closeButtonTimer.start();
        }

        startVideoPlayCheckTimer();
    }

    /**
     * Only reports the error. Returning false tells MediaPlayer the error was not handled, and
     * MediaPlayer then calls its completion listener if one is set.
     */
    public boolean onVideoError(MediaPlayer mp, int what, int extra) {
        if (eventSender != null) {
            final Context context = MRGService.getAppContext();
            eventSender.onVideoError(context, "MediaPlayer error with what: " + what + " and extra: " + extra);
        }
        return false;
    }

    /**
     * Restores the sound before leaving. The weak reference is cleared, so the work after the null
     * check runs at most once. The receiver gets RESULT_OK with uncompleted set to true for setup
     * failures in the constructor and false for a user close.
     */
    private void close(boolean isVideoViewNotCompleted) {
        unMuteAudio();
        final VideoAdsFragment fragment = (VideoAdsFragment) weakFragment.get();
        if (fragment != null) {
            fragment.dismiss();
            // Let go, so that later calls (timers, player callbacks) find the fragment gone.
            weakFragment.clear();
            if (eventSender != null) {
                eventSender.onShowCompleted(fragment.getActivity(), currentVideoPositionSeconds(), false);
            }
            final Bundle bundle = new Bundle();
            bundle.putBoolean(BUNDLE_RESULT_SKIPPED, false);
            bundle.putBoolean(BUNDLE_RESULT_UNCOMPLETED, isVideoViewNotCompleted);
            if (resultReceiver != null) {
                resultReceiver.send(Activity.RESULT_OK, bundle);
            }
        }
    }

    /**
     * Updates the countdown UI while closing stays disabled. For example, 2 300 ms left of a 5 s
     * skip shows "3" (2 whole seconds plus one) and progress 46.
     */
    private void setCloseButtonCountdown(long millisUntilFinished) {
        if (!videoComplete) {
            final long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);
            final int progress = (int) ((((float) millisUntilFinished) / (TimeUnit.SECONDS.toMillis(skipSeconds))) * 100);
            closeButtonEnabled = false;
            setCloseButtonText("" + (seconds + 1));
            setCloseButtonProgress(progress);
        }
    }

    private void setCloseButtonText(String text) {
        VideoAdsFragment fragment = (VideoAdsFragment) weakFragment.get();
        if (fragment != null) {
            fragment.setCloseButtonText(text);
        }
    }

    private void setCloseButtonProgress(int progress) {
        VideoAdsFragment fragment = (VideoAdsFragment) weakFragment.get();
        if (fragment != null) {
            fragment.setCloseButtonProgress(progress);
        }
    }

    /**
     * Setting closeButtonEnabled is what lets onCloseButtonClick close the ad, and it happens even
     * when the fragment is already gone.
     */
    private void setCloseButtonBackground() {
        closeButtonEnabled = true;
        VideoAdsFragment fragment = (VideoAdsFragment) weakFragment.get();
        if (fragment != null) {
            fragment.setCloseButtonBackground();
        }
    }

    private void showCloseButton() {
        VideoAdsFragment fragment = (VideoAdsFragment) weakFragment.get();
        if (fragment != null) {
            fragment.showCloseButton();
        }
    }

    private void showMuteButton() {
        VideoAdsFragment fragment = (VideoAdsFragment) weakFragment.get();
        if (fragment != null) {
            fragment.showMuteButton();
        }
    }

    private void hideMuteButton() {
        VideoAdsFragment fragment = (VideoAdsFragment) weakFragment.get();
        if (fragment != null) {
            fragment.hideMuteButton();
        }
    }

    /**
     * Checks hasBanner again, so the banner is never shown for an image that did not load.
     */
    private void showImageBanner() {
        VideoAdsFragment fragment = (VideoAdsFragment) weakFragment.get();
        if (fragment != null && hasBanner) {
            fragment.showImageBanner();
        }
    }

    private void hideVideoView() {
        VideoAdsFragment fragment = (VideoAdsFragment) weakFragment.get();
        if (fragment != null) {
            fragment.hideVideoView();
        }
    }

    private void saveCurrentPosition() {
        if (mediaPlayer != null) {
            try {
                int currentPosition = mediaPlayer.getCurrentPosition();
                stopPosition = currentPosition - (currentPosition % 1000); //Round down to whole seconds.
                // Example: skipSeconds 5 and a current position of 2 700 ms give stopPosition 2000
                // and secondsLeft 3. If the player throws, both keep their previous values.
                secondsLeft = skipSeconds - (int) (stopPosition * 0.001);
            } catch (Exception e) {
                MRGSLog.vp("saveCurrentPosition: " + e.getMessage());
            }
        }
    }

    /**
     * The seek matters even at position 0, because playback starts only in onSeekComplete.
     */
    private void startVideo() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.seekTo(stopPosition);
            } catch (Exception e) {
                MRGSLog.vp("seekTo: " + e.getMessage());
            }
        }
    }

    /**
     * Judged by the live stream volume, so a volume change made outside the ad also counts;
     * answers false without an AudioManager.
     */
    private boolean isMuted() {
        return audioManager != null && (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0);
    }

    /**
     * Saves the level before setting it to 0 so that unMuteAudio can restore it; flags 0 shows no
     * system volume UI.
     */
    private void muteAudio() {
        if (audioManager != null) {
            volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        }

        VideoAdsFragment fragment = (VideoAdsFragment) weakFragment.get();
        if (fragment != null) {
            fragment.showMuteddButton();
        }
    }

    /**
     * Also called from close, so leaving the ad while muted puts the saved level back.
     */
    private void unMuteAudio() {
        if (audioManager != null && volume > 0) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        }

        VideoAdsFragment fragment = (VideoAdsFragment) weakFragment.get();
        if (fragment != null) {
            fragment.showUnmutedButton();
        }
    }

    /**
     * Second half of startVideo: playback starts only when the seek has finished, so a resumed
     * video begins at the saved second.
     */
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        try {
            mp.start();
        } catch (Exception e) {
            MRGSLog.vp("startVideo: " + e.getMessage());
        }
    }

    /**
     * Returns the player's getCurrentPosition value, stopPosition if the player throws, and 0 once
     * onVideoComplete has cleared the player.
     */
    private long currentVideoPositionSeconds() {
        if (mediaPlayer != null) {
            try {
                return mediaPlayer.getCurrentPosition();
            } catch (Throwable e) {
                return stopPosition;
            }
        }
        return 0;
    }

    /**
     * Reports the played fraction once a second, for example 3 000 ms of 12 000 ms reports 0.25;
     * the Long.MAX_VALUE length means only a cancel ends it in practice. A duration of -1 means
     * MediaPlayer does not know the length, so no timer is made, and an IllegalStateException from
     * the player stops the reports.
     */
    private void startVideoPlayCheckTimer() {
        if (mediaPlayer != null && mediaPlayer.getDuration() != -1) {
            final int videoDuration = mediaPlayer.getDuration();

            if (videoProgressCheckTimer == null) {
                videoProgressCheckTimer = new CountDownTimer(Long.MAX_VALUE, TimeUnit.SECONDS.toMillis(1)) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        try {
                            double playProgressPercent = (double) (mediaPlayer.getCurrentPosition()) / (double) (videoDuration);
                            eventSender.onPlayerProgress(MRGService.getAppContext(), playProgressPercent);
                        }
                        catch (IllegalStateException e) {
                            stopVideoPlayCheckTimer();
                        }
                    }

                    @Override
                    public void onFinish() {
                        stopVideoPlayCheckTimer();
                    }
                }.start();
            }
        } else {
            MRGSLog.d("VideoAdsController can't start play check timer.");
        }
    }

    /**
     * Nulls the timer after cancelling so that the next prepare can start a new one.
     */
    private void stopVideoPlayCheckTimer() {
        if (videoProgressCheckTimer != null) {
            videoProgressCheckTimer.cancel();
            videoProgressCheckTimer = null;
        }
    }

    @Nullable
    private String bannerLinkAsString() {
        // Uses bannerLink only when it is non-empty and passes validation; otherwise the banner
        // opens the video link.
        return MRGSStringUtils.isEmpty(bannerLink) || !MRGSAdvertisingUtils.validateLink(bannerLink) ? videoLink : bannerLink;
    }

    /**
     * Logs the call, returns early on a null intent, and otherwise starts the activity from the
     * fragment; a missing handler's exception reaches the catch in openStoreLink.
     */
    public static void safedk_Fragment_startActivity(Fragment fragment, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Fragment;->startActivity(Landroid/content/Intent;)V");
        if (intent == null)
            return;

        fragment.startActivity(intent);
    }
}
