/*
 * Form-encodes text with URLEncoder in UTF-8, so spaces become '+' and other unsafe characters
 * become %XX escapes.
 */
package games.my.mrgs.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class MRGSURLEncoder {

    private MRGSURLEncoder() {
    }

    public static String encodeUTF8(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
