/*
 * Drives MRGSFacebook through its browser OAuth dialog against the test back end: login, cancel,
 * dialog recreation, session restore, token refresh, the user cache, friends, avatars, game
 * requests and API errors. setUp starts the app, logs out, and seeds Ann and Bob as friends with
 * Ann signed in to the browser, so each login returns Ann unless a test switches the browser user.
 * The login helper starts a login, opens the dialog the game started and plays back the browser's
 * redirect. restart re-runs the module's init so a test can see what was persisted. Calls that
 * open a dialog of their own are finished with browse on the current activity.
 */
package games.my.mrgs.authentication.facebook.internal;

import static games.my.mrgs.authentication.SignInRun.action;
import static games.my.mrgs.authentication.SignInRun.auth;
import static games.my.mrgs.authentication.SignInRun.await;
import static games.my.mrgs.authentication.SignInRun.browse;
import static games.my.mrgs.authentication.SignInRun.openDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthenticationError;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.SignInRun;
import games.my.mrgs.authentication.SignInRun.Answer;
import games.my.mrgs.authentication.facebook.MRGSFacebook;
import games.my.mrgs.authentication.facebook.internal.mobile.FacebookMobile;
import games.my.mrgs.authentication.facebook.internal.mobile.ui.CustomTabMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    private Activity game;
    private MRGSFacebook facebook;

    @Before
    public void setUp() throws Exception {
        game = SignInRun.startApp();
        facebook = MRGSFacebook.getInstance();
        // Clears any login so each test starts signed out.
        facebook.logout();
        auth.addFacebookUser("fb-ann", "Ann");
        auth.addFacebookUser("fb-bob", "Bob");
        auth.befriend("fb-ann", "fb-bob");
        auth.signInBrowser("fb-ann");
    }

    private MRGSCredentials login(List<String> permissions) throws Exception {
        Answer answer = new Answer();
        facebook.login(game, permissions, answer);
        browse(openDialog(game));
        return answer.get();
    }

    /** The module as the next start makes it, from what this run stored. */
    private MRGSFacebook restart() {
        // Running init again with empty settings rebuilds the module from what was stored, as a
        // cold start would; the test then takes the rebuilt instance from getInstance.
        new MRGSFacebookAuthenticationModule().init(MRGService.getInstance(), null, Collections.emptyMap(), Collections.emptyMap());
        return MRGSFacebook.getInstance();
    }

    @Test
    public void logsInInTheBrowsersDialog() throws Exception {
        MRGSCredentials credentials = login(Collections.singletonList("email"));

        assertEquals("fb-ann", credentials.getUserId());
        assertEquals("Ann", credentials.getUser().getFullName());
        assertTrue(credentials.getAccessToken().getAccessToken().startsWith("fb-token-"));
        assertTrue(facebook.isLoggedIn());
        // Logging in also posts batch actions to the back end: socialUser with the display name
        // and socialLogin for facebook. action waits until each one appears.
        assertEquals("Ann", action("socialUser", "socialUserId", "fb-ann").getString("socialName"));
        action("socialLogin", "social", "facebook");
    }

    @Test
    public void closingTheBrowserCancelsTheLogin() throws Exception {
        Answer answer = new Answer();
        facebook.login(game, null, answer);
        ActivityController<CustomTabMainActivity> dialog = openDialog(game);
        Intent tab = shadowOf(dialog.get()).getNextStartedActivityForResult().intent;
        // The cancel is simulated by giving the dialog RESULT_CANCELED for its tab intent; the
        // main looper then runs for 200 ms so the posted cancel reaches the callback.
        shadowOf(dialog.get()).receiveResult(tab, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        assertEquals(MRGSAuthenticationError.USER_CANCELED.code, answer.error().getErrorCode());
        assertTrue(dialog.get().isFinishing());
        assertFalse(facebook.isLoggedIn());
    }

    @Test
    public void loginSurvivesTheDialogBeingRecreated() throws Exception {
        Answer answer = new Answer();
        facebook.login(game, null, answer);
        ActivityController<CustomTabMainActivity> dialog = openDialog(game);
        // Recreating the dialog before browsing checks that the pending login carries over to the
        // new dialog instance.
        dialog.recreate();
        browse(dialog);

        assertEquals("fb-ann", ((MRGSCredentials) answer.get()).getUserId());
    }

    @Test
    public void sessionIsRestoredAtStartUntilLogout() throws Exception {
        login(null);
        assertTrue(restart().isLoggedIn());

        MRGSFacebook.getInstance().logout();
        MRGSFacebook next = restart();
        boolean[] loggedIn = {true};
        // The callback is read right away and the flag starts true, so the assertion passes only
        // if the callback answers synchronously with false.
        next.isLoggedIn((value, error) -> loggedIn[0] = value);
        assertFalse(loggedIn[0]);
    }

    @Test
    public void almostExpiredTokenIsRefreshedOnceForConcurrentCallersAndStored() throws Exception {
        // A lifetime of 3600 s makes the token near expiry, so the next getAccessToken refreshes
        // it; the lifetime is then raised to 60 × 24 × 3600 = 5,184,000 s for the refreshed token.
        // Both callers must share one extension and the same new token, which restart then finds
        // stored.
        auth.setTokenLifetime(3600);
        String old = login(null).getAccessToken().getAccessToken();
        auth.setTokenLifetime(60L * 24 * 3600);
        List<String> tokens = Collections.synchronizedList(new ArrayList<>());
        // Both requests go out before either answer is awaited, so they overlap.
        facebook.getAccessToken((token, error) -> tokens.add(token.getAccessToken()));
        facebook.getAccessToken((token, error) -> tokens.add(token.getAccessToken()));
        await(() -> tokens.size() == 2);

        assertEquals(1, auth.tokenExtensions());
        assertEquals(tokens.get(0), tokens.get(1));
        assertNotEquals(old, tokens.get(0));
        MRGSAccessToken stored = ((FacebookMobile) restart()).getAccessToken();
        assertEquals(tokens.get(0), stored.getAccessToken());
    }

    @Test
    public void refusedRefreshLogsOutAndTellsTheListenerOnce() throws Exception {
        auth.setTokenLifetime(3600);
        login(null);
        // Revoking at the back end makes the refresh of the short-lived token fail with 400, and
        // that failure logs the user out.
        auth.revokeTokens("fb-ann");
        Answer answer = new Answer();
        facebook.getAccessToken((token, error) -> answer.set(token, error));

        assertEquals(400, answer.error().getErrorCode());
        assertFalse(facebook.isLoggedIn());
        List<String> logouts = new ArrayList<>();
        // The listener is registered twice, yet the single earlier logout is delivered just once,
        // so the list holds one "facebook".
        facebook.setOnExternalLogoutListener(logouts::add);
        facebook.setOnExternalLogoutListener(logouts::add);
        assertEquals(Collections.singletonList("facebook"), logouts);
    }

    @Test
    public void usersAreLoadedThenServedFromTheCache() throws Exception {
        login(null);
        Answer me = new Answer();
        facebook.getCurrentUser(me);
        assertEquals("Ann", ((MRGSUser) me.get()).getFullName());
        Answer bob = new Answer();
        facebook.getUserWithId("fb-bob", bob);
        assertEquals("Bob", ((MRGSUser) bob.get()).getFullName());
        // an id that is not cached yet is looked up among the friends
        auth.addFacebookUser("fb-cy", "Cy");
        auth.befriend("fb-ann", "fb-cy");
        Answer friends = new Answer();
        facebook.getUsersWithId(Arrays.asList("fb-bob", "fb-cy"), friends);
        // Cy is not cached yet, so the lookup opens a dialog that has to be browsed.
        browse(openDialog(MRGService.getInstance().getCurrentActivity()));
        assertEquals(2, ((List<MRGSUser>) friends.get()).size());

        // With the tokens revoked, the second lookup can succeed only from the cache, and it
        // answers in the order the ids were asked.
        auth.revokeTokens("fb-ann");
        Answer cached = new Answer();
        facebook.getUsersWithId(Arrays.asList("fb-cy", "fb-bob"), cached);
        List<MRGSUser> users = cached.get();
        assertEquals(Arrays.asList("Cy", "Bob"), Arrays.asList(users.get(0).getFullName(), users.get(1).getFullName()));
    }

    @Test
    public void friendsNeedALoginWithTheFriendsPermissionFirst() throws Exception {
        login(null);
        Answer answer = new Answer();
        facebook.getFriends(answer);
        // The login was made without user_friends, so getFriends first opens a dialog that must be
        // browsed. The back end then gets socialFriends with count 1, which is Bob.
        browse(openDialog(MRGService.getInstance().getCurrentActivity()));

        List<MRGSUser> friends = answer.get();
        assertEquals("fb-bob", friends.get(0).getUserId());
        assertEquals(1, action("socialFriends", "social", "facebook").getInt("count"));
    }

    @Test
    public void avatarIsDownloadedAtTheAskedSize() throws Exception {
        MRGSUser ann = login(null).getUser();
        Answer answer = new Answer();
        // A width of 40 and a height of 30 are asked for, and the bitmap comes back at exactly
        // those sizes.
        facebook.getUserAvatar(ann, 40, 30, answer);

        Bitmap avatar = answer.get();
        assertEquals(40, avatar.getWidth());
        assertEquals(30, avatar.getHeight());
    }

    @Test
    public void gameRequestGoesToTheChosenFriend() throws Exception {
        Answer answer = new Answer();
        // The answer is the list of recipients, and socialInvite reports invitedCount 1.
        facebook.sendGameRequest("Join", "Fly with me", false, Collections.singletonList("fb-bob"), answer);
        browse(openDialog(MRGService.getInstance().getCurrentActivity()));

        assertEquals(Collections.singletonList("fb-bob"), answer.get());
        assertEquals(1, action("socialInvite", "social", "facebook").getInt("invitedCount"));
    }

    @Test
    public void receivedRequestsAreListedAndDeleted() throws Exception {
        Answer sent = new Answer();
        // Ann sends the request without a recipient list. The browser user then switches to Bob
        // and a new login makes Bob current, so the listing holds Ann's request.
        facebook.sendGameRequest(null, "Fly with me", true, sent);
        browse(openDialog(MRGService.getInstance().getCurrentActivity()));
        sent.get();
        auth.signInBrowser("fb-bob");
        login(null);

        Answer received = new Answer();
        facebook.getGameRequests(received);
        MRGSMap request = (MRGSMap) ((MRGSList) received.get()).get(0);
        assertEquals("Ann", ((MRGSMap) request.get("from")).get("name"));
        Answer deleted = new Answer();
        // Deleting by the request's id leaves Bob's list empty.
        facebook.deleteGameRequest((String) request.get("id"), deleted);
        deleted.get();
        Answer after = new Answer();
        facebook.getGameRequests(after);
        assertTrue(((MRGSList) after.get()).isEmpty());
    }

    @Test
    public void unknownUserIsAnApiError() throws Exception {
        login(null);
        Answer answer = new Answer();
        facebook.getUserWithId("fb-nobody", answer);
        // An unknown id gives error code 400 and leaves the value null.
        assertEquals(400, answer.error().getErrorCode());
        assertNull(answer.value);
    }
}
