package com.google.android.gms.games.achievement;

import java.util.List;

/** STAND-IN for Google Play Games services v2 (play-services-games-v2 is not served): loaded achievements. */
public final class AchievementBuffer {
    private final List<Achievement> items;

    public AchievementBuffer(List<Achievement> items) {
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public Achievement get(int index) {
        return items.get(index);
    }

    /** Nothing to free: the entries are plain objects. */
    public void release() {
    }
}
