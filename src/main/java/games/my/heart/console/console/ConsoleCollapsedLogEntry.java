package games.my.heart.console.console;

/**
 * Stands for every entry with the same message; count tells how many were added.
 */
public class ConsoleCollapsedLogEntry extends ConsoleLogEntry {
    private int count = 1;

    public ConsoleCollapsedLogEntry(ConsoleLogEntry entry) {
        super(entry.message);
    }

    public void increaseCount() {
        ++count;
    }

    public int getCount() {
        return count;
    }
}
