package com.google.android.gms.games.leaderboard;

/** STAND-IN for Google Play Games services v2 (play-services-games-v2 is not served): a leaderboard. */
public final class Leaderboard {
    private final String leaderboardId;

    public Leaderboard(String leaderboardId) {
        this.leaderboardId = leaderboardId;
    }

    public String getLeaderboardId() {
        return leaderboardId;
    }

    /** Immutable, so it is its own frozen copy. */
    public Leaderboard freeze() {
        return this;
    }
}
