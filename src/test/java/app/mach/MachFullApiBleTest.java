package app.mach;

import static com.misarex.app.ui.activity.Screens.allowBluetooth;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import app.account.Credentials;
import app.callback2.Callback;
import app.comm.BleMachConnection;
import app.comm.SessionCommunicator;
import app.crypto.AndroidCrypto;
import app.device3.PropertyValue;
import app.utils.AndroidUtils;
import task.scheduler.BoundedExecutor;
import util.Pair;

import com.misarex.app.MachApp;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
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

import stubs.devices.FullController;

/**
 * The FULL controller's API over BLE, the session built as SessionManager builds it, against the
 * stand-in controller reached through Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class MachFullApiBleTest {
    private static final String ADDRESS = "C8:2B:96:1A:07:42";
    private static final String MACH_ID = "MACH00000042";
    private static final byte[] KEY = "1234567890123456".getBytes(StandardCharsets.US_ASCII);
    private static final Credentials USER = new Credentials("camper@example.com", "secret", "user", "user-1");

    /**
     * Each error-handler call adds its connected flag: the tests expect true once the session is
     * up and false once the link is lost.
     */
    private final BlockingQueue<Boolean> connection = new LinkedBlockingQueue<>();
    private final BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
    private final BlockingQueue<Pair<String, PropertyValue>> pushed = new LinkedBlockingQueue<>();
    private FullController controller;
    private MachFullApi api;

    @Before
    public void setUp() throws Exception {
        MachApp app = (MachApp) RuntimeEnvironment.getApplication();
        allowBluetooth(app);
        controller = new FullController(MACH_ID, KEY);
        // The controller advertises before the session is built, so tryConnect can find it at
        // ADDRESS.
        controller.advertise(ADDRESS);

        api = new MachFullApi(new SessionCommunicator(new BleMachConnection(app, app, MACH_ID, ADDRESS),
                new BoundedExecutor(30L, 100), USER, MACH_ID, AndroidUtils.getAndroidId(app), new AndroidCrypto(), KEY));
        // Both handlers are registered before tryConnect, so the first connection report is not
        // missed.
        api.addErrorHandler((error, connected) -> connection.add(connected));
        api.setEntryCallback(entries -> pushed.addAll(entries));
        api.tryConnect();
    }

    @After
    public void tearDown() {
        api.disconnect();
    }

    /** Runs the main looper (the connection's handler) until something arrives; its clock moves no
     * faster than the real one, so the connection's timeouts keep their real length. */
    private static <T> T await(BlockingQueue<T> queue) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            T value = queue.poll(20, TimeUnit.MILLISECONDS);
            if (value != null) {
                return value;
            }
        }
        fail("nothing arrived");
        return null;
    }

    @Test
    public void bleSessionHandshakesAnswersAndPushes() throws Exception {
        // The handshake must report connected before any request is made.
        assertTrue(await(connection));

        api.getAllValues(new Callback<Map<String, PropertyValue>>() {
            @Override
            public void onSuccess(Map<String, PropertyValue> values) {
                answers.add(values);
            }

            @Override
            public void onError(Throwable error) {
                answers.add(error);
            }
        });
        // await returns either the map or the Throwable from onError; an error would fail here
        // with a ClassCastException.
        Map<?, ?> values = (Map<?, ?>) await(answers);
        assertEquals(80.0, ((PropertyValue) values.get("LIVING_BATTERY_SOC")).asDouble(), 0.001);

        // The pushed change arrives through the entry callback as a pair of value id and value.
        controller.changeValue("FRESH_WATER_LEVEL", 12);
        Pair<String, PropertyValue> event = await(pushed);
        assertEquals("FRESH_WATER_LEVEL", event.getFirst());
        assertEquals(12, event.getSecond().asInteger().intValue());
    }

    @Test
    public void disconnectWhileConnectingLeavesTheLinkDown() throws Exception {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        // The looper is idled until a GATT object exists, so the disconnect below lands while the
        // connection is still being set up.
        while (shadowOf(device).getBluetoothGatts().isEmpty()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }

        api.disconnect();

        // For five seconds no TRUE may arrive; a false report or none at all is accepted.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            assertNotEquals(Boolean.TRUE, connection.poll(20, TimeUnit.MILLISECONDS));
        }
        // Exactly one GATT must exist, so no new connection attempt was made after the disconnect.
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());
        assertFalse(api.isConnected());
    }

    @Test
    public void lostRadioLinkIsReportedAsDisconnected() throws Exception {
        assertTrue(await(connection));

        // Dropping the link on the controller's side must make the error handler report false.
        controller.dropBleLink();
        assertFalse(await(connection));
    }
}
