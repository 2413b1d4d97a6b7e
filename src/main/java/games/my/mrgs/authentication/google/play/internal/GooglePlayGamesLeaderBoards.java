/*
 * Implements the MRGSLeaderBoards interface on top of the Play Games LeaderboardsClient. Each
 * public operation first asks the shared GooglePlayGamesImpl whether the player is logged in, then
 * takes the current activity from MRGService, and only then calls the client; failures go to the
 * caller's callback, tagged with the leaderboard id where one exists. The score queries also fetch
 * the current user so each score carries it, and hand the loaded buffer to getMRGSScores, which
 * caches the latest non-empty buffer per id in prevResult. getMoreScores pages from that cache, so
 * it yields scores only after an earlier non-empty load for the same id.
 */
package games.my.mrgs.authentication.google.play.internal;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.safedk.android.utils.Logger;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSLeaderBoards;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.internal.utils.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

final class GooglePlayGamesLeaderBoards implements MRGSLeaderBoards {

    /**
     * Supplies the login check and the current user that every operation waits on before touching
     * the leaderboards client.
     */
    @NonNull
    private final GooglePlayGamesImpl authentication;

    // Last loaded score buffer per leaderboard id, used by getMoreScores for paging.
    final HashMap prevResult = new HashMap();

    GooglePlayGamesLeaderBoards(@NonNull GooglePlayGamesImpl authentication) {
        this.authentication = authentication;
    }

    /**
     * Builds a client for the activity that is current at call time, so each operation binds to
     * whichever activity is in front when it runs rather than one captured at construction;
     * visible for tests.
     */
    @VisibleForTesting
    final LeaderboardsClient getLeaderboardsClient(@NonNull Activity activity) {
        return PlayGames.getLeaderboardsClient(activity);
    }

    /**
     * Loads metadata for all leaderboards; forceReload is passed straight to the client to bypass
     * its locally cached copy.
     */
    @Override
    public void getList(boolean forceReload, @NonNull final MRGSLeaderboardListCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "MRGSLeaderboardListCallback cannot be null.");

