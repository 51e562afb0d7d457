/*
 * Tests AlberioCompressorFridge on its own, using its driver config from the bundled driver list
 * and a LIN bus stub that behaves like the fridge. setStatus writes a status body with its
 * checksum, and readValues decodes that frame into values. writeValue must send a control frame
 * built from the current status. The stub folds each control frame back into its status, so the
 * status matches the last write.
 */
package app.sollalor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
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
public class AlberioCompressorFridgeTest {

    /**
     * LIN bus with the fridge's status frame (id 12); a control frame (id 11) sets the status
     * bytes it carries, as the fridge does.
     */
    private static class FridgeBus implements UartCommunicator {
        /**
         * Starts all zero, and each test calls setStatus before using it. Byte 2 is the checksum
         * and bytes 3 to 10 are the body.
         */
        final byte[] status = new byte[11];
        final List<LinFrame> controls = new ArrayList<>();

        @Override
        public byte[] sendInfoFrame(Request request) {
            return ((LinFrame) request).getFrameId() == 12 ? status.clone() : new byte[0];
        }

        @Override
        public boolean sendControlFrame(Request request) {
            LinFrame frame = (LinFrame) request;
            controls.add(frame);
            byte[] data = frame.getData();
            // Data bytes 0, 1 and 7 replace status bytes 3, 4 and 10. Bytes 5, 6 and 9 are kept,
            // and setStatus sets bytes 7 and 8 back to zero.
            setStatus(data[0], data[1], status[5], status[6], status[9], data[7]);
            return true;
        }

        @Override
        public boolean sendCommandFrame(Request request) {
            return sendControlFrame(request);
        }

        /**
         * Writes {b3, b4, b5, b6, 0, 0, b9, b10} into status bytes 3 to 10 and stores 255 minus
         * their folded sum in byte 2. For the decode test, 0x44 + 0x03 + 0x02 + 0x01 + 33 + 0x80 =
         * 235, so byte 2 becomes 20.
         */
        void setStatus(int b3, int b4, int b5, int b6, int b9, int b10) {
            byte[] body = {(byte) b3, (byte) b4, (byte) b5, (byte) b6, 0, 0, (byte) b9, (byte) b10};
            System.arraycopy(body, 0, status, 3, 8);
            int sum = 0;
            for (byte b : body) {
                sum += b & 0xFF;
                if (sum > 255) sum -= 255;
            }
            status[2] = (byte) (255 - sum);
        }
    }

    private FridgeBus bus;
    private AlberioCompressorFridge fridge;

    @Before
    public void setUp() throws Exception {
        String hjson = AssetReader.readAsset(RuntimeEnvironment.getApplication(), "basic/drivers.hjson");
        ConfigList drivers = (ConfigList) new JsonParser().parse(org.hjson.JsonValue.readHjson(hjson).toString());
        ConfigMap config = null;
        // The last driver entry with this id supplies the config; if no entry matches, config
        // stays null.
        for (Object driver : drivers) {
            if ("ALBERIO_COMPRESSOR_REFRIGERATOR_TCL10".equals(((ConfigMap) driver).get("id"))) {
                config = (ConfigMap) ((ConfigMap) driver).get("config");
            }
        }
        bus = new FridgeBus();
        // The name lookup passed here answers null for every name.
        fridge = new AlberioCompressorFridge(bus, BusType.LIN_1, config, name -> null, new LogcatLoggerFactory(), 5000L);
    }

    @Test
    public void statusFrameDecodesIntoValues() {
        // on, power mode 2 with the compressor running, setting 3, condenser fan on, compressor
        // type, error code 33
        bus.setStatus(0x44, 0x03, 0x02, 0x01, 33, 0x80);

        fridge.readValues();

        assertEquals("on", fridge.getValue(ValueId.FRIDGE_VALUE).getValue());
        assertEquals("ac", fridge.getValue(ValueId.FRIDGE_POWER_MODE).getValue());
        assertEquals("three", fridge.getValue(ValueId.FRIDGE_ACTUAL_SETTING_VALUE).getValue());
        assertEquals("on", fridge.getValue(ValueId.FRIDGE_COMPRESSOR_VALUE).getValue());
        assertEquals("on", fridge.getValue(ValueId.FRIDGE_CONDENSER_FAN_VALUE).getValue());
        assertEquals("compressor", fridge.getValue(ValueId.FRIDGE_TYPE).getValue());
        assertEquals("alberioFridgeCompressorNotStarted", fridge.getValue(ValueId.FRIDGE_ERROR_VALUE).getValue());
    }

    @Test
    public void switchingOnSendsTheStatusWithTheOnBit() {
        // Byte 10 starts at 0x00, so the on bit is clear and switching on must send it set.
        bus.setStatus(0x44, 0x03, 0, 0x01, 0, 0x00);

        assertTrue(fridge.writeValue(ValueId.FRIDGE_VALUE, new Value<>("on")));

        LinFrame sent = bus.controls.get(0);
        assertEquals(11, sent.getFrameId());
        // Data bytes 0 and 1 repeat status bytes 3 and 4, byte 2 is 0xFF, and byte 7 carries the
        // on bit, 0x80.
        assertArrayEquals(new byte[]{0x44, 0x03, (byte) 0xFF, 0, 0, 0, 0, (byte) 0x80}, sent.getData());
        assertEquals("on", fridge.getValue(ValueId.FRIDGE_VALUE).getValue());
    }

    @Test
    public void settingOutsideTheCategoriesIsRefused() {
        bus.setStatus(0x44, 0x03, 0, 0x01, 0, 0x80);

        // The value 9 is outside the accepted setting categories, so writeValue throws before any
        // frame reaches the bus, and the control list stays empty.
        assertThrows(IllegalArgumentException.class,
                () -> fridge.writeValue(ValueId.FRIDGE_ACTUAL_SETTING_VALUE, new Value<>("9")));
        assertTrue(bus.controls.isEmpty());
    }
}
