package games.my.mrgs.internal.auth;

import games.my.mrgs.MRGS;
import games.my.mrgs.internal.MRGSHost;

/**
 * The app's credentials for the SDK back end's authorised calls: each request carries the app id,
 * the time and a signature of both made with the app secret, so the secret itself is never sent.
 * The signature needs no call to the host.
 */
public final class AuthCenterImpl {

    private final String appId;
    private final String appSecret;

    public AuthCenterImpl(String appId, String appSecret, MRGSHost host) {
        this.appId = appId;
        this.appSecret = appSecret;
    }

    /** "MRGS appId:time:md5(appId:time:secret)". */
    public String getAuthorization() {
        String signed = appId + ":" + MRGS.timeUnix();
        return "MRGS " + signed + ":" + MRGS.md5(signed + ":" + appSecret);
    }
}
