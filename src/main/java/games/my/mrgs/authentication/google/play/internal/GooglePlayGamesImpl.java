/*
 * Adapts Google Play Games sign-in, player info, avatars, saved games and event recording to the
 * MRGS authentication interface. Most public operations first resolve an Activity (the MRGS
 * current one, or the last one seen through a weak reference), then confirm sign-in through the
 * Games sign-in client before calling other Play Games clients. Results of asynchronous player and
 * saved-game calls are posted to the UI thread. A storage object is shared by all calls: it keeps
 * the last player id, which decides when a login is reported to MRGSSocial, and the last known
 * signed-in flag, which is used when a synchronous check can't finish. Construction initializes
 * the Play Games SDK and schedules one delayed auto-login check.
 */
package games.my.mrgs.authentication.google.play.internal;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GameStatsClient;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.playergameevent.PlayerGameEvent;
import com.google.android.gms.tasks.Tasks;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSSocial;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAchievements;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSLeaderBoards;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGames;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGamesParams;
import games.my.mrgs.authentication.google.play.MRGSGpgResolutionPolicy;
import games.my.mrgs.authentication.google.play.MRGSGpgShowSavedGamesParams;
import games.my.mrgs.authentication.google.play.MRGSGpgShowSavedGamesResult;
import games.my.mrgs.authentication.google.play.MRGSGpgSnapshot;
import games.my.mrgs.authentication.google.play.MRGSGpgSnapshotMetadata;
import games.my.mrgs.authentication.google.play.MRGSGpgSnapshotMetadataChange;
import games.my.mrgs.authentication.google.play.internal.snapshot.GoogleSnapshotsClient;
import games.my.mrgs.authentication.google.play.internal.snapshot.ShowSavedGamesResult;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.AuthToken;
import games.my.mrgs.authentication.internal.AuthUtils;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

final class GooglePlayGamesImpl extends MRGSGooglePlayGames {

    /**
     * Saved-game calls reach this client only after the asynchronous sign-in check reports true.
     */
    private final GoogleSnapshotsClient googlePlayCloud;
    /**
     * Holds the last player id and the last signed-in flag across runs; sign-in checks,
     * sendUserInfoToMRGS and logout write to it.
     */
    private final GooglePlayGamesStorage storage;
    /**
     * Only its client id is read, when getAccessToken requests a server auth code.
     */
    private final MRGSGooglePlayGamesParams settings;

    /**
     * Read once from storage at construction. Later storage writes in sendUserInfoToMRGS and
     * logout do not change it. The auto-login check compares against the id saved in an earlier
     * run.
     */
    final @Nullable String currentUserId;

    /**
     * Weak, so a finished Activity is not kept alive by this object; it is replaced whenever
     * getLastUsedActivity sees an attached current activity, and is read back with a cast because
     * it is a raw reference.
     */
    private WeakReference lastActivity = new WeakReference<Activity>(null);
    /**
     * The public getCurrentUser passes this as forceReload and the private getCurrentUser clears
     * it, so only a lookup made before any login or user lookup forces a reload.
     */
    private boolean isFirstLogin = true;

    public GooglePlayGamesImpl(@NonNull Context context, @NonNull MRGSGooglePlayGamesParams settings) {

        // Storage must exist before currentUserId is read from it, and the stored id must be read
        // before any later login can overwrite it.
        this.settings = settings;
        this.storage = new GooglePlayGamesStorage(context);
        this.currentUserId = storage.getUserId();
        this.googlePlayCloud = new GoogleSnapshotsClient();

        // The SDK is initialized before any PlayGames client is requested, including by the
        // delayed auto-login check posted below.
        PlayGamesSdk.initialize(context);
        // The diagnostic record for this module is marked initialized only after the SDK
        // initialization call has returned.
        GooglePlayGamesDiagnostic diagnostic = (GooglePlayGamesDiagnostic) MRGSIntegrationCheck.getDiagnosticInfo(GooglePlayGamesDiagnostic.class);
        diagnostic.initialized();

        // Reports an already signed-in user to MRGS shortly after start.
        new Handler(Looper.getMainLooper()).postDelayed(this::checkIsUserAutoLogged, 350);
    }

