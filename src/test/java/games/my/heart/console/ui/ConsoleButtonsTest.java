/*
 * Checks LogTypeButton inside a Robolectric activity: clicks toggle its on state, change its alpha
 * and notify the listener, and setCount shows the count as text, with a cap.
 */
package games.my.heart.console.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConsoleButtonsTest {
    @Test
    public void clicksSwitchStateAndLogTypeButtonShowsCount() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LogTypeButton button = new LogTypeButton(activity, null);
        List<Boolean> heard = new ArrayList<>();
        // Records each state the listener reports. The final list shows that setOn(false) on a
        // button that is already off adds no entry.
        button.setOnStateChangeListener(b -> heard.add(b.isOn()));

        assertFalse(button.isOn());
        button.performClick();
        assertTrue(button.isOn());
        assertEquals(1.0F, button.getAlpha(), 0);
        button.performClick();
        assertFalse(button.isOn());
        assertEquals(0.25F, button.getAlpha(), 0);
        button.setOn(false);
        assertEquals(Arrays.asList(true, false), heard);

        button.setCount(42);
        assertEquals("42", button.getText().toString());
        // A count above 999 shows as "999+". Setting 5 afterwards shows the cap is applied per
        // call and does not stick.
        button.setCount(1000);
        assertEquals("999+", button.getText().toString());
        button.setCount(5);
        assertEquals("5", button.getText().toString());
    }
}
