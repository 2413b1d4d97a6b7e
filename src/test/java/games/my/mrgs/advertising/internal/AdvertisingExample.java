/*
 * Runs three advert campaigns end to end against the BackendServer that AdsTestSupport.startApp
 * returns, and prints what happens at each step. run takes each campaign through show and then
 * close. show loads the campaign, sets a show delegate that appends to finished, calls showContent
 * and drains the main looper. close prints any activity the click started and then presses the
 * close button. The static and video ads appear as tagged fragments over the current activity,
 * while the playable ad starts a PlayableAdsActivity that the test builds from the started intent.
 * At the end the test waits for an event for campaign 103 and prints every event the back end
 * received.
 */
package games.my.mrgs.advertising.internal;

import static games.my.mrgs.advertising.internal.AdsTestSupport.events;
import static games.my.mrgs.advertising.internal.AdsTestSupport.loadTestCampaign;
import static games.my.mrgs.advertising.internal.AdsTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.VideoView;

import games.my.mrgs.MRGService;
import games.my.mrgs.advertising.MRGSAdvert;
import games.my.mrgs.advertising.R;
import games.my.mrgs.stub.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * README example: a static, a video and a playable ad from the back-end stand-in, each shown over
 * the game's StartActivity, clicked and closed.
 * Run it with: mvn -B -q test -Dtest=AdvertisingExample
 */
@RunWith(RobolectricTestRunner.class)
public class AdvertisingExample {
    /**
     * Holds one Boolean per finished show, appended by the show delegate; close prints the newest
     * value as the skipped flag.
     */
    private final List<Boolean> finished = new ArrayList<>();

    @Test
    public void run() throws Exception {
        BackendServer backend = AdsTestSupport.startApp();
        Activity game = MRGService.getInstance().getCurrentActivity();

        View screen = show(game, "101", "StaticAdsController");
        // Waits until the back end has recorded at least one ad event before the image is clicked.
        waitFor(() -> !events(backend).isEmpty());
        screen.findViewById(R.id.image).performClick();
        close(game, screen);

        screen = show(game, "102", "VideoAdsController");
        VideoView video = screen.findViewById(R.id.video);
        String path = shadowOf(video).getVideoPath();
        // Gives the shadow player a 6000 ms clip at the video's path, with no preparation delay,
        // before setDataSource and prepare are called on it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(6000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(path);
        player.prepare();
        // Calls the video view's own prepared and completion listeners with this player, and idles
        // 6 s of main-looper time between them to match the 6000 ms duration.
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        shadowOf(video).getOnCompletionListener().onCompletion(player);
        close(game, screen);

        show(game, "103", null);
        // Campaign 103 is shown with a null tag, so show returns null; the playable ad runs in its
        // own activity, built here from the intent the game activity started.
        Activity playable = Robolectric.buildActivity(PlayableAdsActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        Fragment fragment = playable.getFragmentManager().findFragmentByTag("PlayableAdsController");
        WebView page = ((PlayableAdsFragment) fragment).getWebView();
        System.out.println("   " + playable.getClass().getSimpleName() + " loads " + shadowOf(page).getLastLoadedUrl());
        // Reports the page as finished at its last loaded URL, then idles 3 s of main-looper time
        // before the close button is pressed.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        close(playable, fragment.getView());

        // Matches campaign 103 by searching the string form of the recorded events.
        waitFor(() -> events(backend).toString().contains("\"campaign_id\":\"103\""));
        System.out.println("== the ads' events that reached the back end:");
        for (Object event : events(backend)) {
            System.out.println("   " + event);
        }
    }

    /**
     * Returns the root view of the fragment found by tag on the game activity, or null when tag is
     * null. The main looper is idled after showContent so that posted work, such as the fragment
     * transaction, has run before the lookup. For example, tag StaticAdsController is printed as
     * StaticAdsFragment.
     */
    private View show(Activity game, String campaignId, String tag) throws Exception {
        MRGSAdvert advert = loadTestCampaign(campaignId);
        advert.setShowDelegate(finished::add);
        System.out.println("== campaign " + campaignId + " loaded, can show: " + advert.canShowContent());
        advert.showContent("example");
        shadowOf(Looper.getMainLooper()).idle();
        if (tag == null) {
            return null;
        }
        View screen = game.getFragmentManager().findFragmentByTag(tag).getView();
        System.out.println("   " + tag.replace("Controller", "Fragment") + " over " + game.getClass().getSimpleName());
        return screen;
    }

    private void close(Activity activity, View screen) throws Exception {
        // getNextStartedActivity removes the intent from Robolectric's queue, so each close
        // reports only activities started since the previous check.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        System.out.println("   opened: " + (opened != null ? opened.getDataString() : "nothing"));
        // Takes the size before the click, so the wait ends only once the delegate has added a
        // value for this show; finished.get(count) is that new value.
        int count = finished.size();
        screen.findViewById(R.id.close_button).performClick();
        waitFor(() -> finished.size() > count);
        System.out.println("   closed, skipped: " + finished.get(count));
    }
}
