/*
 * Wraps one language's JSON object of COPPA page texts. The constructor reads "language" at once,
 * so an entry without it is rejected at construction. Every other getter reads its key from the
 * stored object only when called, through text(). The object is kept by reference, so later
 * changes to it show up in the getters.
 */
package games.my.mrgs.coppa.internal.data;

import org.json.JSONException;
import org.json.JSONObject;

/** The COPPA pages' texts in one language: an entry of the asset coppa/mrgscoppa_langs.json. */
public class Localization {

    private final JSONObject json;
    private final String language;

    public Localization(JSONObject json) throws JSONException {
        this.json = json;
        // getString throws JSONException when the key is missing, and the caller has to handle
        // that. For example, an entry with texts but no "language" never becomes a Localization.
        this.language = json.getString("language");
    }

    public String getLanguage() {
        return language;
    }

    /**
     * optString returns an empty string for a missing key, so a language lacking, say, "check_btn"
     * shows an empty button label instead of failing.
     */
    private String text(String key) {
        return json.optString(key);
    }

    public String getBirthdayTitle() {
        return text("birthday_title");
    }

    public String getBirthdayBody() {
        return text("birthday_body");
    }

    public String getBirthdayBtnPositive() {
        return text("birthday_btn_positive");
    }

    public String getBirthdayBtnNegative() {
        return text("birthday_btn_negative");
    }

    public String getCheckTitle() {
        return text("check_title");
    }

    public String getCheckBody() {
        return text("check_body");
    }

    public String getCheckChangeEmail() {
        return text("check_change_email");
    }

    public String getCheckSendEmailAgain() {
        return text("check_send_email_again");
    }

    public String getCheckBtn() {
        return text("check_btn");
    }

    public String getEmailTitle() {
        return text("email_title");
    }

    public String getEmailBody() {
        return text("email_body");
    }

    public String getEmailInputHint() {
        return text("email_input_hint");
    }

    public String getEmailBtnSubmit() {
        return text("email_btn_submit");
    }

    public String getEmailBtnBack() {
        return text("email_btn_back");
    }

    public String getRestrictTitle() {
        return text("restrict_title");
    }

    public String getRestrictBody() {
        return text("restrict_body");
    }

    public String getRestrictBtnBack() {
        return text("restrict_btn_back");
    }
}
