package games.my.mrgs.coppa.internal.data;

import org.json.JSONObject;

/** One confirmation token's state: confirmed by the parent (proceeded), and still valid (not expired). */
public final class MRGSEmailToken {

    private final String token;
    private final boolean proceeded;
    private final boolean valid;

    MRGSEmailToken(JSONObject json) {
        this.token = json.optString("token");
        this.proceeded = json.optBoolean("proceeded");
        this.valid = json.optBoolean("valid");
    }

    public String getToken() {
        return token;
    }

    public boolean isProceeded() {
        return proceeded;
    }

    public boolean isValid() {
        return valid;
    }
}
