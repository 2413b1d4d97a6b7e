/*
 * Runs MRGSHostChecker against a local BackendServer and a port with no listener, then checks the
 * result it hands back. The live host must be best, with status 200, and the dead one must be
 * listed with its error. A fresh server starts before each test and stops after it.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import games.my.mrgs.stub.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MRGSHostCheckerTest {
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = BackendServer.start(0);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void reportsReachableHostAndUnreachableOneWithItsErrorCode() throws Exception {
        int closedPort;
        // Binding to port 0 takes a free loopback port. The socket closes when the block ends,
        // which leaves that port with no listener, so connections to it fail.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        String reachable = backend.url() + "/";
        String unreachable = "http://127.0.0.1:" + closedPort + "/";
        AtomicReference<MRGSHostChecker.HostCheckResult> result = new AtomicReference<>();

        // The unreachable host is listed first, so the best host is not simply the first entry.
        MRGSHostChecker.getInstance().check(Arrays.asList(unreachable, reachable), result::set);

        long end = System.currentTimeMillis() + 10_000;
        // Idling the main looper lets a callback posted to the main thread run. The loop repeats
        // every 20 ms for up to 10 s; if the result is still null, assertNotNull fails.
        while (result.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull(result.get());
        assertEquals(reachable, result.get().getBestHost().getHost());
        assertEquals(200, result.get().getBestHost().getResponseCode());
        assertEquals(1, result.get().getUnreachableHosts().size());
        assertEquals(unreachable, result.get().getUnreachableHosts().get(0).getHost());
        assertEquals(-4, result.get().getUnreachableHosts().get(0).getError().getErrorCode());
    }
}