    /**
     * Runs once on the main looper after the delay. If the asynchronous check reports signed in
     * and an activity is attached, the player is reloaded with forceReload true through
     * LoginCallbackProxy. The inner callback sends an extra onLogin only when the player id
     * differs from the id read at construction: for example, a stored "A" and a player "A" send
     * nothing extra, while a stored null or "B" sends it.
     */
    private void checkIsUserAutoLogged() {

        isLoggedIn(isLoggedIn -> {

            Activity targetActivity = MRGService.getInstance().getCurrentActivity();
            MRGSLog.d("CheckIsUserAutoLogged: " + isLoggedIn + "; " + targetActivity);
            // With no attached activity nothing is reported, and no retry is scheduled.
            if (!isLoggedIn || targetActivity == null) return;

            getCurrentUser(targetActivity, true, new LoginCallbackProxy(this, new MRGSLoginCallback() {

                @Override
                public void onSuccess(@NonNull MRGSCredentials credentials) {

                    // Compares with the id read at construction, not with what storage holds now.
                    if (currentUserId != null && currentUserId.equals(credentials.getUserId())) return;

                    MRGSSocial.onLogin("google_games");
                    MRGSLog.d("CheckIsUserAutoLogged send onLogin().");
                }

                @Override
                public void onError(@NonNull MRGSError error) {

                    MRGSLog.d("The user is logged in, but it was not possible to get information about him");
                }
            }));
        });
    }

    // Last activity


    private Activity getLastUsedActivity() {

        // The MRGS current activity is preferred. The cached one is used only when none is
        // attached, and the result may still be null.
        Activity current = MRGService.getInstance().getCurrentActivity();
        // A later call made while no activity is attached can still reach this one until it is
        // collected.
        if (current != null) lastActivity = new WeakReference(current);

        // Returns null when no activity was ever seen or the cached one has been collected.
        return (Activity) lastActivity.get();
    }

    /**
     * A new sign-in client bound to the given activity is obtained on every call.
     */
    private GamesSignInClient getSignInClient(Activity activity) {

        return PlayGames.getGamesSignInClient(activity);
    }

    @NonNull
    @Override
    public String getSocialId() {

        MRGSLog.function();
        // This id names the token in getAccessToken, while MRGSSocial events and the user bundle
        // use "google_games".
        return "google_play_games";
    }

    @Override
    public void login(@NonNull MRGSLoginCallback callback) {

        MRGSLog.function();
        login(Collections.<String>emptyList(), callback);
    }

    @Override
    public void login(@Nullable List<String> permissions, @NonNull MRGSLoginCallback callback) {

        MRGSLog.function();

        // Fails with activityNotAttached only when there is neither a current nor a cached
        // activity.
        Activity activity = getLastUsedActivity();
        if (activity == null) {
            callback.onError(AuthErrors.activityNotAttached());
            return;
        }

        login(activity, permissions, callback);
    }

    @Override
    public void login(@NonNull Activity activity, @NonNull MRGSLoginCallback callback) {

        MRGSLog.function();
        login(activity, Collections.<String>emptyList(), callback);
    }

    @Override
    public void login(@NonNull Activity activity, @Nullable List<String> permissions, @NonNull MRGSLoginCallback callback) {

        MRGSLog.function();

        // An already authenticated player skips the interactive sign-in and is reloaded with
        // forceReload true; otherwise loginInternal starts signIn. A failed authentication check
        // becomes an apiError.
        getSignInClient(activity)
                .isAuthenticated()
                .addOnSuccessListener(authenticationResult -> {

                    if (authenticationResult.isAuthenticated()) {

                        getCurrentUser(activity, true, new LoginCallbackProxy(this, callback));
                    } else {

                        loginInternal(activity, callback);
                    }
                })
                .addOnFailureListener(e -> {

                    String message = e.getMessage();
                    // The fixed text is used when the exception message is null or empty.
                    callback.onError(AuthErrors.apiError(MRGSStringUtils.isEmpty(message) ? "Couldn't login." : message));
                });
    }

    private void loginInternal(Activity activity, MRGSLoginCallback callback) {

        // A completed sign-in that reports not authenticated yields notLoggedIn, while a failed
        // task yields apiError, so callers can tell the two outcomes apart.
        getSignInClient(activity)
                .signIn()
                .addOnSuccessListener(authenticationResult -> {

                    if (authenticationResult.isAuthenticated()) {

                        getCurrentUser(activity, true, new LoginCallbackProxy(this, callback));
                    } else {

                        callback.onError(AuthErrors.notLoggedIn());
                    }
                })
                .addOnFailureListener(e -> {

                    String message = e.getMessage();
                    callback.onError(AuthErrors.apiError(MRGSStringUtils.isEmpty(message) ? "Couldn't login." : message));
                });
    }

