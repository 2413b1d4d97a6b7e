/*
 * Checks that a user-id change reaches the zone-play module and the user-changed flow. It sets one
 * id twice and then logs out. It then compares the module's recorded calls, the flow's replay
 * cache and the current id. The back end is stopped in finally, so a failed assertion still frees
 * its port.
 */
package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;

import games.my.mrgs.MRGSUsers;
import games.my.mrgs.stub.BackendServer;
import games.my.mrgs.zone.play.internal.MRGSZonePlayModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MRGSUsersImplTest {

    @Test
    public void userIdChangeReachesListenersAndModules() throws Exception {
        BackendServer backend = SdkBackend.start();
        try {
            MRGSUsersImpl users = (MRGSUsersImpl) MRGSUsers.getInstance();
            // The call log is static and the remote-config test also writes to it, so it is
            // cleared before the actions it is checked against.
            MRGSZonePlayModule.calls.clear();

            users.setUserId("player-1");
            // Because of this repeat, the expected list below holds "user player-1" only once.
            users.setUserId("player-1");
            users.logoutCurrentUser();

            // the flow hands its latest value to each collector
            assertEquals(Collections.singletonList(null), users.getOnUserChangedEvent().getReplayCache());
            // Only entries starting with "user " are compared, because the same log also collects
            // other kinds of module calls.
            List<String> userCalls = new ArrayList<>();
            for (String call : MRGSZonePlayModule.calls) {
                if (call.startsWith("user ")) {
                    userCalls.add(call);
                }
            }
            assertEquals(Arrays.asList("user player-1", "user null"), userCalls);
            assertEquals("none", users.getCurrentUserIdOptional().orElse("none"));
        } finally {
            backend.stop();
        }
    }
}
