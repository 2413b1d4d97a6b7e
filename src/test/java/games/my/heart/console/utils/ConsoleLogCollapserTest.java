/*
 * Checks that ConsoleLogCollapser merges entries with equal messages into one
 * ConsoleCollapsedLogEntry whose count grows, keeps different messages apart, and forgets
 * everything on clear().
 */
package games.my.heart.console.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import games.my.heart.console.console.ConsoleCollapsedLogEntry;
import games.my.heart.console.console.ConsoleLogEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConsoleLogCollapserTest {
    @Test
    public void repeatedMessagesCollapseIntoOneCountedEntry() {
        ConsoleLogCollapser collapser = new ConsoleLogCollapser();
        ConsoleCollapsedLogEntry first = collapser.addEntry(new ConsoleLogEntry("boom"));
        // Each repeat returns the same instance, so the count lives on the first entry: three adds
        // of "boom" give 3.
        assertSame(first, collapser.addEntry(new ConsoleLogEntry("boom")));
        assertSame(first, collapser.addEntry(new ConsoleLogEntry("boom")));
        assertEquals(3, first.getCount());
        assertEquals("boom", first.message);

        ConsoleCollapsedLogEntry other = collapser.addEntry(new ConsoleLogEntry("other"));
        assertNotSame(first, other);
        assertEquals(1, other.getCount());

        collapser.clear();
        // After clear() the old "boom" entry is gone, and a new one starts again at 1.
        assertEquals(1, collapser.addEntry(new ConsoleLogEntry("boom")).getCount());
    }
}
