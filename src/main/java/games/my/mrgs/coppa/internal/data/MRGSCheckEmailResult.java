package games.my.mrgs.coppa.internal.data;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/** The back end's answer to a check: the state of each token asked about. */
public final class MRGSCheckEmailResult {

    private final List<MRGSEmailToken> tokens;

    private MRGSCheckEmailResult(List<MRGSEmailToken> tokens) {
        this.tokens = tokens;
    }

    public static MRGSCheckEmailResult from(JSONArray array) {
        List<MRGSEmailToken> tokens = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            tokens.add(new MRGSEmailToken(array.optJSONObject(i)));
        }
        return new MRGSCheckEmailResult(tokens);
    }

    public List<MRGSEmailToken> getTokens() {
        return tokens;
    }
}
