/*
 * Runs the whole app under Robolectric against a simulated HW-LTE1 controller and a local
 * StandInServer. setUp registers an account and this device on the server and stores the account
 * in the app. connect starts the app from its loading screen and queues a copy of every motorhome
 * state update. awaitState and await run the paused main looper in 100 ms steps while polling
 * their queues for up to 30 seconds of wall time, failing the test on timeout. The tests cover
 * reading values, writing values from code or the dashboard slider, changes pushed by the
 * controller, giving the controller the shared secret, and refused values and replies.
 */
package app.link;

import static com.misarex.app.ui.activity.Screens.allowBluetooth;
import static com.misarex.app.ui.activity.Screens.startFromLoading;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;

import app.account.CloudAccountAuthenticator;
import app.account.Credentials;
import app.callback2.Callback;
import app.device3.Motorhome;
import app.device3.PropertyValue;

import com.misarex.app.MachApp;
import com.misarex.app.ui.activity.MainActivity;
import com.misarex.machbasiclte.protocol.HwLte1ProtocolErrors;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import misarex.com.machremote.R;
import stubs.devices.HwLte1Controller;
import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class HwLte1ApiTest {
    private static final String ADDRESS = "C8:2B:96:1A:07:3E";
    private static final String MACH_ID = "HWLTE1000042";
    // the registered device's token is the Base64 text of the 16-byte shared secret
    private static final String TOKEN = "MTIzNDU2Nzg5MDEyMzQ1Ng==";
    /**
     * The same 16 bytes the controller is built with, and what a controller without a secret must
     * end up holding.
     */
    private static final byte[] SECRET = "1234567890123456".getBytes(StandardCharsets.US_ASCII);

    /**
     * Written by the state listener and read by the test thread. Each entry is a copy, so it keeps
     * the values as they were at that update.
     */
    private final BlockingQueue<Map<String, PropertyValue>> states = new LinkedBlockingQueue<>();
    private MachApp app;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        app = (MachApp) RuntimeEnvironment.getApplication();
        allowBluetooth(app);
        // a phone always has the sticky battery broadcast MainActivity reads on resume
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        // the camper logged in on the phone; the HW-LTE1 drivers come with LoadingActivity's step 8
        server = new StandInServer(8480);
        // The returned userId goes into the stored credentials, so the app's account matches the
        // server's.
        String userId = server.backend.addAccount("camper@example.com", "secret", "user").userId;
        CloudAccountAuthenticator.storeAccount2(app, new Credentials("camper@example.com", "secret", "user", userId));
        // The account is added to the device's users on the server.
        server.backend.produce(MACH_ID, "BASIC_LTE", ADDRESS, TOKEN).users.add("camper@example.com");
    }

    @After
    public void tearDown() throws Exception {
        // The app's motorhome is dropped before the server stops.
        app.invalidateMotorhome2();
        server.stop();
    }

    /** Starts the app as the launcher does, and collects the states from the main screen on. */
    private MainActivity connect(HwLte1Controller controller) throws InterruptedException {
        // Advertises before the app starts, so the controller is already visible when the app
        // looks for it.
        controller.advertise();
        MainActivity main = startFromLoading(app);
        // Updates that carry an error have null values and are not queued.
        app.getMotorhome().addStateListener((error, values) -> {
            if (values != null) {
                states.add(new HashMap<>(values));
            }
        });
        // The state already held when the listener was added is queued too, so a value read before
        // that point can still satisfy awaitState.
        states.add(new HashMap<>(app.getMotorhome().getState2()));
        return main;
    }

    /** Runs the main looper until a state update carries valueId with the expected value. */
    private Map<String, PropertyValue> awaitState(String valueId, Object expected) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Map<String, PropertyValue> values = states.poll(20, TimeUnit.MILLISECONDS);
            if (values != null && values.containsKey(valueId) && expected.equals(values.get(valueId).getValue())) {
                return values;
            }
        }
        // fail throws, so the return below only satisfies the compiler.
        fail("no state update with " + valueId + " = " + expected);
        return null;
    }

    private Throwable await(BlockingQueue<Object> result) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Object outcome = result.poll(20, TimeUnit.MILLISECONDS);
            if (outcome != null) {
                // The callbacks put Boolean.TRUE on success or the Throwable on error, so null
                // here means success.
                return outcome instanceof Throwable ? (Throwable) outcome : null;
            }
        }
        fail("no answer");
        return null;
    }

    /**
     * Returns null when the motorhome accepts the value, otherwise the error passed to onError.
     */
    private Throwable setValue(String valueId, Object value) throws InterruptedException {
        BlockingQueue<Object> result = new LinkedBlockingQueue<>();
        app.getMotorhome().setValue(valueId, new PropertyValue(value), new Callback<Void>() {
            @Override
            public void onSuccess(Void ignored) {
                result.add(Boolean.TRUE);
            }

            @Override
            public void onError(Throwable error) {
                result.add(error);
            }
        });
        return await(result);
    }

    @Test
    public void connectingReadsAllValuesFromTheController() throws Exception {
        connect(new HwLte1Controller(ADDRESS, SECRET, 20));

        // Waits for the battery reading; the other values are then checked in that same update.
        Map<String, PropertyValue> values = awaitState("LIVING_BATTERY_SOC", 80);
        assertEquals("off", values.get("AIR_HEATER_VALUE").getValue());
        assertEquals(21, values.get("AIR_HEATER_TEMPERATURE").getValue());
        assertEquals(12.8, values.get("LIVING_BATTERY_VOLTAGE").asDouble(), 0.001);
        assertEquals("on", values.get("INTERNAL_LIGHT_VALUE").getValue());
    }

    @Test
    public void setValueIsAppliedAndPushedBackByTheController() throws Exception {
        connect(new HwLte1Controller(ADDRESS, SECRET, 64));
        awaitState("AIR_HEATER_VALUE", "off");

        // A null error only means the write was accepted; the next line waits for the controller
        // to report it.
        assertNull(setValue("AIR_HEATER_VALUE", "on"));
        awaitState("AIR_HEATER_VALUE", "on");
    }

    @Test
    public void heaterSliderOnTheDashboardSetsTheControllersTemperature() throws Exception {
        MainActivity main = connect(new HwLte1Controller(ADDRESS, SECRET, 64));
        awaitState("AIR_HEATER_TEMPERATURE", 21);

        // AIR_HEATER_TEMPERATURE runs 5..30, so position 20 is 25 degrees
        SeekBar bar = main.findViewById(R.id.seekBar_airheat).findViewById(R.id.mach_seekbar_seekbar);
        bar.setProgress(20);
        // setProgress does not call onStopTrackingTouch, so the test calls it as a finished drag
        // would.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);

        // the controller pushes its new value back
        awaitState("AIR_HEATER_TEMPERATURE", 25);
    }

    @Test
    public void valueChangedOnTheControllerReachesTheMotorhomeListener() throws Exception {
        HwLte1Controller controller = new HwLte1Controller(ADDRESS, SECRET, 64);
        connect(controller);
        awaitState("LIVING_BATTERY_SOC", 80);

        // After this the controller reports the battery value as 42.
        controller.changeValue(3, new byte[]{42});
        awaitState("LIVING_BATTERY_SOC", 42);
    }

    @Test
    public void controllerWithoutSharedSecretIsGivenTheAppsOne() throws Exception {
        HwLte1Controller controller = new HwLte1Controller(ADDRESS, null, 64);
        connect(controller);

        // the first reading is refused for the missing secret; the handshake retry then succeeds
        awaitState("LIVING_BATTERY_SOC", 80);
        // The controller began with no secret and now holds the app's SECRET.
        assertArrayEquals(SECRET, controller.getSharedSecret());
    }

    @Test
    public void aValueTheLinkCannotEncodeIsRefusedToItsCaller() throws Exception {
        connect(new HwLte1Controller(ADDRESS, SECRET, 64));
        awaitState("AIR_HEATER_TEMPERATURE", 21);

        // A String where a temperature number is expected comes back as an error, not as success.
        assertNotNull(setValue("AIR_HEATER_TEMPERATURE", "warm"));
    }

    @Test
    public void replyWithCorruptedCrcIsRefused() throws Exception {
        HwLte1Controller controller = new HwLte1Controller(ADDRESS, SECRET, 64);
        connect(controller);
        awaitState("LIVING_BATTERY_SOC", 80);

        controller.damageNextReply();
        Throwable error = setValue("INTERNAL_LIGHT_VALUE", "off");
        assertNotNull(error);
        // error.toString() becomes the failure message, so a wrong error type is shown by name.
        assertTrue(error.toString(), error instanceof HwLte1ProtocolErrors.InvalidCrcException);
    }
}
