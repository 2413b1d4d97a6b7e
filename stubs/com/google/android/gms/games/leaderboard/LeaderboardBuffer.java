package com.google.android.gms.games.leaderboard;

import java.util.List;

/** STAND-IN for Google Play Games services v2 (play-services-games-v2 is not served): loaded leaderboards. */
public final class LeaderboardBuffer {
    private final List<Leaderboard> items;

    public LeaderboardBuffer(List<Leaderboard> items) {
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public Leaderboard get(int index) {
        return items.get(index);
    }

    /** Nothing to free: the entries are plain objects. */
    public void release() {
    }
}
