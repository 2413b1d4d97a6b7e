/*
 * Forwards every Google Play Games call (login, logout, tokens, user and avatar lookups,
 * achievements, leaderboards, saved games and game events) to a replaceable delegate held in one
 * field. The delegate starts as a GooglePlayGamesFake. MRGSGooglePlayGameModule.init swaps in the
 * real implementation through setBase once it finds valid parameters. Callers can keep one
 * reference to this object: before setup, or when the module is disabled, they get the fake's
 * behaviour, and after setup they get the real one.
 */
package games.my.mrgs.authentication.google.play.internal;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.games.playergameevent.PlayerGameEvent;

import games.my.mrgs.MRGSError;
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

public final class GooglePlayGamesWrapper extends MRGSGooglePlayGames {

    /**
     * Every overridden method reads this field, and it is never null because it starts with a
     * value here and setBase takes a non-null argument. Calls made before setBase reach the fake.
     */
    private MRGSGooglePlayGames base = new GooglePlayGamesFake();

    /**
     * Called by MRGSGooglePlayGameModule.init with a new GooglePlayGamesImpl, and each later call
     * on this wrapper goes to that instance. Calling it again just replaces the reference, and
     * this method copies nothing from the old delegate.
     */
    public void setBase(@NonNull MRGSGooglePlayGames base) {
        this.base = base;
    }

    @NonNull
    @Override
    public String getSocialId() {
        // Read from the current delegate on each call, so the value can differ before and after
        // setBase.
        return base.getSocialId();
    }

    @Override
    public void login(@NonNull MRGSLoginCallback callback) {
        base.login(callback);
    }

    @Override
    public void login(@Nullable List<String> scopes, @NonNull MRGSLoginCallback callback) {
        base.login(scopes, callback);
    }

    @Override
    public void login(@NonNull Activity activity, @NonNull MRGSLoginCallback callback) {
        base.login(activity, callback);
    }

    @Override
    public void login(@NonNull Activity activity, @Nullable List<String> scopes, @NonNull MRGSLoginCallback callback) {
        base.login(activity, scopes, callback);
    }

    @Override
    public void logout() {
        base.logout();
    }

    @Override
    public boolean isLoggedIn() {
        // A synchronous check answered by whichever delegate is current. The callback overload
        // below lets the delegate also report an error.
        return base.isLoggedIn();
    }

    @Override
    public void isLoggedIn(@NonNull BiConsumer<Boolean, MRGSError> callback) {
        base.isLoggedIn(callback);
    }

    @Override
    public void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> consumer) {
        base.getAccessToken(consumer);
    }

    @Override
    public void getCurrentUser(@NonNull MRGSAuthentication.UserCallback callback) {
        base.getCurrentUser(callback);
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback) {
        base.getUserAvatar(user, callback);
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, int width, int height, @NonNull MRGSAvatarCallback callback) {
        base.getUserAvatar(user, width, height, callback);
    }

    @Override
    public void setOnExternalLogoutListener(@Nullable MRGSAuthentication.OnExternalLogoutListener listener) {
        base.setOnExternalLogoutListener(listener);
    }

    @Override
    public MRGSAchievements getAchievements() {
        return base.getAchievements();
    }

    @Override
    public MRGSLeaderBoards getLeaderBoards() {
        return base.getLeaderBoards();
    }

    @Override
    public void showSavedGames(@NonNull Activity activity,
                               @NonNull MRGSGpgShowSavedGamesParams request,
                               @NonNull Consumer<MRGSGpgShowSavedGamesResult> result) {
        // The Activity goes straight through, and this wrapper keeps no reference to it once the
        // call returns.
        base.showSavedGames(activity, request, result);
    }

    @Override
    public void loadAllSavedGames(@NonNull Activity activity,
                                  @NonNull BiConsumer<List<MRGSGpgSnapshotMetadata>, MRGSError> result) {
        base.loadAllSavedGames(activity, result);
    }

    @Override
    public void loadAllSavedGames(@NonNull Activity activity,
                                  boolean isForceReload,
                                  @NonNull BiConsumer<List<MRGSGpgSnapshotMetadata>, MRGSError> result) {
        // The isForceReload flag is passed on unchanged. The two-argument overload above is
        // forwarded as its own call, not routed through this one.
        base.loadAllSavedGames(activity, isForceReload, result);
    }

    @Override
    public void loadSavedGame(@NonNull Activity activity,
                              @NonNull String fileName,
                              @NonNull MRGSGpgResolutionPolicy policy,
                              @NonNull BiConsumer<MRGSGpgSnapshot, MRGSError> result) {
        base.loadSavedGame(activity, fileName, policy, result);
    }

    @Override
    public void saveGame(@NonNull Activity activity,
                         @NonNull MRGSGpgSnapshotMetadataChange change,
                         @NonNull BiConsumer<Boolean, MRGSError> result) {
        base.saveGame(activity, change, result);
    }

    @Override
    public void recordGameEvent(@NonNull Activity activity, @NonNull PlayerGameEvent event) {
        // Event recording takes no callback, so the caller gets no result or error back through
        // this wrapper.
        base.recordGameEvent(activity, event);
    }

    @Override
    public void recordGameEvents(@NonNull Activity activity, @NonNull List<PlayerGameEvent> events) {
        base.recordGameEvents(activity, events);
    }
}
