/*
 * Stand-in (test only, not shipped): starts the stand-in server (StandInServer) once per test
 * JVM in place of the real account, pay and settings servers.
 * Registered as surefire's JUnit listener; it runs outside Robolectric's sandbox, so every
 * sandbox shares one server. Client id and pay key come from the system properties
 * standin.clientId and standin.payKey.
 */
package standin;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

public class StandInListener extends RunListener {

    private StandInServer server;

    @Override
    public void testRunStarted(Description description) throws Exception {
        if (server != null) {
            return;
        }
        String clientId = System.getProperty("standin.clientId");
        String payKey = System.getProperty("standin.payKey");
        if (clientId == null || payKey == null) {
            throw new IllegalStateException("system properties standin.clientId and standin.payKey must be set");
        }
        StandInServer started = new StandInServer(clientId, payKey);
        // a failed bind throws here: there is no fallback port
        started.start();
        server = started;
    }

    @Override
    public void testRunFinished(Result result) throws Exception {
        if (server != null) {
            server.stop();
            server = null;
        }
    }
}
