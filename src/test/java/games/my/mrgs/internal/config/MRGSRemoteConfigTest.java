/*
 * Fetches the remote config from the loopback back end, then waits until the zone-play module has
 * recorded "config true" and checks the kept config's AppsFlyer flag.
 */
package games.my.mrgs.internal.config;

import static org.junit.Assert.assertTrue;

import games.my.mrgs.internal.SdkBackend;
import games.my.mrgs.stub.BackendServer;
import games.my.mrgs.zone.play.internal.MRGSZonePlayModule;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MRGSRemoteConfigTest {

    @Test
    public void fetchedConfigIsKeptAndReachesTheModules() throws Exception {
        // The finally block stops this server even when the wait or an assertion fails.
        BackendServer backend = SdkBackend.start();
        try {
            backend.setRemoteConfig(new JSONObject().put("appsflyer", new JSONObject().put("adRevenueReportingEnabled", 1)));
            // Cleared so that a call recorded by an earlier test in this JVM cannot end the wait
            // early.
            MRGSZonePlayModule.calls.clear();

            MRGSRemoteConfig.getInstance().fetch();

            SdkBackend.await(() -> MRGSZonePlayModule.calls.contains("config true"), 10_000);
            assertTrue(MRGSRemoteConfig.getInstance().getLatestConfig().isAfAdRevenueReportingEnabled());
        } finally {
            backend.stop();
        }
    }
}
