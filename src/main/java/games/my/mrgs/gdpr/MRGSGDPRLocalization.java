package games.my.mrgs.gdpr;

import org.json.JSONException;
import org.json.JSONObject;

/** One entry of the asset mrgsgdpr_langs.json: the language and the agreement page's texts. */
public class MRGSGDPRLocalization {

    private final JSONObject json;
    private final String language;

    public MRGSGDPRLocalization(JSONObject json) throws JSONException {
        this.json = json;
        this.language = json.getString("language");
    }

    public String getLanguage() {
        return language;
    }

    public JSONObject toJson() {
        return json;
    }
}
