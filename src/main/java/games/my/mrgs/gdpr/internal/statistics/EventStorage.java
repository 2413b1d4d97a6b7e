/*
 * Persists unsent events as JSON strings in a private preferences set, with a newer event
 * replacing any stored one that has the same action. Each write or remove reads the whole set,
 * edits it in memory and writes it all back.
 */
package games.my.mrgs.gdpr.internal.statistics;

import android.content.Context;
import android.content.SharedPreferences;

import games.my.mrgs.gdpr.internal.statistics.events.Event;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class EventStorage {
    private final Context context;

    EventStorage(Context context) {
        this.context = context;
    }

    private SharedPreferences getPref() {
        return context.getSharedPreferences("mrgs.gdpr", Context.MODE_PRIVATE);
    }

    void write(Event event) {
        List<Event> events = removeEventFromList(read(), event);
        events.add(event);
        write(events);
    }

    /**
     * Events are stored as a set of JSON strings, so their order is not kept and read returns them
     * in no fixed order.
     */
    private void write(List<Event> eventList) {
        Set<String> events = new HashSet<>();
        for (Event event : eventList) {
            events.add(event.toJson());
        }

        getPref().edit().putStringSet("unsent_events", events).apply();
    }

    List<Event> read() {
        List<Event> events = new ArrayList<>();
        // An empty set is the default, so with nothing stored read returns an empty list.
        Set<String> rawEvents = getPref().getStringSet("unsent_events", new HashSet<>());
        for (String rawEvent : rawEvents) {
            events.add(Event.fromJson(rawEvent));
        }
        return events;
    }

    void remove(Event event) {
        write(removeEventFromList(read(), event));
    }

    // Only one stored event is kept per action.
    private List<Event> removeEventFromList(List<Event> events, Event event) {
        List<Event> toRemove = new ArrayList<>();
        for (Event stored : events) {
            if (stored.getAction().equals(event.getAction())) {
                toRemove.add(stored);
            }
        }

        events.removeAll(toRemove);
        return events;
    }
}
