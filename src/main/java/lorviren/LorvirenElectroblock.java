/*
 * Drives a LIN-bus electrical control unit through a UartCommunicator: each poll reads a status
 * frame and a battery frame, decodes temperatures, tank levels, switch bits, sensor defects and
 * battery voltage, current and charge, and pushes them into the inherited value cache. readValues
 * is the polling path. It first asks the application, via a ResetRequest callback, which
 * light-system drivers sit on LIN 2, then decodes the status frame and the battery frame, and
 * finally publishes integers before other values. Writes enter through writeValue, which builds an
 * 8-byte command frame from a fixed template and passes it to sendWithRetry. sendWithRetry re-runs
 * readValues to confirm the new state. getDeviceConfig and isConnected2 probe the unit with the
 * same status and battery frames and with a diagnostic exchange.
 */
package lorviren;

import app.config.ValueConfigs;
import app.device4.AbstractDevice;
import app.device4.BusType;
import app.devicestore.DeviceStore;
import app.devicestore.DeviceStoreFactory;
import app.callback2.Callback;
import app.message.Response;
import app.messages2.ResetRequest;
import app.protocol.LinFrame;

import codec.BatteryMath;
import codec.BitUtils;

import com.misarex.lib.mach.devices.error.DeviceException;
import com.misarex.lib.mach.devices.error.DeviceTimedoutException;
import com.misarex.lib.mach.devices.error.MalformedMessageException;
import com.misarex.lib.mach.devices.error.RequestFailedException;
import com.misarex.lib.mach.devices.error.UartCommunicatorBlockedException;

import config.ConfigList;
import config.ConfigMap;

import logging3.LoggerFactory;

import lombok.SneakyThrows;

import mapping.ConditionParser;

import messages.SensorArrayResponse;

import transport.UartCommunicator;

import value.Value;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Only PANEL, WATER_PUMP, INTERNAL_LIGHT, EXTERNAL_LIGHT and AUX are writable. A write blocks the
 * caller for at least one second per attempt, because confirmation sleeps and then polls
 * synchronously.
 */
public class LorvirenElectroblock extends AbstractDevice {

