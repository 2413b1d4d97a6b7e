package games.my.mrgs.coppa.internal.data;

import org.json.JSONObject;

/** The back end's answer to a parent's e-mail: the address and the token of its confirmation. */
public final class MRGSSendEmailResult {

    private final String email;
    private final String token;

    private MRGSSendEmailResult(String email, String token) {
        this.email = email;
        this.token = token;
    }

    public static MRGSSendEmailResult from(JSONObject json) {
        return new MRGSSendEmailResult(json.optString("email"), json.optString("token"));
    }

    public String getEmail() {
        return email;
    }

    public String getToken() {
        return token;
    }
}
