/*
 * Wraps a Play Games achievement as the SDK's achievement type, copying only its id at
 * construction so the Play Games object need not be kept.
 */
package games.my.mrgs.authentication.google.play.internal;

import androidx.annotation.NonNull;

import com.google.android.gms.games.achievement.Achievement;

import games.my.mrgs.authentication.MRGSAchievements;

/** A Play Games achievement. */
final class GoogleGamesAchievement implements MRGSAchievements.MRGSAchievement {
    private final String achievementId;

    GoogleGamesAchievement(@NonNull Achievement achievement) {
        achievementId = achievement.getAchievementId();
    }

    @NonNull
    @Override
    public String getAchievementId() {
        return achievementId;
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSAchievement{id='" + achievementId + "'}";
    }
}
