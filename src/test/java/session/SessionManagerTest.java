/*
 * Builds a demo motorhome through SessionManager from the Robolectric application's services. It
 * checks that the API client reports a connect and then a disconnect to an error handler, in that
 * order. setUp installs a demo user before each test. tearDown destroys any motorhome the test
 * made and calls invalidateMotorhome2 on the app.
 */
package session;

import static org.junit.Assert.assertEquals;

import app.account.Credentials;
import app.device3.Motorhome;
import app.device3.Transport;
import app.model.RegisteredDevice;
import codec.RetryPolicy.AccessLevel;

import com.misarex.app.MachApp;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {
    // the device LoadingActivity builds for the demo button
    private static final RegisteredDevice DEMO_DEVICE = new RegisteredDevice("DEMOMACHID00", "DEMO", "DEMO DEVICE",
            AccessLevel.DEMO, Transport.ConnectionType.BLUETOOTH, "MTIzNDU2Nzg5MDEyMzQ1Ng==");

    private MachApp app;
    private Motorhome motorhome;

    @Before
    public void setUp() {
        app = (MachApp) RuntimeEnvironment.getApplication();
        // This must happen before the test builds its SessionManager, which takes
        // app.getCurrentUser().
        app.setCurrentUser(new Credentials("demo", "demo", "user", null));
    }

    @After
    public void tearDown() {
        // The field stays null when the test fails before createMotorhome returns.
        if (motorhome != null) {
            motorhome.destroy2();
        }
        app.invalidateMotorhome2();
    }

    @Test
    public void connectionStateListenerSeesConnectedThenDisconnected() {
        SessionManager sessionManager = new SessionManager(app, app.getCurrentUser(), app.getDatabase(), app.getEventLog(),
                app.getNetworkClient(), app.getTaskQueue(), app.getAnalyticsStore(), app.getDataRepository());
        motorhome = sessionManager.createMotorhome(app, AccessLevel.DEMO, DEMO_DEVICE);
        List<Boolean> connected = new ArrayList<>();
        // Only the connection flag of each report is kept, so the list records the order of state
        // changes.
        motorhome.getApiClient().addErrorHandler((error, isConnected) -> connected.add(isConnected));

        motorhome.tryConnect2();
        motorhome.getApiClient().disconnect();

        // tryConnect2 must report true and the explicit disconnect false; an extra, missing or
        // reordered report changes the list.
        assertEquals(List.of(true, false), connected);
    }
}
