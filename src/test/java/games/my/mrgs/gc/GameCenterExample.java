/*
 * Walks through the Game Center screen and prints what it shows, using GameCenterRun to open
 * GCActivity over the game's activity and to drive the main looper. It lists the cards once their
 * images are in and taps the first card to print the intent it starts. It then taps an avatar to
 * print the statistics the back end received. Finally it logs in through the Facebook dialog with
 * a redirect token and logs out again, printing the login button's drawable each time. The run
 * ends only after the back end has stopped receiving new requests.
 */
package games.my.mrgs.gc;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * README example: the Game Center screen over the game's activity, with the back-end stand-in's
 * campaigns and images; a card tap, the statistics, and the Facebook login and logout.
 * Run it with: mvn -B -q test -Dtest=GameCenterExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameCenterExample {
    @Test
    public void run() throws Exception {
        GameCenterRun run = new GameCenterRun();
        GCActivity screen = run.open();
        System.out.println("== Game Center over " + run.game.getClass().getSimpleName());
        // Printing waits until every avatar is visible and every bound card's creative is loaded.
        GameCenterRun.await(run::imagesShown);
        System.out.println("   avatars shown: " + run.avatars().getChildCount());
        printCards(run);

        run.slider().getChildAt(0).performClick();
        // The tap starts an activity, so its intent is taken from the screen's shadow.
        Intent link = shadowOf(screen).getNextStartedActivity();
        System.out.println("== card 0 tapped: " + link.getAction() + " " + link.getData());

        run.avatars().getChildAt(2).performClick();
        // open already waited for at least three statistics, and this waits for at least six in
        // all after the avatar tap.
        GameCenterRun.await(() -> run.statistics().size() >= 6);
        System.out.println("== statistics at the back end:");
        for (String statistic : run.statistics()) {
            System.out.println("   " + statistic);
        }

        // The same button opens the login dialog here and, once logged in, a dialog whose accept
        // button logs out.
        screen.findViewById(R.id.logout_button).performClick();
        System.out.println("== login: " + ShadowDialog.getLatestDialog().getClass().getSimpleName());
        // The token is handed over in the URL fragment, as the login page would hand it over.
        run.facebookRedirect("access_token=stand-in-facebook-token&expires_in=5183999");
        GameCenterRun.await(() -> MRGSGameCenter.getInstance().getCredentials().getUserId() != null);
        // The cards are printed again only once the first card has registration text.
        GameCenterRun.await(() -> run.slider().getChildAt(0) != null
                && ((TextView) run.slider().getChildAt(0).findViewById(R.id.game_registered)).length() > 0);
        System.out.println("== logged in: user " + MRGSGameCenter.getInstance().getCredentials().getUserId()
                + ", button shows " + screen.getResources().getResourceEntryName(shadowOf(screen.getLoginButton().getDrawable()).getCreatedFromResId()));
        printCards(run);

        screen.findViewById(R.id.logout_button).performClick();
        // Accepting logs out, and the printout then shows whether any credentials are kept.
        ShadowDialog.getLatestDialog().findViewById(R.id.accept).performClick();
        System.out.println("== logged out: credentials kept " + MRGSGameCenter.getInstance().getCredentials().hasAny()
                + ", button shows " + screen.getResources().getResourceEntryName(shadowOf(screen.getLoginButton().getDrawable()).getCreatedFromResId()));
        run.stop();
    }

    private static void printCards(GameCenterRun run) {
        for (int i = 0; i < run.slider().getChildCount(); i++) {
            android.view.View card = run.slider().getChildAt(i);
            // The bonus label counts as having an icon when its text holds any ImageSpan within
            // its first 100 characters.
            System.out.println("   card: " + text(card, R.id.game_title) + " | " + text(card, R.id.game_status)
                    + " | " + text(card, R.id.game_registered) + " | " + text(card, R.id.game_last_login)
                    + " | bonus: " + text(card, R.id.bonus_button)
                    + (((Spanned) ((TextView) card.findViewById(R.id.bonus_button)).getText()).getSpans(0, 100, ImageSpan.class).length > 0 ? " (icon shown)" : "")
                    + " | creative shown: " + (((ImageView) card.findViewById(R.id.background)).getDrawable() != null));
        }
    }

    /**
     * Returns the view's text as a string; a null text comes out as "null".
     */
    private static String text(android.view.View card, int id) {
        return String.valueOf(((TextView) card.findViewById(id)).getText());
    }
}
