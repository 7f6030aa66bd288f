/*
 * Scores live only in static memory, are gone when the process ends, and each board ranks larger
 * scores first whatever order the real leaderboard is set to.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play Games' leaderboards (the service is not rebuilt): one process-wide table
 * leaderboard id -> (player id -> best score); score and rank are answered from it. There is no
 * leaderboard screen.
 */
public class LeaderboardsClient {
    private static final Map<String, Map<String, Long>> bestScores = new HashMap<>();

    private final Player player;

    LeaderboardsClient(Player player) {
        this.player = player;
    }

    public void submitScore(String leaderboardId, long score) {
        synchronized (bestScores) {
            Map<String, Long> board = bestScores.get(leaderboardId);
            if (board == null) {
                board = new HashMap<>();
                bestScores.put(leaderboardId, board);
            }
            Long best = board.get(player.getPlayerId());
            if (best == null || score > best) {
                board.put(player.getPlayerId(), score);
            }
        }
    }

    /** timeSpan and collection are ignored: there is one all-time public board. */
    public Task<AnnotatedData<LeaderboardScore>> loadCurrentPlayerLeaderboardScore(String leaderboardId, int timeSpan, int collection) {
        LeaderboardScore score = null;
        synchronized (bestScores) {
            Map<String, Long> board = bestScores.get(leaderboardId);
            final Long best = board == null ? null : board.get(player.getPlayerId());
            if (best != null) {
                long higher = 0;
                for (long other : board.values()) {
                    if (other > best) {
                        higher++;
                    }
                }
                final long rank = higher + 1;
                score = new LeaderboardScore() {
                    @Override
                    public long getRawScore() {
                        return best;
                    }

                    @Override
                    public long getRank() {
                        return rank;
                    }
                };
            }
        }
        return Tasks.forResult(new AnnotatedData<>(score));
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        // This always gives a failed task, so callers take their error path.
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.API_NOT_CONNECTED)));
    }
}
