/*
 * Keeps pending metric events as one JSON array string under a single key in a private preferences
 * file. Each add reads the whole array, appends the event and writes the result back with commit,
 * so the write is finished before addEvent returns. readAndClear hands out everything stored and
 * removes the key. The three operations are synchronized on the instance, so a read-modify-write
 * on one object cannot interleave with another.
 */
package games.my.mrgs.metrics;

import android.content.Context;
import android.content.SharedPreferences;

import games.my.mrgs.MRGSLog;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/** Metrics not sent yet, kept in preferences so they survive a restart. */
final class MetricEventStorage {

    private static final String KEY = "events";

    private final SharedPreferences prefs;

    MetricEventStorage(Context context) {
        prefs = context.getSharedPreferences("mrgs_metrics", Context.MODE_PRIVATE);
    }

    /**
     * An absent key reads as an empty array. Stored text that fails to parse is logged and treated
     * as empty, and the next addEvent overwrites it.
     */
    private JSONArray read() {
        try {
            return new JSONArray(prefs.getString(KEY, "[]"));
        } catch (JSONException e) {
            MRGSLog.error("MetricEventStorage: stored metrics are broken, dropped", e);
            return new JSONArray();
        }
    }

    synchronized void addEvent(MetricEvent event) {
        JSONArray events = read();
        events.put(event.toJson());
        prefs.edit().putString(KEY, events.toString()).commit();
    }

    synchronized int getCount() {
        return read().length();
    }

    synchronized List<MetricEvent> readAndClear() {
        JSONArray events = read();
        // The key is removed before the events are converted, so afterwards the events exist only
        // in the returned list.
        prefs.edit().remove(KEY).commit();
        List<MetricEvent> result = new ArrayList<>(events.length());
        for (int i = 0; i < events.length(); i++) {
            result.add(MetricEvent.fromJson(events.optJSONObject(i)));
        }
        return result;
    }
}
