/*
 * Leaderboards live in static memory shared by every client instance and appear only once a score
 * is submitted, unlike Play Games, where they are defined in the Play Console and exist before any
 * score is posted.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for Google Play Games services v2 (play-services-games-v2 is not served): leaderboards kept in memory from the
 * scores submitted (a leaderboard exists once it has a score; the player's best one counts).
 * Time span and collection are not told apart. Pages are ranks in score order.
 */
public final class LeaderboardsClient {
    public static final int PAGE_DIRECTION_NEXT = 0;
    public static final int PAGE_DIRECTION_PREV = 1;

    /** Leaderboard id to each player's best score. */
    private static final Map<String, Map<Player, Long>> boards = new LinkedHashMap<>();

    public static final class LeaderboardScores {
        private final LeaderboardScoreBuffer scores;

        LeaderboardScores(LeaderboardScoreBuffer scores) {
            this.scores = scores;
        }

        public LeaderboardScoreBuffer getScores() {
            return scores;
        }
    }

    /** All of a leaderboard's scores, best first. */
    private static synchronized List<LeaderboardScore> ranked(String leaderboardId) {
        List<Map.Entry<Player, Long>> entries = new ArrayList<>(boards.getOrDefault(leaderboardId, new LinkedHashMap<>()).entrySet());
        entries.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        List<LeaderboardScore> scores = new ArrayList<>();
        for (Map.Entry<Player, Long> entry : entries) {
            scores.add(new LeaderboardScore(scores.size() + 1, entry.getValue(), entry.getKey()));
        }
        return scores;
    }

    private static Task<AnnotatedData<LeaderboardScores>> page(String leaderboardId, int from, int maxResults) {
        List<LeaderboardScore> all = ranked(leaderboardId);
        int start = Math.max(0, Math.min(from, all.size()));
        int end = Math.min(all.size(), start + Math.max(0, maxResults));
        LeaderboardScoreBuffer buffer = new LeaderboardScoreBuffer(leaderboardId, start, new ArrayList<>(all.subList(start, end)));
        return Tasks.forResult(new AnnotatedData<>(new LeaderboardScores(buffer)));
    }

    public Task<AnnotatedData<LeaderboardBuffer>> loadLeaderboardMetadata(boolean forceReload) {
        List<Leaderboard> list = new ArrayList<>();
        synchronized (LeaderboardsClient.class) {
            for (String id : boards.keySet()) {
                list.add(new Leaderboard(id));
            }
        }
        return Tasks.forResult(new AnnotatedData<>(new LeaderboardBuffer(list)));
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS"));
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        synchronized (LeaderboardsClient.class) {
            if (!boards.containsKey(leaderboardId)) {
                return Tasks.forException(new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR, "Unknown leaderboard " + leaderboardId)));
            }
        }
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES").putExtra("leaderboardId", leaderboardId));
    }

    /**
     * Always keeps the larger score and goes to no server, whereas a real leaderboard can be set
     * so that smaller scores rank better.
     */
    public void submitScore(String leaderboardId, long score) {
        synchronized (LeaderboardsClient.class) {
            Map<Player, Long> scores = boards.computeIfAbsent(leaderboardId, id -> new LinkedHashMap<>());
            scores.merge(Player.LOCAL, score, Math::max);
        }
    }

    public Task<AnnotatedData<LeaderboardScore>> loadCurrentPlayerLeaderboardScore(String leaderboardId, int timeSpan, int collection) {
        for (LeaderboardScore score : ranked(leaderboardId)) {
            if (score.getScoreHolder() == Player.LOCAL) {
                return Tasks.forResult(new AnnotatedData<>(score));
            }
        }
        return Tasks.forResult(new AnnotatedData<>(null));
    }

    /**
     * maxResults is not checked and forceReload is ignored here, unlike Play Games, which accepts
     * only 1 to 25 results.
     */
    public Task<AnnotatedData<LeaderboardScores>> loadTopScores(String leaderboardId, int timeSpan, int collection, int maxResults, boolean forceReload) {
        return page(leaderboardId, 0, maxResults);
    }

    /** A page with the player in its middle. */
    public Task<AnnotatedData<LeaderboardScores>> loadPlayerCenteredScores(String leaderboardId, int timeSpan, int collection, int maxResults, boolean forceReload) {
        List<LeaderboardScore> all = ranked(leaderboardId);
        int at = 0;
        for (LeaderboardScore score : all) {
            if (score.getScoreHolder() == Player.LOCAL) {
                at = (int) score.getRank() - 1;
            }
        }
        return page(leaderboardId, at - maxResults / 2, maxResults);
    }

    public Task<AnnotatedData<LeaderboardScores>> loadMoreScores(LeaderboardScoreBuffer buffer, int maxResults, int pageDirection) {
        int from = pageDirection == PAGE_DIRECTION_PREV ? buffer.getOffset() - maxResults : buffer.getOffset() + buffer.getCount();
        return page(buffer.getLeaderboardId(), from, maxResults);
    }
}
