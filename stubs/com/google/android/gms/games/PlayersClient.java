/*
 * The player id comes from the account's getId or a fixed fallback, not from a separate Play Games
 * player id.
 */
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Stand-in for Google Play Games' player client (the service is not rebuilt): the player is the signed-in account. */
public class PlayersClient {
    private final Player player;

    PlayersClient(Player player) {
        this.player = player;
    }

    static Player playerOf(GoogleSignInAccount account) {
        final String id = account.getId() != null ? account.getId() : "local_player";
        final String name = account.getDisplayName() != null ? account.getDisplayName() : "Local player";
        return new Player() {
            @Override
            public String getDisplayName() {
                return name;
            }

            @Override
            public String getPlayerId() {
                return id;
            }
        };
    }

    public Task<Player> getCurrentPlayer() {
        return Tasks.forResult(player);
    }
}
