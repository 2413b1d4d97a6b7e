package games.my.mrgs.gc.requests;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSRequest;

/**
 * Statistic: the Game Center was shown (once per Game Center id).
 */
public final class GCShowRequest extends MRGSRequest {

    private GCShowRequest(String gcId) {
        super("gc_show");
        post.put("id", gcId);
    }

    public static MRGSMap createRequest(String gcId) {
        return new GCShowRequest(gcId).build();
    }
}
