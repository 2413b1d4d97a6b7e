/*
 * A no-op MRGSGooglePlayGames. Every override logs the call and then the fixed message that the
 * module was not initialized, and does nothing else. None of the callbacks it receives are ever
 * invoked, so callers waiting for login, login state, token, user, avatar or saved-game results
 * get no answer at all. Methods with return values give fixed results: a social id string, false
 * for isLoggedIn, and null for achievements and leaderboards.
 */
package games.my.mrgs.authentication.google.play.internal;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.games.playergameevent.PlayerGameEvent;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAchievements;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLeaderBoards;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGames;
import games.my.mrgs.authentication.google.play.MRGSGpgResolutionPolicy;
import games.my.mrgs.authentication.google.play.MRGSGpgShowSavedGamesParams;
import games.my.mrgs.authentication.google.play.MRGSGpgShowSavedGamesResult;
import games.my.mrgs.authentication.google.play.MRGSGpgSnapshot;
import games.my.mrgs.authentication.google.play.MRGSGpgSnapshotMetadata;
import games.my.mrgs.authentication.google.play.MRGSGpgSnapshotMetadataChange;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

import java.util.List;

final class GooglePlayGamesFake extends MRGSGooglePlayGames {

    @Override
    @NonNull
    public String getSocialId() {
        MRGSLog.function();
        printInitializationProblem();
        // Returns the same fixed id as a working instance would need, so code keyed on the social
        // id still gets a usable value without initialization.
        return "google_play_games";
    }

    @Override
    public void login(@NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void login(@Nullable List<String> arrayList, @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void login(@NonNull Activity activity, @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void login(@NonNull Activity activity, @Nullable List<String> arrayList,
                      @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void logout() {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public boolean isLoggedIn() {
        MRGSLog.function();
        printInitializationProblem();
        // Reports "not logged in" synchronously; this is the only login-state answer this class
        // gives.
        return false;
    }

    @Override
    public void isLoggedIn(@NonNull BiConsumer<Boolean, MRGSError> callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> callback) {
        MRGSLog.function();
        printInitializationProblem();

    }

    @Override
    public void getCurrentUser(@NonNull MRGSAuthentication.UserCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, int width, int height,
                              @NonNull MRGSAvatarCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void setOnExternalLogoutListener(@Nullable MRGSAuthentication.OnExternalLogoutListener listener) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public MRGSAchievements getAchievements() {
        MRGSLog.function();
        printInitializationProblem();
        // Callers must null-check this before use, because it has no achievements object to
        // return.
        return null;
    }

    @Override
    public MRGSLeaderBoards getLeaderBoards() {
        MRGSLog.function();
        printInitializationProblem();
        return null;
    }

    /**
     * Shared by every override, so each call on this instance leaves one function log line and one
     * debug line pointing to the missing initialization.
     */
    private void printInitializationProblem() {
        MRGSLog.d("MRGSGoogleGames wasn't initialized.");
    }

    @Override
    public void showSavedGames(@NonNull Activity activity, @NonNull MRGSGpgShowSavedGamesParams params,
                               @NonNull Consumer<MRGSGpgShowSavedGamesResult> callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void loadAllSavedGames(@NonNull Activity activity, @NonNull BiConsumer<List<MRGSGpgSnapshotMetadata>, MRGSError> callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void loadAllSavedGames(@NonNull Activity activity, boolean forceReload,
                                  @NonNull BiConsumer<List<MRGSGpgSnapshotMetadata>, MRGSError> callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void loadSavedGame(@NonNull Activity activity, @NonNull String fileName,
                              @NonNull MRGSGpgResolutionPolicy resolutionPolicy,
                              @NonNull BiConsumer<MRGSGpgSnapshot, MRGSError> callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void saveGame(@NonNull Activity activity, @NonNull MRGSGpgSnapshotMetadataChange metadataChange,
                         @NonNull BiConsumer<Boolean, MRGSError> callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void recordGameEvent(@NonNull Activity activity, @NonNull PlayerGameEvent event) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void recordGameEvents(@NonNull Activity activity, @NonNull List<PlayerGameEvent> events) {
        MRGSLog.function();
        printInitializationProblem();
    }
}
