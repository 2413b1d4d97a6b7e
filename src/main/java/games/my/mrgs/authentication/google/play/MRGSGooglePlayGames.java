package games.my.mrgs.authentication.google.play;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.google.android.gms.games.playergameevent.PlayerGameEvent;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAchievements;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSLeaderBoards;
import games.my.mrgs.authentication.google.play.internal.GooglePlayGamesWrapper;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

import java.util.List;

/**
 * Google Play Games: sign-in, achievements, leaderboards, saved games and game events. The
 * instance exists from the start; its calls only log until the module has started.
 */
public abstract class MRGSGooglePlayGames extends MRGSAuthentication {

    private static final MRGSGooglePlayGames INSTANCE = new GooglePlayGamesWrapper();

    @NonNull
    public static MRGSGooglePlayGames getInstance() {
        return INSTANCE;
    }

    public abstract MRGSAchievements getAchievements();

    public abstract MRGSLeaderBoards getLeaderBoards();

    /** Shows the Play Games saved-games screen: the player picks a save or asks for a new one. */
    public abstract void showSavedGames(@NonNull Activity activity, @NonNull MRGSGpgShowSavedGamesParams params, @NonNull Consumer<MRGSGpgShowSavedGamesResult> callback);

    public abstract void loadAllSavedGames(@NonNull Activity activity, @NonNull BiConsumer<List<MRGSGpgSnapshotMetadata>, MRGSError> callback);

    public abstract void loadAllSavedGames(@NonNull Activity activity, boolean forceReload, @NonNull BiConsumer<List<MRGSGpgSnapshotMetadata>, MRGSError> callback);

    public abstract void loadSavedGame(@NonNull Activity activity, @NonNull String fileName, @NonNull MRGSGpgResolutionPolicy policy, @NonNull BiConsumer<MRGSGpgSnapshot, MRGSError> callback);

    /** Writes a save (created when it doesn't exist) with the change's content and metadata. */
    public abstract void saveGame(@NonNull Activity activity, @NonNull MRGSGpgSnapshotMetadataChange change, @NonNull BiConsumer<Boolean, MRGSError> callback);

    public abstract void recordGameEvent(@NonNull Activity activity, @NonNull PlayerGameEvent event);

    public abstract void recordGameEvents(@NonNull Activity activity, @NonNull List<PlayerGameEvent> events);
}
