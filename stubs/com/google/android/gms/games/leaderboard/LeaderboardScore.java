package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

/** STAND-IN for Google Play Games services v2 (play-services-games-v2 is not served): one score, with its rank (1 is the best) and holder. */
public final class LeaderboardScore {
    private final long rank;
    private final long rawScore;
    private final Player scoreHolder;

    public LeaderboardScore(long rank, long rawScore, Player scoreHolder) {
        this.rank = rank;
        this.rawScore = rawScore;
        this.scoreHolder = scoreHolder;
    }

    public long getRank() {
        return rank;
    }

    public long getRawScore() {
        return rawScore;
    }

    public Player getScoreHolder() {
        return scoreHolder;
    }

    /** Immutable, so it is its own frozen copy. */
    public LeaderboardScore freeze() {
        return this;
    }
}
