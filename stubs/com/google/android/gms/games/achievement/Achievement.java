package com.google.android.gms.games.achievement;

/** STAND-IN for Google Play Games services v2 (play-services-games-v2 is not served): one achievement's state. */
public final class Achievement {
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;
    public static final int STATE_HIDDEN = 2;

    private final String achievementId;
    private volatile int state = STATE_HIDDEN;
    private volatile int currentSteps;

    public Achievement(String achievementId) {
        this.achievementId = achievementId;
    }

    public String getAchievementId() {
        return achievementId;
    }

    public int getState() {
        return state;
    }

    public int getCurrentSteps() {
        return currentSteps;
    }

    public void unlock() {
        state = STATE_UNLOCKED;
    }

    public void reveal() {
        if (state == STATE_HIDDEN) {
            state = STATE_REVEALED;
        }
    }

    /** A copy that keeps this state: the buffer's entries follow later changes. */
    public Achievement freeze() {
        Achievement copy = new Achievement(achievementId);
        copy.state = state;
        copy.currentSteps = currentSteps;
        return copy;
    }

    public boolean setSteps(int steps) {
        boolean changed = steps != currentSteps;
        currentSteps = steps;
        reveal();
        return changed;
    }
}
