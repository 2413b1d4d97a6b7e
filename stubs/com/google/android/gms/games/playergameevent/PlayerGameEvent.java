package com.google.android.gms.games.playergameevent;

/** STAND-IN for Google Play Games services v2 (play-services-games-v2 is not served): a game event, built by the game. */
public final class PlayerGameEvent {
    private final String eventName;

    private PlayerGameEvent(String eventName) {
        this.eventName = eventName;
    }

    public String getEventName() {
        return eventName;
    }

    public static final class Builder {
        private final String eventName;

        public Builder(String eventName) {
            this.eventName = eventName;
        }

        public PlayerGameEvent build() {
            return new PlayerGameEvent(eventName);
        }
    }
}
