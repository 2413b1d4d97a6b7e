package com.google.android.gms.games.leaderboard;

import java.util.List;

/** STAND-IN for Google Play Games services v2 (play-services-games-v2 is not served): a page of a leaderboard's scores, from the rank after offset. */
public final class LeaderboardScoreBuffer {
    private final String leaderboardId;
    private final int offset;
    private final List<LeaderboardScore> items;

    public LeaderboardScoreBuffer(String leaderboardId, int offset, List<LeaderboardScore> items) {
        this.leaderboardId = leaderboardId;
        this.offset = offset;
        this.items = items;
    }

    public String getLeaderboardId() {
        return leaderboardId;
    }

    public int getOffset() {
        return offset;
    }

    public int getCount() {
        return items.size();
    }

    public LeaderboardScore get(int index) {
        return items.get(index);
    }

    /** Nothing to free: the entries are plain objects. */
    public void release() {
    }
}
