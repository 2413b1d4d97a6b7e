package games.my.mrgs.internal.api;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Host helpers, and the back-end setting: when a back-end URL is set (the settings file's
 * "backend_url", or the system property mrgs.backend_url, which wins), every request of the SDK's
 * clients goes to it instead of the host its URL names, keeping path and query.
 */
public final class ApiUtils {
    private static final String ALL_HOSTS = "*";
    private static final Map<String, String> backends = new ConcurrentHashMap<>();

    private ApiUtils() {
    }

    /**
     * "mrgs.my.games" becomes "mrgs-api.my.games": "-api" goes after the first label.
     */
    public static String toApiHost(String host) {
        int dot = host.indexOf('.');
        return dot < 0 ? host + "-api" : host.substring(0, dot) + "-api" + host.substring(dot);
    }

    public static boolean isApiHost(String host) {
        return host != null && host.contains("-api");
    }

    /**
     * Sends all SDK traffic to the given base URL (for example "http://127.0.0.1:8090"); empty or
     * null leaves the hosts as they are.
     */
    public static void setBackendUrl(String url) {
        setBackendUrl(ALL_HOSTS, System.getProperty("mrgs.backend_url", url));
    }

    /**
     * Sends the traffic of one host (and of its "-api" form) to the given base URL.
     */
    public static void setBackendUrl(String host, String url) {
        if (url == null || url.isEmpty()) {
            backends.remove(host);
        } else {
            backends.put(host, url.endsWith("/") ? url.substring(0, url.length() - 1) : url);
        }
    }

    public static URL route(URL url) throws MalformedURLException {
        String host = url.getHost();
        String backend = backends.get(isApiHost(host) ? host.replace("-api", "") : host);
        if (backend == null) {
            backend = backends.get(ALL_HOSTS);
        }
        return backend == null || isLoopback(host) ? url : new URL(backend + url.getFile());
    }

    private static boolean isLoopback(String host) {
        return "127.0.0.1".equals(host) || "localhost".equals(host) || "[::1]".equals(host);
    }
}
