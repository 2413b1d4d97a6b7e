package games.my.mrgs.authentication.mygames;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.mygames.internal.MyGamesWrapper;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

/**
 * The MyGames account: Hub pages and the e-mail subscription. Works once the authentication
 * module has started with MyGames settings (MRGSMyGamesAuthParams, or the settings file's
 * "MyGames" section).
 */
public abstract class MRGSMyGames {

    private static final MRGSMyGames INSTANCE = new MyGamesWrapper();

    @NonNull
    public static MRGSMyGames getInstance() {
        return INSTANCE;
    }

    /** Opens a MyGames Hub page in the browser (the given package first, else the default one). */
    public abstract void openHub(@Nullable MRGSMyGamesHubPage page, @Nullable String placement, @Nullable String browserPackage);

    /** Whether a Hub page is waiting to be opened. */
    public abstract boolean hasPendingOpenPage();

    /** Opens the waiting Hub page, once. */
    public abstract void checkExistOpenPage();

    /** Subscribes the player to the MyGames e-mail; the callback gets only errors. */
    public abstract void subscribe(@NonNull Activity activity, @Nullable String email, @Nullable Consumer<MRGSError> errorCallback);

    public abstract void isSubscribed(@NonNull BiConsumer<Boolean, MRGSError> callback);
}
