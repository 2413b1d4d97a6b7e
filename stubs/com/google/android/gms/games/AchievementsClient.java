package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * STAND-IN for Google Play Games services v2 (play-services-games-v2 is not served): the player's achievements, kept in memory
 * from the calls made (an achievement exists once it was revealed, unlocked or stepped).
 */
public final class AchievementsClient {
    private static final Map<String, Achievement> achievements = new LinkedHashMap<>();

    private static synchronized Achievement get(String id) {
        Achievement achievement = achievements.get(id);
        if (achievement == null) {
            achievement = new Achievement(id);
            achievements.put(id, achievement);
        }
        return achievement;
    }

    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        synchronized (AchievementsClient.class) {
            return Tasks.forResult(new AnnotatedData<>(new AchievementBuffer(new ArrayList<>(achievements.values()))));
        }
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"));
    }

    public void unlock(String id) {
        get(id).unlock();
    }

    public Task<Void> revealImmediate(String id) {
        get(id).reveal();
        return Tasks.forResult(null);
    }

    public void increment(String id, int numSteps) {
        Achievement achievement = get(id);
        achievement.setSteps(achievement.getCurrentSteps() + numSteps);
    }

    /** True when the steps changed. */
    public Task<Boolean> setStepsImmediate(String id, int numSteps) {
        return Tasks.forResult(get(id).setSteps(numSteps));
    }
}
