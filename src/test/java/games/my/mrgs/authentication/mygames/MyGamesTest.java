/*
 * Checks the MY.GAMES module against a started app. Hub pages open in a browser with a signed
 * query, a pending page kept in preferences is opened and then cleared, email subscription goes
 * through a web page whose redirect closes it, and a subscription confirmed on the back end
 * replaces the module's access token. Each test starts the app in `setUp`, and `tearDown` logs out
 * the SDK user so that user ids set by one test do not carry into the next.
 */
package games.my.mrgs.authentication.mygames;

import static games.my.mrgs.authentication.SignInRun.auth;
import static games.my.mrgs.authentication.SignInRun.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import games.my.mrgs.MRGSUsers;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.SignInRun;
import games.my.mrgs.authentication.SignInRun.Answer;
import games.my.mrgs.authentication.crm.MRGSCRM;
import games.my.mrgs.authentication.crm.MRGSCRMNetwork;
import games.my.mrgs.authentication.mygames.internal.MyGamesUtilsKt;
import games.my.mrgs.authentication.mygames.internal.MyGamesWrapper;
import games.my.mrgs.authentication.mygames.internal.ui.subscription.MyGamesSubscriptionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyGamesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MRGSMyGames myGames = MRGSMyGames.getInstance();
    private Activity game;

    @Before
    public void setUp() throws Exception {
        game = SignInRun.startApp();
    }

    @After
    public void tearDown() {
        // Clears the user id that tests set with `setUserId`, so the next test starts with no SDK
        // user.
        MRGSUsers.getInstance().logoutCurrentUser();
    }

    /** The page the app opened in a browser. */
    private Intent openedPage() throws InterruptedException {
        // Hub pages are started from the application, not from the game activity, so the wait
        // watches the application's shadow.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void hubPageOpensSignedInTheGivenBrowser() throws Exception {
        PackageInfo firefox = new PackageInfo();
        firefox.packageName = "org.mozilla.firefox";
        // Installs the Firefox package in the shadow package manager so the hub can target it by
        // package name.
        shadowOf(app.getPackageManager()).installPackage(firefox);
        // Opens the news page with "main menu" as the second argument and Firefox as the browser
        // package.
        myGames.openHub(MRGSMyGamesHubPage.getPAGE_NEWS(), "main menu", "org.mozilla.firefox");

        Intent page = openedPage();
        assertEquals("org.mozilla.firefox", page.getPackage());
        Uri hub = page.getData();
        assertEquals("/pub/mygamesHub.php", hub.getPath());
        assertEquals("1120", hub.getQueryParameter("appId"));
        assertEquals("content=news", hub.getQueryParameter("path"));
        // The hash must be exactly 32 lowercase hexadecimal characters; its value is not checked.
        assertTrue(hub.getQueryParameter("hash").matches("[0-9a-f]{32}"));
    }

    @Test
    public void pageDescriptorsNameTheirPage() throws Exception {
        myGames.openHub(MRGSMyGamesHubPage.shopPage("gems-100"), null, null);
        // A shop page names its product, so `shopPage("gems-100")` becomes the path
        // "content=items&product_id=gems-100".
        assertEquals("content=items&product_id=gems-100", openedPage().getData().getQueryParameter("path"));
    }

    @Test
    public void pendingPageIsOpenedOnce() throws Exception {
        // `commit()` writes synchronously, so `hasPendingOpenPage` sees the value on the next
        // line.
        app.getSharedPreferences("openHubSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("openHubUri", "hub://open?content=gifts&additional=product_id%3D7").commit();
        assertTrue(myGames.hasPendingOpenPage());
        myGames.checkExistOpenPage();

        assertEquals("content=gifts&product_id=7", openedPage().getData().getQueryParameter("path"));
        // After `checkExistOpenPage`, the pending page is cleared, so a second check opens
        // nothing.
        assertFalse(myGames.hasPendingOpenPage());
    }

    @Test
    public void emailSubscriptionGoesThroughTheCrmsPage() throws Exception {
        // The same user id is used below by `confirmSubscription`.
        MRGSUsers.getInstance().setUserId("player-mg");
        Answer failed = new Answer();
        myGames.subscribe(game, "ann@example.com", error -> failed.set(null, error));
        await(() -> shadowOf(game).peekNextStartedActivity() != null);
        Activity page = Robolectric.buildActivity(MyGamesSubscriptionActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        // The `WebView` is the first child of the first child of the content view, so a change to
        // the page layout breaks this cast chain.
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals("account.my.games", Uri.parse(shadowOf(web).getLastLoadedUrl()).getHost());
        // Simulates the page redirecting to the module's custom scheme, which must finish the
        // subscription activity.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, MyGamesUtilsKt.customRedirectScheme() + "://continue");
        assertTrue(page.isFinishing());

        auth.confirmSubscription("player-mg", "email");
        Answer subscribed = new Answer();
        myGames.isSubscribed(subscribed::set);
        assertEquals(true, subscribed.get());
        // The error callback must never have fired on this path.
        assertFalse(failed.done);
    }

    @Test
    public void sessionTokenBecomesMyGamesCredentials() throws Exception {
        MRGSUsers.getInstance().setUserId("player-s");
        MyGamesWrapper wrapper = (MyGamesWrapper) myGames;
        MRGSAccessToken before = wrapper.getAccessToken();
        Answer url = new Answer();
        // The subscription URL is requested for the MY.GAMES email network and awaited before the
        // back end confirms the subscription.
        MRGSCRM.getInstance().requestSubscriptionUrl(MRGSCRM.SubscriptionUrlParams.newBuilder(MRGSCRMNetwork.MY_GAMES_EMAIL).build(), url::set);
        url.get();
        auth.confirmSubscription("player-s", "email");

        // Compares by reference, waiting until the wrapper holds a new token object rather than an
        // equal one.
        await(() -> wrapper.getAccessToken() != before);
        assertTrue(wrapper.getAccessToken().getAccessToken().startsWith("mygames-"));
    }
}
