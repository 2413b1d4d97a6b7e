package games.my.mrgs;

import games.my.mrgs.internal.hostchecker.HostChecker;
import games.my.mrgs.utils.optional.Consumer;

import java.util.List;

/**
 * Checks which of the given http(s) URLs answer, and how fast. The result comes on the main
 * thread: the reachable hosts, fastest first, and the unreachable ones with an error whose code
 * says why (-1 bad URL, -2 unknown host, -3 timeout, -4 connection refused, -5 SSL, -6 other I/O,
 * -7 other).
 */
public abstract class MRGSHostChecker {

    public static MRGSHostChecker getInstance() {
        return new HostChecker();
    }

    public abstract void check(List<String> hosts, Consumer<HostCheckResult> callback);

    public abstract void check(List<String> hosts, HostCheckConfig config, Consumer<HostCheckResult> callback);

    public abstract static class HostCheckConfig {
        public abstract int getRetryCount();

        public abstract long getRetryDelayMs();

        public abstract long getConnectTimeoutMs();

        public abstract long getReadTimeoutMs();

        public static Builder newBuilder() {
            return new games.my.mrgs.internal.hostchecker.HostCheckConfig.Builder();
        }

        public abstract static class Builder {
            public abstract Builder setRetryCount(int retryCount);

            public abstract Builder setRetryDelayMs(long retryDelayMs);

            public abstract Builder setConnectTimeoutMs(long connectTimeoutMs);

            public abstract Builder setReadTimeoutMs(long readTimeoutMs);

            public abstract HostCheckConfig build();
        }
    }

    public interface HostCheckResult {
        HostInfo getBestHost();

        List<HostInfo> getHosts();

        List<UnreachableHostInfo> getUnreachableHosts();
    }

    public interface HostInfo {
        String getHost();

        long getResponseTimeMs();

        int getResponseCode();
    }

    public interface UnreachableHostInfo {
        String getHost();

        MRGSError getError();
    }
}
