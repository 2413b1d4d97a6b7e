/*
 * Checks that the host provider leaves its current host once requests to it keep failing. The host
 * name is mapped through ApiUtils to a loopback port with no listener. Eleven requests without
 * retry then go through the SDK's shared client, and each must throw an IOException while the
 * current host stays the same. After that, the provider must pick another host within twenty
 * seconds. The mapping is removed at the end, so later tests reach the back end again.
 */
package games.my.mrgs.internal.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import games.my.mrgs.internal.SdkBackend;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.stub.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class HostProviderTest {
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = SdkBackend.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void failedHostSwitchesToTheOtherAfterTheFailCount() throws Exception {
        HostProvider provider = HostProvider.getInstance();
        // Waits until no ping job is active, so that the host read next is the one the failures
        // are counted against.
        SdkBackend.await(() -> provider.getRunningPingJob$app() == null || !provider.getRunningPingJob$app().isActive(), 15_000);
        String failing = provider.getCurrentHost();
        ApiUtils.setBackendUrl(failing, "http://127.0.0.1:" + closedPort());

        // i runs from 0 to 10, so there are eleven failed requests in all, and the host must not
        // change during any of them.
        for (int i = 0; i <= 10; i++) {
            assertEquals(failing, provider.getCurrentHost());
            HttpRequest request = new HttpRequest.Builder()
                    .url("https://" + failing + "/country2")
                    .retryConfiguration(noRetry())
                    .build();
            try {
                TransferManager.getClient().newCall(request).execute();
                fail("the failing host answered");
            } catch (IOException expected) {
                // counted by the host provider
            }
        }

        SdkBackend.await(() -> !failing.equals(provider.getCurrentHost()), 20_000);
        assertNotEquals(failing, provider.getCurrentHost());
        // Passing null removes the override for that host name.
        ApiUtils.setBackendUrl(failing, null);
    }

    private static HttpRequestRetry.Configuration noRetry() {
        HttpRequestRetry.Configuration configuration = new HttpRequestRetry.Configuration();
        configuration.noRetry();
        return configuration;
    }

    /**
     * Binds port 0 on loopback to get a free port and closes the socket when returning it, so
     * connections to that port are refused.
     */
    static int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }
}
