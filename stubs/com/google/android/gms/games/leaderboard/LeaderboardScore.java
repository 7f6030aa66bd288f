package com.google.android.gms.games.leaderboard;

/** Stand-in for a Google Play Games leaderboard entry (the service is not rebuilt). */
public interface LeaderboardScore {
    long getRawScore();

    long getRank();
}
