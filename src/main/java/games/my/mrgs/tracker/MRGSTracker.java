package games.my.mrgs.tracker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/**
 * The tracker's public entry: a named event with string parameters, sent by {@link Tracker}.
 */
public final class MRGSTracker {
    private MRGSTracker() {
    }

    public static void trackEvent(@NonNull String event, @Nullable Map<String, String> params) {
        Tracker.getInstance().trackStat(event, params);
    }
}
