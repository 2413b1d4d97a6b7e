/*
 * Checks the Google Play Games module from a fresh app start through its public singleton: login
 * and the stored player id, the session user, token and avatar, achievements, leaderboards, saved
 * games, the saved-games picker and game events. Each test drives a call on `MRGSGooglePlayGames`,
 * blocks on a `SignInRun.Answer` until the callback fires, and then asserts on the answer or on
 * what the Play Games client and the Robolectric shadows recorded. `setUp` must run first, because
 * it starts the app and initialises the module that every test uses.
 */
package games.my.mrgs.authentication.google.play.internal;

import static games.my.mrgs.authentication.SignInRun.action;
import static games.my.mrgs.authentication.SignInRun.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.games.GameStatsClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.playergameevent.PlayerGameEvent;
import com.google.android.gms.games.snapshot.SnapshotMetadata;

import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAchievements;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSLeaderBoards;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.SignInRun;
import games.my.mrgs.authentication.SignInRun.Answer;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGames;
import games.my.mrgs.authentication.google.play.MRGSGpgResolutionPolicy;
import games.my.mrgs.authentication.google.play.MRGSGpgShowSavedGamesParams;
import games.my.mrgs.authentication.google.play.MRGSGpgShowSavedGamesResult;
import games.my.mrgs.authentication.google.play.MRGSGpgSnapshot;
import games.my.mrgs.authentication.google.play.MRGSGpgSnapshotMetadata;
import games.my.mrgs.authentication.google.play.MRGSGpgSnapshotMetadataChange;
import games.my.mrgs.authentication.google.play.internal.ui.MRGSGpgSavedGamesProxyActivity;
import games.my.mrgs.zone.play.internal.MRGSZonePlayModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {
    private Activity game;
    /**
     * The same singleton serves every test, so any state it keeps is cleared only by the app
     * restart in `setUp`, not by this field.
     */
    private final MRGSGooglePlayGames games = MRGSGooglePlayGames.getInstance();

    /** Each test is a fresh start of the app, the module's included. */
    @Before
    public void setUp() throws Exception {
        // The app restart comes before module init, so `init` sees a freshly started SDK.
        game = SignInRun.startApp();
        // Init gets the SDK instance, a null second argument, no extra parameters and the Play
        // settings from `MRGSZonePlayModule`; the test fails at once if `init` returns false.
        assertTrue(new MRGSGooglePlayGameModule().init(MRGService.getInstance(), null, Collections.emptyMap(), MRGSZonePlayModule.settings));
    }

    @Test
    public void moduleStartsFromTheSettingsAndReportsTheSignedInPlayer() throws Exception {
        // Advances the main looper by 400 ms so that main-thread work posted with a delay during
        // start-up runs before the actions are sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));

        // Sends the `socialLogin` action for `google_games`, then reads `socialUserId` from the
        // answer to `socialUser`; the id must be the local player's.
        action("socialLogin", "social", "google_games");
        assertEquals("g-local-player", action("socialUser", "social", "google_games").getString("socialUserId"));
    }

    @Test
    public void logsInWithTheServerAuthCodeAsToken() throws Exception {
        Answer answer = new Answer();
        games.login(game, answer);
        // `get()` blocks until the login callback has set a value or an error.
        MRGSCredentials credentials = answer.get();

        assertEquals("Local Player", credentials.getUser().getFullName());
        // Only the prefix of the access token is fixed, so the check uses `startsWith`.
        assertTrue(credentials.getAccessToken().getAccessToken().startsWith("authcode-g-local-player-stand-in-server-client-id"));
        // Login leaves the player id in the `mrgs.google-play-games` preferences under
        // `google_play_user_id`.
        assertEquals("g-local-player", game.getSharedPreferences("mrgs.google-play-games", Context.MODE_PRIVATE).getString("google_play_user_id", null));
    }

    @Test
    public void sessionUserAndTokenAreThePlayers() throws Exception {
        assertTrue(games.isLoggedIn());
        Answer user = new Answer();
        games.getCurrentUser(user);
        // `Answer.get()` returns the callback value, which is cast here to `MRGSUser`.
        assertEquals("g-local-player", ((MRGSUser) user.get()).getUserId());
        Answer token = new Answer();
        // This callback has a two-argument shape, so it is adapted to the `Answer` by a lambda
        // rather than passed directly.
        games.getAccessToken((value, error) -> token.set(value, error));
        assertNotNull(token.get());

        // Logout writes an empty string to the stored id instead of removing the key, so the read
        // returns "" and not the null default. `isLoggedIn` is still expected to report true
        // afterwards.
        games.logout();
        assertEquals("", game.getSharedPreferences("mrgs.google-play-games", Context.MODE_PRIVATE).getString("google_play_user_id", null));
        assertTrue(games.isLoggedIn());
    }

    @Test
    public void avatarComesFromPlayServicesImages() throws Exception {
        Answer user = new Answer();
        games.getCurrentUser(user);
        Answer avatar = new Answer();
        // The avatar is requested for the user object returned by `getCurrentUser`, so that lookup
        // has to finish first.
        games.getUserAvatar(user.get(), avatar);
        assertNotNull(avatar.get());
    }

    @Test
    public void achievementsFollowTheCalls() throws Exception {
        MRGSAchievements achievements = games.getAchievements();
        Answer unlock = new Answer();
        // Each achievement call is awaited before the next one, so unlock, reveal, increment and
        // setSteps reach the client in this order.
        achievements.unlock("ach-first-flight", unlock);
        unlock.get();
        Answer reveal = new Answer();
        achievements.reveal("ach-ace", reveal);
        reveal.get();
        Answer increment = new Answer();
        achievements.increment("ach-100-kills", 2, increment);
        increment.get();
        Answer steps = new Answer();
        // `setSteps` runs after `increment` by 2 on the same achievement, and the later assertion
        // expects 5 current steps, so the absolute value replaces the incremented count.
        achievements.setSteps("ach-100-kills", 5, steps);
        steps.get();

        Answer list = new Answer();
        achievements.getList(true, list);
        List<String> ids = new ArrayList<>();
        // Uses an explicit type witness on `get()` so the loop can iterate the achievement list
        // without a separate cast.
        for (MRGSAchievements.MRGSAchievement achievement : list.<List<MRGSAchievements.MRGSAchievement>>get()) {
            ids.add(achievement.getAchievementId());
        }
        assertTrue(ids.containsAll(Arrays.asList("ach-first-flight", "ach-ace", "ach-100-kills")));
        // Reads the achievement buffer straight from `PlayGames`, bypassing the module, to see
        // what the client actually holds.
        AchievementBuffer kept = PlayGames.getAchievementsClient(game).load(false).getResult().get();
        // Indexes the client's buffer with positions taken from the module's list, so this relies
        // on both lists having the same order.
        Achievement kills = kept.get(ids.indexOf("ach-100-kills"));
        assertEquals(5, kills.getCurrentSteps());
        assertEquals(Achievement.STATE_UNLOCKED, kept.get(ids.indexOf("ach-first-flight")).getState());
        Answer shown = new Answer();
        achievements.showAll(shown);
        shown.get();
        // `showAll` starts an activity for result, and the test checks the request code it used.
        assertEquals(9003, shadowOf(game).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void leaderboardsFollowTheSubmittedScores() throws Exception {
        MRGSLeaderBoards boards = games.getLeaderBoards();
        // Submits 50, 70 and then 60. The player's score that comes back is 70, the best of the
        // three rather than the last, and there is one entry because only this player is on the
        // board.
        for (long score : new long[] {50, 70, 60}) {
            Answer submit = new Answer();
            boards.submitScore("lb-distance", score, submit);
            submit.get();
        }
        Answer list = new Answer();
        boards.getList(false, list);
        assertEquals("lb-distance", ((List<MRGSLeaderBoards.MRGSLeaderboard>) list.get()).get(0).getLeaderboardId());

        Answer mine = new Answer();
        // The 2 and 0 passed here are the same arguments given to the `top` and `centered`
        // requests below.
        boards.getCurrentPlayerScore("lb-distance", 2, 0, mine);
        MRGSLeaderBoards.MRGSScore score = mine.get();
        assertEquals(70, score.getScore());
        // With one player on the board, the rank is 1.
        assertEquals(1, score.getRank());
        assertTrue(score.isCurrentUser());
        Answer top = new Answer();
        boards.getTopScores("lb-distance", 2, 0, 10, true, top);
        assertEquals(1, ((List<?>) top.get()).size());
        Answer centered = new Answer();
        boards.getPlayerCenteredScores("lb-distance", 2, 0, 10, true, centered);
        assertEquals(1, ((List<?>) centered.get()).size());
        Answer more = new Answer();
        // Asking for more scores after one full page gives an empty list, because the single entry
        // was already returned.
        boards.getMoreScores("lb-distance", 10, 0, more);
        assertTrue(((List<?>) more.get()).isEmpty());

        Answer shown = new Answer();
        boards.show("lb-distance", shown);
        shown.get();
        Intent screen = shadowOf(game).getNextStartedActivityForResult().intent;
        // The leaderboard screen gets the board id as the `leaderboardId` extra of the started
        // intent.
        assertEquals("lb-distance", screen.getStringExtra("leaderboardId"));
    }

    @Test
    public void unknownLeaderboardFailsWithItsIdAndAMissingIdIsRefused() throws Exception {
        Answer shown = new Answer();
        games.getLeaderBoards().show("lb-none", shown);
        // An unknown board fails with error text containing "show error", while the answer's value
        // still carries the requested id.
        assertTrue(shown.error().getErrorText().contains("show error"));
        assertEquals("lb-none", shown.value);

        // A null id is refused synchronously with a `NullPointerException` before any callback, so
        // the `Answer` passed here is never completed.
        NullPointerException missing = assertThrows(NullPointerException.class,
                () -> games.getLeaderBoards().submitScore((String) null, 1, new Answer()));
        assertEquals("leaderboardId cannot be null.", missing.getMessage());
    }

    @Test
    public void gameIsSavedAndLoadedBack() throws Exception {
        // `seContent` stores the UTF-8 bytes of "level=3" as the snapshot body, alongside the
        // description and a progress value of 3.
        MRGSGpgSnapshotMetadataChange change = MRGSGpgSnapshotMetadataChange.newBuilder("slot-1", MRGSGpgResolutionPolicy.MOST_RECENTLY_MODIFIED)
                .setDescription("Level 3").setProgressValue(3).seContent("level=3".getBytes(StandardCharsets.UTF_8)).build();
        Answer save = new Answer();
        games.saveGame(game, change, (done, error) -> save.set(done, error));
        assertEquals(true, save.get());

        Answer all = new Answer();
        games.loadAllSavedGames(game, true, (list, error) -> all.set(list, error));
        // The first listed metadata must be the slot just saved, which carries its description and
        // progress value.
        MRGSGpgSnapshotMetadata metadata = ((List<MRGSGpgSnapshotMetadata>) all.get()).get(0);
        assertEquals("Level 3", metadata.getDescription());
        assertEquals(3, metadata.getProgressValue());
        Answer load = new Answer();
        // The load uses a different resolution policy from the save, and the test expects the same
        // contents back either way.
        games.loadSavedGame(game, "slot-1", MRGSGpgResolutionPolicy.HIGHEST_PROGRESS, (snapshot, error) -> load.set(snapshot, error));
        MRGSGpgSnapshot snapshot = load.get();
        assertEquals("level=3", new String(snapshot.getSnapshotContents().readFully(), StandardCharsets.UTF_8));
    }

    @Test
    public void savedGamesPickerAnswersThePickedSave() throws Exception {
        Answer picked = new Answer();
        games.showSavedGames(game, MRGSGpgShowSavedGamesParams.newBuilder().setTitle("Saves").build(), result -> picked.set(result, null));
        // The picker starts asynchronously, so the test waits until the game has started an
        // activity before taking it.
        await(() -> shadowOf(game).peekNextStartedActivity() != null);
        // Builds the proxy activity from the intent the game started; the proxy then starts the
        // picker for result.
        Activity proxy = Robolectric.buildActivity(MRGSGpgSavedGamesProxyActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        Intent picker = shadowOf(proxy).getNextStartedActivityForResult().intent;
        assertEquals("Saves", picker.getStringExtra("title"));
        Intent choice = new Intent().putExtra(SnapshotsClient.EXTRA_SNAPSHOT_METADATA, new SnapshotMetadata("snapshot-9", "slot-9"));
        // Feeds the picker's result back to the proxy as OK with snapshot metadata, which should
        // reach the callback as a METADATA result carrying the unique name "slot-9".
        shadowOf(proxy).receiveResult(picker, Activity.RESULT_OK, choice);

        MRGSGpgShowSavedGamesResult result = picked.get();
        assertEquals(MRGSGpgShowSavedGamesResult.Status.METADATA, result.getStatus());
        assertEquals("slot-9", result.getUniqueName());
    }

    @Test
    public void gameEventsAreRecordedAndUploaded() {
        PlayerGameEvent takeOff = new PlayerGameEvent.Builder("take_off").build();
        // One event is recorded singly and one through the list call; both must reach the uploaded
        // events.
        games.recordGameEvent(game, takeOff);
        games.recordGameEvents(game, Arrays.asList(new PlayerGameEvent.Builder("landing").build()));

        List<PlayerGameEvent> uploaded = GameStatsClient.uploadedEvents();
        // The list-recorded "landing" event must be the last upload, and the single `takeOff`
        // event must be among the uploads.
        assertEquals("landing", uploaded.get(uploaded.size() - 1).getEventName());
        assertTrue(uploaded.contains(takeOff));
    }
}
