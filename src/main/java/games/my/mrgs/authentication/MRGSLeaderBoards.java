/*
 * Declares the leaderboard operations of a games network, all asynchronous, with results passed to
 * callbacks. Each operation has an overload taking the leaderboard object and one taking its id.
 * Scores are read as the current player's score, a top list or a player-centered list, and
 * getMoreScores pages on from the last list loaded.
 */
package games.my.mrgs.authentication;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;

import java.util.List;

/** The game's leaderboards on a games network. */
public interface MRGSLeaderBoards {

    interface MRGSLeaderboard {
        @NonNull
        String getLeaderboardId();
    }

    /**
     * One entry in a leaderboard, read from the network with its rank, value and holder.
     */
    interface MRGSScore {
        @NonNull
        String getLeaderboardId();

        /** 1 for the best score. */
        long getRank();

        long getScore();

        /** Who holds the score. */
        @NonNull
        MRGSUser getUser();

        /**
         * Lets the game mark the player's own row in a list without comparing user ids.
         */
        boolean isCurrentUser();
    }

    interface MRGSLeaderboardListCallback {
        void onSuccess(@NonNull List<MRGSLeaderboard> leaderboards);

        void onError(@NonNull MRGSError error);
    }

    /**
     * Only the error carries the leaderboard id, since showAll has no single leaderboard.
     */
    interface MRGSShowLeaderboardCallback {
        void onSuccess();

        void onError(@NonNull String leaderboardId, @NonNull MRGSError error);
    }

    /**
     * Success echoes the leaderboard and the score sent, so one callback can serve several
     * submissions.
     */
    interface MRGSSubmitScoreCallback {
        void onSuccess(@NonNull String leaderboardId, long score);

        void onError(@NonNull String leaderboardId, @NonNull MRGSError error);
    }

    interface MRGSGetScoreCallback {
        void onSuccess(@NonNull MRGSScore score);

        void onError(@NonNull String leaderboardId, @NonNull MRGSError error);
    }

    /**
     * Shared by the top, player-centered and paging calls, whose results all arrive as a list of
     * scores.
     */
    interface MRGSGetScoreListCallback {
        void onSuccess(@NonNull List<MRGSScore> scores);

        void onError(@NonNull String leaderboardId, @NonNull MRGSError error);
    }

    /**
     * The boards arrive through the callback, not as a return value.
     */
    void getList(boolean forceReload, @NonNull MRGSLeaderboardListCallback callback);

    /** Shows the network's screen of all leaderboards. */
    void showAll(@NonNull MRGSShowLeaderboardCallback callback);

    void show(@NonNull MRGSLeaderboard leaderboard, @NonNull MRGSShowLeaderboardCallback callback);

    void show(@NonNull String leaderboardId, @NonNull MRGSShowLeaderboardCallback callback);

    void submitScore(MRGSLeaderboard leaderboard, long score, @NonNull MRGSSubmitScoreCallback callback);

    void submitScore(@NonNull String leaderboardId, long score, @NonNull MRGSSubmitScoreCallback callback);

    /**
     * timeSpan and collection are passed through as plain ints; this interface gives them no named
     * values.
     */
    void getCurrentPlayerScore(@NonNull MRGSLeaderboard leaderboard, int timeSpan, int collection, @NonNull MRGSGetScoreCallback callback);

    void getCurrentPlayerScore(@NonNull String leaderboardId, int timeSpan, int collection, @NonNull MRGSGetScoreCallback callback);

    /**
     * maxResult caps how many scores one call returns; forceLoad is passed through with the
     * request.
     */
    void getTopScores(@NonNull MRGSLeaderboard leaderboard, int timeSpan, int collection, int maxResult, boolean forceLoad, @NonNull MRGSGetScoreListCallback callback);

    void getTopScores(@NonNull String leaderboardId, int timeSpan, int collection, int maxResult, boolean forceLoad, @NonNull MRGSGetScoreListCallback callback);

    void getPlayerCenteredScores(@NonNull MRGSLeaderboard leaderboard, int timeSpan, int collection, int maxResult, boolean forceLoad, @NonNull MRGSGetScoreListCallback callback);

    void getPlayerCenteredScores(@NonNull String leaderboardId, int timeSpan, int collection, int maxResult, boolean forceLoad, @NonNull MRGSGetScoreListCallback callback);

    /** The next (or previous) page after the last scores loaded for this leaderboard. */
    void getMoreScores(@NonNull String leaderboardId, int maxResult, int pageDirection, @NonNull MRGSGetScoreListCallback callback);
}
