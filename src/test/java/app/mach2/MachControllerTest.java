/*
 * Builds the controller stack from the bundled driver and device configs: a Room-backed repository
 * and settings handler, the device controller with its factory, storage, and a log uploader whose
 * sender always fails. All of them run on one BoundedExecutor and talk to a fake fridge on the LIN
 * bus. setUp registers every handler, subscribes to DeviceValueKeysChangedEvent, and then
 * initializes the MachController and the device controller. One test sends a set-value request
 * through MachController and checks the control frame and the event that comes back; the other
 * checks the device controller's answer to a settings update.
 */
package app.mach2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.misarex.app.database.DatabaseTestSupport;
import com.misarex.app.database.MachRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import analytics.AssetReader;
import app.callback2.Callback;
import app.callback2.MessageSender;
import app.config.ConfigIndex;
import app.config.DeviceConfigSet;
import app.controller.DeviceControllerImpl;
import app.controller.StorageControllerImpl;
import app.device.DatabaseBackedStorage;
import app.event.DeviceValueKeysChangedEvent;
import app.messages2.DeviceListRequest;
import app.messages2.SetSettingRequest;
import app.protocol.LinFrame;
import app.protocol.Request;
import app.telemetry.upload.LogUploader;
import app.virtual.validation.DeviceIdValidator;
import app.virtual.validation.UniqueValueIdValidator;
import app.virtual.validation.VirtualIdValidator;
import app.virtual.validation.VirtualValueIdValidator;
import config.ConfigList;
import config.ConfigMap;
import device.DeviceFactory;
import devicesettings.DeviceSettingsHandler;
import json.JsonParser;
import logging2.LogcatLoggerFactory;
import messages.OptionalFlagResponse;
import messages.SensorStatesResponse;
import task.scheduler.BoundedExecutor;
import task.scheduler.Scheduler;
import transport.UartCommunicator;
import value.Value;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MachControllerTest {

    /**
     * LIN bus with the configured fridge (devices.json): it answers its status frame (id 12), and
     * a control frame (id 11) sets the status bytes it carries.
     */
    private static class FridgeBus implements UartCommunicator {
        /**
         * Bytes 3 to 10 are covered by the checksum in byte 2. At the start they sum to 0x44 +
         * 0x03 + 0x01 = 72, so the constructor sets byte 2 to 183.
         */
        final byte[] status = {0x0C, 0, 0, 0x44, 0x03, 0, 0x01, 0, 0, 0, 0};
        /**
         * Copy-on-write, because the test thread reads this list while the executor's thread adds
         * to it.
         */
        final List<LinFrame> controls = new CopyOnWriteArrayList<>();

        FridgeBus() {
            checksum();
        }

        @Override
        public synchronized byte[] sendInfoFrame(Request request) {
            return ((LinFrame) request).getFrameId() == 12 ? status.clone() : new byte[0];
        }

        @Override
        public synchronized boolean sendControlFrame(Request request) {
            LinFrame frame = (LinFrame) request;
            controls.add(frame);
            // Only body bytes 0, 1 and 7 reach the status, in bytes 3, 4 and 10; all other status
            // bytes keep their values.
            status[3] = frame.getData()[0];
            status[4] = frame.getData()[1];
            status[10] = frame.getData()[7];
            checksum();
            return true;
        }

        @Override
        public boolean sendCommandFrame(Request request) {
            return sendControlFrame(request);
        }

        /**
         * Same wrapping sum as the fridge's frames: subtract 255 whenever the total passes 255,
         * then store 255 minus the total.
         */
        private void checksum() {
            int sum = 0;
            for (int i = 3; i < 11; i++) {
                sum += status[i] & 0xFF;
                if (sum > 255) sum -= 255;
            }
            status[2] = (byte) (255 - sum);
        }
    }

    /** The log server is not reached in this test. */
    private static class Offline implements MessageSender {
        @Override
        public void sendWithHeaders(String url, String method, String body, Map<String, String> headers, Callback<String> callback) {
            // Both calls fail at once, so the uploader never waits on a network.
            callback.onError(new IllegalStateException("offline"));
        }

        @Override
        public void send(String url, String content, Callback<String> callback) {
            callback.onError(new IllegalStateException("offline"));
        }
    }

    private final FridgeBus bus = new FridgeBus();
    private final List<DeviceValueKeysChangedEvent> published = new CopyOnWriteArrayList<>();
    private final DatabaseTestSupport io = new DatabaseTestSupport();
    private DeviceControllerImpl devices;
    private MachController mach;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LogcatLoggerFactory loggers = new LogcatLoggerFactory();
        JsonParser parser = new JsonParser();
        ConfigList drivers = (ConfigList) parser.parse(org.hjson.JsonValue.readHjson(
                AssetReader.readAsset(context, "basic/drivers.hjson")).toString());
        ConfigMap deviceConfig = (ConfigMap) parser.parse(AssetReader.readAsset(context, "basic/devices.json"));
        // The four validators check the device config against the driver list before the index is
        // built from the result.
        DeviceConfigSet configSet = DeviceConfigSet.create(drivers, deviceConfig,
                Arrays.asList(new VirtualValueIdValidator(), new VirtualIdValidator(),
                        new UniqueValueIdValidator(), new DeviceIdValidator()),
                true, false, loggers);
        ConfigIndex index = new ConfigIndex(configSet.getDriverConfigs(), configSet.getDevicesById(),
                configSet.getDeviceList());
        // Room refuses the main thread
        MachRepository database = io.call(() -> new MachRepository(context));
        DeviceSettingsHandler settings = io.call(() -> new DeviceSettingsHandler(bus, database, "MACH1"));

        BoundedExecutor executor = new BoundedExecutor(1L);
        // Shares this bus with the settings handler, so both talk to the same fake fridge.
        DeviceFactory factory = new DeviceFactory("MACH1", bus, index, null, name -> null, null, 5000L,
                "1.58.1", "", loggers);
        devices = new DeviceControllerImpl(executor, new Scheduler(loggers), index, factory, null, false, 0L, loggers);
        StorageControllerImpl storage = new StorageControllerImpl(executor, new DatabaseBackedStorage(database, "MACH1"), loggers);
        LogUploader uploader = new LogUploader("http://127.0.0.1:9", new Offline(), new Scheduler(loggers), executor, database);
        mach = new MachController("MACH1", index, devices, storage, settings, deviceConfig,
                (ConfigMap) deviceConfig.get("system"), uploader, executor, loggers);

        // Handlers are registered before either initialize call.
        storage.registerHandlers();
        devices.registerHandlers();
        mach.registerHandlers();
        // Subscribes before initialization, so any event raised while initializing is recorded
        // too.
        mach.subscribe(this, DeviceValueKeysChangedEvent.class, published::add);
        mach.initialize();
        devices.initialize();
    }

    @After
    public void tearDown() throws Exception {
        // Shutdown is requested before devices are stopped; the stop result is ignored, and the
        // database helper closes last.
        devices.requestShutdown();
        devices.stopDevices(new Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
            }

            @Override
            public void onError(Throwable t) {
            }
        });
        io.close();
    }

    @Test
    public void setValueReachesTheDriverAndTheChangeComesBack() throws Exception {
        CompletableFuture<SensorStatesResponse> reply = new CompletableFuture<>();
        mach.request(new DeviceListRequest(Collections.singletonList("FRIDGE_VALUE"),
                Collections.singletonList(new Value<>("on"))), new Callback<SensorStatesResponse>() {
            @Override
            public void onSuccess(SensorStatesResponse result) {
                reply.complete(result);
            }

            @Override
            public void onError(Throwable t) {
                reply.completeExceptionally(t);
            }
        });

        // One true per requested key means the write was accepted.
        assertEquals(Collections.singletonList(true), reply.get(10, TimeUnit.SECONDS).getStates());
        // the fridge was switched on with its current status and the on bit set
        assertEquals(11, bus.controls.get(0).getFrameId());
        // Applied to the status, this gives bytes 3, 4 and 10 the values 0x44, 0x03 and 0x80. With
        // byte 6 still 0x01, the checksum sum is 68 + 3 + 1 + 128 = 200, so byte 2 becomes 55.
        assertArrayEquals(new byte[]{0x44, 0x03, (byte) 0xFF, 0, 0, 0, 0, (byte) 0x80}, bus.controls.get(0).getData());

        List<Object> changed = new ArrayList<>();
        long deadline = System.currentTimeMillis() + 5000;
        // Polls for up to 5 seconds and rescans all events on each pass, so a value can be
        // collected more than once; only contains is checked.
        while (changed.isEmpty() && System.currentTimeMillis() < deadline) {
            for (DeviceValueKeysChangedEvent event : published) {
                // Keys and values are parallel lists, so a key's index also finds its value.
                int i = event.getKeys().indexOf("FRIDGE_VALUE");
                if (i >= 0) changed.add(event.getValues().get(i).getValue());
            }
            Thread.sleep(20);
        }
        assertTrue(changed.contains("on"));
    }

    @Test
    public void aDriverConfigUpdateIsAnsweredWithWhetherTheDeviceIsConfigured() throws Exception {
        CompletableFuture<OptionalFlagResponse> reply = new CompletableFuture<>();
        // An empty ConfigMap is sent as the new settings of that driver id.
        devices.request(new SetSettingRequest("ALBERIO_COMPRESSOR_REFRIGERATOR_TCL10", new ConfigMap()),
                new Callback<OptionalFlagResponse>() {
            @Override
            public void onSuccess(OptionalFlagResponse result) {
                reply.complete(result);
            }

            @Override
            public void onError(Throwable t) {
                reply.completeExceptionally(t);
            }
        });

        assertTrue(reply.get(10, TimeUnit.SECONDS).getFlag());
    }
}
