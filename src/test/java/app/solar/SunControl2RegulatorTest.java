package app.solar;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.misarex.lib.mach.devices.error.DeviceTimedoutException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import analytics.AssetReader;
import app.config.ValueConfigs.ValueId;
import app.device4.BusType;
import app.protocol.Request;
import config.ConfigList;
import config.ConfigMap;
import json.JsonParser;
import logging2.LogcatLoggerFactory;
import transport.UartCommunicator;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SunControl2RegulatorTest {

    /** The regulator's status frame: 13.00 V and 5.0 A, or a timeout while it is unreachable. */
    private static class Regulator implements UartCommunicator {
        /**
         * Read on every sendInfoFrame; the test toggles it directly between readValues calls.
         */
        boolean reachable = true;

        @Override
        public byte[] sendInfoFrame(Request request) throws DeviceTimedoutException {
            if (!reachable) {
                throw new DeviceTimedoutException("no answer");
            }
            // The eight body bytes go into an eleven-byte frame at offsets 3 to 10, and the
            // checksum goes at offset 2. Offsets 0 and 1 stay zero.
            byte[] body = {0x14, 0x05, 50, 0, 0, 0, 0, 0};
            byte[] frame = new byte[11];
            System.arraycopy(body, 0, frame, 3, 8);
            // The checksum adds the body bytes as unsigned values, folds any sum above 255 back by
            // subtracting 255, and stores 255 minus the result. For this body, 20 + 5 + 50 = 75,
            // so frame[2] is 180.
            int sum = 0;
            for (byte b : body) {
                sum += b & 0xFF;
                if (sum > 255) sum -= 255;
            }
            frame[2] = (byte) (255 - sum);
            return frame;
        }

        @Override
        public boolean sendControlFrame(Request request) {
            return true;
        }

        @Override
        public boolean sendCommandFrame(Request request) {
            return true;
        }
    }

    @Test
    public void powerAndCurrentShowAgainWhenTheRegulatorAnswersAfterThreeFailedPolls() throws Exception {
        String hjson = AssetReader.readAsset(RuntimeEnvironment.getApplication(), "basic/drivers.hjson");
        ConfigList drivers = (ConfigList) new JsonParser().parse(org.hjson.JsonValue.readHjson(hjson).toString());
        ConfigMap config = null;
        for (Object driver : drivers) {
            if ("NDS_SUN_CONTROL_2_SOLAR_REGULATOR".equals(((ConfigMap) driver).get("id"))) {
                config = (ConfigMap) ((ConfigMap) driver).get("config");
            }
        }
        Regulator bus = new Regulator();
        SunControl2Regulator regulator = new SunControl2RegulatorAlpha(bus, BusType.LIN_1, new ConfigMap(), config,
                new LogcatLoggerFactory(), 5000L);

        // The first poll succeeds, then three polls hit the timeout, after which the power must
        // read 0.0.
        regulator.readValues();
        bus.reachable = false;
        for (int i = 0; i < 3; i++) {
            regulator.readValues();
        }
        assertEquals(0.0, regulator.getValue(ValueId.SOLAR_PANEL_POWER).getValue());
        bus.reachable = true;
        regulator.readValues();

        assertEquals(65.0, ((Number) regulator.getValue(ValueId.SOLAR_PANEL_POWER).getValue()).doubleValue(), 0.01);
        assertEquals(5.0, ((Number) regulator.getValue(ValueId.SOLAR_PANEL_CURRENT).getValue()).doubleValue(), 0.01);
    }
}
