/*
 * A README example that runs under Robolectric. It builds the debug console's widgets inside
 * StartActivity and prints how they react, then prints the settings rows built from stored
 * settings. It changes one row and shows that the stored value changes too. Log lines go through
 * ConsoleLogCollapser, and only the first time a line is seen does it add a list row. The toggle
 * and log-type buttons are clicked and printed, and the list view shows the collapsed rows.
 */
package games.my.heart.console.settings;

import android.app.Activity;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.my.ifly.StartActivity;

import games.my.heart.console.console.ConsoleCollapsedLogEntry;
import games.my.heart.console.console.ConsoleLogEntry;
import games.my.heart.console.ui.ConsoleListView;
import games.my.heart.console.ui.LogTypeButton;
import games.my.heart.console.ui.ToggleButton;
import games.my.heart.console.utils.ConsoleLogCollapser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * README example: the debug console's widgets and settings rows in the game's activity.
 * Run it with: mvn -B -q test -Dtest=ConsoleExample
 */
@RunWith(RobolectricTestRunner.class)
public class ConsoleExample {
    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        System.out.println("== console widgets in " + activity.getClass().getSimpleName());

        // Three log lines, two of them the same: they collapse into two rows, one with a count.
        ConsoleLogCollapser collapser = new ConsoleLogCollapser();
        ArrayAdapter<String> rows = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);
        // Trace: the first "Texture missing" has count 1 and adds a row, "Level 3 loaded" has
        // count 1 and adds a row, and the second "Texture missing" has count 2 and adds none, so
        // there are two rows.
        for (String line : new String[] {"Texture missing: hud.png", "Level 3 loaded", "Texture missing: hud.png"}) {
            ConsoleCollapsedLogEntry entry = collapser.addEntry(new ConsoleLogEntry(line));
            // A repeated line only raises the count of its entry, so the list gets one row for
            // each distinct line.
            if (entry.getCount() == 1) {
                rows.add(line);
            }
            System.out.println("   log '" + line + "' -> entry seen " + entry.getCount() + " time(s)");
        }

        ToggleButton collapse = new ToggleButton(activity, null);
        collapse.setText("Collapse");
        // The listener prints the button's state each time it changes, here when collapse is
        // clicked.
        collapse.setOnStateChangeListener(b -> System.out.println("   collapse toggled: on=" + b.isOn()));
        LogTypeButton errors = new LogTypeButton(activity, null);
        ConsoleListView list = new ConsoleListView(activity);
        list.setAdapter(rows);
        LinearLayout console = new LinearLayout(activity);
        console.setOrientation(LinearLayout.VERTICAL);
        console.addView(collapse);
        console.addView(errors);
        console.addView(list);
        // -1 is MATCH_PARENT, so the console fills the content area in both directions.
        activity.addContentView(console, new LinearLayout.LayoutParams(-1, -1));

        collapse.performClick();
        errors.performClick();
        // rows.getCount() is 2, the number of distinct lines from the trace above.
        errors.setCount(rows.getCount());
        System.out.println("   errors button: on=" + errors.isOn() + " alpha=" + errors.getAlpha() + " text=" + errors.getText());
        errors.performClick();
        // 1500 is set after the second click, so the second print shows the button switched back
        // along with the large count.
        errors.setCount(1500);
        System.out.println("   errors button: on=" + errors.isOn() + " alpha=" + errors.getAlpha() + " text=" + errors.getText());
        System.out.println("   list rows: " + list.getAdapter().getCount());

        System.out.println("== settings rows (from the stored settings)");
        // createItems gives a flat list in which HeaderItem titles come before the PropertyItem
        // rows of their section.
        List<?> items = new SettingsViewModel(activity).createItems();
        for (Object item : items) {
            if (item instanceof SettingsViewModel.HeaderItem) {
                System.out.println("   [" + ((SettingsViewModel.HeaderItem) item).title + "]");
            } else {
                SettingsViewModel.PropertyItem p = (SettingsViewModel.PropertyItem) item;
                System.out.println("   " + p.displayName + " = " + p.getValue());
            }
        }
        ((SettingsViewModel.PropertyItem) items.get(4)).setValue(10);
        // Item 4 is Max Visible Lines, and setValue writes to storage, so loading again shows 10.
        System.out.println("== 'Max Visible Lines' set to 10; stored now: "
                + SettingsStorage.load(activity).overlay.maxVisibleLines);
    }
}
