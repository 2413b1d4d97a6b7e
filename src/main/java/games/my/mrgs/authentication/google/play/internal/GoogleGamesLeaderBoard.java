/*
 * Wraps a Play Games leaderboard as the SDK's leaderboard type, copying only its id at
 * construction so the Play Games object need not be kept.
 */
package games.my.mrgs.authentication.google.play.internal;

import androidx.annotation.NonNull;

import com.google.android.gms.games.leaderboard.Leaderboard;

import games.my.mrgs.authentication.MRGSLeaderBoards;

/** A Play Games leaderboard. */
final class GoogleGamesLeaderBoard implements MRGSLeaderBoards.MRGSLeaderboard {
    private final String leaderboardId;

    GoogleGamesLeaderBoard(@NonNull Leaderboard leaderboard) {
        leaderboardId = leaderboard.getLeaderboardId();
    }

    @NonNull
    @Override
    public String getLeaderboardId() {
        return leaderboardId;
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSLeaderboard{id='" + leaderboardId + "'}";
    }
}
