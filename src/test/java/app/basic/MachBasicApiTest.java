/*
 * Runs the real MachBasicApi against BasicIoBoard under Robolectric. The board gets its version
 * values and one LIN frame, starts advertising, and the API connects to it by address. The test
 * then drives the main looper and asks for all values until the fridge reports working or 20
 * seconds pass. Finally it checks three fridge values taken from that frame.
 */
package app.basic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.misarex.app.database.MachRepository;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.callback2.Callback;
import app.device3.PropertyValue;
import app.device4.BusType;
import stubs.devices.BasicIoBoard;

/**
 * A BASIC controller as the app runs it: MachBasicApi connects to the stand-in IO board, reads
 * its versions, starts the drivers of devices.json and answers the screens' value request with
 * what the fridge's status frame on LIN 1 says.
 */
@RunWith(RobolectricTestRunner.class)
public class MachBasicApiTest {
    /**
     * The board advertises under this address and the API is given the same one, which is how the
     * API reaches the board.
     */
    private static final String ADDRESS = "C0:FF:EE:00:00:02";

    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private BasicIoBoard board;
    private MachBasicApi api;

    /**
     * Disconnects the API before stopping the board, then ends the io thread.
     */
    @After
    public void tearDown() {
        api.disconnect();
        board.shutdown();
        io.shutdown();
    }

    @Test
    public void reportsTheValuesOfTheConfiguredFridge() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        board = new BasicIoBoard(ADDRESS, (byte) 5);
        // the STM and firmware versions the board keeps in its value store
        board.putValue(new byte[]{0x01, 0x00}, "1.60.0");
        board.putValue(new byte[]{0x01, 0x02}, "1.60.0");
        // status frame 12: compressor running, setting 3, switched on; checksum over the voltage
        // byte and the last eight bytes
        board.putLinFrame(BusType.LIN_1.getCode(), (byte) 12,
                new byte[]{0, 0x30, 11, 0x40, 3, 0, 1, 0, 0, 0, (byte) 0x80});
        board.advertise();
        // The repository is created on the io thread, and get() waits for it, so the test
        // continues only once it exists.
        MachRepository database = io.submit(() -> new MachRepository(context)).get();

        api = new MachBasicApi(context, database, "MACH1", ADDRESS);
        api.tryConnect();

        // the screens ask for all values until the fridge has been polled (every 5 s)
        AtomicReference<Map<String, PropertyValue>> values = new AtomicReference<>();
        // Twenty seconds of wall-clock time, enough for several of the 5 s fridge polls.
        long end = System.currentTimeMillis() + 20000;
        for (int i = 0; System.currentTimeMillis() < end && !"on".equals(value(values, "FRIDGE_WORKING")); i++) {
            // Each pass advances the looper by 100 ms, so asking on every tenth pass gives about
            // one request per second of looper time.
            if (i % 10 == 0) {
                api.getAllValues(new Callback<Map<String, PropertyValue>>() {
                    @Override
                    public void onSuccess(Map<String, PropertyValue> result) {
                        values.set(result);
                    }

                    @Override
                    public void onError(Throwable t) {
                    }
                });
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real sleep gives threads outside the main looper time to run between looper
            // steps.
            Thread.sleep(10);
        }

        // If the loop timed out, values may still be null and value returns null, so these
        // assertions fail on null instead of throwing.
        assertEquals("on", value(values, "FRIDGE_VALUE"));
        assertEquals("three", value(values, "FRIDGE_ACTUAL_SETTING_VALUE"));
        assertEquals("on", value(values, "FRIDGE_COMPRESSOR_VALUE"));
    }

    private static Object value(AtomicReference<Map<String, PropertyValue>> values, String id) {
        Map<String, PropertyValue> map = values.get();
        // Returns null for a missing map or id, so the loop condition can run before the first
        // answer arrives.
        return map == null || map.get(id) == null ? null : map.get(id).getValue();
    }
}
