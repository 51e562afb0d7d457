package app.pressure;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import analytics.AssetReader;
import app.config.ValueConfigs.ValueId;
import app.protocol.Request;
import config.ConfigList;
import config.ConfigMap;
import json.JsonParser;
import logging2.LogcatLoggerFactory;
import transport.UartCommunicator;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PressureSensorTest {

    @Test
    public void aTemperatureBelowZeroIsReadAsNegative() throws Exception {
        // The asset is Hjson, so it is converted to plain JSON text before JsonParser builds a
        // ConfigList of drivers. The loop keeps the config map of the driver whose id is
        // PRESSURE_SENSOR and leaves config null if there is none.
        String hjson = AssetReader.readAsset(RuntimeEnvironment.getApplication(), "basic/drivers.hjson");
        ConfigList drivers = (ConfigList) new JsonParser().parse(org.hjson.JsonValue.readHjson(hjson).toString());
        ConfigMap config = null;
        for (Object driver : drivers) {
            if ("PRESSURE_SENSOR".equals(((ConfigMap) driver).get("id"))) {
                config = (ConfigMap) ((ConfigMap) driver).get("config");
            }
        }
        // 1000 hPa and -5 degrees, the sign in bit 7
        UartCommunicator sensor = new UartCommunicator() {
            @Override
            public byte[] sendInfoFrame(Request request) {
                return new byte[]{0x03, (byte) 0xE8, (byte) 0x85, 0};
            }

            @Override
            public boolean sendControlFrame(Request request) {
                return false;
            }

            @Override
            public boolean sendCommandFrame(Request request) {
                return false;
            }
        };
        PressureSensor pressure = new PressureSensor(sensor, new ConfigMap(), config, new LogcatLoggerFactory());

        // One poll sends an info request, and the assertions expect 1000 and -5 from the bytes
        // above.
        pressure.readValues();

        assertEquals(1000, pressure.getValue(ValueId.MEASURED_PRESSURE).getValue());
        assertEquals(-5, pressure.getValue(ValueId.MACH_TEMPERATURE).getValue());
    }
}