    /**
     * The social info always gets the user fields merged with the token fields. The login event is
     * sent, and the id stored, only when the player differs from the currently stored id.
     */
    void sendUserInfoToMRGS(MRGSCredentials credentials) {

        // User fields go in first, so token fields with the same key overwrite them through
        // putAll.
        Bundle userInfo = AuthUtils.toBundle("google_games", credentials.getUser());
        userInfo.putAll(AuthUtils.toBundle(credentials.getAccessToken()));

        String storedUserId = storage.getUserId();
        // With a stored null or "B" and a player "A", onLogin is sent and "A" is stored; with a
        // stored "A", only the user info is updated.
        if (storedUserId == null || !storedUserId.equals(credentials.getUserId())) {

            MRGSSocial.onLogin("google_games");
            storage.setUserId(credentials.getUserId());
        }

        MRGSSocial.setUserInfo(userInfo);
    }

    @Override
    public void logout() {

        MRGSLog.function();

        // Only the stored player id is cleared; no sign-out call is made on the Play Games client.
        // A later sendUserInfoToMRGS for a non-empty id sees a different stored id and sends
        // onLogin again.
        storage.setUserId("");

        MRGSLog.d("To logout: settings->Google->Settings for Google apps->Play Games->Sign in accounts");
    }

    @Override
    public boolean isLoggedIn() {

        MRGSLog.function();

        Activity activity = getLastUsedActivity();
        if (activity == null) {
            MRGSLog.d("MRGSGoogleGames isLoggedIn: no activity attached!!!");
            return false;
        }

        // Tasks.await throws when called on the main thread, so the main thread reads an already
        // completed result or the stored flag instead of blocking.
        if (ThreadUtils.isMainThread()) return isLoggedInCache(activity);

        return isLoggedInBlock(activity);
    }

    @Override
    public void isLoggedIn(@NonNull BiConsumer<Boolean, MRGSError> callback) {

        // The cast selects the package-private Consumer overload rather than this one, and the
        // error passed on is always null.
        isLoggedIn((Consumer<Boolean>) loggedIn -> callback.accept(loggedIn, null));
    }

    /**
     * getResult throws IllegalStateException when the authentication task has not completed yet;
     * the catch then returns the last stored flag. A completed result refreshes that flag.
     */
    private boolean isLoggedInCache(Activity activity) {

        try {

            AuthenticationResult result = getSignInClient(activity)
                    .isAuthenticated()
                    .getResult();

            storage.setLoggedIn(result.isAuthenticated());
            return result.isAuthenticated();
        } catch (Exception e) {

            MRGSLog.d("MRGSGoogleGames isLoggedInCache failed, cause: " + e);
            return storage.getLastLoggedIn();
        }
    }

    private boolean isLoggedInBlock(Activity activity) {

        try {

            // Blocks the calling thread for at most 350 ms; a timeout throws TimeoutException and
            // the stored flag is returned.
            AuthenticationResult result = Tasks.await(getSignInClient(activity).isAuthenticated(), 350, TimeUnit.MILLISECONDS);
            storage.setLoggedIn(result.isAuthenticated());
            return result.isAuthenticated();
        } catch (Exception e) {

            MRGSLog.d("MRGSGoogleGames isLoggedInBlock failed, cause: " + e);
            return storage.getLastLoggedIn();
        }
    }

    /**
     * Asynchronous check used by most public operations. Success updates the stored flag before
     * reporting it; a failure reports false and leaves the flag unchanged.
     */
    void isLoggedIn(Consumer<Boolean> callback) {

        Preconditions.checkNotNull(callback, "Callback cannot be null.");

        Activity activity = getLastUsedActivity();
        if (activity == null) {
            MRGSLog.d("MRGSGoogleGames isLoggedIn: no activity attached!!!");
            // Reported synchronously, before any task is created.
            callback.accept(false);
            return;
        }

        getSignInClient(activity)
                .isAuthenticated()
                .addOnSuccessListener(result -> {

                    storage.setLoggedIn(result.isAuthenticated());
                    callback.accept(result.isAuthenticated());
                })
                .addOnFailureListener(e -> {

                    MRGSLog.d("MRGSGoogleGames isLoggedIn(callback) failed, cause: " + e);
                    callback.accept(false);
                });
    }

