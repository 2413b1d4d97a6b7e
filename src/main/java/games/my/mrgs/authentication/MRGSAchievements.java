/*
 * Declares the achievement operations of a games network, each asynchronous with its result passed
 * to a callback. Every operation that changes an achievement has two overloads: one takes the
 * achievement object, the other takes its id.
 */
package games.my.mrgs.authentication;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;

import java.util.List;

/** The game's achievements on a games network. */
public interface MRGSAchievements {

    /**
     * Only the id is required, which is what the id-based overloads accept instead.
     */
    interface MRGSAchievement {
        @NonNull
        String getAchievementId();
    }

    interface MRGSAchievementListCallback {
        void onSuccess(@NonNull List<MRGSAchievement> achievements);

        void onError(@NonNull MRGSError error);
    }

    interface MRGSShowAchievementsCallback {
        void onSuccess();

        void onError(@NonNull MRGSError error);
    }

    /**
     * Both outcomes carry the achievement id, so one callback can serve several calls and tell
     * their results apart.
     */
    interface MRGSAchievementCallback {
        void onSuccess(@NonNull String achievementId);

        void onError(@NonNull String achievementId, @NonNull MRGSError error);
    }

    /**
     * The list arrives through the callback, not as a return value.
     */
    void getList(boolean forceReload, MRGSAchievementListCallback callback);

    /** Shows the network's achievements screen. */
    void showAll(MRGSShowAchievementsCallback callback);

    void unlock(MRGSAchievement achievement, MRGSAchievementCallback callback);

    void unlock(String achievementId, MRGSAchievementCallback callback);

    void reveal(MRGSAchievement achievement, MRGSAchievementCallback callback);

    void reveal(String achievementId, MRGSAchievementCallback callback);

    /**
     * The step count is passed as given; this interface sets no range for it.
     */
    void increment(MRGSAchievement achievement, int steps, MRGSAchievementCallback callback);

    void increment(String achievementId, int steps, MRGSAchievementCallback callback);

    void setSteps(MRGSAchievement achievement, int steps, MRGSAchievementCallback callback);

    void setSteps(String achievementId, int steps, MRGSAchievementCallback callback);
}
