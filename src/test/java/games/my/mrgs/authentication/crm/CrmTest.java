/*
 * Exercises MRGSCRM after a full app start: subscription links for Telegram and for MyGames email,
 * subscribe flows that open a link or a page, the listing of confirmed subscriptions, and the
 * subscribed listener. Confirmation is done on the back end with auth.confirmSubscription,
 * standing for a player who finishes subscribing outside the app. The url helper builds the
 * params, blocks on an Answer and fails on any error.
 */
package games.my.mrgs.authentication.crm;

import static games.my.mrgs.authentication.SignInRun.auth;
import static games.my.mrgs.authentication.SignInRun.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import games.my.mrgs.authentication.MRGSAuthenticationError;
import games.my.mrgs.authentication.SignInRun;
import games.my.mrgs.authentication.SignInRun.Answer;
import games.my.mrgs.authentication.mygames.internal.ui.subscription.MyGamesSubscriptionActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class CrmTest {
    private Activity game;
    private final MRGSCRM crm = MRGSCRM.getInstance();

    @Before
    public void setUp() throws Exception {
        game = SignInRun.startApp();
    }

    /**
     * Returns the link as a String through Answer.get's unchecked cast. A null email is passed to
     * the builder as it is.
     */
    private String url(MRGSCRMNetwork network, String userId, String email) throws InterruptedException {
        Answer answer = new Answer();
        crm.requestSubscriptionUrl(MRGSCRM.SubscriptionUrlParams.newBuilder(network).setUserId(userId).setEmail(email).build(), answer::set);
        return answer.get();
    }

    @Test
    public void subscriptionUrlIsTheCrmsDeepLinkOrTheAccountSitesPage() throws Exception {
        assertTrue(url(MRGSCRMNetwork.TELEGRAM, "player-1", null).startsWith("https://t.me/"));
        // Requesting the Telegram link also records a deep link at the back end; the first one
        // recorded carries the network type and the user id.
        JSONObject link = auth.deepLinks().get(0);
        assertEquals("telegram", link.getString("type"));
        assertEquals("player-1", link.getString("userId"));

        Uri page = Uri.parse(url(MRGSCRMNetwork.MY_GAMES_EMAIL, "player-1", "ann@example.com"));
        assertEquals("account.my.games", page.getHost());
        assertEquals("stand-in-mygames-client", page.getQueryParameter("client_id"));
        assertEquals("ann@example.com", page.getQueryParameter("email"));
        // The session token ends in "-player-1", which ties the account page to the user who was
        // asked for.
        assertTrue(page.getQueryParameter("session_token").endsWith("-player-1"));
    }

    @Test
    public void subscribingToTelegramOpensItsLink() throws Exception {
        Answer answer = new Answer();
        crm.subscribe(game, MRGSCRM.SubscribeParams.newBuilder(MRGSCRMNetwork.TELEGRAM).setUserId("player-5").build(), error -> answer.set(null, error));

        // answer.error() waits for the callback and is null on success; after that, the activity
        // started from the game is the Telegram link as a view intent.
        assertNull(answer.error());
        Intent link = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertTrue(link.getDataString().startsWith("https://t.me/"));
    }

    @Test
    public void closingTheEmailPageCancelsTheSubscription() throws Exception {
        Answer answer = new Answer();
        crm.subscribe(game, MRGSCRM.SubscribeParams.newBuilder(MRGSCRMNetwork.MY_GAMES_EMAIL).setUserId("player-6").build(), error -> answer.set(null, error));
        // The page is started asynchronously, so the test waits for its intent before building the
        // activity from it.
        await(() -> shadowOf(game).peekNextStartedActivity() != null);
        Activity page = Robolectric.buildActivity(MyGamesSubscriptionActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        // The second child of the page's root layout is clicked as its close control, so this
        // depends on the layout's child order.
        ViewGroup content = page.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).getChildAt(1).performClick();

        // Closing the page reports USER_CANCELED and also finishes the page.
        assertEquals(MRGSAuthenticationError.USER_CANCELED.code, answer.error().getErrorCode());
        assertTrue(page.isFinishing());
    }

    @Test
    public void confirmedSubscriptionsAreListed() throws Exception {
        auth.confirmSubscription("player-2", "telegram");
        Answer answer = new Answer();
        crm.isSubscribed("player-2", answer::set);

        List<MRGSCRMSubscription> subscriptions = answer.get();
        assertEquals(MRGSCRMNetwork.TELEGRAM, subscriptions.get(0).getNetwork());
        // A positive time shows that the confirmation stamped when the subscription was made.
        assertTrue(subscriptions.get(0).getSubscribedAt() > 0);
    }

    @Test
    public void listenerHearsOfAWatchedSubscriptionOnceConfirmed() throws Exception {
        // A thread-safe list lets the listener add entries while the test polls the list.
        List<List<MRGSCRMSubscription>> heard = new CopyOnWriteArrayList<>();
        crm.setOnSubscribedListener(heard::add);
        // The link is requested before the confirmation; by the test's premise, only a watched
        // subscription is reported to the listener.
        url(MRGSCRMNetwork.TELEGRAM, "player-7", null);
        auth.confirmSubscription("player-7", "telegram");

        await(() -> !heard.isEmpty());
        // Clears the listener so the singleton keeps no reference to this test's list.
        crm.setOnSubscribedListener(null);
        assertEquals(MRGSCRMNetwork.TELEGRAM, heard.get(0).get(0).getNetwork());
    }
}
