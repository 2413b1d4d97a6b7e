/*
 * Helpers for the Google Play Games module: choosing its configuration, turning a Play Games
 * Player into an MRGSUser, drawing a Drawable into a Bitmap, and fetching the current player.
 * Configuration lookup prefers parameters passed by class and falls back to the GoogleGames JSON
 * settings; it returns null when the feature is off. Player fetching tries a normal request first
 * and retries once with a forced refresh when that yields no player.
 */
package games.my.mrgs.authentication.google.play.internal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;

import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGamesParams;
import games.my.mrgs.authentication.internal.AuthUser;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.Map;

import org.json.JSONObject;

abstract class GooglePlayUtils {

    static MRGSGooglePlayGamesParams findGoogleParams(Map paramsByClass, Map settings) {
        // Explicit params win even if the settings JSON would disable the module. A null value
        // stored under this key is returned as null.
        if (paramsByClass.containsKey(MRGSGooglePlayGamesParams.class)) {
            return (MRGSGooglePlayGamesParams) paramsByClass.get(MRGSGooglePlayGamesParams.class);
        }

        // A missing GoogleGames entry gives null here, and parseGoogleGames treats that as
        // disabled.
        return parseGoogleGames((JSONObject) settings.get("GoogleGames"));
    }

    static MRGSGooglePlayGamesParams parseGoogleGames(JSONObject googleGames) {
        // A missing object, or a missing or false enable flag, gives null. For example,
        // {"clientId":"x"} on its own counts as disabled.
        boolean enable = googleGames != null && googleGames.optBoolean("enable", false);
        if (!enable) {
            return null;
        }

        // optString yields an empty string when clientId is absent, and that value is passed to
        // init unchecked.
        String clientId = googleGames.optString("clientId");
        return MRGSGooglePlayGamesParams.init(clientId);
    }

    public static MRGSUser toMRGSUser(Player player) {
        String avatar = player.getIconImageUri() != null ? player.getIconImageUri().toString() : "";
        String avatarHiRes = player.getHiResImageUri() != null ? player.getHiResImageUri().toString() : "";

        // The high-resolution URI replaces the icon URI whenever it is non-empty. With neither
        // URI, the avatar URL is empty.
        if (MRGSStringUtils.isNotEmpty(avatarHiRes)) {
            avatar = avatarHiRes;
        }

        return AuthUser.builder(player.getPlayerId(), "google_play_games")
                .withFullName(player.getDisplayName())
                .withAvatarUrl(avatar)
                .build();
    }

    @Nullable
    public static Bitmap toBitmap(@NonNull Drawable drawable) {
        // When the drawable already holds a bitmap, that same instance is returned rather than a
        // copy.
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        // Drawables with no fixed size report zero or negative dimensions, so a 1x1 bitmap is used
        // instead.
        if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // The bounds match the canvas, so the drawable is scaled to fill it. In the fallback case
        // the whole drawable lands in a single pixel.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static void getCurrentPlayer(@NonNull PlayersClient playersClient,
                                        boolean isForceReload,
                                        @NonNull BiConsumer<Player, Exception> consumer) {
        if (isForceReload) {
            playersClient.getCurrentPlayer(true)
                    .addOnSuccessListener((AnnotatedData<Player> player) -> {
                        // Both the AnnotatedData wrapper and its payload are checked. If either is
                        // null the consumer gets an error instead of a retry, so the recursion
                        // below stops here.
                        if (player == null || player.get() == null) {
                            consumer.accept(null, new Exception("Google Play Games: Player data is null even after force refresh"));
                        } else {
                            consumer.accept(player.get(), null);
                        }
                    })
                    .addOnFailureListener((@NonNull Exception exception) -> {
                        consumer.accept(null, exception);
                    });

            return;
        }

        // Attempt to fetch data immediately, falling back to a forced refresh
        playersClient.getCurrentPlayer()
                .addOnSuccessListener((Player player) -> {
                    // A null player from the plain request triggers exactly one forced request,
                    // whose player or error goes to the same consumer.
                    if (player == null) {
                        getCurrentPlayer(playersClient, true, consumer);
                    } else {
                        consumer.accept(player, null);
                    }
                })
                .addOnFailureListener((Exception exception) -> {
                    consumer.accept(null, exception);
                });
    }
}
