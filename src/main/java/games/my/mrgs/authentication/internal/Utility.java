/*
 * Reads redirect URLs. parseResponseUri splits the encoded query and fragment into pairs, decodes
 * both sides with decodeUrl and collects them in a Bundle, gathering the invite ids into one list.
 * encodeUrl and decodeUrl wrap the JDK's UTF-8 form encoding.
 */
package games.my.mrgs.authentication.internal;

import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/** URL helpers for the dialogs' redirects. */
public final class Utility {

    private Utility() {
    }

    /**
     * The parameters of a redirect, from its query and its fragment (the fragment wins). The
     * invited ids, given as "to[0]", "to[1]"... or as "to=a,b", come as the list "to".
     */
    @NonNull
    public static Bundle parseResponseUri(@NonNull String url) {
        Uri uri = Uri.parse(url);
        Bundle bundle = new Bundle();
        Map<Integer, String> to = new TreeMap<>();
        for (String part : new String[] {uri.getEncodedQuery(), uri.getEncodedFragment()}) {
            if (part == null) {
                continue;
            }
            for (String pair : part.split("&")) {
                int eq = pair.indexOf('=');
                // A pair with no '=' or with an empty key (eq is 0) is dropped; "a=" keeps key a
                // with an empty value.
                if (eq <= 0) {
                    continue;
                }
                String key = decodeUrl(pair.substring(0, eq));
                String value = decodeUrl(pair.substring(eq + 1));
                // The TreeMap orders indexed keys by number: to[1]=y followed by to[0]=x gives [x,
                // y]. A repeated index keeps its last value.
                if (key.matches("to\\[\\d+]")) {
                    to.put(Integer.valueOf(key.substring(3, key.length() - 1)), value);
                } else if (key.equals("to")) {
                    // A plain to replaces the ids gathered so far: to=a,b fills indexes 0 and 1.
                    to.clear();
                    for (String id : value.split(",")) {
                        to.put(to.size(), id);
                    }
                } else {
                    bundle.putString(key, value);
                }
            }
        }
        if (!to.isEmpty()) {
            bundle.putStringArrayList("to", new ArrayList<>(to.values()));
        }
        return bundle;
    }

    @NonNull
    public static String encodeUrl(@NonNull String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @NonNull
    public static String decodeUrl(@NonNull String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // A stray % makes URLDecoder throw IllegalArgumentException, and the text then comes
            // back undecoded.
            return value;
        }
    }
}