    /**
     * These are LIN frame identifiers. STATUS_COMMAND and BATTERY_COMMAND are read with
     * sendInfoFrame. WRITE_COMMAND has the same value as the 0x0F literal that the setters and
     * requestTankLevelUpdate pass to LinFrame.
     */
    private final byte STATUS_COMMAND = (byte) 0x10;
    private final byte BATTERY_COMMAND = (byte) 0x16;
    private final byte WRITE_COMMAND = (byte) 0x0F;
    /**
     * Opened under a fixed name in the constructor. reportError writes into it, and initialize
     * flushes it.
     */
    private final DeviceStore storage;
    /**
     * Cleared only when a status frame passes its checksum, so after a bad frame it still holds
     * the keys from the last good one.
     */
    private final ArrayList<String> errors = new ArrayList<>(); // error message keys of the current sensor values in the order they were detected; the first one is reported
    private final UartCommunicator uart;
    /**
     * Passed to every LinFrame, so all traffic of this instance goes to one bus. getDeviceConfig
     * reports it as the numeric "lin" entry.
     */
    private final BusType lin;
    /**
     * Stays null until getDeviceVersion receives a matching version response. From then on the
     * cached number is returned without further bus traffic.
     */
    private Integer deviceVersion = null;
    /**
     * Incremented by each failed checksum and by bus exceptions. It is reset to 0 whenever either
     * the status frame or the battery frame verifies. markValuesUnavailable acts only once this
     * reaches 5.
     */
    private int failedPolls = 0;
    private boolean livingBatteryInstalled = true; // assume that there is a battery installed (if not correct this will get changed immediately in the polling process)
    /**
     * The -1 start values make the first real reading differ by more than the 0.025 dead band. For
     * example, a first reading of 12.5 differs by 13.5 and is published. Afterwards each field
     * holds the last published reading, not the last received one.
     */
    private double batteryVoltage = -1;
    private double batteryCurrent = -1;
    /**
     * Set only from the constructor config. When false, readValues and markValuesUnavailable skip
     * that sensor entirely.
     */
    private boolean livingTempSensorEnabled = true;
    private boolean outsideTempSensorEnabled = true;
    /**
     * Both stay null until the driver-list callback answers. queryConnectedDrivers keeps asking on
     * every poll while either is null. readValues and setPanelValue treat null as not connected.
     */
    private Boolean lis112Connected = null;
    private Boolean lis104Connected = null;
    /**
     * Counts calls to readValues. Because it starts at 0, the first poll and every hundredth after
     * it also send a tank-level update request.
     */
    private long pollCount = 0L;
    /**
     * The eighteen channels returned by getChannels. CAR_BATTERY_INSTALLED is accepted by
     * getCachedValue but is not part of this set.
     */
    private static final Set<ValueConfigs.ValueId> SUPPORTED_VALUE_IDS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(ValueConfigs.ValueId.PANEL_VALUE, ValueConfigs.ValueId.WATER_PUMP_VALUE,
                    ValueConfigs.ValueId.MAINS_SUPPLY_VALUE, ValueConfigs.ValueId.ENGINE_RELAY_VALUE,
                    ValueConfigs.ValueId.FRESH_WATER_LEVEL, ValueConfigs.ValueId.WASTE_WATER_LEVEL,
                    ValueConfigs.ValueId.INTERNAL_LIGHT_VALUE, ValueConfigs.ValueId.EXTERNAL_LIGHT_VALUE, ValueConfigs.ValueId.AUX_VALUE,
                    ValueConfigs.ValueId.LIVING_BATTERY_VOLTAGE, ValueConfigs.ValueId.LIVING_BATTERY_CURRENT,
                    ValueConfigs.ValueId.LIVING_BATTERY_SOC, ValueConfigs.ValueId.LIVING_BATTERY_INSTALLED,
                    ValueConfigs.ValueId.LIVING_MEASURED_TEMPERATURE, ValueConfigs.ValueId.OUTSIDE_MEASURED_TEMPERATURE,
                    ValueConfigs.ValueId.INSIDE_TEMP_SENSOR_WORKING, ValueConfigs.ValueId.OUTSIDE_TEMP_SENSOR_WORKING,
                    ValueConfigs.ValueId.EBL_ERROR_VALUE)));

    /**
     * The first ConfigMap supplies the contains_ flags, while the second goes to the superclass. A
     * flag whose value is not a Boolean fails the cast and aborts construction.
     */
    public LorvirenElectroblock(UartCommunicator uart, BusType lin, ConfigMap deviceConfig,
                               ConfigMap deviceConfig1, DeviceStoreFactory storageFactory, LoggerFactory loggerFactory, Long pollInterval) {
        super(ValueConfigs.DeviceType.LORVIREN_ELECTROBLOCK_CSV416, deviceConfig1, loggerFactory.getLogger(LorvirenElectroblock.class));
        setPollInterval(pollInterval);
        this.storage = storageFactory.open("lorviren_ebl_csv_416");
        this.uart = uart;
        this.lin = lin;

        // A missing key keeps the default of true, so sensors count as present unless the config
        // says otherwise.
        if (deviceConfig.containsKey("contains_LIVING_BATTERY_VOLTAGE")) {
            livingBatteryInstalled = (boolean) deviceConfig.get("contains_LIVING_BATTERY_VOLTAGE");
        }

        if (deviceConfig.containsKey("contains_LIVING_MEASURED_TEMPERATURE")) {
            livingTempSensorEnabled = (boolean) deviceConfig.get("contains_LIVING_MEASURED_TEMPERATURE");
        }

        if (deviceConfig.containsKey("contains_OUTSIDE_MEASURED_TEMPERATURE")) {
            outsideTempSensorEnabled = (boolean) deviceConfig.get("contains_OUTSIDE_MEASURED_TEMPERATURE");
        }

        // Seeds the switch channels and presence flags so that getCachedValue finds Integers for
        // them before the first poll. Water levels, temperatures, charge, battery readings and the
        // error string stay absent until a poll publishes them.
        lastValues.put(ValueConfigs.ValueId.PANEL_VALUE, 0);
        lastValues.put(ValueConfigs.ValueId.WATER_PUMP_VALUE, 0);
        lastValues.put(ValueConfigs.ValueId.MAINS_SUPPLY_VALUE, 0);
        lastValues.put(ValueConfigs.ValueId.ENGINE_RELAY_VALUE, 0);
        lastValues.put(ValueConfigs.ValueId.INTERNAL_LIGHT_VALUE, 0);
        lastValues.put(ValueConfigs.ValueId.EXTERNAL_LIGHT_VALUE, 0);
        lastValues.put(ValueConfigs.ValueId.AUX_VALUE, 0);
        lastValues.put(ValueConfigs.ValueId.LIVING_BATTERY_INSTALLED, livingBatteryInstalled ? 1 : 0);
        lastValues.put(ValueConfigs.ValueId.INSIDE_TEMP_SENSOR_WORKING, livingTempSensorEnabled ? 1 : 0);
        lastValues.put(ValueConfigs.ValueId.OUTSIDE_TEMP_SENSOR_WORKING, outsideTempSensorEnabled ? 1 : 0);
    }

    /**
     * Returns whatever lastValues holds, cast to Integer for the switch, level, flag and
     * temperature ids and to Double for battery voltage and current. An id with no stored entry
     * yields null, and an id outside these groups throws IllegalArgumentException.
     */
    private Number getCachedValue(ValueConfigs.ValueId valueId) {
        switch (valueId) {
            case PANEL_VALUE:
            case WATER_PUMP_VALUE:
            case INTERNAL_LIGHT_VALUE:
            case EXTERNAL_LIGHT_VALUE:
            case AUX_VALUE:
            case MAINS_SUPPLY_VALUE:
            case ENGINE_RELAY_VALUE:
            case FRESH_WATER_LEVEL:
            case WASTE_WATER_LEVEL:
            case LIVING_BATTERY_SOC:
            case LIVING_BATTERY_INSTALLED:
            case CAR_BATTERY_INSTALLED:
            case INSIDE_TEMP_SENSOR_WORKING:
            case OUTSIDE_TEMP_SENSOR_WORKING:
            case LIVING_MEASURED_TEMPERATURE:
            case OUTSIDE_MEASURED_TEMPERATURE:
                return (Integer) lastValues.get(valueId);

            case LIVING_BATTERY_VOLTAGE:
            case LIVING_BATTERY_CURRENT:
                return (Double) lastValues.get(valueId);

            default:
                throw new IllegalArgumentException(getDeviceType() + ": valueId: " + valueId + " not supported!");
        }
    }

    /**
     * Does nothing once both flags are known. Otherwise it sends a ResetRequest, and the callback
     * sets the flags from the returned driver list; readValues does not wait for that answer. A
     * driver counts as connected only when its config holds a numeric "lin" equal to 2.
     */
    private void queryConnectedDrivers() {
        if (lis112Connected == null || lis104Connected == null) {
            notifyStateChanged(new ResetRequest(), new Callback<Response>() {
                @Override
                public void onSuccess(Response response) {

                    ConfigList connectedDrivers = ((SensorArrayResponse)response).getSensors();
                    logger.debug("Received connected drivers response: {}", connectedDrivers);

                    // Starting from false means that drivers absent from the list end as false
                    // rather than null, which stops further queries.
                    boolean isLis112Connected = false;
                    boolean isLis104Connected = false;

                    for (int i = 0; i < connectedDrivers.size(); i++) {

                        ConfigMap driver = (ConfigMap)connectedDrivers.get(i);

                        try {

                            // Entries without both keys are ignored rather than treated as errors.
                            if (!driver.containsKey("driver") || !driver.containsKey("config")) {
                                continue;
                            }

                            String driverName = (String)driver.get("driver");
                            ConfigMap driverConfig = (ConfigMap)driver.get("config");

                            // If the same driver name appears twice, the last entry wins. For
                            // example, "lin" 1 gives false, and 2 or 2.0 gives true.
                            if (ValueConfigs.DeviceType.LORVIREN_LIGHT_SYSTEM_LIS_112.toString().equals(driverName)) {
                                if (driverConfig.containsKey("lin") && driverConfig.get("lin") instanceof Number) {
                                    isLis112Connected = ((Number)driverConfig.get("lin")).intValue() == (int)2;
                                }
                            }

                            if (ValueConfigs.DeviceType.LORVIREN_LIGHT_SYSTEM_LIS_104.toString().equals(driverName)) {
                                if (driverConfig.containsKey("lin") && driverConfig.get("lin") instanceof Number) {
                                    isLis104Connected = ((Number)driverConfig.get("lin")).intValue() == (int)2;
                                }
                            }

                        } catch (Exception e) {
                            logger.trace("Error checking whether LIS is connected to LIN2.");
                        }
                    }

                    // Assigned even when the list is empty, which leaves both false.
                    lis112Connected = isLis112Connected;
                    lis104Connected = isLis104Connected;
                    logger.debug("LIS112 connected? {}, LIS104 connected? {}", lis112Connected, lis104Connected);
                }

                @Override
                public void onError(Throwable err) {
                    // The flags stay null, so the next readValues sends the request again.
                    logger.error("Error fetching connected driver configs.", err);
                }
            });
        }
    }

    /**
     * Builds a new array on every call, so setters never share state. Bytes 5 and 6 start at 0x00
     * and are the only ones the setters modify.
     */
    private byte[] createCommandFrame() {
        return new byte[] {(byte) 0xFF,
                (byte) 0xFF,
                (byte) 0xFF,
                (byte) 0xFF,
                (byte) 0xFF,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0xFF};
    }

    /**
     * Byte 3 selects the request: 0x00 is used by getDeviceVersion and 0x20 by getFirmwareVersion.
     * The other bytes are fixed.
     */
    private byte[] createDiagnosticFrame(byte diagByte) {
        return new byte[] {(byte) 0x07,
                (byte) 0x06,
                (byte) 0xB2,
                diagByte,
                (byte) 0x19,
                (byte) 0x05,
                (byte) 0x05,
                (byte) 0x1A};
    }

    /**
     * Sends the request as a control frame on id 0x3C, waits 100 ms, then reads the answer as an
     * info frame on id 0x3D, each with a 1250 ms timeout. An interrupted sleep is swallowed, and
     * the read still happens. Send and read exceptions propagate to the caller.
     */
    private byte[] exchangeDiagnostic(byte[] request) throws DeviceTimedoutException, RequestFailedException,
            MalformedMessageException, UartCommunicatorBlockedException {
        LinFrame requestFrame = new LinFrame(this.lin, (byte) 0x3C, request, 1250L);
        uart.sendControlFrame(requestFrame);

        try {
            Thread.sleep(100);
        } catch (Exception e) {
        }

        LinFrame responseFrame = new LinFrame(this.lin, (byte) 0x3D, 1250L);
        return uart.sendInfoFrame(responseFrame);
    }

    /**
     * Readings at or above 100 are clamped. For example, an extracted 120 is returned as 100,
     * while 57 passes unchanged.
     */
    private int parseWaterLevel(byte levelByte) {
        int lvl = BitUtils.extractBits(levelByte, 0, 7);

        if (lvl >= 100) {
            logger.debug("Water level is above 100%! Level value extracted {}, corrected to 100.", lvl);
            lvl = 100;
        }

        return lvl;
    }

    /**
     * reportError is called on every check with the current state, so a defect that has gone away
     * is reported as cleared. Only active defects enter errors, and readValues calls this in the
     * order inside temperature, outside temperature, fresh tank, then waste tank.
     */
    private void reportSensorDefect(String errorKey, ValueConfigs.ValueId valueId, boolean isDefect) {

        if (storage != null) {
            reportError(errorKey, null, valueId, isDefect, storage);
        }

        if (isDefect) {
            errors.add(errorKey);
        }
    }

    /**
     * Only at five or more failures does it write 0 to the switch channels and the enabled
     * temperature-working flags. Levels, temperatures and battery values keep their last readings.
     */
    private void markValuesUnavailable(int failedPolls) {

        if (failedPolls >= 5) {

            HashMap<ValueConfigs.ValueId, Integer> defaultIntegers = new HashMap<>();
            defaultIntegers.put(ValueConfigs.ValueId.PANEL_VALUE, 0);
            defaultIntegers.put(ValueConfigs.ValueId.MAINS_SUPPLY_VALUE, 0);
            defaultIntegers.put(ValueConfigs.ValueId.WATER_PUMP_VALUE, 0);
            defaultIntegers.put(ValueConfigs.ValueId.ENGINE_RELAY_VALUE, 0);
            defaultIntegers.put(ValueConfigs.ValueId.INTERNAL_LIGHT_VALUE, 0);
            defaultIntegers.put(ValueConfigs.ValueId.EXTERNAL_LIGHT_VALUE, 0);
            defaultIntegers.put(ValueConfigs.ValueId.AUX_VALUE, 0);
            if (livingTempSensorEnabled) {
                defaultIntegers.put(ValueConfigs.ValueId.INSIDE_TEMP_SENSOR_WORKING, 0);
            }
            if (outsideTempSensorEnabled) {
                defaultIntegers.put(ValueConfigs.ValueId.OUTSIDE_TEMP_SENSOR_WORKING, 0);
            }
            updateIntegers(defaultIntegers);
        }
    }

    /**
     * A reading counts as missing only when bytes 5 and 6 are both 0xFF. For example, 0xFF with
     * 0x04 still counts as a reading.
     */
    private boolean hasBatteryReading(byte[] res) {
        return (res[5] & 0xFF) != 0xFF || (res[6] & 0xFF) != 0xFF;
    }

    /**
     * Accepts unsigned raw values 0 to 240. The short-circuit code 250 is therefore invalid here,
     * and readValues checks it separately.
     */
    private boolean isTemperatureValid(byte tempByte) {
        return (int)(tempByte & 0xFF) <= 0xF0;
    }

    private boolean isFirmwareResponse(byte[] res) {
        return res[4] == (byte) 0x06 && res[5] == (byte) 0xF2;
    }

    /**
     * Compares bytes 3 up to, but not including, the last byte against seven expected bytes, so
     * only an 11-byte response can match. That guarantees that getDeviceVersion's read of index 10
     * exists. A 4-byte array gives false, and a shorter one makes copyOfRange throw
     * IllegalArgumentException.
     */
    private boolean isVersionResponse(byte[] res) {
        byte[] expected = new byte[]{0x07, 0x06, (byte) 0xF2, 0x19, 0x05, 0x05, 0x1A};
        byte[] body = Arrays.copyOfRange(res, 3, res.length - 1);
        return Arrays.equals(expected, body);
    }

    /**
     * Writes a two-bit field in which only zero versus nonzero matters. Zero sets fromBit and
     * clears toBit, and any nonzero value clears fromBit and sets toBit, so 2 behaves like 1.
     */
    private byte setBitField(int value, byte target, int fromBit, int toBit) {

        if (value == 0) {
            return BitUtils.clearBit(BitUtils.setBit(target, fromBit), toBit);
        }

        return BitUtils.setBit(BitUtils.clearBit(target, fromBit), toBit);
    }

    /**
     * Sets bit 4 of byte 6 in the template and sends it once on id 0x0F without confirmation.
     * Failures are only logged, so polling continues.
     */
    private void requestTankLevelUpdate() {
        try {
            byte[] frame = createCommandFrame();
            frame[6] = BitUtils.setBit(frame[6], 4);

            LinFrame linFrame = new LinFrame(this.lin, (byte) 0x0F, frame);
            uart.sendControlFrame(linFrame);
        } catch (Throwable e) {
            logger.error("Error sending request for updating water tank level.", e);
        }
    }

    /**
     * Besides the bit 4/5 field of byte 5, it writes the byte-6 bit 0/1 field with a nonzero
     * value, as the light and pump setters do.
     */
    private boolean setAuxValue(int newValue) {
        byte[] frame = createCommandFrame();
        frame[5] = setBitField(newValue, frame[5], 4, 5);
        frame[6] = setBitField(1, frame[6], 0, 1);
        return sendWithRetry(ValueConfigs.ValueId.AUX_VALUE, newValue, frame);
    }

    /**
     * writeValue supplies the bit pair: 0/1 for internal light and 2/3 for external light, both in
     * byte 5.
     */
    private boolean setLightValue(int newValue, int fromBit, int toBit, ValueConfigs.ValueId valueId) {
        byte[] frame = createCommandFrame();
         frame[5]= setBitField(newValue, frame[5], fromBit, toBit);
         frame[6] = setBitField(1, frame[6], 0, 1);
        return sendWithRetry(valueId, newValue, frame);
    }

    /**
     * Value 2 puts byte 5 bits 0/1 and byte 6 bits 0/1 in nonzero form. Value 1 puts byte 5 bits
     * 0/1 and byte 6 bits 2/3 in zero form and byte 6 bits 0/1 in nonzero form. Any other value
     * puts all four fields in zero form. For 1 and 2, byte 5 bits 2/3 are written in zero form
     * only when a LIS driver is connected.
     */
    private boolean setPanelValue(int newValue) {
        byte[] frame = createCommandFrame();
        int connectedLis112 = (this.lis112Connected != null && this.lis112Connected) ? (int)1 : (int)0;
        int connectedLis104 = (this.lis104Connected != null && this.lis104Connected) ? (int)1 : (int)0;

        if (newValue == (int)2) {

            if (connectedLis112 != (int)0 || connectedLis104 != (int)0) {
                frame[5] = setBitField(0, frame[5], 2, 3);
            }
            frame[5] = setBitField(1, frame[5], 0, 1);
            frame[6] = setBitField(1, frame[6], 0, 1);
        } else if (newValue == (int)1) {

            if (connectedLis112 != (int)0 || connectedLis104 != (int)0) {
                frame[5] = setBitField(0, frame[5], 2, 3);
            }
            frame[5] = setBitField(0, frame[5], 0, 1);
            frame[6] = setBitField(0, frame[6], 2, 3);
            frame[6] = setBitField(1, frame[6], 0, 1);
        } else {
            frame[5] = setBitField(0, frame[5], 0, 1);
            frame[5] = setBitField(0, frame[5], 2, 3);
            frame[6] = setBitField(0, frame[6], 2, 3);
            frame[6] = setBitField(0, frame[6], 0, 1);
        }

        // Confirmation compares the read-back PANEL_VALUE, which readValues forces to 2 whenever
        // the internal light or pump is on. The outcome therefore also depends on those states.
        return sendWithRetry(ValueConfigs.ValueId.PANEL_VALUE, newValue, frame);
    }

    /**
     * Makes up to three attempts, each of which sends the frame, sleeps 1 s, polls through
     * readValues and compares the refreshed lastValues entry with newValue. A mismatch adds a 2 s
     * pause, so a full failure sleeps 9 s in total. Any exception, including an interrupted sleep,
     * is logged and the next attempt follows.
     */
    private boolean sendWithRetry(ValueConfigs.ValueId valueId, int newValue, byte[] frame) {
        int maxAttempts = 3;
        logger.debug("setting {} to `{}`", valueId, newValue);

        for (int attempt = 0; attempt < maxAttempts; ++attempt) {
            try {
                LinFrame linFrame = new LinFrame(this.lin, (byte) 0x0F, frame);
                uart.sendControlFrame(linFrame);
                Thread.sleep(1000);
                readValues();
                if (ConditionParser.getIntOrZero(valueId, lastValues) == newValue) {
                    logger.debug("successfully set {} to {}", valueId, newValue);
                    return true;
                }

                Thread.sleep(2000);
            } catch (Throwable e) {
                logger.warn("Error setting new {} value in retry {}", getDeviceType(), attempt, e);
            }
        }

        logger.info("failed to set value of {}", valueId);
        return false;
    }

    /**
     * Writes the pump field in byte 6 bits 2/3 together with the same byte-6 bit 0/1 field that
     * the other setters use.
     */
    private boolean setWaterPumpValue(int newValue) {
        byte[] frame = createCommandFrame();
        frame[6] = setBitField(newValue, frame[6], 2, 3);
        frame[6] = setBitField(1, frame[6], 0, 1);
        return sendWithRetry(ValueConfigs.ValueId.WATER_PUMP_VALUE, newValue, frame);
    }

    /**
     * Runs four independent probes, each with up to three tries. A try ends the loop once a frame
     * arrives, even if its checksum fails, so only exceptions cause retries. contains_ entries are
     * only ever added as false; absent keys let the constructor default of true apply.
     */
    @Override
    public ConfigMap getDeviceConfig() {
        ConfigMap lorvirenDeviceConfig = new ConfigMap();
        lorvirenDeviceConfig.put("lin", BusType.toNumber(this.lin));
        int retries = 0;

        while ((long)retries < 3L) {
            try {
                LinFrame linFrame = new LinFrame(this.lin, this.STATUS_COMMAND, 1250L);
                byte[] res = uart.sendInfoFrame(linFrame);
                if (BitUtils.verifyChecksum(res, true)) {

                    // A raw value above 240 marks the sensor as absent. That includes the
                    // short-circuit code 250.
                    if (!isTemperatureValid(res[3])) {
                        lorvirenDeviceConfig.put("contains_" + ValueConfigs.ValueId.LIVING_MEASURED_TEMPERATURE.toString(),
                                (boolean) false);
                    }

                    if (!isTemperatureValid(res[4])) {
                        lorvirenDeviceConfig.put("contains_" + ValueConfigs.ValueId.OUTSIDE_MEASURED_TEMPERATURE.toString(),
                                (boolean) false);
                    }
                }
                break;
            } catch (Throwable e) {
                logger.error("Error extracting device config from Lorviren EBL.", e);
            }
            ++retries;
        }

        retries = 0;
        while ((long)retries < 3L) {
            try {
                LinFrame linFrame = new LinFrame(this.lin, this.BATTERY_COMMAND, 1250L);
                byte[] res = uart.sendInfoFrame(linFrame);
                if (BitUtils.verifyChecksum(res, true)) {
                    if (!hasBatteryReading(res)) {
                        lorvirenDeviceConfig.put("contains_" + ValueConfigs.ValueId.LIVING_BATTERY_VOLTAGE.toString(), false);
                        lorvirenDeviceConfig.put("contains_" + ValueConfigs.ValueId.LIVING_BATTERY_SOC.toString(), false);
                    }
                }
                break;
            } catch (Throwable e) {
                logger.error("Error extracting device config from Lorviren EBL.", e);
            }
            ++retries;
        }

        retries = 0;
        while ((long)retries < 3L) {
            try {
                // getDeviceVersion throws DeviceException through SneakyThrows when no valid
                // answer arrives, which is caught here and retried. A success is cached for later
                // calls.
                lorvirenDeviceConfig.put("deviceVersion", this.getDeviceVersion());
                break;
            } catch (Throwable e) {
                logger.trace("Error extracting Lorviren EBL version.");
            }
            ++retries;
        }

        retries = 0;
        while ((long)retries < 3L) {
            try {
                // A null result from exchange errors leaves the key out and ends the loop. A
                // mismatching response throws and is retried.
                String fwVersion = getFirmwareVersion();
                if (fwVersion != null) {
                    lorvirenDeviceConfig.put("firmwareVersion", fwVersion);
                }
                break;
            } catch (Throwable e) {
                logger.trace("Error extracting Lorviren EBL firmware version.");
            }
            ++retries;
        }

        return lorvirenDeviceConfig;
    }

    /**
     * Returns true only when a status frame passes its checksum and the diagnostic version equals
     * 1. A bad checksum or any exception uses up one of three tries, and false follows once all
     * three are used.
     */
    @Override
    public boolean isConnected2() {
        int retries = 0;
        while ((long)retries < 3L) {
            try {
                LinFrame linFrame = new LinFrame(this.lin, this.STATUS_COMMAND, 1250L);
                byte[] res = uart.sendInfoFrame(linFrame);
                if (BitUtils.verifyChecksum(res, true)) {
                    return this.getDeviceVersion() == 1;
                }
            } catch (Throwable throwable) {
                // ignore and retry
            }
            ++retries;
        }
        return false;
    }

    /**
     * Flushes the storage after the superclass setup. A flush failure is rethrown unchecked, so
     * initialization fails.
     */
    @Override
    public void initialize() {
        super.initialize();

        try {
            storage.flush();
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Categorical values are converted to their category index, and others are read as integers.
     * That index is what the setters encode, so for the panel 2, 1 and anything else select the
     * three frame layouts. Non-writable ids throw IllegalArgumentException after validation.
     */
    @Override
    public boolean writeValue(ValueConfigs.ValueId valueId, Value<?> newValue) {
        validateValue(valueId, newValue);

        ConfigMap config = getConfig(valueId);
        int index = ValueConfigs.getValueType(config) == ValueConfigs.ValueType.CATEGORICAL ? AbstractDevice.categoryIndexOf(newValue.asString(),
                config) :
                newValue.asInteger();

        switch (valueId) {
            case PANEL_VALUE:
                return setPanelValue(index);
            case WATER_PUMP_VALUE:
                return setWaterPumpValue(index);
            case INTERNAL_LIGHT_VALUE:
                return setLightValue(index, 0, 1, valueId);
            case EXTERNAL_LIGHT_VALUE:
                return setLightValue(index, 2, 3, valueId);
            case AUX_VALUE:
                return setAuxValue(index);
            default:
                throw new IllegalArgumentException(getDeviceType() + ": valueId: " + valueId + " not supported!");
        }
    }

    /**
     * Sends the diagnostic frame with selector 0x00. Bus errors are logged by kind and fall
     * through to the DeviceException. The version is byte 10 read unsigned; for example, 0x01
     * gives 1, which is the value isConnected2 requires.
     */
    @SneakyThrows
    public int getDeviceVersion() {
        byte[] res;
        if (this.deviceVersion != null) {
            return this.deviceVersion.intValue();
        }
        byte[] diagFrame = this.createDiagnosticFrame((byte) 0x00);
        res = null;
        try {
            res = this.exchangeDiagnostic(diagFrame);
        } catch (DeviceTimedoutException  |
                 RequestFailedException |
                 MalformedMessageException e) {
            logger.debug("Error getting diagnostic response from Lorviren EBL. Error {}", e);
        } catch (UartCommunicatorBlockedException e) {
            logger.errorArgs("UART is blocked. Cannot get Lorviren device version.");
        } catch (Throwable e) {
            logger.error("Error caught getting diagnostic response from Lorviren EBL.", e);
        }

        if (res != null && this.isVersionResponse(res)) {
            this.deviceVersion = res[10] & (int)255;
            return this.deviceVersion;
        }
        throw new DeviceException("Lorviren EBL is not connected!");
    }

    /**
     * Not cached, so every call goes to the bus. Exchange errors return null, while an answer
     * without 0x06, 0xF2 at bytes 4 and 5 throws DeviceException. For example, bytes 6 to 8 of 2,
     * 10, 3 give "2.10.3".
     */
    @SneakyThrows
    public String getFirmwareVersion() {
        byte[] res;
        byte[] diagFrame = this.createDiagnosticFrame((byte) 0x20);
        res = null;
        try {
            res = this.exchangeDiagnostic(diagFrame);
        } catch (DeviceTimedoutException  |
                 RequestFailedException |
                 MalformedMessageException e) {
            logger.debug("Error getting diagnostic response from Lorviren electroblock.");
            return null;
        } catch (UartCommunicatorBlockedException e) {
            logger.errorArgs("UART is blocked. Cannot get Lorviren firmware version.");
            return null;
        } catch (Throwable e) {
            logger.error("Error caught getting diagnostic response from Lorviren EBL.", e);
            return null;
        }

        if (this.isFirmwareResponse(res)) {
            int major = res[6] & (int)255;
            int minor = res[7] & (int)255;
            int build = res[8] & (int)255;
            return major + "." + minor + "." + build;
        }
        throw new DeviceException("Lorviren EBL is not connected!");
    }

    /**
     * The error channel holds a String and is returned as is. Other channels come from
     * getCachedValue, and categorical ones are mapped back to a category id. For example, a stored
     * panel value of 2 becomes the id at index 2 of its config.
     */
    @Override
    public Value<?> getValue(ValueConfigs.ValueId valueId) {
        checkValueId(valueId);

        if (valueId == ValueConfigs.ValueId.EBL_ERROR_VALUE) {
            return new Value<>((String) lastValues.get(valueId));
        }

        Number value = getCachedValue(valueId);
        ConfigMap valueConfig = getConfig(valueId);
        if (ValueConfigs.getValueType(valueConfig) == ValueConfigs.ValueType.CATEGORICAL) {
            String categoryId = AbstractDevice.categoryIdAt(value.intValue(), valueConfig);
            return new Value<>(categoryId);
        }

        return new Value<>(value);
    }

    @Override
    public Set<ValueConfigs.ValueId> getChannels() {
        return SUPPORTED_VALUE_IDS;
    }

    /**
     * Polls the status frame and then the battery frame, each with a 350 ms timeout, collects
     * results in two maps and publishes them together. Keys for a frame that failed its checksum
     * are simply left out, so their old values remain.
     */
    @Override
    protected void readValues() {
        this.queryConnectedDrivers();

        try {
            LinFrame linFrame = new LinFrame(this.lin,
                                             this.STATUS_COMMAND,
                                             350L);
            byte[] res = this.uart.sendInfoFrame(linFrame);
            HashMap<ValueConfigs.ValueId, Integer> integers = new HashMap<ValueConfigs.ValueId, Integer>();
            HashMap values = new HashMap();

            // Everything in this branch, including defect reports and the error string, is skipped
            // when the checksum fails.
            if (BitUtils.verifyChecksum(res, true)) {
                failedPolls = 0;
                this.errors.clear();

                // Raw 250 reports a short circuit and publishes no temperature. Raw 0 to 240
                // clears the defect and publishes (raw - 80) / 2 with integer division: 124 gives
                // 22, 75 gives -2 and 0 gives -40. Other raw values only set the working flag to
                // 0.
                if (livingTempSensorEnabled) {
                    boolean isLivingTempSensorWorking = isTemperatureValid(res[3]);;
                    integers.put(ValueConfigs.ValueId.INSIDE_TEMP_SENSOR_WORKING, isLivingTempSensorWorking ? (int)1 : (int)0);

                    if (isLivingTempSensorWorking || (res[3] & (int)255) == (int)250) {
                        boolean insideTempShortCircuit = (res[3] & (int)255) == (int)250;
                        reportSensorDefect("lorvirenInsideTempSensorShortCircuit", ValueConfigs.ValueId.LIVING_MEASURED_TEMPERATURE, insideTempShortCircuit);

                        if (!insideTempShortCircuit) {
                            int insideTemP = ((res[3] & 0xFF) - 80) / 2;
                            values.put(ValueConfigs.ValueId.LIVING_MEASURED_TEMPERATURE, new Value<>(insideTemP));
                        }
                    }
                }

                if (outsideTempSensorEnabled) {
                    boolean isOutsideTempSensorWorking = isTemperatureValid(res[4]);
                    integers.put(ValueConfigs.ValueId.OUTSIDE_TEMP_SENSOR_WORKING, isOutsideTempSensorWorking ? 1 : 0);

                    if (isOutsideTempSensorWorking || (res[4] & (int)255) == (int)250) {
                        boolean outsideTempShortCircuit = (res[4] & (int)255) == (int)250;
                        reportSensorDefect("lorvirenOutsideTempSensorShortCircuit", ValueConfigs.ValueId.OUTSIDE_MEASURED_TEMPERATURE, outsideTempShortCircuit);

                        if (!outsideTempShortCircuit) {
                            int outsideTemp = ((res[4] & 0xFF) - 80) / 2;
                            values.put(ValueConfigs.ValueId.OUTSIDE_MEASURED_TEMPERATURE, new Value<>(outsideTemp));
                        }
                    }
                }

                // Both levels are published on every good status frame, after clamping to 100.
                ValueConfigs.ValueId freshWaterId = ValueConfigs.ValueId.FRESH_WATER_LEVEL;
                int freshWaterLvl = this.parseWaterLevel(res[5]);
                values.put(freshWaterId, new Value<>(freshWaterLvl));

                ValueConfigs.ValueId wasteWaterId = ValueConfigs.ValueId.WASTE_WATER_LEVEL;
                int wasteWaterLvl = this.parseWaterLevel(res[6]);
                values.put(wasteWaterId, new Value<>(wasteWaterLvl));

                // Switch bits: byte 8 bit 0 is the internal light, bit 1 the external light and
                // bit 2 aux. Byte 9 bit 1 is the panel state and bit 2 the pump, while bit 3 and
                // bit 4 feed the mains and engine channels.
                boolean auxValue = BitUtils.isBitSet(res[8], 2);
                integers.put(ValueConfigs.ValueId.AUX_VALUE, auxValue ? 1 : 0);

                boolean isEngineRelaySensorActive = BitUtils.isBitSet(res[9], 4);
                integers.put(ValueConfigs.ValueId.ENGINE_RELAY_VALUE, isEngineRelaySensorActive ? 1 : 0);

                // MAINS_SUPPLY
                boolean isMainsSupplyActive = BitUtils.isBitSet(res[9], 3);
                integers.put(ValueConfigs.ValueId.MAINS_SUPPLY_VALUE, isMainsSupplyActive ? 1 : 0);

                // WATER_PUMP
                boolean isWaterPumpActive = BitUtils.isBitSet(res[9], 2);
                integers.put(ValueConfigs.ValueId.WATER_PUMP_VALUE, isWaterPumpActive ? 1 : 0);

                // PANEL_VALUE
                boolean isPanelStateOn = BitUtils.isBitSet(res[9], 1);
                // Inverted, because the panel only counts as on when bit 1 is set and bit 0 is
                // clear.
                boolean isPanelOperationSet = BitUtils.isBitSet(res[9], 0) == false;
                boolean isSchaltestromActive = isPanelStateOn && isPanelOperationSet;

                // EXTERNAL LIGHT
                boolean isExternalLightActive = BitUtils.isBitSet(res[8], 1);
                integers.put(ValueConfigs.ValueId.EXTERNAL_LIGHT_VALUE, isExternalLightActive ? 1 : 0);

                // INTERNAL LIGHT
                boolean isInternalLightActive = BitUtils.isBitSet(res[8], 0);
                integers.put(ValueConfigs.ValueId.INTERNAL_LIGHT_VALUE, isInternalLightActive ? 1 : 0);

                boolean isLightInterfaceConnected = lis112Connected != null && lis112Connected || lis104Connected != null && lis104Connected;
                // Logs the decoded status on every poll whose status frame verifies.
                logger.errorArgs("CSV416: engine {}, fresh water {}, waste water {}, pump on {}, panel status {}, lis connected {}, internal lights {}, external lights {}",
                                 isEngineRelaySensorActive,
                                 freshWaterLvl,
                                 wasteWaterLvl,
                                 isWaterPumpActive,
                                 isSchaltestromActive,
                                 isLightInterfaceConnected,
                                 isInternalLightActive,
                                 isExternalLightActive);

                // Yields the same 2/1/0 codes that setPanelValue accepts. The internal light or
                // pump forces 2 regardless of the panel bits, which lets sendWithRetry confirm a
                // panel write.
                if (isInternalLightActive || isWaterPumpActive) {
                    integers.put(ValueConfigs.ValueId.PANEL_VALUE, 2);
                } else {
                    integers.put(ValueConfigs.ValueId.PANEL_VALUE, isSchaltestromActive ? 1 : 0);
                }

                // Byte 10 bit 0 flags the fresh tank sensor and bit 1 the waste tank sensor.
                // Because these are checked after the temperatures, a temperature short circuit is
                // listed first.
                boolean isFreshWaterSensorDefect = BitUtils.isBitSet(res[10], 0);
                reportSensorDefect("lorvirenFreshWaterSensorDefect", freshWaterId, isFreshWaterSensorDefect);

                boolean isWasteWaterSensorDefect = BitUtils.isBitSet(res[10], 1);
                reportSensorDefect("lorvirenWasteWaterSensorDefect", wasteWaterId, isWasteWaterSensorDefect);

                // Publishes only the first detected key, or an empty string when no defect is
                // active.
                if (!errors.isEmpty()) {
                    values.put(ValueConfigs.ValueId.EBL_ERROR_VALUE, new Value<>(errors.get(0)));
                } else {
                    values.put(ValueConfigs.ValueId.EBL_ERROR_VALUE, new Value<>(""));
                }

            } else {
                ++failedPolls;
            }

            // LIVING BATTERY
            LinFrame batteryFrame = new LinFrame(this.lin,
                                                 this.BATTERY_COMMAND,
                                                 350L);
            // Read even when the status frame failed, so battery values can still update on that
            // poll.
            byte[] batteryRes = this.uart.sendInfoFrame(batteryFrame);

            if (BitUtils.verifyChecksum(batteryRes, true)) {
                failedPolls = 0;
                int voltageLow = batteryRes[5] & 0xFF;
                int voltageHigh = batteryRes[6] & 0xFF;
                // both voltage bytes at 0xFF means no battery reading
                livingBatteryInstalled = !(voltageHigh == 0xFF && voltageLow == 0xFF);
                integers.put(ValueConfigs.ValueId.LIVING_BATTERY_INSTALLED, livingBatteryInstalled ? 1 : 0);

                if (livingBatteryInstalled) {
                    // The two bytes form a little-endian raw value scaled by 0.01 with an offset
                    // of 327.67. For example, low 0x70 and high 0x85 give 34160, which is 13.93 V.
                    double voltage = (voltageLow | voltageHigh << 8) * 0.01 - 327.67;
                    // Changes of 0.025 or less are not published. Charge is recomputed only
                    // together with a published voltage.
                    if (Math.abs(batteryVoltage - voltage) > 0.025) {
                        batteryVoltage = voltage;
                        values.put(ValueConfigs.ValueId.LIVING_BATTERY_VOLTAGE, new Value<>(voltage));
                        int soc = BatteryMath.voltageToPercent(batteryVoltage);
                        values.put(ValueConfigs.ValueId.LIVING_BATTERY_SOC, new Value<>(soc));
                    }

                    int currentLow = batteryRes[7] & 0xFF;
                    int currentHigh = batteryRes[8] & 0xFF;
                    // Same scaling as voltage, so raw 32767 gives 0.00 A. The reading is skipped
                    // only when both bytes are 0xFF, the same rule as for voltage.
                    if (currentLow != 0xFF || currentHigh != 0xFF) {
                        // For example, low 0x37 and high 0x7F give 32567, which is -2.00 A.
                        // Current is read only when a battery is detected.
                        double current = (currentHigh << 8 | currentLow) * 0.01 - 327.67;
                        if (Math.abs(batteryCurrent - current) > 0.025) {
                            batteryCurrent = current;
                            values.put(ValueConfigs.ValueId.LIVING_BATTERY_CURRENT, new Value<>(current));
                        }
                    }
                }
            } else {
                ++failedPolls;
            }

            // Both maps are published even when one or both frames failed. In that case they carry
            // only the keys collected so far.
            updateIntegers(integers);
            updateValues(values);

        } catch (RequestFailedException | MalformedMessageException | DeviceTimedoutException e2) {
            logger.warn("Error polling values from Lorviren EBL.", e2.getMessage());
            this.markValuesUnavailable(++failedPolls);
        } catch (UartCommunicatorBlockedException uae) {
            logger.errorArgs("Error communicating with Lorviren EBL, because UART is blocked.");
        } catch (Throwable t) {
            logger.warn("Error while polling Lorviren EBL values.", t.getMessage());
        }

        // Outside the try block, so the tank update request is still sent on polls that ended in
        // an exception.
        if ((long)pollCount % 100L == 0L) {
            this.requestTankLevelUpdate();
        }
        ++pollCount;
    }
}
