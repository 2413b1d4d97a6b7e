package com.google.android.gms.games;

import android.net.Uri;

/** STAND-IN for Google Play Games services v2 (play-services-games-v2 is not served): only the members the SDK calls,: a player; LOCAL is the device's signed-in one. */
public final class Player {
    public static final Player LOCAL = new Player("g-local-player", "Local Player");
    private static final String IMAGES = "content://com.google.android.gms.games/players/";

    private final String playerId;
    private final String displayName;

    private Player(String playerId, String displayName) {
        this.playerId = playerId;
        this.displayName = displayName;
    }

    static boolean isImageOf(Uri uri) {
        return uri != null && uri.toString().startsWith(IMAGES + LOCAL.playerId + "/");
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getIconImageUri() {
        return Uri.parse(IMAGES + playerId + "/icon");
    }

    public Uri getHiResImageUri() {
        return Uri.parse(IMAGES + playerId + "/hires");
    }
}
