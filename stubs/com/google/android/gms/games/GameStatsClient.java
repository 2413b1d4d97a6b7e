package com.google.android.gms.games;

import com.google.android.gms.games.playergameevent.PlayerGameEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for Google Play Games services v2 (play-services-games-v2 is not served): the player's game events, kept in memory;
 * an upload moves the recorded ones to the uploaded ones (uploadedEvents(), for a run to read).
 */
public final class GameStatsClient {
    private static final List<PlayerGameEvent> recorded = new ArrayList<>();
    private static final List<PlayerGameEvent> uploaded = new ArrayList<>();

    public static synchronized List<PlayerGameEvent> uploadedEvents() {
        return new ArrayList<>(uploaded);
    }

    public void recordEvent(PlayerGameEvent event) {
        synchronized (GameStatsClient.class) {
            recorded.add(event);
        }
    }

    public void recordEvents(List<PlayerGameEvent> events) {
        synchronized (GameStatsClient.class) {
            recorded.addAll(events);
        }
    }

    public void requestEventsUpload() {
        synchronized (GameStatsClient.class) {
            uploaded.addAll(recorded);
            recorded.clear();
        }
    }
}
