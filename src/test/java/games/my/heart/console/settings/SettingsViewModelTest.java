/*
 * Checks that SettingsViewModel rows show the values stored by SettingsStorage, and that changing
 * a row saves at once. The test stores a Settings with a display mode and a line limit, then reads
 * the rows by position. Item 0 is the header, item 1 is Display Mode, item 3 is a boolean and item
 * 4 is Max Visible Lines. It sets item 4 and loads the settings again.
 */
package games.my.heart.console.settings;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsViewModelTest {
    @Test
    public void rowsShowStoredSettingsAndSaveAChange() {
        Context context = RuntimeEnvironment.getApplication();
        Settings stored = new Settings();
        stored.exceptionWarning.displayMode = ExceptionWarningSettings.DisplayMode.ALL;
        stored.overlay.maxVisibleLines = 7;
        // The rows are built after this save, so they must show ALL and 7 and not the defaults.
        SettingsStorage.save(context, stored);

        List<?> items = new SettingsViewModel(context).createItems();
        assertEquals("Exception Warning", ((SettingsViewModel.HeaderItem) items.get(0)).title);
        SettingsViewModel.PropertyItem displayMode = (SettingsViewModel.PropertyItem) items.get(1);
        assertEquals("Display Mode", displayMode.displayName);
        assertEquals(ExceptionWarningSettings.DisplayMode.ALL, displayMode.getValue());
        SettingsViewModel.PropertyItem lines = (SettingsViewModel.PropertyItem) items.get(4);
        assertEquals("Max Visible Lines", lines.displayName);
        assertEquals(7, lines.getValue());
        // Item 3 was left as new Settings() set it, and it reads as true.
        assertEquals(true, ((SettingsViewModel.PropertyItem) items.get(3)).getValue());

        lines.setValue(12);
        // Nothing but setValue ran after createItems, so this load shows that setValue saved the
        // change by itself.
        Settings saved = SettingsStorage.load(context);
        assertEquals(12, saved.overlay.maxVisibleLines);
        // The value that was not changed is still present after the write.
        assertEquals(ExceptionWarningSettings.DisplayMode.ALL, saved.exceptionWarning.displayMode);
    }
}
