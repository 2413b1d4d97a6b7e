/*
 * Holds the outcome of a host that could not be reached: its name and the MRGSError given for it.
 * Both are fixed at construction and handed out through MRGSHostChecker.UnreachableHostInfo.
 */
package games.my.mrgs.internal.hostchecker;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSHostChecker;

final class UnreachableHostInfo implements MRGSHostChecker.UnreachableHostInfo {
    private final String host;
    private final MRGSError error;

    UnreachableHostInfo(String host, MRGSError error) {
        this.host = host;
        this.error = error;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public MRGSError getError() {
        return error;
    }
}
