package games.my.mrgs.internal.api;

/**
 * The content type sent with a request body.
 */
public final class MediaType {
    public static final MediaType APPLICATION_JSON = new MediaType("application/json; charset=utf-8");

    private final String value;

    private MediaType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
