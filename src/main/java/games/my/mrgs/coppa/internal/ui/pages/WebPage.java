/*
 * Base for the COPPA HTML pages. getContent reads the page's asset file and falls back to a
 * default asset when that read gives nothing. It then calls onLocalizeContent, which replaces each
 * placeholder the subclass lists with its Localization text; subclasses may extend that step.
 * Subclasses also name a previous page for back navigation and route URLs to the matching
 * UrlProcessor overload through process.
 */
package games.my.mrgs.coppa.internal.ui.pages;

import android.content.Context;
import android.util.Log;

import games.my.mrgs.coppa.internal.data.Localization;
import games.my.mrgs.utils.MRGSStreamUtils;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.List;

public abstract class WebPage {

    /**
     * Each constant pairs with the literal token searched for in the HTML, and findTranslation
     * needs a case for every constant.
     */
    protected enum PlaceHolder {
        BIRTHDAY_TITLE("$COPPA_BIRTHDAY_TITLE$"),
        BIRTHDAY_BODY("$COPPA_BIRTHDAY_BODY$"),
        BIRTHDAY_BTN_POSITIVE("$COPPA_BIRTHDAY_BTN_POSITIVE$"),
        BIRTHDAY_BTN_NEGATIVE("$COPPA_BIRTHDAY_BTN_NEGATIVE$"),

        CHECK_TITLE("$COPPA_CHECK_TITLE$"),
        CHECK_BODY("$COPPA_CHECK_BODY$"),
        CHECK_CHANGE_EMAIL("$COPPA_CHECK_CHANGE_EMAIL$"),
        CHECK_SEND_EMAIL_AGAIN("$COPPA_CHECK_SEND_EMAIL_AGAIN$"),
        CHECK_BTN("$COPPA_CHECK_BTN$"),

        EMAIL_TITLE("$COPPA_EMAIL_TITLE$"),
        EMAIL_BODY("$COPPA_EMAIL_BODY$"),
        EMAIL_INPUT_HINT("$COPPA_EMAIL_INPUT_HINT$"),
        EMAIL_BTN_SUBMIT("$COPPA_EMAIL_BTN_SUBMIT$"),
        EMAIL_BTN_BACK("$COPPA_EMAIL_BTN_BACK$"),

        RESTRICT_TITLE("$COPPA_RESTRICT_TITLE$"),
        RESTRICT_BODY("$COPPA_RESTRICT_BODY$"),
        RESTRICT_BTN_BACK("$COPPA_RESTRICT_BTN_BACK$");

        final String placeholder;

        PlaceHolder(String placeholder) {
            this.placeholder = placeholder;
        }
    }

    /**
     * Asset path from CoppaOptions, tried first; defaultPageFile is the bundled fallback path.
     */
    private final String pageFile;
    private final String defaultPageFile;
    private final Localization localization;

    public WebPage(String pageFile, String defaultPageFile, Localization localization) {
        this.pageFile = pageFile;
        this.defaultPageFile = defaultPageFile;
        this.localization = localization;
    }

    /**
     * The default of null means there is no back target; EmailPage and CheckResultPage override
     * it.
     */
    public Class getPreviousPage() {
        return null;
    }

    public boolean hasPreviousPage() {
        return getPreviousPage() != null;
    }

    /**
     * Only placeholders in this list are replaced, so a token belonging to another page stays in
     * the HTML literally.
     */
    protected abstract List getSupportedHolders();

    /**
     * Implementations call urlProcessor.onProcess(this, url), so overload resolution picks the
     * handler for the concrete page type.
     */
    public abstract void process(UrlProcessor urlProcessor, String url);

    public final String getContent(Context context) {
        String content = readContent(context, pageFile);

        // Covers both a failed read, which yields null, and an empty file. For example, a missing
        // custom birthday file falls back to coppa/mrgscoppa_birthday.html.
        if (MRGSStringUtils.isEmpty(content)) {
            content = readContent(context, defaultPageFile);
        }

        return onLocalizeContent(context, content);
    }

    private String readContent(Context context, String file) {
        String content = null;
        try {
            // Any exception, such as a missing asset, is logged and becomes a null result instead
            // of propagating.
            content = MRGSStreamUtils.streamToString(context.getAssets().open(file));
        } catch (Exception e) {
            Log.e("MRGSCoppaDialog", "Could not open COPPA file: " + file, e);
        }
        return content;
    }

    protected String onLocalizeContent(Context context, String content) {
        for (Object supportedHolder : getSupportedHolders()) {
            PlaceHolder holder = (PlaceHolder) supportedHolder;

            // Tokens absent from the HTML skip the lookup; a token that is present is replaced at
            // every occurrence.
            if (content.contains(holder.placeholder)) {
                String body = findTranslation(holder);
                // Line breaks in translations become HTML breaks: Tap, a line separator, then here
                // becomes Tap<br>here. The separator is used as a regex pattern.
                body = body.replaceAll(System.lineSeparator(), "<br>");
                content = content.replace(holder.placeholder, body);
            }
        }

        return content;
    }

    private String findTranslation(PlaceHolder holder) {
        String translation;
        // Maps each constant to its Localization getter. All seventeen constants have a case, so
        // only a constant added without one reaches the default branch.
        switch (holder) {
            case BIRTHDAY_TITLE:
                translation = localization.getBirthdayTitle();
                break;
            case BIRTHDAY_BODY:
                translation = localization.getBirthdayBody();
                break;
            case BIRTHDAY_BTN_POSITIVE:
                translation = localization.getBirthdayBtnPositive();
                break;
            case BIRTHDAY_BTN_NEGATIVE:
                translation = localization.getBirthdayBtnNegative();
                break;
            case CHECK_TITLE:
                translation = localization.getCheckTitle();
                break;
            case CHECK_BODY:
                translation = localization.getCheckBody();
                break;
            case CHECK_CHANGE_EMAIL:
                translation = localization.getCheckChangeEmail();
                break;
            case CHECK_SEND_EMAIL_AGAIN:
                translation = localization.getCheckSendEmailAgain();
                break;
            case CHECK_BTN:
                translation = localization.getCheckBtn();
                break;
            case EMAIL_TITLE:
                translation = localization.getEmailTitle();
                break;
            case EMAIL_BODY:
                translation = localization.getEmailBody();
                break;
            case EMAIL_INPUT_HINT:
                translation = localization.getEmailInputHint();
                break;
            case EMAIL_BTN_SUBMIT:
                translation = localization.getEmailBtnSubmit();
                break;
            case EMAIL_BTN_BACK:
                translation = localization.getEmailBtnBack();
                break;
            case RESTRICT_TITLE:
                translation = localization.getRestrictTitle();
                break;
            case RESTRICT_BODY:
                translation = localization.getRestrictBody();
                break;
            case RESTRICT_BTN_BACK:
                translation = localization.getRestrictBtnBack();
                break;
            default:
                throw new IllegalStateException("Unknown placeholder: " + holder.placeholder);
        }
        return translation;
    }
}
