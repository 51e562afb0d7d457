package session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.account.Credentials;
import app.callback2.Callback;
import app.device3.Motorhome;
import app.device3.PropertyValue;
import app.device3.Transport;
import app.mach.DemoMachApi;
import app.model.RegisteredDevice;
import codec.RetryPolicy.AccessLevel;

import com.misarex.app.MachApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import machine.data.MachineData;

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

    private final List<Map<String, PropertyValue>> states = new ArrayList<>();
    private final List<MachineData> configs = new ArrayList<>();
    private MachApp app;
    private Motorhome motorhome;

    @Before
    public void setUp() {
        app = (MachApp) RuntimeEnvironment.getApplication();
        app.setCurrentUser(new Credentials("demo", "demo", "user", null));
    }

    @After
    public void tearDown() {
        if (motorhome != null) {
            motorhome.destroy2();
        }
        app.invalidateMotorhome2();
    }

    @Test
    public void demoMotorhomeConnectsLoadsConfigAndValuesAndEchoesASetValue() {
        app.switchHardwareType2(AccessLevel.DEMO);
        app.connect2((error, values) -> {
            if (values != null) {
                states.add(values);
            }
        }, configs::add, DEMO_DEVICE);

        assertTrue(app.getMotorhome().getApiClient() instanceof DemoMachApi);
        assertEquals(1, configs.size());
        assertTrue(configs.get(0).hasBatterySoc());
        assertTrue(configs.get(0).hasFridge());
        assertTrue(states.get(states.size() - 1).containsKey("LIVING_BATTERY_SOC"));

        List<Object> outcome = new ArrayList<>();
        app.getMotorhome().setValue("INTERNAL_LIGHT_VALUE", new PropertyValue("on"), new Callback<Void>() {
            @Override
            public void onSuccess(Void ignored) {
                outcome.add(Boolean.TRUE);
            }

            @Override
            public void onError(Throwable error) {
                outcome.add(error);
            }
        });
        assertEquals(Boolean.TRUE, outcome.get(0));
        assertEquals("on", states.get(states.size() - 1).get("INTERNAL_LIGHT_VALUE").getValue());
    }

    @Test
    public void connectionStateListenerSeesConnectedThenDisconnected() {
        SessionManager sessionManager = new SessionManager(app, app.getCurrentUser(), app.getDatabase(), app.getEventLog(),
                app.getNetworkClient(), app.getTaskQueue(), app.getAnalyticsStore(), app.getDataRepository());
        motorhome = sessionManager.createMotorhome(app, AccessLevel.DEMO, DEMO_DEVICE);
        List<Boolean> connected = new ArrayList<>();
        motorhome.getApiClient().addErrorHandler((error, isConnected) -> connected.add(isConnected));

        motorhome.tryConnect2();
        motorhome.getApiClient().disconnect();

        assertEquals(List.of(true, false), connected);
    }
}
