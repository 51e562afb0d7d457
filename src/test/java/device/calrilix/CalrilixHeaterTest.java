/*
 * Tests the Calrilix diesel heater driver against WbusBoard, a fake IO board that answers W-Bus
 * status, error and set-value requests from byte arrays the tests can replace. setUp reads
 * basic/drivers.hjson, takes the config of the CALRILIX_DIESEL_HEATER_AIR_TOP_40_55 entry and
 * builds the heater with that board through DeviceFactory. Most tests call readValues first, so
 * the driver holds the decoded status, then read or write values and check what the board
 * recorded.
 */
package device.calrilix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import analytics.AssetReader;
import app.config.ValueConfigs.DeviceType;
import app.config.ValueConfigs.ValueId;
import app.protocol.Request;
import app.protocol.SystemCommand;
import config.ConfigList;
import config.ConfigMap;
import device.DeviceFactory;
import device.dlp.Command;
import json.JsonParser;
import logging2.LogcatLoggerFactory;
import transport.UartCommunicator;
import value.Value;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CalrilixHeaterTest {

    /**
     * W-Bus interface of the IO board with the heater's status info; a set-value command sets
     * the temperature byte of the status, as the heater does.
     */
    private static class WbusBoard implements UartCommunicator {
        // header, 0x30, switches (E on), supply voltage 12.5 V, temperature byte, state
        byte[] status = {0, 0, 0, 0x30, 0x01, 0x01, 0x03, 0x00, 0x05, 0x00, 0x08, 0x00,
                0x0E, 0x30, (byte) 0xD4, 0x27, 70, 0x29, 0x00};
        /**
         * Every set-value command in the order received, so tests can inspect its payload or see
         * that none went out.
         */
        final List<SystemCommand> setCommands = new ArrayList<>();
        // error reply: count, then a code every third byte
        byte[] errors = {0, (byte) 0xD6, 0, 0x01, 0};

        @Override
        public byte[] sendInfoFrame(Request request) {
            SystemCommand command = (SystemCommand) request;
            if (command.getCommand() == Command.WBUS_GET_STATUS_INFO) {
                // A copy is returned, so the driver cannot change the board's status array.
                return status.clone();
            } else if (command.getCommand() == Command.WBUS_READ_ERRORS) {
                if (errors == null) {
                    // A null error array stands for a board that gives no reply; the throw lets a
                    // test check what the driver keeps showing.
                    throw new IllegalStateException("no reply");
                }
                return errors.clone();
            } else if (command.getCommand() == Command.WBUS_SET_VALUE) {
                setCommands.add(command);
                // Payload byte 2 carries temperature + 50 and becomes status byte 16. The initial
                // 70 reads as 20; writing 22 sends 72, so the next read gives 22.
                status[16] = command.getPayload()[2];
            }
            // Set-value and unhandled commands all get the one-byte reply {1}.
            return new byte[]{1};
        }

        @Override
        public boolean sendControlFrame(Request request) {
            return false;
        }

        @Override
        public boolean sendCommandFrame(Request request) {
            return false;
        }
    }

    private WbusBoard board;
    private CalrilixHeater heater;

    @Before
    public void setUp() throws Exception {
        String hjson = AssetReader.readAsset(RuntimeEnvironment.getApplication(), "basic/drivers.hjson");
        ConfigList drivers = (ConfigList) new JsonParser().parse(org.hjson.JsonValue.readHjson(hjson).toString());
        // Stays null when no driver entry has the id; with several matches the last one wins.
        ConfigMap config = null;
        for (Object driver : drivers) {
            if (DeviceType.CALRILIX_DIESEL_HEATER_AIR_TOP_40_55.name().equals(((ConfigMap) driver).get("id"))) {
                config = (ConfigMap) ((ConfigMap) driver).get("config");
            }
        }
        board = new WbusBoard();
        // the IO board firmware 1.58.1 drives the heater through its own W-Bus commands
        heater = (CalrilixHeater) DeviceFactory.createCalrilixDieselHeater(name -> null, board, "1.58.1", "",
                new LogcatLoggerFactory(), "CALRILIX_HEATER", new ConfigMap(), config);
    }

    @Test
    public void statusInfoDecodesIntoValues() {
        heater.readValues();

        assertEquals("on", heater.getValue(ValueId.AIR_HEATER_VALUE).getValue());
        assertEquals("heat", heater.getValue(ValueId.AIR_HEATER_MODE).getValue());
        assertEquals(20L, heater.getValue(ValueId.AIR_HEATER_TEMPERATURE).getValue());
        assertEquals(4, heater.getValue(ValueId.AIR_HEATER_VENTILATION_SPEED).getValue());
        assertEquals("on", heater.getValue(ValueId.AIR_HEATER_WORKING).getValue());
    }

    @Test
    public void temperatureIsSentAsWbusSetValue() {
        heater.readValues();

        // Writing 22 must succeed and send the payload {0x01, 0x21, 72} checked below.
        assertTrue(heater.writeValue(ValueId.AIR_HEATER_TEMPERATURE, new Value<>(22L)));

        SystemCommand sent = board.setCommands.get(0);
        // heater on, mode 0x21, temperature + 50
        assertArrayEquals(new byte[]{0x01, 0x21, 72}, sent.getPayload());
        assertEquals(22L, heater.getValue(ValueId.AIR_HEATER_TEMPERATURE).getValue());
    }

    @Test
    public void unknownModeIsRefused() {
        assertThrows(IllegalArgumentException.class,
                () -> heater.writeValue(ValueId.AIR_HEATER_MODE, new Value<>("turbo")));
        // The refused mode must not reach the board at all.
        assertTrue(board.setCommands.isEmpty());
    }

    @Test
    public void anErrorTheHeaterClearsIsNoLongerShownWhileAnotherStays() {
        // flame abort (3) and fuel pump circuit (8)
        board.errors = new byte[]{0, (byte) 0xD6, 0, 0x01, 2, 3, 0, 0, 8, 0, 0};
        heater.readValues();
        // Which of the two errors is shown first is not fixed, so the test records it and then
        // keeps only the other one in the next reply.
        boolean flameShown = "calrilixErrorFlameAbort".equals(heater.getValue(ValueId.AIR_HEATER_ERROR_VALUE).getValue());

        // The shown error is cleared and the other stays, so the driver must switch to the
        // remaining code.
        board.errors = new byte[]{0, (byte) 0xD6, 0, 0x01, 1, (byte) (flameShown ? 8 : 3), 0, 0};
        heater.readValues();

        assertEquals(flameShown ? "calrilixErrorFuelPumpCircuitError" : "calrilixErrorFlameAbort",
                heater.getValue(ValueId.AIR_HEATER_ERROR_VALUE).getValue());
    }

    @Test
    public void anErrorStaysShownWhileItsCodesCannotBeRead() {
        // One error, flame abort, which the driver shows after this read.
        board.errors = new byte[]{0, (byte) 0xD6, 0, 0x01, 1, 3, 0, 0};
        heater.readValues();

        // With null errors, sendInfoFrame throws on the error request, so the following read has
        // no error list.
        board.errors = null;
        heater.readValues();

        assertEquals("calrilixErrorFlameAbort", heater.getValue(ValueId.AIR_HEATER_ERROR_VALUE).getValue());
    }

    @Test
    public void anInterlockInTheStatusIsShownWithoutAnInterlockCode() {
        // the status goes on with the error byte (0x2A) and the interlock byte (0x2C) set
        board.status = Arrays.copyOf(board.status, 24);
        board.status[20] = 0x2A;
        board.status[22] = 0x2C;
        // The value byte after 0x2C is 1, while the value after 0x2A stays 0. The default error
        // reply has a count of 0, so the interlock can only come from the status.
        board.status[23] = 0x01;
        heater.readValues();

        assertEquals("calrilixErrorHeaterInterlock", heater.getValue(ValueId.AIR_HEATER_ERROR_VALUE).getValue());
    }
}
