/*
 * Supplies the COPPA dialog's fixed English strings from one shared instance. Every getter returns
 * a constant, and the instance holds no state, so sharing it across dialogs and threads has no
 * effect on the texts.
 */
package games.my.mrgs.coppa.internal.data;

/** The COPPA dialog's own texts (loader, alerts). English is the only table bundled. */
public final class UiLocalization {

    private static final UiLocalization ENGLISH = new UiLocalization();

    /**
     * Private, so ENGLISH is the only instance there can be.
     */
    private UiLocalization() {
    }

    /** The table of a language ("en", "ko", "ptbr"); English for every language. */
    public static UiLocalization fromLanguage(String language) {
        // The argument is never read. For example, "ko" and "ptbr" both yield the same English
        // table as "en".
        return ENGLISH;
    }

    public String getLoading() {
        return "Loading...";
    }

    public String getSending() {
        return "Sending...";
    }

    public String getChecking() {
        return "Checking...";
    }

    public String getError() {
        return "Error";
    }

    public String getInvalidEmail() {
        return "Please enter a valid e-mail address.";
    }

    public String getEmailSendError() {
        return "The e-mail could not be sent. Please try again.";
    }

    public String getEmailCheckError() {
        return "The confirmation could not be checked. Please try again.";
    }

    public String getTimeout() {
        return "Time is up";
    }

    public String getAllEmailsExpired() {
        return "The confirmation request has expired. Please enter the e-mail address again.";
    }

    public String getCooldownExceeded() {
        return "You can send the e-mail again in";
    }

    public String getMinutes() {
        return "minutes.";
    }

    public String getOneMinute() {
        return "1 minute.";
    }

    public String getLessThanMinute() {
        return "less than a minute.";
    }
}
