/*
 * Tests ShouldInitializeUmp against the stub backend. check() builds a UmpRequestContext from the
 * service host and the shared HTTP client and runs the suspend function to completion with
 * runBlocking. The backend's show-UMP flag decides the answer: false gives false and true gives
 * true. Once the backend is stopped the answer is true. Requests to /pub/checkUmp.php must carry
 * the GDPR hash as their query.
 */
package games.my.mrgs.ump.internal.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import games.my.mrgs.internal.MRGSIDCache;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.SdkBackend;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.stub.BackendServer;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShouldInitializeUmpTest {

    private static boolean check() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        UmpRequestContext request = new UmpRequestContext(MRGServiceImpl.getInstance().getHost(), TransferManager.getClient());
        // From Java, runBlocking takes a lambda of scope and continuation. The continuation is
        // handed to the suspend function, and the result comes back as a boxed Boolean.
        return (Boolean) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> ShouldInitializeUmp.INSTANCE.shouldInitializeUmp(context, request, continuation));
    }

    @Test
    public void readsShowUmpFromTheAnswerAndSaysYesOnFailure() throws Exception {
        BackendServer backend = SdkBackend.start();
        String hash = MRGSIDCache.generateGDRPHash();

        backend.setShowUmp(false);
        assertFalse(check());
        // Every request the backend logged for /pub/checkUmp.php must have exactly this query.
        for (BackendServer.Received asked : backend.requests()) {
            if (asked.path.equals("/pub/checkUmp.php")) {
                assertEquals("gdprHash=" + hash, asked.query);
            }
        }

        backend.setShowUmp(true);
        assertTrue(check());

        backend.stop();
        // With the server gone the request fails, and the expected answer is still true.
        assertTrue(check());
    }
}
