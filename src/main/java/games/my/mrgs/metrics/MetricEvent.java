/*
 * Holds one metric together with its context and converts it to and from the JSON object that
 * MetricEventStorage keeps. The four numbers are fixed at construction. The time and the two ids
 * are filled in later, so toJson may run while time is still 0 and the ids are null. fromJson is
 * the inverse of toJson for everything toJson writes.
 */
package games.my.mrgs.metrics;

import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/** One metric: its id, value, level and object, plus when and for whom it happened. */
public final class MetricEvent {

    final int metricId;
    final int value;
    final int level;
    final int objectId;
    /** Unix seconds; set by MetricEventEnrichment.enrichBefore. */
    long time;
    @Nullable
    String userId;
    @Nullable
    String deviceId;

    public MetricEvent(int metricId, int value, int level, int objectId) {
        this.metricId = metricId;
        this.value = value;
        this.level = level;
        this.objectId = objectId;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("metricId", metricId);
            json.put("value", value);
            json.put("level", level);
            json.put("objectId", objectId);
            json.put("time", time);
            // putOpt skips a null value, so an event without a user or device id has no such key
            // at all rather than a JSON null.
            json.putOpt("userId", userId);
            json.putOpt("deviceId", deviceId);
        } catch (JSONException e) {
            // The keys are constants, so the checked exception is rethrown unchecked instead of
            // being declared to callers.
            throw new IllegalStateException(e);
        }
        return json;
    }

    /**
     * An absent numeric key reads as 0. Because of the null fallback, an id key that toJson left
     * out reads back as null.
     */
    static MetricEvent fromJson(JSONObject json) {
        MetricEvent event = new MetricEvent(json.optInt("metricId"), json.optInt("value"),
                json.optInt("level"), json.optInt("objectId"));
        event.time = json.optLong("time");
        event.userId = json.optString("userId", null);
        event.deviceId = json.optString("deviceId", null);
        return event;
    }
}
