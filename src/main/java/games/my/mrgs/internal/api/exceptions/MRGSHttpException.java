package games.my.mrgs.internal.api.exceptions;

/**
 * An HTTP answer that its caller counts as a failure, with the answer's status code.
 */
public class MRGSHttpException extends Exception {
    private final int code;

    public MRGSHttpException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
