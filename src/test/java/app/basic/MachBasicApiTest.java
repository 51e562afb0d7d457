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
import stubs.devices.BasicIoBoard;

/**
 * A BASIC controller as the app runs it: MachBasicApi connects to the stand-in IO board, reads
 * its versions, starts the drivers of devices.json and answers the screens' value request.
 */
@RunWith(RobolectricTestRunner.class)
public class MachBasicApiTest {
    private static final String ADDRESS = "C0:FF:EE:00:00:02";

    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private BasicIoBoard board;
    private MachBasicApi api;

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
        board.advertise();
        MachRepository database = io.submit(() -> new MachRepository(context)).get();

        api = new MachBasicApi(context, database, "MACH1", ADDRESS);
        api.tryConnect();

        // the screens ask for all values until the controllers have started
        AtomicReference<Map<String, PropertyValue>> values = new AtomicReference<>();
        for (int i = 0; i < 300 && values.get() == null; i++) {
            if (i % 10 == 0) {
                api.getAllValues(new Callback<Map<String, PropertyValue>>() {
                    @Override
                    public void onSuccess(Map<String, PropertyValue> result) {
                        values.compareAndSet(null, result);
                    }

                    @Override
                    public void onError(Throwable t) {
                    }
                });
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }

        // the fridge of devices.json does not answer on the board's bus, so it reports switched
        // off and not working
        assertEquals("off", values.get().get("FRIDGE_VALUE").getValue());
        assertEquals("off", values.get().get("FRIDGE_WORKING").getValue());
    }
}
