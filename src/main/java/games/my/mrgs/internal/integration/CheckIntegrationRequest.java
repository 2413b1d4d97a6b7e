package games.my.mrgs.internal.integration;

import games.my.mrgs.MRGSMap;

/** The integration-check request; modules add their fields to its POST part. */
public final class CheckIntegrationRequest {

    private final MRGSMap post = new MRGSMap();

    public void addPostParam(String key, Object value) {
        post.put(key, value);
    }

}
