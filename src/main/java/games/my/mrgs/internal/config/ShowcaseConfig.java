/*
 * Reads the showcase settings from a JSON object once, at construction: the header is hidden only
 * when hideHeader is exactly 1 (so 0 or 2 give false), and imgUrl is null when the key is missing.
 */
package games.my.mrgs.internal.config;

import androidx.annotation.Nullable;

import org.json.JSONObject;

/** The showcase part of the remote config. */
public final class ShowcaseConfig {

    private final boolean hideHeader;
    @Nullable
    private final String imgUrl;

    ShowcaseConfig(JSONObject json) {
        hideHeader = json.optInt("hideHeader", 0) == 1;
        imgUrl = json.optString("imgUrl", null);
    }

    public boolean shouldHideHeader() {
        return hideHeader;
    }

    @Nullable
    public String getImgUrl() {
        return imgUrl;
    }
}
