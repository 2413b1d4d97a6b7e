/*
 * Page shown to restricted users: it fills three placeholders from Localization and has no
 * previous page. The router answers any non-web URL from it by showing the birthday page again.
 */
package games.my.mrgs.coppa.internal.ui.pages;

import games.my.mrgs.coppa.internal.data.Localization;

import java.util.Arrays;
import java.util.List;

public class RestrictPage extends WebPage {

    public RestrictPage(String pageFile, String defaultPageFile, Localization localization) {
        super(pageFile, defaultPageFile, localization);
    }

    @Override
    protected List getSupportedHolders() {
        return Arrays.asList(PlaceHolder.RESTRICT_TITLE,
                PlaceHolder.RESTRICT_BODY,
                PlaceHolder.RESTRICT_BTN_BACK
        );
    }

    @Override
    public void process(UrlProcessor urlProcessor, String url) {
        urlProcessor.onProcess(this, url);
    }
}
