package games.my.mrgs.gc;

import static games.my.mrgs.gc.GameCenterRun.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import games.my.mrgs.MRGS;
import games.my.mrgs.gc.auth.GCCredentials;
import games.my.mrgs.gc.data.IDataProvider;
import games.my.mrgs.gc.requests.GCCheckCampaigns;
import games.my.mrgs.utils.MRGSJson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class GameCenterScreenTest {
    private GameCenterRun run;

    @Before
    public void setUp() throws Exception {
        run = new GameCenterRun();
    }

    @After
    public void tearDown() throws Exception {
        run.stop();
    }

    private View card(int index) {
        return run.slider().getChildAt(index);
    }

    private int shownCard() {
        return ((LinearLayoutManager) run.slider().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    private long count(String statistic) {
        return run.statistics().stream().filter(s -> s.equals(statistic)).count();
    }

    private int loginIcon() {
        return shadowOf(((ImageView) run.screen.get().findViewById(R.id.logout_button)).getDrawable()).getCreatedFromResId();
    }

    /** The game opens the screen by class name: the cards and avatars come from the back end's answer, which the module hands to the provider. */
    @Test
    public void opensOverTheGameWithTheBackEndsCampaigns() {
        run.open();
        assertEquals(3, run.slider().getAdapter().getItemCount());
        assertEquals(3, run.avatars().getAdapter().getItemCount());
        assertEquals("Sky Raiders", text(card(0), R.id.game_title));
        assertEquals("New game", text(card(0), R.id.game_status));
        assertEquals(View.GONE, card(0).findViewById(R.id.game_stat).getVisibility());
        assertEquals(1, run.checks().size());
    }

    /** Only the Game Center's requests count: a failure frees the provider, other callers' answers are ignored. */
    @Test
    public void moduleRoutesOnlyGameCenterRequests() {
        MRGSGameCenterModule module = new MRGSGameCenterModule();
        IDataProvider provider = MRGSGameCenter.getInstance().getDataProvider();
        String answer = "{\"status\":200,\"response\":{\"id\":\"ad\",\"campaigns\":[]}}";
        module.uploadFinished(answer, MRGSJson.mapWithString("{\"SENDING_PARAMS\":{\"cross_promo\":1}}"));
        assertFalse(provider.getData().isPresent());

        provider.loadData(true);
        module.uploadFailed(null, "offline", new GCCheckCampaigns.Builder().build());
        provider.loadData(true);
        await(() -> run.checks().size() == 2);
    }

    /** Icons, creatives and the bonus icon are fetched, a cached file with a wrong md5 again, and decoded. */
    @Test
    public void imagesAreFetchedCheckedAndDecoded() throws Exception {
        File icon = new File(RuntimeEnvironment.getApplication().getCacheDir(), "GameCenter/101/icon_sky.png");
        icon.getParentFile().mkdirs();
        Files.write(icon.toPath(), "broken".getBytes(StandardCharsets.UTF_8));
        run.open();
        await(run::imagesShown);

        assertEquals(MRGS.md5File("stubs/games/my/mrgs/stub/gamecenter/icon_sky.png"), MRGS.md5File(icon.getPath()));
        TextView bonus = card(0).findViewById(R.id.bonus_button);
        await(() -> ((Spanned) bonus.getText()).getSpans(0, bonus.length(), ImageSpan.class).length == 1);
        assertEquals("Play and get [money_file] 50", bonus.getText().toString());
    }

    /** An avatar tap brings its card into the slider; the slider settling on a card counts it shown. */
    @Test
    public void avatarTapsAndSnappingBrowseTheCards() {
        run.open();
        run.avatars().getChildAt(2).performClick();
        await(() -> shownCard() == 2);
        await(() -> count("gc_campaign_complete {\"campaign_id\":\"103\"}") == 1);

        run.slider().smoothScrollToPosition(1);
        await(() -> count("gc_campaign_begin {\"campaign_id\":\"102\"}") == 1);
        assertEquals(1, shownCard());
    }

    /** A card tap opens its store link and sends the click. */
    @Test
    public void cardTapOpensItsLinkAndSendsTheClick() {
        run.open();
        card(0).performClick();
        Intent link = shadowOf(run.screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.skyraiders", link.getDataString());
        await(() -> count("gc_click {\"userId\":\"\",\"deviceId\":\"\",\"campaign_id\":\"101\"}") == 1);
    }

    /** Shown statistics go once per Game Center id and once per card, also when the data comes again. */
    @Test
    public void statisticsGoOncePerGameCenterAndPerCard() {
        run.open();
        boolean[] received = new boolean[1];
        IDataProvider provider = MRGSGameCenter.getInstance().getDataProvider();
        provider.subscribe(success -> received[0] = true);
        provider.loadData(true);
        await(() -> received[0]);
        run.avatars().getChildAt(1).performClick();
        await(() -> count("gc_campaign_complete {\"campaign_id\":\"102\"}") == 1);

        assertEquals(1, count("gc_show {\"id\":\"gc-1120\"}"));
        assertEquals(1, count("gc_campaign_begin {\"campaign_id\":\"101\"}"));
        assertEquals(1, count("gc_campaign_complete {\"campaign_id\":\"101\"}"));
    }

    /** The info button shows the about dialog, which its close button dismisses; the close button ends the screen. */
    @Test
    public void aboutDialogAndCloseButton() {
        GCActivity screen = run.open();
        screen.findViewById(R.id.info_button).performClick();
        GCAboutDialog about = (GCAboutDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        about.findViewById(R.id.close_button).performClick();
        assertFalse(about.isShowing());

        screen.findViewById(R.id.close_button).performClick();
        assertTrue(screen.isFinishing());
    }

    /** Facebook login: a redirect without a token fails; with one, token and social are kept and the data reloaded for the player; logout forgets them. */
    @Test
    public void facebookLoginAndLogout() {
        GCActivity screen = run.open();
        assertEquals(R.drawable.ico_login, loginIcon());
        screen.findViewById(R.id.logout_button).performClick();
        run.facebookRedirect("error=access_denied");
        assertNull(MRGSGameCenter.getInstance().getCredentials().getToken());
        assertEquals(R.drawable.ico_login, loginIcon());

        screen.findViewById(R.id.logout_button).performClick();
        run.facebookRedirect("access_token=stand-in-facebook-token&expires_in=5183999");
        GCCredentials saved = new GCCredentials(screen);
        assertEquals("stand-in-facebook-token", saved.getToken());
        assertEquals("facebook", saved.getSocial());
        assertEquals(R.drawable.ico_logout, loginIcon());
        await(() -> text(card(0), R.id.game_status).equals("You play this game"));
        assertEquals("Installed 1 month ago", text(card(0), R.id.game_registered));
        assertEquals("Last login 2 days ago", text(card(0), R.id.game_last_login));
        assertEquals("stand-in-facebook-token", run.checks().get(1).optString("token"));
        assertEquals("100001", new GCCredentials(screen).getUserId());

        screen.findViewById(R.id.logout_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.accept).performClick();
        assertFalse(new GCCredentials(screen).hasAny());
        assertEquals(R.drawable.ico_login, loginIcon());
    }

    /** A first answer without campaigns leaves the screen empty instead of crashing it; the Game Center still counts shown. */
    @Test
    public void emptyCampaignListLeavesTheScreenEmpty() {
        run.start();
        // before the back end's answer (the transfer manager sends half a second after the request)
        MRGSGameCenter.getInstance().getDataProvider().proceedData(MRGSJson.mapWithString("{\"id\":\"gc-empty\",\"campaigns\":[]}"));
        GameCenterRun.idle();
        assertEquals(0, run.slider().getChildCount());
        await(() -> count("gc_show {\"id\":\"gc-empty\"}") == 1);
    }
}
