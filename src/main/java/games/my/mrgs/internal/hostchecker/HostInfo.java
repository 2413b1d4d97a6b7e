/*
 * Holds the outcome of a host that answered: its name, the measured response time in milliseconds
 * and the response code. All three are fixed at construction and handed out through
 * MRGSHostChecker.HostInfo.
 */
package games.my.mrgs.internal.hostchecker;

import games.my.mrgs.MRGSHostChecker;

final class HostInfo implements MRGSHostChecker.HostInfo {
    private final String host;
    private final long responseTimeMs;
    private final int responseCode;

    HostInfo(String host, long responseTimeMs, int responseCode) {
        this.host = host;
        this.responseTimeMs = responseTimeMs;
        this.responseCode = responseCode;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public long getResponseTimeMs() {
        return responseTimeMs;
    }

    @Override
    public int getResponseCode() {
        return responseCode;
    }
}