        authentication.isLoggedIn(isLoggedIn -> {
            if (!isLoggedIn) {
                callback.onError(AuthErrors.notLoggedIn());
                return;
            }

            // A null current activity ends the call with an error, since the client cannot be
            // created without one.
            Activity currentActivity = MRGService.getInstance().getCurrentActivity();
            if (currentActivity == null) {
                callback.onError(AuthErrors.activityNotAttached());
                return;
            }

            getLeaderboardsClient(currentActivity)
                .loadLeaderboardMetadata(forceReload)
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        callback.onError(AuthErrors.apiError("Couldn't get leaderboards list."));
                        return;
                    }

                    // The task result wraps the buffer; a null buffer is reported as an API error
                    // rather than as an empty list.
                    LeaderboardBuffer result = task.getResult().get();
                    if (result == null) {
                        callback.onError(AuthErrors.apiError("LeaderboardBuffer is null."));
                        return;
                    }

                    List<MRGSLeaderboard> leaderboards = new ArrayList<>(result.getCount());
                    for (int i = 0; i < result.getCount(); i++) {
                        // Each entry is frozen into a standalone copy because the buffer is
                        // released below, after which its live entries can no longer be read;
                        // releasing before the loop finished would invalidate the remaining
                        // entries.
                        Leaderboard leaderboardInfo = result.get(i).freeze();
                        leaderboards.add(new GoogleGamesLeaderBoard(leaderboardInfo));
                    }
                    // Released only after every entry has been frozen; the frozen list is then
                    // handed to the caller.
                    result.release();
                    callback.onSuccess(leaderboards);
                });
            });
    }

    /**
     * Opens the combined leaderboards screen; errors carry an empty id because no single
     * leaderboard is involved, and onSuccess means the screen was launched, not that the player
     * closed it.
     */
    @Override
    public void showAll(@NonNull final MRGSShowLeaderboardCallback callback) {
        MRGSLog.function();

        Preconditions.checkNotNull(callback, "MRGSShowLeaderboardCallback cannot be null.");

        authentication.isLoggedIn(isLoggedIn -> {
            if (!isLoggedIn) {
                callback.onError("", AuthErrors.notLoggedIn());
                return;
            }

            Activity currentActivity = MRGService.getInstance().getCurrentActivity();
            if (currentActivity == null) {
                callback.onError("", AuthErrors.activityNotAttached());
                return;
            }

            getLeaderboardsClient(currentActivity)
                    .getAllLeaderboardsIntent()
                    .addOnSuccessListener(intent -> {
                        // Launched with request code 2, the same code show uses for a single
                        // leaderboard.
                        safedk_Activity_startActivityForResult(currentActivity, intent, 2);
                        callback.onSuccess();
                    })
                    .addOnFailureListener(e -> callback.onError("", AuthErrors.apiError("GoogleGamesLeaderBoards showAll error: " + e.getMessage())));
                });
    }

    /**
     * Unwraps the id and delegates, so all checks and errors come from show(String).
     */
    @Override
    public void show(@NonNull MRGSLeaderboard leaderboard, @NonNull final MRGSShowLeaderboardCallback callback) {
        MRGSLog.function();
        show(leaderboard.getLeaderboardId(), callback);
    }

    /**
     * Opens the screen for one leaderboard. Every error carries the given id.
     */
    @Override
    public void show(@NonNull final String leaderboardId, @NonNull final MRGSShowLeaderboardCallback callback) {
        MRGSLog.function();

        // Both arguments are checked synchronously before any asynchronous login or activity
        // lookup starts.
        Preconditions.checkNotNull(leaderboardId, "leaderboardId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSShowLeaderboardCallback cannot be null.");

        authentication.isLoggedIn(isLoggedIn -> {
            if (!isLoggedIn) {
                callback.onError(leaderboardId, AuthErrors.notLoggedIn());
                return;
            }

            Activity currentActivity = MRGService.getInstance().getCurrentActivity();
            if (currentActivity == null) {
                callback.onError(leaderboardId, AuthErrors.activityNotAttached());
                return;
            }

            getLeaderboardsClient(currentActivity)
                    .getLeaderboardIntent(leaderboardId)
                    .addOnSuccessListener(intent -> {
                        // The success listener only launches the screen; a failed intent request
                        // goes to the failure listener with the exception text appended to the
                        // message.
                        safedk_Activity_startActivityForResult(currentActivity, intent, 2);
                        callback.onSuccess();
                    })
                    .addOnFailureListener(e -> callback.onError(leaderboardId, AuthErrors.apiError("GoogleGamesLeaderBoards show error: " + e.getMessage())));
        });
    }

    /**
     * Delegates by id; leaderboard is dereferenced here, before the null checks in the id overload
     * run.
     */
    @Override
    public void submitScore(MRGSLeaderboard leaderboard, final long score, @NonNull MRGSSubmitScoreCallback callback) {
        MRGSLog.function();
        submitScore(leaderboard.getLeaderboardId(), score, callback);
    }

    @Override
    public void submitScore(@NonNull final String leaderboardId, final long score, @NonNull final MRGSSubmitScoreCallback callback) {
        MRGSLog.function();

        Preconditions.checkNotNull(leaderboardId, "leaderboardId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSSubmitScoreCallback cannot be null.");

        authentication.isLoggedIn(isLoggedIn -> {
            if (!isLoggedIn) {
                callback.onError(leaderboardId, AuthErrors.notLoggedIn());
                return;
            }

            // Same gate as the other operations: logged in first, then a current activity, each
            // failure reported with the id.
            Activity currentActivity = MRGService.getInstance().getCurrentActivity();
            if (currentActivity == null) {
                callback.onError(leaderboardId, AuthErrors.activityNotAttached());
                return;
            }

            // The client call returns nothing to wait on, so onSuccess fires right after the score
            // is handed off and does not confirm that the server accepted it.
            getLeaderboardsClient(currentActivity).submitScore(leaderboardId, score);
            callback.onSuccess(leaderboardId, score);
        });
    }

    @Override
    public void getCurrentPlayerScore(@NonNull MRGSLeaderboard leaderboard, int timeSpan, int collection, @NonNull MRGSGetScoreCallback callback) {
        MRGSLog.function();
        getCurrentPlayerScore(leaderboard.getLeaderboardId(), timeSpan, collection, callback);
    }

    /**
     * Loads the signed-in player's score for one leaderboard; timeSpan and collection are passed
     * unchanged to the client, and the user is fetched first so the score can be attached to them.
     */
    @Override
    public void getCurrentPlayerScore(@NonNull final String leaderboardId, final int timeSpan, final int collection, @NonNull final MRGSGetScoreCallback callback) {
        MRGSLog.function();

        Preconditions.checkNotNull(leaderboardId, "leaderboardId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSGetScoreCallback cannot be null.");

        authentication.isLoggedIn(isLoggedIn -> {
            if (!isLoggedIn) {
                callback.onError(leaderboardId, AuthErrors.notLoggedIn());
                return;
            }

            Activity currentActivity = MRGService.getInstance().getCurrentActivity();
            if (currentActivity == null) {
                callback.onError(leaderboardId, AuthErrors.activityNotAttached());
                return;
            }

            // A failure to get the current user is forwarded with the leaderboard id and no client
            // call is made.
            authentication.getCurrentUser(new MRGSAuthentication.UserCallback() {
                @Override
                public void onSuccess(@NonNull final MRGSUser user) {
                    getLeaderboardsClient(currentActivity)
                            .loadCurrentPlayerLeaderboardScore(leaderboardId, timeSpan, collection)
                            .addOnCompleteListener(task -> {
                                if (!task.isSuccessful()) {
                                    // Starts from a generic message and replaces it with the
                                    // task's exception message only when both are non-null; the
                                    // try block keeps any error thrown while reading the exception
                                    // from stopping the onError call below.
                                    String msg = "getLeaderboardsClient, failed: Couldn't retrieve LeaderboardScore";
                                    try {
                                        Throwable ex = task.getException();
                                        if (ex != null && ex.getMessage() != null) {
                                            msg = ex.getMessage();
                                            MRGSLog.error("MRGSGoogleGames getCurrentPlayerScore: " + ex);
                                        }
                                    } catch (Throwable t) {
                                        MRGSLog.error("MRGSGoogleGames getCurrentPlayerScore: " + t);
                                    }
                                    callback.onError(leaderboardId, AuthErrors.apiError(msg));
                                    return;
                                }

                                // A null score inside a successful task is reported as an API
                                // error, not as success.
                                LeaderboardScore result = task.getResult().get();

                                if (result != null) {
                                    // Wraps the score with the id, the current user and the fixed
                                    // source tag google_play_games.
                                    callback.onSuccess(new GoogleGamesScore(leaderboardId, result, user, "google_play_games"));
                                } else {
                                    callback.onError(leaderboardId, AuthErrors.apiError("MRGSGoogleGames getCurrentPlayerScore, failed: LeaderboardScore is null"));
                                }
                            });
                }

                @Override
                public void onError(@NonNull MRGSError error) {
                    callback.onError(leaderboardId, error);
                }
            });
        });
    }

    @Override
    public void getTopScores(@NonNull MRGSLeaderboard leaderboard, int timeSpan, int collection, int maxResult, boolean forceLoad, @NonNull MRGSGetScoreListCallback callback) {
        MRGSLog.function();
        getTopScores(leaderboard.getLeaderboardId(), timeSpan, collection, maxResult, forceLoad, callback);
    }

    /**
     * Loads the best scores for one leaderboard; maxResult and forceLoad go straight to the
     * client, and the returned buffer becomes the paging anchor for later getMoreScores calls on
     * the same id.
     */
    @Override
    public void getTopScores(@NonNull final String leaderboardId, final int timeSpan, final int collection, final int maxResult, final boolean forceLoad, @NonNull final MRGSGetScoreListCallback callback) {
        MRGSLog.function();

        Preconditions.checkNotNull(leaderboardId, "leaderboardId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSGetScoreListCallback cannot be null.");

        authentication.isLoggedIn(isLoggedIn -> {
            if (!isLoggedIn) {
                callback.onError(leaderboardId, AuthErrors.notLoggedIn());
                return;
            }

            Activity currentActivity = MRGService.getInstance().getCurrentActivity();
            if (currentActivity == null) {
                callback.onError(leaderboardId, AuthErrors.activityNotAttached());
                return;
            }

            authentication.getCurrentUser(new MRGSAuthentication.UserCallback() {
                @Override
                public void onSuccess(@NonNull final MRGSUser user) {
                    getLeaderboardsClient(currentActivity)
                        .loadTopScores(leaderboardId, timeSpan, collection, maxResult, forceLoad)
                        .addOnCompleteListener(task -> {
                            if (!task.isSuccessful()) {
                                // A failed load does not touch the cached buffer for this id.
                                callback.onError(leaderboardId, AuthErrors.apiError("Couldn't download user's scores."));
                                return;
                            }
                            LeaderboardsClient.LeaderboardScores result = task.getResult().get();
                            if (result != null) {
                                // getMRGSScores takes over the score buffer from here: it either
                                // releases it or caches it for paging, so this callback must not
                                // release it itself.
                                callback.onSuccess(getMRGSScores(leaderboardId, result.getScores(), user));
                            } else {
                                callback.onError(leaderboardId, AuthErrors.apiError("Couldn't download user's scores."));
                            }
                        });
                    }

                @Override
                public void onError(@NonNull MRGSError error) {
                    callback.onError(leaderboardId, error);
                }
            });
        });
    }

    @Override
    public void getPlayerCenteredScores(@NonNull MRGSLeaderboard leaderboard, int timeSpan, int collection, int maxResult, boolean forceLoad, @NonNull MRGSGetScoreListCallback callback) {
        MRGSLog.function();
        getPlayerCenteredScores(leaderboard.getLeaderboardId(), timeSpan, collection, maxResult, forceLoad, callback);
    }

    /**
     * Same flow as getTopScores, but the client loads a window of scores around the current
     * player; the result likewise replaces the cached paging buffer for this id.
     */
    @Override
    public void getPlayerCenteredScores(@NonNull final String leaderboardId, final int timeSpan, final int collection, final int maxResult, final boolean forceLoad, @NonNull final MRGSGetScoreListCallback callback) {
        MRGSLog.function();

        Preconditions.checkNotNull(leaderboardId, "leaderboardId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSGetScoreListCallback cannot be null.");

        authentication.isLoggedIn(isLoggedIn -> {
            if (!isLoggedIn) {
                callback.onError(leaderboardId, AuthErrors.notLoggedIn());
                return;
            }

            Activity currentActivity = MRGService.getInstance().getCurrentActivity();
            if (currentActivity == null) {
                callback.onError(leaderboardId, AuthErrors.activityNotAttached());
                return;
            }

            authentication.getCurrentUser(new MRGSAuthentication.UserCallback() {
                @Override
                public void onSuccess(@NonNull final MRGSUser user) {
                    getLeaderboardsClient(currentActivity)
                        .loadPlayerCenteredScores(leaderboardId, timeSpan, collection, maxResult, forceLoad)
                        .addOnCompleteListener(task -> {
                            if (!task.isSuccessful()) {
                                callback.onError(leaderboardId, AuthErrors.apiError("Couldn't download user's scores."));
                                return;
                            }
                            LeaderboardsClient.LeaderboardScores result = task.getResult().get();
                            if (result != null) {
                                callback.onSuccess(getMRGSScores(leaderboardId, result.getScores(), user));
                            } else {
                                callback.onError(leaderboardId, AuthErrors.apiError("Couldn't download user's scores."));
                            }
                        });
                }

                @Override
                public void onError(@NonNull MRGSError error) {
                    callback.onError(leaderboardId, error);
                }
            });
        });
    }

    /**
     * Converts a score buffer into frozen scores and keeps prevResult holding at most one live
     * buffer per id. Example: a first page B1 of 25 entries yields 25 scores and is cached; a
     * later page B2 of 25 replaces B1, which is released. An empty page removes and releases the
     * cached buffer and releases the empty one, so the next getMoreScores for that id returns an
     * empty list without a request.
     */
    @NonNull
    final List<MRGSScore> getMRGSScores(@NonNull String leaderboardId, @NonNull LeaderboardScoreBuffer buffer, @NonNull MRGSUser user) {
        ArrayList<MRGSScore> mrgsScores = new ArrayList<>(buffer.getCount());

        if (buffer.getCount() == 0) {
            LeaderboardScoreBuffer removed = (LeaderboardScoreBuffer) prevResult.remove(leaderboardId);
            // The identity check keeps the buffer passed in from being released twice, once here
            // and once just below, if it is the one already cached.
            if (removed != null && removed != buffer) {
                removed.release();
            }
            buffer.release();
            return mrgsScores;
        }

        for (int i = 0; i < buffer.getCount(); i++) {
            // Freezing copies each entry so the scores stay readable after this buffer is released
            // when a later page replaces it.
            mrgsScores.add(new GoogleGamesScore(leaderboardId, buffer.get(i).freeze(), user, "google_play_games"));
        }

        // The new buffer is cached only after conversion, and whatever it displaces is released
        // unless it is the same object.
        LeaderboardScoreBuffer previous = (LeaderboardScoreBuffer) prevResult.put(leaderboardId, buffer);
        if (previous != null && previous != buffer) {
            previous.release();
        }
        return mrgsScores;
    }

    /**
     * Loads the next or previous page relative to the buffer cached for this id; maxResult and
     * pageDirection are passed to the client unchanged.
     */
    @Override
    public void getMoreScores(@NonNull final String leaderboardId, final int maxResult, final int pageDirection, @NonNull final MRGSGetScoreListCallback callback) {
        MRGSLog.function();

        Preconditions.checkNotNull(leaderboardId, "leaderboardId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSGetScoreListCallback cannot be null.");

        authentication.isLoggedIn(isLoggedIn -> {
            if (!isLoggedIn) {
                callback.onError(leaderboardId, AuthErrors.notLoggedIn());
                return;
            }

            Activity currentActivity = MRGService.getInstance().getCurrentActivity();
            if (currentActivity == null) {
                callback.onError(leaderboardId, AuthErrors.activityNotAttached());
                return;
            }

            authentication.getCurrentUser(new MRGSAuthentication.UserCallback() {
                @Override
                public void onSuccess(@NonNull final MRGSUser user) {
                    // Without a cached buffer there is nothing to page from, so an empty list is
                    // reported as success rather than an error.
                    LeaderboardScoreBuffer prevBuffer = (LeaderboardScoreBuffer) prevResult.get(leaderboardId);
                    if (prevBuffer == null) {
                        callback.onSuccess(Collections.<MRGSScore>emptyList());
                        return;
                    }

                    getLeaderboardsClient(currentActivity)
                        .loadMoreScores(prevBuffer, maxResult, pageDirection)
                        .addOnCompleteListener(task -> {
                            // Any failed paging request leaves the cached buffer in place, so the
                            // same page can be requested again.
                            if (!task.isSuccessful()) {
                                callback.onError(leaderboardId, AuthErrors.apiError("Couldn't download user's scores."));
                                return;
                            }
                            LeaderboardsClient.LeaderboardScores result = task.getResult().get();
                            if (result != null) {
                                // The new page replaces the cached buffer, so repeated calls in
                                // the same direction keep moving further through the leaderboard.
                                callback.onSuccess(getMRGSScores(leaderboardId, result.getScores(), user));
                            } else {
                                callback.onError(leaderboardId, AuthErrors.apiError("Couldn't download user's scores."));
                            }
                        });
                }

                @Override
                public void onError(@NonNull MRGSError error) {
                    callback.onError(leaderboardId, error);
                }
            });
        });
    }

    /**
     * Logs the launch through the imported Logger and starts the activity; a null intent is
     * skipped silently, and the callers still report onSuccess afterwards.
     */
    public static void safedk_Activity_startActivityForResult(Activity activity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }
}
