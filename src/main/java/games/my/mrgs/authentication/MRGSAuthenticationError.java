/*
 * Each constant carries a fixed numeric code, 1 through 7 in declaration order.
 */
package games.my.mrgs.authentication;

/** Error codes of the sign-in networks' MRGSErrors. */
public enum MRGSAuthenticationError {
    API_ERROR(1),
    NO_CONNECTION(2),
    TIMEOUT(3),
    NOT_LOGGED_IN(4),
    BROWSER_NOT_FOUND(5),
    USER_CANCELED(6),
    ACTIVITY_NOT_ATTACHED(7);

    /**
     * The code is set per constant rather than taken from ordinal(): USER_CANCELED has code 6 but
     * ordinal 5.
     */
    public final int code;

    MRGSAuthenticationError(int code) {
        this.code = code;
    }
}
