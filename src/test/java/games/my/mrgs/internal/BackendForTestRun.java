package games.my.mrgs.internal;

import games.my.mrgs.stub.BackendServer;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

/**
 * Test-run setup (surefire listener): one back-end stand-in on a free loopback port for the whole
 * test JVM, so the SDK that any test starts (e.g. through StartActivity) talks only to a server
 * the run itself started. Stopped when the run ends.
 */
public class BackendForTestRun extends RunListener {

    private BackendServer backend;

    @Override
    public void testRunStarted(Description description) throws Exception {
        if (System.getProperty("mrgs.backend_url") == null) {
            backend = BackendServer.start(0);
            System.setProperty("mrgs.backend_url", backend.url());
        }
    }

    @Override
    public void testRunFinished(Result result) {
        if (backend != null) {
            backend.stop();
        }
    }
}
