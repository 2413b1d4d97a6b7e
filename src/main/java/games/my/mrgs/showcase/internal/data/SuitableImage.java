package games.my.mrgs.showcase.internal.data;

/** The image variant of a campaign chosen for a quality: its URL and its md5. */
public final class SuitableImage {
    public final String url;
    public final String hash;

    public SuitableImage(String url, String hash) {
        this.url = url;
        this.hash = hash;
    }
}
