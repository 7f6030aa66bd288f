package com.google.android.gms.games;

/** Stand-in for a Google Play Games player (the service is not rebuilt). */
public interface Player {
    String getDisplayName();

    String getPlayerId();
}