    // Not supported by Play Games

    @Override
    public void setOnExternalLogoutListener(@Nullable MRGSAuthentication.OnExternalLogoutListener listener) {

        MRGSLog.function();
        // Only logs; the listener is neither stored nor called.
        MRGSLog.d("MRGSGoogleGames#setOnExternalLogoutListener not supported.");
    }

    // User Info

    @Override
    public void getCurrentUser(@NonNull MRGSAuthentication.UserCallback callback) {

        MRGSLog.function();

        // Sign-in is checked first, then the activity is resolved, then the player is loaded. Only
        // the lookup result is posted with runOnUiThread; the two early errors are delivered from
        // inside the isLoggedIn callback.
        isLoggedIn(isLoggedIn -> {

            if (!isLoggedIn) {
                callback.onError(AuthErrors.notLoggedIn());
                return;
            }

            Activity activity = getLastUsedActivity();
            if (activity == null) {

                callback.onError(AuthErrors.activityNotAttached());
                return;
            }

            // isFirstLogin is read here before the private getCurrentUser clears it.
            getCurrentUser(activity, isFirstLogin, new MRGSAuthentication.UserCallback() {

                @Override
                public void onSuccess(MRGSUser user) {

                    MRGSLog.d("MRGSGooglePlayGames#getCurrentUser: " + user);
                    ThreadUtils.runOnUiThread(() -> callback.onSuccess(user));
                }

                @Override
                public void onError(MRGSError error) {

                    MRGSLog.d("MRGSGooglePlayGames#getCurrentUser: " + error);
                    ThreadUtils.runOnUiThread(() -> callback.onError(error));
                }
            });
        });
    }

    private void getCurrentUser(Activity activity, boolean forceReload, MRGSAuthentication.UserCallback callback) {

        // Cleared on every lookup, including those made during login and auto-login.
        isFirstLogin = false;

        // Errors become an apiError and a player is converted to an MRGSUser; the callback runs on
        // whatever thread GooglePlayUtils calls it from.
        GooglePlayUtils.getCurrentPlayer(
                PlayGames.getPlayersClient(activity),
                forceReload,
                (player, error) -> {

                    if (error != null) {

                        String message = error.getMessage();
                        callback.onError(
                                AuthErrors.apiError(MRGSStringUtils.isEmpty(message) ? "Couldn't retrieve current player with unknown reason." : message));
                    } else {

                        callback.onSuccess(GooglePlayUtils.toMRGSUser(player));
                    }
                });
    }

    // Extra

