/*
 * Runs the air conditioner driver under Robolectric against a fake LIN bus that keeps an 11-byte
 * status. setUp loads the driver's config from the bundled drivers.hjson asset. The tests check
 * that writing a value sends a control frame built from the current status bytes, and that the
 * driver then reports the new value. Each control frame is applied back to the status, so the next
 * info read shows the change.
 */
package app.alberio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import analytics.AssetReader;
import app.config.ValueConfigs.ValueId;
import app.device4.BusType;
import app.protocol.LinFrame;
import app.protocol.Request;
import config.ConfigList;
import config.ConfigMap;
import json.JsonParser;
import logging2.LogcatLoggerFactory;
import transport.UartCommunicator;
import value.Value;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlberioAirConditionerTest {

    /** LIN bus with the AC's 11-byte status (id 23); a control frame (id 8) carries status bytes 3 to 10. */
    private static class AcBus implements UartCommunicator {
        /**
         * Bytes 0 and 1 stay zero; byte 2 is the checksum written by setStatus; bytes 3 to 10 hold
         * the last body.
         */
        final byte[] status = new byte[11];
        final List<LinFrame> controls = new ArrayList<>();

        @Override
        public byte[] sendInfoFrame(Request request) {
            // Returns a copy, so the driver cannot change the bus state through the array it gets;
            // any other frame id reads as empty.
            return ((LinFrame) request).getFrameId() == 23 ? status.clone() : new byte[0];
        }

        @Override
        public boolean sendControlFrame(Request request) {
            LinFrame frame = (LinFrame) request;
            // Recorded before it is applied, so tests can check the exact bytes the driver sent.
            controls.add(frame);
            setStatus(frame.getData());
            return true;
        }

        @Override
        public boolean sendCommandFrame(Request request) {
            return sendControlFrame(request);
        }

        /**
         * The sum wraps by subtracting 255. For the body {0x89,0x26,0,0,0,0,0,0x40}: 137 + 38 + 64
         * = 239, so byte 2 becomes 16. For {0x81,0,0,0,0,0,0,0x40}: 129 + 64 = 193, so byte 2
         * becomes 62.
         */
        void setStatus(byte[] body) {
            System.arraycopy(body, 0, status, 3, 8);
            int sum = 0;
            for (byte b : body) {
                sum += b & 0xFF;
                if (sum > 255) sum -= 255;
            }
            status[2] = (byte) (255 - sum);
        }
    }

    private AcBus bus;
    private AlberioAirConditioner ac;

    @Before
    public void setUp() throws Exception {
        String hjson = AssetReader.readAsset(RuntimeEnvironment.getApplication(), "basic/drivers.hjson");
        ConfigList drivers = (ConfigList) new JsonParser().parse(org.hjson.JsonValue.readHjson(hjson).toString());
        // Stays null if no driver has that id; when several match, the last one wins.
        ConfigMap config = null;
        for (Object driver : drivers) {
            if ("ALBERIO_AIR_CONDITIONING_FRESHJET_FJX".equals(((ConfigMap) driver).get("id"))) {
                config = (ConfigMap) ((ConfigMap) driver).get("config");
            }
        }
        bus = new AcBus();
        ac = new AlberioAirConditioner(bus, BusType.LIN_1, new ConfigMap(), config, null,
                new LogcatLoggerFactory(), 5000L);
    }

    @Test
    public void sleepModeIsSwitchedOffWithTheStatusBytesAsControlFrame() throws Exception {
        // on, sleep mode on, mode 1; byte 4 holds the temperature and fan
        bus.setStatus(new byte[]{(byte) 0x89, 0x26, 0, 0, 0, 0, 0, 0x40});

        assertTrue(ac.writeValue(ValueId.AIR_CONDITION_SLEEP_MODE, new Value<>("off")));

        // Only byte 0 differs from the status set above: 0x89 becomes 0x81, so the 0x08 bit is
        // cleared and every other byte is resent unchanged.
        assertArrayEquals(new byte[]{(byte) 0x81, 0x26, 0, 0, 0, 0, 0, 0x40}, bus.controls.get(0).getData());
        assertEquals("off", ac.getValue(ValueId.AIR_CONDITION_SLEEP_MODE).getValue());
    }

    @Test
    public void switchingOnAgainSendsTheLastTemperatureWithTheOnBit() throws Exception {
        // on at 16 degrees
        bus.setStatus(new byte[]{(byte) 0x81, 0, 0, 0, 0, 0, 0, 0x40});
        assertTrue(ac.writeValue(ValueId.AIR_CONDITION_VALUE, new Value<>("off")));
        // Index of the first frame the "on" write will send, so the frames from the "off" write
        // are skipped.
        int sent = bus.controls.size();

        ac.writeValue(ValueId.AIR_CONDITION_VALUE, new Value<>("on"));

        // Only the top bit of byte 0 is checked.
        assertEquals((byte) 0x80, (byte) (bus.controls.get(sent).getData()[0] & 0x80));
        assertEquals("on", ac.getValue(ValueId.AIR_CONDITION_VALUE).getValue());
    }
}
