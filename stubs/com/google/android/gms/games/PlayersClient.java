package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** STAND-IN for Google Play Games services v2 (play-services-games-v2 is not served): only the members the SDK calls,: the signed-in player. */
public final class PlayersClient {
    public Task<Player> getCurrentPlayer() {
        return Tasks.forResult(Player.LOCAL);
    }

    public Task<AnnotatedData<Player>> getCurrentPlayer(boolean forceReload) {
        return Tasks.forResult(new AnnotatedData<>(Player.LOCAL));
    }
}
