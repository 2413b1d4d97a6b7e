/*
 * Birthday question page: it lists the four placeholders that WebPage fills from Localization and
 * names no previous page, so the router cannot go back from it.
 */
package games.my.mrgs.coppa.internal.ui.pages;

import games.my.mrgs.coppa.internal.data.Localization;

import java.util.Arrays;
import java.util.List;

public class BirthdayPage extends WebPage {

    public BirthdayPage(String pageFile, String defaultPageFile, Localization localization) {
        super(pageFile, defaultPageFile, localization);
    }

    @Override
    protected List getSupportedHolders() {
        return Arrays.asList(PlaceHolder.BIRTHDAY_TITLE,
                PlaceHolder.BIRTHDAY_BODY,
                PlaceHolder.BIRTHDAY_BTN_POSITIVE,
                PlaceHolder.BIRTHDAY_BTN_NEGATIVE
        );
    }

    @Override
    public void process(UrlProcessor urlProcessor, String url) {
        // Passing this makes the compiler pick the BirthdayPage overload of onProcess.
        urlProcessor.onProcess(this, url);
    }
}
