package games.my.mrgs.advertising.internal;

import android.content.Context;

import games.my.mrgs.MRGSMap;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A video ad's events: the show (once, with the video position in ms and whether the show timer
 * or the close reported it), start and resume, pause, clicks on the video or the banner, mute,
 * each quartile played, the end and errors.
 */
public class VideoEventSender extends CommonEventSender {

    private final AtomicBoolean started = new AtomicBoolean();
    private int quartile;

    public VideoEventSender(MRGSAdvertisingCampaign campaign, String payload) {
        super(campaign, payload);
    }

    public void onShowCompleted(Context context, long positionMs, boolean byTimer) {
        MRGSMap params = new MRGSMap("position_ms", positionMs);
        params.put("by_timer", byTimer);
        show(params);
    }

    public void onStartVideo(Context context) {
        send(started.getAndSet(true) ? "resume" : "start", null);
    }

    public void onPauseVideo() {
        send("pause", null);
    }

    public void onClickVideo(Context context) {
        send("click", new MRGSMap("target", "video"));
    }

    public void onClickBanner(Context context) {
        send("click", new MRGSMap("target", "banner"));
    }

    public void onMuteVideo(Context context) {
        send("mute", null);
    }

    public void onVideoCompleted(Context context) {
        send("complete", null);
    }

    public void onVideoError(Context context, String error) {
        send("error", new MRGSMap("error", error));
    }

    /** progress: the share of the video played, 0 to 1; each of the first three quartiles is sent once. */
    public void onPlayerProgress(Context context, double progress) {
        while (quartile < 3 && progress >= (quartile + 1) * 0.25) {
            quartile++;
            send("quartile", new MRGSMap("quartile", quartile));
        }
    }
}
