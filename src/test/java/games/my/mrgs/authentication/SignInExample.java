package games.my.mrgs.authentication;

import static games.my.mrgs.authentication.SignInRun.auth;
import static games.my.mrgs.authentication.SignInRun.browse;
import static games.my.mrgs.authentication.SignInRun.openDialog;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import games.my.mrgs.authentication.SignInRun.Answer;
import games.my.mrgs.authentication.crm.MRGSCRM;
import games.my.mrgs.authentication.crm.MRGSCRMNetwork;
import games.my.mrgs.authentication.facebook.MRGSFacebook;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGames;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.authentication.mygames.MRGSMyGamesHubPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * README example: each sign-in from the app's start, against the stand-ins (the back end's
 * AuthBackend for Facebook, the CRM and MyGames; the Play Games stand-in).
 * Run it with: mvn -B -q test -Dtest=SignInExample
 */
@RunWith(RobolectricTestRunner.class)
public class SignInExample {
    @Test
    public void run() throws Exception {
        Activity game = SignInRun.startApp();

        // Facebook: the browser's user logs in through the OAuth dialog; the browser's redirect comes back
        auth.addFacebookUser("fb-ann", "Ann");
        auth.addFacebookUser("fb-bob", "Bob");
        auth.befriend("fb-ann", "fb-bob");
        auth.signInBrowser("fb-ann");
        MRGSFacebook facebook = MRGSFacebook.getInstance();
        Answer login = new Answer();
        facebook.login(game, Collections.singletonList("user_friends"), login);
        browse(openDialog(game));
        System.out.println("== Facebook login: " + login.get());
        Answer friends = new Answer();
        facebook.getFriends(friends);
        System.out.println("== Facebook friends: " + friends.get());

        // Google Play Games: the device's player, an achievement and a score
        MRGSGooglePlayGames games = MRGSGooglePlayGames.getInstance();
        Answer player = new Answer();
        games.login(game, player);
        System.out.println("== Play Games login: " + player.get());
        Answer unlocked = new Answer();
        games.getAchievements().unlock("ach-first-flight", unlocked);
        System.out.println("== achievement unlocked: " + unlocked.get());
        Answer submitted = new Answer();
        games.getLeaderBoards().submitScore("lb-distance", 1200, submitted);
        submitted.get();
        Answer top = new Answer();
        games.getLeaderBoards().getTopScores("lb-distance", 2, 0, 10, false, top);
        System.out.println("== top scores: " + top.get());

        // CRM: a Telegram subscription's link, confirmed by the player, then listed
        MRGSCRM crm = MRGSCRM.getInstance();
        Answer link = new Answer();
        crm.requestSubscriptionUrl(MRGSCRM.SubscriptionUrlParams.newBuilder(MRGSCRMNetwork.TELEGRAM).setUserId("player-1").build(), link::set);
        System.out.println("== CRM subscription link: " + link.get());
        auth.confirmSubscription("player-1", "telegram");
        Answer subscriptions = new Answer();
        crm.isSubscribed("player-1", subscriptions::set);
        System.out.println("== CRM subscriptions: " + subscriptions.get());

        // MyGames: a Hub page, opened in the browser
        MRGSMyGames.getInstance().openHub(MRGSMyGamesHubPage.giftsPage("gift-7"), "example", null);
        SignInRun.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        System.out.println("== MyGames Hub page: " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }
}
