package games.my.mrgs.internal;

import games.my.mrgs.MRGS;

/**
 * The SDK's hidden strings (stored-file keys, the request-signing secret). The original constants
 * are not part of this build: the values here are stand-in tokens, and show_encript_string derives
 * a stable key from a token instead of decoding it. It is no decoder and gives no plain text.
 */
public final class MRGSDefine {

    public static final String ENCRIPT_BUFFER = "c0e1d2f3-buffer";
    public static final String PASTEBOARD_ENCRYPT_USERS = "c0e1d2f3-pasteboard";
    public static final String SERVER_ENCRYPT = "c0e1d2f3-server";

    private MRGSDefine() {
    }

    public static String show_encript_string(String token) {
        return MRGS.sha256Hex(token);
    }
}
