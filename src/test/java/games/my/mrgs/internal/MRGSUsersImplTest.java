package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import games.my.mrgs.MRGSUsers;
import games.my.mrgs.stub.BackendServer;
import games.my.mrgs.zone.play.internal.MRGSZonePlayModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MRGSUsersImplTest {

    @Test
    public void userIdChangeReachesListenersAndModules() throws Exception {
        BackendServer backend = SdkBackend.start();
        try {
            MRGSUsersImpl users = (MRGSUsersImpl) MRGSUsers.getInstance();
            MRGSZonePlayModule.calls.clear();

            users.setUserId("player-1");
            users.setUserId("player-1");
            users.logoutCurrentUser();

            // the flow hands its latest value to each collector
            assertEquals(Collections.singletonList(null), users.getOnUserChangedEvent().getReplayCache());
            assertEquals("[user player-1, user null]", MRGSZonePlayModule.calls.toString());
            assertTrue(users.getCurrentUserIdOptional().orElse("none").equals("none"));
        } finally {
            backend.stop();
        }
    }
}
