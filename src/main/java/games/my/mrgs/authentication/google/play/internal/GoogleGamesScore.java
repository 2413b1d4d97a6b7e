/*
 * Copies the rank, raw score and holder out of a Play Games leaderboard entry at construction, and
 * decides once whether the holder is the signed-in user.
 */
package games.my.mrgs.authentication.google.play.internal;

import androidx.annotation.NonNull;

import com.google.android.gms.games.leaderboard.LeaderboardScore;

import games.my.mrgs.authentication.MRGSLeaderBoards;
import games.my.mrgs.authentication.MRGSUser;

/** One entry of a Play Games leaderboard; its holder is compared with the signed-in user. */
final class GoogleGamesScore implements MRGSLeaderBoards.MRGSScore {
    private final String leaderboardId;
    private final long rank;
    private final long score;
    private final MRGSUser user;
    /**
     * Fixed at construction; later sign-in changes do not update it.
     */
    private final boolean currentUser;

    GoogleGamesScore(@NonNull String leaderboardId, @NonNull LeaderboardScore score, @NonNull MRGSUser currentUser, @NonNull String socialId) {
        this.leaderboardId = leaderboardId;
        this.rank = score.getRank();
        this.score = score.getRawScore();
        this.user = GooglePlayUtils.toMRGSUser(score.getScoreHolder());
        // Both ids must match. A holder "p1" checked against a current user with id "p1" whose
        // social id equals socialId gives true; the same user id under a different social id gives
        // false.
        this.currentUser = user.getUserId().equals(currentUser.getUserId()) && socialId.equals(currentUser.getSocialId());
    }

    @NonNull
    @Override
    public String getLeaderboardId() {
        return leaderboardId;
    }

    @Override
    public long getRank() {
        return rank;
    }

    @Override
    public long getScore() {
        return score;
    }

    @NonNull
    @Override
    public MRGSUser getUser() {
        return user;
    }

    @Override
    public boolean isCurrentUser() {
        return currentUser;
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSScore{leaderboard='" + leaderboardId + "', rank=" + rank + ", score=" + score + ", user=" + user + '}';
    }
}
