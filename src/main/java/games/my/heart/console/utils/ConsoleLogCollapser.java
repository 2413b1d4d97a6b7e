/*
 * Collapses console log entries by message text: the first entry with a given message becomes a
 * collapsed entry kept in a map. Later entries with the same message only raise that entry's
 * count.
 */
package games.my.heart.console.utils;

import games.my.heart.console.console.ConsoleCollapsedLogEntry;
import games.my.heart.console.console.ConsoleLogEntry;

import java.util.HashMap;
import java.util.Map;

public class ConsoleLogCollapser {
    private final Map table = new HashMap();

    public ConsoleCollapsedLogEntry addEntry(ConsoleLogEntry entry) {
        // The map is keyed by message string, so the lookup is an exact text match.
        ConsoleCollapsedLogEntry existing = (ConsoleCollapsedLogEntry) this.table.get(entry.message);
        if (existing == null) {
            ConsoleCollapsedLogEntry collapsEntry = new ConsoleCollapsedLogEntry(entry);
            // The new entry is stored under its own message field, and that same object is
            // returned to the caller.
            this.table.put(collapsEntry.message, collapsEntry);
            return collapsEntry;
        }
        existing.increaseCount();
        return existing;
    }

    public void clear() {
        this.table.clear();
    }
}
