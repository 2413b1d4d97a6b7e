package games.my.heart.console.console;

/**
 * One message written to the console.
 */
public class ConsoleLogEntry {
    public final String message;

    public ConsoleLogEntry(String message) {
        this.message = message;
    }
}
