/*
 * Parent email entry page: it fills its five placeholders, points the back link at about:blank and
 * names BirthdayPage as its previous page. The router uses that previous page both for back
 * navigation and as the fallback when no email arrives.
 */
package games.my.mrgs.coppa.internal.ui.pages;

import android.content.Context;

import games.my.mrgs.coppa.internal.data.Localization;

import java.util.Arrays;
import java.util.List;

public class EmailPage extends WebPage {

    public EmailPage(String pageFile, String defaultPageFile, Localization localization) {
        super(pageFile, defaultPageFile, localization);
    }

    @Override
    public Class getPreviousPage() {
        return BirthdayPage.class;
    }

    @Override
    protected List getSupportedHolders() {
        return Arrays.asList(
                PlaceHolder.EMAIL_TITLE,
                PlaceHolder.EMAIL_BODY,
                PlaceHolder.EMAIL_INPUT_HINT,
                PlaceHolder.EMAIL_BTN_SUBMIT,
                PlaceHolder.EMAIL_BTN_BACK
        );
    }

    @Override
    protected String onLocalizeContent(Context context, String content) {
        // A link such as ?action=back becomes about:blank?action=back. The router's EmailPage
        // handler finds no parentEmail in it and returns to the birthday page.
        return super.onLocalizeContent(context, content).replace("?action=back", "about:blank?action=back");
    }

    @Override
    public void process(UrlProcessor urlProcessor, String url) {
        urlProcessor.onProcess(this, url);
    }
}
