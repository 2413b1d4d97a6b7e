/*
 * Drives each ad screen type through Robolectric against the local server: the static and video
 * dialog fragments over the game activity, and the playable ad in its own activity. Each test
 * loads a campaign by id, shows it, works its controls by hand, and then checks several things.
 * These are the iuas_event reports and their order, the link intent started, the single false
 * reported to the show delegate, the watch history and the music volume. The helpers below find a
 * screen's view, collect delegate calls, format events and search the history.
 */
package games.my.mrgs.advertising.internal;

import static games.my.mrgs.advertising.internal.AdsTestSupport.events;
import static games.my.mrgs.advertising.internal.AdsTestSupport.loadTestCampaign;
import static games.my.mrgs.advertising.internal.AdsTestSupport.startApp;
import static games.my.mrgs.advertising.internal.AdsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.VideoView;

import games.my.mrgs.MRGService;
import games.my.mrgs.advertising.MRGSAdvert;
import games.my.mrgs.advertising.R;
import games.my.mrgs.advertising.internal.history.AdvertHistoryItem;
import games.my.mrgs.advertising.internal.history.AdvertHistoryManager;
import games.my.mrgs.stub.BackendServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsScreensTest {

    /** A static ad over the game: shown (and so in the watch history), its image opens the link, close ends it. */
    @Test
    public void staticAdShowsOpensItsLinkAndCloses() throws Exception {
        // startApp leaves StartActivity resumed, so the SDK's current activity is the one ad
        // dialogs attach to.
        BackendServer backend = startApp();
        Activity game = MRGService.getInstance().getCurrentActivity();
        MRGSAdvert advert = loadTestCampaign("101");
        List<Boolean> finished = finished(advert);

        advert.showContent("level_end");
        // The show event is sent once the dialog is up, so waiting for it ensures the fragment
        // exists before it is looked up.
        waitFor(() -> events(backend).size() == 1);
        View screen = screen(game, "StaticAdsController");
        screen.findViewById(R.id.image).performClick();
        // Read right after the image click, this is the intent that click started; Robolectric
        // records it instead of launching it.
        Intent link = shadowOf(game).getNextStartedActivity();
        screen.findViewById(R.id.close_button).performClick();
        // Waits for both the delegate's call and the click event, since they arrive separately.
        waitFor(() -> !finished.isEmpty() && events(backend).size() == 2);

        assertEquals("https://play.google.com/store/apps/details?id=com.my.stand.in.one", link.getDataString());
        assertEquals(List.of(false), finished);
        assertEquals("show level_end, click level_end", names(events(backend)));
        assertTrue(watched("101", AdvertHistoryItem.CampaignType.STATIC));
        // Once a campaign has been shown, the advert reports it cannot show content again.
        assertFalse(advert.canShowContent());
    }

    /**
     * A video ad: plays the cached video, mutes the music stream, ignores Close during the countdown,
     * counts the show once (timer and close), reports quartiles, shows its banner at the end, sends
     * its impression link, closes.
     */
    @Test
    public void videoAdPlaysMutesShowsItsBannerAndCloses() throws Exception {
        BackendServer backend = startApp();
        Activity game = MRGService.getInstance().getCurrentActivity();
        AudioManager audio = (AudioManager) game.getSystemService(Context.AUDIO_SERVICE);
        // A nonzero starting volume makes both the mute to 0 and the restore to 5 observable.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        MRGSAdvert advert = loadTestCampaign("102");
        List<Boolean> finished = finished(advert);

        advert.showContent("menu");
        // Idling commits the dialog fragment so its view can be found by tag.
        shadowOf(Looper.getMainLooper()).idle();
        View screen = screen(game, "VideoAdsController");
        VideoView video = screen.findViewById(R.id.video);
        String path = shadowOf(video).getVideoPath();
        // Gives the shadow media player an 8000 ms duration for the cached video path, so
        // prepare() succeeds on a player the screen can query.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(8000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(path);
        player.prepare();
        // Robolectric's VideoView does not play, so the screen's prepared and completion listeners
        // are called by hand with this player.
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        screen.findViewById(R.id.mute_button).performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // during the countdown, Close changes nothing
        screen.findViewById(R.id.close_button).performClick();
        // Advancing the main looper 8 s runs the delayed tasks covering the video's length, so the
        // countdown ends and Close works afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        // The end banner loads asynchronously, so the test waits for its drawable.
        waitFor(() -> ((ImageView) screen.findViewById(R.id.image)).getDrawable() != null);
        shadowOf(video).getOnCompletionListener().onCompletion(player);
        screen.findViewById(R.id.close_button).performClick();
        // Closing also sends the campaign's impression link, counted here as a single request to
        // that path.
        waitFor(() -> !finished.isEmpty() && AdsTestSupport.hits(backend, "/ads/track/impression") == 1);

        assertTrue(path.endsWith("/102/promo.mp4"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.image_container).getVisibility());
        // Closing restores the music volume that the mute had set to 0.
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(List.of(false), finished);
        // the dismissed screen's pause is its last event: none is left for the next test's back end
        waitFor(() -> names(events(backend)).contains("pause menu"));
        String sent = names(events(backend));
        assertTrue(sent, sent.startsWith("start menu, mute menu, show menu, quartile menu, quartile menu, quartile menu, complete menu"));
        // The first and last positions of "show" are equal, so it appears once even though both
        // the timer and Close could count it.
        assertEquals(sent, sent.indexOf("show"), sent.lastIndexOf("show"));
        assertTrue(watched("102", AdvertHistoryItem.CampaignType.VIDEO));
    }

    /**
     * A playable ad in its own activity: the unpacked index.html in the WebView, the close countdown
     * from the page's load, the page's call to action opening the link, one show event, close.
     */
    @Test
    public void playableAdLoadsItsPageOpensItsLinkAndCloses() throws Exception {
        BackendServer backend = startApp();
        MRGSAdvert advert = loadTestCampaign("103");
        List<Boolean> finished = finished(advert);

        advert.showContent("shop");
        // showContent starts PlayableAdsActivity from the game activity. The test builds that
        // activity from the captured intent, since Robolectric does not launch it.
        ActivityController<PlayableAdsActivity> screen = Robolectric.buildActivity(PlayableAdsActivity.class,
                shadowOf(MRGService.getInstance().getCurrentActivity()).getNextStartedActivity()).setup();
        PlayableAdsFragment fragment = (PlayableAdsFragment) screen.get().getFragmentManager().findFragmentByTag("PlayableAdsController");
        WebView page = fragment.getWebView();
        String url = shadowOf(page).getLastLoadedUrl();
        // The page must be a local file that exists, so the playable package was unpacked into
        // storage before loading.
        assertTrue(url, url.startsWith("file://") && new File(url.substring("file://".length())).exists());
        // Finishing the load by hand is what starts the close countdown.
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        Object bridge = shadowOf(page).getJavascriptInterface("FbPlayableAd");
        // The bridge object's class may not be public, so its onCTAClick method is made accessible
        // before it is invoked.
        Method cta = bridge.getClass().getMethod("onCTAClick");
        cta.setAccessible(true);
        cta.invoke(bridge);
        Intent link = shadowOf(screen.get()).getNextStartedActivity();
        // Three seconds of main-looper time let the countdown started at page load run out, so
        // Close takes effect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        fragment.getView().findViewById(R.id.close_button).performClick();
        waitFor(() -> !finished.isEmpty() && events(backend).size() == 2);

        assertTrue(url.endsWith("/103/index.html"));
        assertEquals("https://play.google.com/store/apps/details?id=com.my.stand.in.three", link.getDataString());
        assertEquals("click shop, show shop", names(events(backend)));
        // Closing the playable finishes its activity, not only the fragment.
        assertTrue(screen.get().isFinishing());
        assertEquals(List.of(false), finished);
    }

    /**
     * An ad screen without its arguments closes at once, without a crash; a playable page that
     * finishes loading while the screen is paused starts its countdown when it resumes.
     */
    @Test
    public void screensWithoutArgumentsCloseAndAPausedPlayableResumes() throws Exception {
        startApp();
        Activity game = MRGService.getInstance().getCurrentActivity();
        // With an empty Bundle each dialog lacks its arguments, so it must dismiss itself; after
        // the idle its tag is no longer found.
        for (DialogFragment screen : new DialogFragment[]{new StaticAdsFragment(), new VideoAdsFragment()}) {
            screen.setArguments(new Bundle());
            screen.show(game.getFragmentManager(), "broken");
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(game.getFragmentManager().findFragmentByTag("broken"));
        }
        // An empty payload makes the playable activity finish during setup.
        assertTrue(Robolectric.buildActivity(PlayableAdsActivity.class, new Intent().putExtra("payload", "")).setup().get().isFinishing());

        MRGSAdvert advert = loadTestCampaign("103");
        List<Boolean> finished = finished(advert);
        advert.showContent();
        ActivityController<PlayableAdsActivity> playable = Robolectric.buildActivity(PlayableAdsActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().pause();
        WebView page = ((PlayableAdsFragment) playable.get().getFragmentManager().findFragmentByTag("PlayableAdsController")).getWebView();
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        // Resuming starts the countdown held back during the pause. The close button is then
        // reached through the page's root view, and only the delegate's call is awaited.
        playable.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        page.getRootView().findViewById(R.id.close_button).performClick();
        waitFor(() -> !finished.isEmpty());
    }

    /**
     * Looks up the dialog fragment by tag and returns its view; if the fragment is absent, the
     * assertion fails with the tag as its message.
     */
    private static View screen(Activity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        return fragment.getView();
    }

    /**
     * The delegate receives one Boolean per finished show, and the tests expect a single false.
     */
    private static List<Boolean> finished(MRGSAdvert advert) {
        List<Boolean> finished = new ArrayList<>();
        advert.setShowDelegate(finished::add);
        return finished;
    }

    /**
     * Joins each event as "event placement", separated by ", ". optString yields "" for a missing
     * field, so a malformed event still formats.
     */
    private static String names(List<JSONObject> events) {
        List<String> names = new ArrayList<>();
        for (JSONObject event : events) {
            names.add(event.optString("event") + " " + event.optString("placement"));
        }
        return String.join(", ", names);
    }

    /**
     * True if the watch history holds an item with this campaign id and type; both must match.
     */
    private static boolean watched(String id, AdvertHistoryItem.CampaignType type) {
        for (AdvertHistoryItem item : AdvertHistoryManager.getInstance().getShowedAdverts()) {
            if (item.campaignId.equals(id) && item.campaignType == type) {
                return true;
            }
        }
        return false;
    }
}