    /**
     * Requests a server auth code for the current player and passes it
     * as the access token.
     */
    @Override
    public void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> callback) {

        MRGSLog.function();

        Preconditions.checkNotNull(callback, "callback cannot be null.");

        // The activity is resolved before the sign-in check, and that same activity is later used
        // for requestServerSideAccess even if the current activity changes meanwhile.
        Activity activity = getLastUsedActivity();
        if (activity == null) {
            callback.accept(null, AuthErrors.activityNotAttached());
            return;
        }

        Consumer<Boolean> loggedInCallback = isLoggedIn -> {

            if (!isLoggedIn) {

                callback.accept(null, AuthErrors.notLoggedIn());
                return;
            }

            // Passes false as the force-refresh-token argument; the returned server auth code is
            // stored in the access-token field of a token named with getSocialId().
            getSignInClient(activity)
                    .requestServerSideAccess(settings.getClientId(), false)
                    .addOnSuccessListener(serverAuthCode -> {

                        AuthToken token = AuthToken.builder(getSocialId())
                                .withAccessToken(serverAuthCode)
                                .build();

                        callback.accept(token, null);
                    })
                    .addOnFailureListener(e -> {

                        String message = e.getMessage();
                        callback.accept(null, AuthErrors.apiError(MRGSStringUtils.isEmpty(message) ? "Couldn't retrieve a server auth code." : message));
                    });
        };

        isLoggedIn(loggedInCallback);
    }

    // Avatar

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback) {

        // Delegates with 0 for both width and height.
        getUserAvatar(user, 0, 0, callback);
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, int width, int height, @NonNull MRGSAvatarCallback callback) {

        MRGSLog.function();

        Preconditions.checkNotNull(user, "MRGSUser cannot be null");
        Preconditions.checkNotNull(callback, "MRGSAvatarCallback cannot be null");

        // The avatar load is started on the UI thread; the null checks run before it is posted, so
        // a null user or callback fails on the calling thread.
        ThreadUtils.runOnUiThread(() -> loadAvatar(user, callback));
    }

    private void loadAvatar(final MRGSUser user, MRGSAvatarCallback callback) {

        Context context = MRGService.getAppContext();

        // Without an application context the URL is never parsed.
        if (context == null) {

            callback.onError(AuthErrors.apiError("AppContext not set"));
            return;
        }

        String avatarUrl = user.getAvatarUrl();

        // Both null and empty avatar URLs end here with an error.
        if (MRGSStringUtils.isEmpty(avatarUrl)) {

            callback.onError(AuthErrors.apiError("avatar uri is empty"));
            return;
        }

        ImageManager.OnImageLoadedListener loadAvatarListener = (uri, drawable, isRequestedDrawable) -> {

            // A null drawable is the only failure signal from the listener; any drawable is
            // converted to a Bitmap.
            if (drawable == null) {

                callback.onError(AuthErrors.apiError("Couldn't retrieve avatar."));
            } else {

                callback.onSuccess(GooglePlayUtils.toBitmap(drawable));
            }
        };

        // A new ImageManager is created for each avatar request.
        ImageManager imageManager = ImageManager.create(context);
        imageManager.loadImage(loadAvatarListener, Uri.parse(avatarUrl));
    }

    // Achievements

    @Override
    public MRGSAchievements getAchievements() {

        MRGSLog.function();
        // A new wrapper holding this instance is returned on each call.
        return new GooglePlayGamesAchievements(this);
    }

    // Leader boards

    @Override
    public MRGSLeaderBoards getLeaderBoards() {

        MRGSLog.function();
        // A new wrapper holding this instance is returned on each call, like getAchievements.
        return new GooglePlayGamesLeaderBoards(this);
    }

    // Saved Games

    @Override
    public void showSavedGames(@NonNull Activity activity,
                               @NonNull MRGSGpgShowSavedGamesParams params,
                               @NonNull Consumer<MRGSGpgShowSavedGamesResult> callback) {

        MRGSLog.d("MRGSGooglePlayGames#showSavedGames: " + activity + " params: " + params + " callback: " + callback);

        Preconditions.checkNotNull(activity, "Activity cannot be null");
        Preconditions.checkNotNull(params, "Params cannot be null");
        Preconditions.checkNotNull(callback, "Callback cannot be null");

        // Saved-game methods follow the same order: sign-in check, then delegate to the snapshots
        // client, then post the result to the UI thread. The error argument of the check is always
        // null and is ignored.
        isLoggedIn((loggedIn, error) -> {

            if (!loggedIn) {

                // The not-logged-in result is built with ShowSavedGamesResult.error and is also
                // posted to the UI thread.
                ThreadUtils.runOnUiThread(() -> callback.accept(ShowSavedGamesResult.error(AuthErrors.notLoggedIn())));
                return;
            }

            googlePlayCloud.showSavedGames(activity, params, result -> {

                MRGSLog.d("MRGSGooglePlayGames#showSavedGames result: " + result);
                ThreadUtils.runOnUiThread(() -> callback.accept(result));
            });
        });
    }

    @Override
    public void loadAllSavedGames(@NonNull Activity activity,
                                  @NonNull BiConsumer<List<MRGSGpgSnapshotMetadata>, MRGSError> callback) {

        // Uses forceReload false.
        loadAllSavedGames(activity, false, callback);
    }

    @Override
    public void loadAllSavedGames(@NonNull Activity activity,
                                  boolean forceReload,
                                  @NonNull BiConsumer<List<MRGSGpgSnapshotMetadata>, MRGSError> callback) {

        MRGSLog.d("MRGSGooglePlayGames#loadAllSavedGames: " + activity + " forceReload: " + forceReload + " callback: " + callback);

        Preconditions.checkNotNull(activity, "Activity cannot be null");
        Preconditions.checkNotNull(callback, "Callback cannot be null");

        isLoggedIn((loggedIn, error) -> {

            if (!loggedIn) {

                // When not signed in, the callback gets an empty list together with the error, not
                // null.
                ThreadUtils.runOnUiThread(() -> callback.accept(Collections.<MRGSGpgSnapshotMetadata>emptyList(), AuthErrors.notLoggedIn()));
                return;
            }

            googlePlayCloud.loadAllSavedGames(activity, forceReload, (result, resultError) -> {

                // The log reads result.size(), so the snapshots client must pass a non-null list
                // even when it reports an error.
                MRGSLog.d("MRGSGooglePlayGames#loadAllSavedGames result size: " + result.size() + " resultError: " + resultError);
                // The list is copied into a new ArrayList before it is handed to the caller.
                ThreadUtils.runOnUiThread(() -> callback.accept(new ArrayList<>(result), resultError));
            });
        });
    }

    @Override
    public void loadSavedGame(@NonNull Activity activity,
                              @NonNull String fileName,
                              @NonNull MRGSGpgResolutionPolicy conflictPolicy,
                              @NonNull BiConsumer<MRGSGpgSnapshot, MRGSError> callback) {

        MRGSLog.d("MRGSGooglePlayGames#loadSavedGame: " + activity + " fileName: " + fileName + " conflictPolicy: " + conflictPolicy + " callback: " + callback);

        Preconditions.checkNotNull(activity, "Activity cannot be null");
        Preconditions.checkNotNull(fileName, "fileName cannot be null");
        Preconditions.checkNotNull(conflictPolicy, "conflictPolicy cannot be null");
        Preconditions.checkNotNull(callback, "Callback cannot be null");

        isLoggedIn((loggedIn, error) -> {

            if (!loggedIn) {

                // When not signed in, the callback gets a null snapshot together with notLoggedIn.
                ThreadUtils.runOnUiThread(() -> callback.accept(null, AuthErrors.notLoggedIn()));
                return;
            }

            // The conflict policy is passed through unchanged to the snapshots client.
            googlePlayCloud.loadSavedGame(activity, fileName, conflictPolicy, (result, resultError) -> {

                MRGSLog.d("MRGSGooglePlayGames#loadSavedGame result: " + result + " resultError: " + resultError);
                ThreadUtils.runOnUiThread(() -> callback.accept(result, resultError));
            });
        });
    }

    @Override
    public void saveGame(@NonNull Activity activity,
                         @NonNull MRGSGpgSnapshotMetadataChange change,
                         @NonNull BiConsumer<Boolean, MRGSError> callback) {

        MRGSLog.d("MRGSGooglePlayGames#saveGame: " + activity + " change: " + change + " callback: " + callback);

        Preconditions.checkNotNull(activity, "Activity cannot be null");
        Preconditions.checkNotNull(change, "SnapshotMetadataChange cannot be null");
        Preconditions.checkNotNull(callback, "Callback cannot be null");

        isLoggedIn((loggedIn, error) -> {

            if (!loggedIn) {

                // When not signed in, the callback gets false together with notLoggedIn.
                ThreadUtils.runOnUiThread(() -> callback.accept(false, AuthErrors.notLoggedIn()));
                return;
            }

            // Both the saved flag and any error are posted to the UI thread unchanged.
            googlePlayCloud.saveGame(activity, change, (result, resultError) -> {

                MRGSLog.d("MRGSGooglePlayGames#saveGame result: " + result + " resultError: " + resultError);
                ThreadUtils.runOnUiThread(() -> callback.accept(result, resultError));
            });
        });
    }

    @Override
    public void recordGameEvent(@NonNull Activity activity,
                                @NonNull PlayerGameEvent event) {

        // No sign-in check is made here; the event is recorded, then an upload is requested at
        // once.
        GameStatsClient gameStatsClient = PlayGames.getGameStatsClient(activity);
        MRGSLog.d("MRGSGooglePlayGamesTry to send event: " + event.getEventName());
        gameStatsClient.recordEvent(event);
        gameStatsClient.requestEventsUpload();
    }

    @Override
    public void recordGameEvents(@NonNull Activity activity,
                                 @NonNull List<PlayerGameEvent> events) {

        GameStatsClient gameStatsClient = PlayGames.getGameStatsClient(activity);
        MRGSLog.d("MRGSGooglePlayGamesTry to send " + events.size() + " player game events");
        // The whole list is recorded in one call, followed by one upload request for the batch.
        gameStatsClient.recordEvents(events);
        gameStatsClient.requestEventsUpload();
    }
}
