/*
 * Writes an MGSupportWidgetConfig into a Parcel and reads it back. It checks that page path, auth
 * code, fullscreen flag and localization language survive the round trip. It also checks that
 * makeArticlePath rejects an empty argument with IllegalArgumentException.
 */
package games.my.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SupportParcelTest {
    @Test
    public void pageAndConfigSurviveAParcelRoundTrip() {
        MGSupportWidgetConfig config = new MGSupportWidgetConfig();
        config.setPage(MGSupportWidgetPage.makeTicketPath("42"));
        config.setAuthCode("code-1");
        config.setFullscreen(true);
        config.setLocalization(new MGSupportLocalization("de"));

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(config, 0);
        // Rewinds the parcel so reading starts at the written config rather than after it.
        parcel.setDataPosition(0);
        MGSupportWidgetConfig copy = parcel.readParcelable(getClass().getClassLoader(), MGSupportWidgetConfig.class);
        parcel.recycle();

        // The test expects makeTicketPath("42") to yield "/ticket/view/42".
        assertEquals("/ticket/view/42", copy.getPage().getPath());
        assertEquals("code-1", copy.getAuthCode());
        assertTrue(copy.isFullscreen());
        assertEquals("de", copy.getLocalization().getLanguage());

        assertThrows(IllegalArgumentException.class, () -> MGSupportWidgetPage.makeArticlePath(""));
    }
}
