/*
 * Page that confirms where the parent email went. The router stores the address with setEmail
 * before showing the page. Building the content then fills the shared placeholders, inserts the
 * HTML-escaped address and rewrites the two action links. Back navigation returns to EmailPage.
 */
package games.my.mrgs.coppa.internal.ui.pages;

import android.content.Context;
import android.text.TextUtils;

import games.my.mrgs.coppa.internal.data.Localization;

import java.util.Arrays;
import java.util.List;

public class CheckResultPage extends WebPage {

    /**
     * Null until the router calls setEmail. The router reuses one instance, so the last address
     * stays set between showings.
     */
    private String email = null;

    public CheckResultPage(String pageFile, String defaultPageFile, Localization localization) {
        super(pageFile, defaultPageFile, localization);
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public Class getPreviousPage() {
        return EmailPage.class;
    }

    @Override
    protected List getSupportedHolders() {
        return Arrays.asList(
                PlaceHolder.CHECK_TITLE,
                PlaceHolder.CHECK_BODY,
                PlaceHolder.CHECK_CHANGE_EMAIL,
                PlaceHolder.CHECK_SEND_EMAIL_AGAIN,
                PlaceHolder.CHECK_BTN
        );
    }

    @Override
    protected final String onLocalizeContent(Context context, String content) {
        return super.onLocalizeContent(context, content)
                .replace("$COPPA_EMAIL_PLACEHOLDER$", TextUtils.htmlEncode(email))
                .replace("?action=changeEmail", "about:blank?action=changeEmail")
                .replace("?action=sendEmailAgain", "about:blank?action=sendEmailAgain");
    }

    @Override
    public void process(UrlProcessor urlProcessor, String url) {
        urlProcessor.onProcess(this, url);
    }
}
