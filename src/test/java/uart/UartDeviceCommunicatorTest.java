/*
 * Runs the whole BASIC stack against a BasicIoBoard reached through Robolectric's BLE shadows:
 * UartDeviceCommunicator over QueueCommunicator over DlpProtocol over MuxProtocol over
 * BleCommunicator. Before each test the board advertises and the test waits for the connection
 * listener to see true. Afterwards both ends are shut down. The tests write a LIN frame and read
 * the same bytes back, and check that a board which stops answering makes a read fail with
 * DeviceTimedoutException.
 */
package uart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.misarex.app.MachApp;
import com.misarex.lib.mach.devices.error.DeviceTimedoutException;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import logging2.LogcatLoggerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.device4.BusType;
import app.protocol.LinFrame;
import ble.BleCommunicator;
import communicator.QueueCommunicator;
import device.dlp.DlpProtocol;
import mux.MuxProtocol;
import stubs.devices.BasicIoBoard;

/**
 * The BASIC link as MachBasicApi builds it, against the stand-in IO board.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UartDeviceCommunicatorTest {
    private static final String ADDRESS = "C0:FF:EE:00:00:01";

    private BasicIoBoard board;
    private UartDeviceCommunicator uart;

    @Before
    public void connect() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The LE feature and an enabled adapter are switched on before the board and
        // BleCommunicator use the default adapter.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Sender id 5 is the address the board assigns to the phone, and the only one it accepts
        // frames for.
        board = new BasicIoBoard(ADDRESS, (byte) 5);
        board.advertise();

        LogcatLoggerFactory loggers = new LogcatLoggerFactory();
        BleCommunicator ble = new BleCommunicator(new MachApp(), context, ADDRESS);
        DlpProtocol dlp = new DlpProtocol(new MuxProtocol(ble, 244, loggers), loggers);
        uart = new UartDeviceCommunicator(new QueueCommunicator(dlp, ble, 1000L, loggers), loggers);
        AtomicBoolean connected = new AtomicBoolean();
        uart.registerListener(connected::set);
        uart.connect();
        // The board answers from its own thread while main-looper work has to be run by hand. Each
        // round idles the looper by 100 ms of virtual time and sleeps 10 ms of real time, so 200
        // rounds allow about 2 s of real waiting.
        for (int i = 0; i < 200 && !connected.get(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue(connected.get());
    }

    @After
    public void disconnect() {
        // board.shutdown stops the board's radio thread, which would otherwise outlive the test.
        uart.shutdown();
        board.shutdown();
    }

    @Test
    public void linFrameWrittenIsReadBack() throws Exception {
        byte[] data = {0x11, 0x22, 0x33, 0x44};

        // The board keeps the data it was given per bus and frame id, so reading frame 0x21 on
        // LIN_1 returns the same four bytes.
        assertTrue(uart.sendControlFrame(new LinFrame(BusType.LIN_1, (byte) 0x21, data)));
        assertArrayEquals(data, uart.sendInfoFrame(new LinFrame(BusType.LIN_1, (byte) 0x21)));
    }

    @Test
    public void requestTheBoardDoesNotAnswerTimesOut() {
        // With answering off, the board still takes the frames but sends no DLP reply, so the read
        // can only end by timing out.
        board.setAnswering(false);

        assertThrows(DeviceTimedoutException.class, () -> uart.sendInfoFrame(new LinFrame(BusType.LIN_1, (byte) 0x21)));
    }
}
