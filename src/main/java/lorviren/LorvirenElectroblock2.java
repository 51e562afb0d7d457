/*
 * Drives an electrical control unit over a LIN bus through a UartCommunicator. readValues polls a
 * status frame and a battery frame, decodes their bytes into switch, light, tank, temperature,
 * battery and fault values, and pushes them with updateIntegers and updateValues. Writes go
 * through writeValue, which picks a setter that fills an 8-byte command template with encodeBits
 * and passes it to sendAndVerify. sendAndVerify sends it, runs readValues again and compares the
 * refreshed lastValues entry. Diagnostic frames supply the device and firmware versions used by
 * isConnected2 and getDeviceConfig. Keypad presence is learned through an asynchronous driver-list
 * request whose callback fills two Boolean fields read by setPanel and readValues.
 */
package lorviren;

import app.protocol.LinFrame;

import app.config.ValueConfigs;

import app.device4.AbstractDevice;
import app.device4.BusType;

import app.devicestore.DeviceStore;
import app.devicestore.DeviceStoreFactory;

import app.message.Response;

import app.callback2.Callback;

import app.messages2.ResetRequest;

import messages.SensorArrayResponse;

import config.ConfigList;
import config.ConfigMap;

import logging3.LoggerFactory;

import transport.UartCommunicator;

import codec.BatteryMath;
import codec.BitUtils;

import mapping.ConditionParser;

import value.Value;

import com.misarex.lib.mach.devices.error.DeviceException;
import com.misarex.lib.mach.devices.error.DeviceTimedoutException;
import com.misarex.lib.mach.devices.error.MalformedMessageException;
import com.misarex.lib.mach.devices.error.RequestFailedException;
import com.misarex.lib.mach.devices.error.UartCommunicatorBlockedException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import lombok.SneakyThrows;

public class LorvirenElectroblock2 extends AbstractDevice {

    /**
     * Returned unchanged by getChannels, and wrapped as unmodifiable so callers cannot add or
     * remove channels. EBL_ERROR_VALUE is listed here, but getValue serves it straight from
     * lastValues rather than through readValue.
     */
    private static final Set<ValueConfigs.ValueId> SUPPORTED_VALUE_IDS =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                    ValueConfigs.ValueId.MAINS_SUPPLY_VALUE,
                    ValueConfigs.ValueId.ENGINE_RELAY_VALUE,
                    ValueConfigs.ValueId.WATER_PUMP_VALUE,
                    ValueConfigs.ValueId.PANEL_VALUE,
                    ValueConfigs.ValueId.LIGHT_GROUP_1_BUTTON,
                    ValueConfigs.ValueId.LIGHT_GROUP_2_BUTTON,
                    ValueConfigs.ValueId.INTERNAL_LIGHT_VALUE,
                    ValueConfigs.ValueId.EXTERNAL_LIGHT_VALUE,
                    ValueConfigs.ValueId.FRESH_WATER_LEVEL,
                    ValueConfigs.ValueId.WASTE_WATER_LEVEL,
                    ValueConfigs.ValueId.LIVING_BATTERY_VOLTAGE,
                    ValueConfigs.ValueId.LIVING_BATTERY_CURRENT,
                    ValueConfigs.ValueId.LIVING_BATTERY_SOC,
                    ValueConfigs.ValueId.LIVING_BATTERY_INSTALLED,
                    ValueConfigs.ValueId.CAR_BATTERY_VOLTAGE,
                    ValueConfigs.ValueId.CAR_BATTERY_SOC,
                    ValueConfigs.ValueId.CAR_BATTERY_INSTALLED,
                    ValueConfigs.ValueId.LIVING_MEASURED_TEMPERATURE,
                    ValueConfigs.ValueId.OUTSIDE_MEASURED_TEMPERATURE,
                    ValueConfigs.ValueId.INSIDE_TEMP_SENSOR_WORKING,
                    ValueConfigs.ValueId.OUTSIDE_TEMP_SENSOR_WORKING,
                    ValueConfigs.ValueId.EBL_ERROR_VALUE
                 )));

    /**
     * Frame ids. 0x10 reads the frame decoded for temperatures, tanks, relays, lights and faults.
     * 0x16 reads the frame decoded for battery bytes. 0x0F carries the 8-byte command built by
     * buildRequestFrame.
     */
    private final byte READ_STATUS_ID = 0x10;
    private final byte READ_CONFIG_ID = 0x16;
    private final byte WRITE_STATUS_ID = 0x0F;
    /**
     * Opened under a fixed name in the constructor, flushed in initialize, and passed to
     * reportError for each sensor fault.
     */
    private final DeviceStore deviceHandle;
    private final UartCommunicator uartCommunicator;
    /**
     * Bus address used in every frame; getDeviceConfig also stores it as the 'lin' number.
     */
    private final BusType linAddress;

    /**
     * null means the connected-driver list has not been received yet. requestConnectedDrivers asks
     * again on every poll until both are set, and setPanel and readValues treat null as not
     * connected.
     */
    private Boolean lis112Connected = null;
    private Boolean lis104Connected = null;
    /**
     * Holds only a version that was read successfully, so a failed read is tried again on the next
     * call.
     */
    private Integer cachedDeviceVersion = null;

    /**
     * Keys passed to reportSensorFault with the fault flag set during the current status frame.
     * The list is cleared at the start of each valid status frame, and only its first entry is
     * published as EBL_ERROR_VALUE. It also holds water-sensor defect and battery over-temperature
     * keys, not just short circuits.
     */
    private final ArrayList<String> shortCircuitErrors = new ArrayList<>();
    /**
     * Reset to 0 by any frame with a good checksum, and raised by bad checksums or request
     * exceptions. Only the exception path passes it to handleRepeatedFailures.
     */
    private int pollFailures = 0;

    /**
     * Start from the saved config, which defaults to true when the key is missing, and are then
     * overwritten by every valid battery frame.
     */
    private boolean livingBatteryInstalled = true;
    private boolean carBatteryInstalled = true;
    /**
     * Last published readings. They start at -1 so the first real reading differs by more than the
     * 0.025 threshold and is published. Example: a first living voltage of 12.80 differs by 13.80
     * and is sent.
     */
    private double lastLivingVoltage = -1;
    private double lastLivingCurrent = -1;
    private double lastCarVoltage = -1;

    /**
     * Set only at construction from the saved config. When false, readValues never decodes that
     * sensor's byte and handleRepeatedFailures leaves its working flag alone.
     */
    private boolean insideTempSensorPresent = true;
    private boolean outsideTempSensorPresent = true;

    /**
     * Counts readValues calls, including those made by sendAndVerify. Every multiple of 100
     * triggers sendTankLevelUpdate, and that includes the first call at 0.
     */
    private long pollCount = 0;

    public LorvirenElectroblock2(UartCommunicator uartCommunicator,
                               BusType linAddress,
                               ConfigMap savedConfig,
                               ConfigMap config,
                               DeviceStoreFactory deviceStoreFactory,
                               LoggerFactory loggerFactory,
                               Long pollIntervalMillis) {

        super(ValueConfigs.DeviceType.LORVIREN_ELECTROBLOCK_EBL227, config, loggerFactory.getLogger(LorvirenElectroblock2.class));

        super.setPollInterval(pollIntervalMillis);

        this.deviceHandle   = deviceStoreFactory.open("lorviren_ebl_227");
        this.uartCommunicator     = uartCommunicator;
        this.linAddress     = linAddress;

        // getDeviceConfig writes keys of this form only with the value false, so a missing key
        // keeps the default true.
        if (savedConfig.containsKey("contains_LIVING_BATTERY_VOLTAGE")) {
            this.livingBatteryInstalled = (Boolean) savedConfig.get("contains_LIVING_BATTERY_VOLTAGE");
        }
        if (savedConfig.containsKey("contains_CAR_BATTERY_VOLTAGE")) {
            this.carBatteryInstalled = (Boolean) savedConfig.get("contains_CAR_BATTERY_VOLTAGE");
        }

        if (savedConfig.containsKey("contains_LIVING_MEASURED_TEMPERATURE")) {
            this.insideTempSensorPresent = (Boolean) savedConfig.get("contains_LIVING_MEASURED_TEMPERATURE");
        }
        if (savedConfig.containsKey("contains_OUTSIDE_MEASURED_TEMPERATURE")) {
            this.outsideTempSensorPresent = (Boolean) savedConfig.get("contains_OUTSIDE_MEASURED_TEMPERATURE");
        }

        // Seeds the switch and light channels with 0 and the presence channels with the configured
        // flags, so getValue finds an entry before the first successful poll.
        lastValues.put(ValueConfigs.ValueId.MAINS_SUPPLY_VALUE, 0);
        lastValues.put(ValueConfigs.ValueId.ENGINE_RELAY_VALUE, 0);
        lastValues.put(ValueConfigs.ValueId.PANEL_VALUE, 0);
        lastValues.put(ValueConfigs.ValueId.WATER_PUMP_VALUE, 0);

        lastValues.put(ValueConfigs.ValueId.LIGHT_GROUP_1_BUTTON, 0);
        lastValues.put(ValueConfigs.ValueId.LIGHT_GROUP_2_BUTTON, 0);
        lastValues.put(ValueConfigs.ValueId.INTERNAL_LIGHT_VALUE, 0);
        lastValues.put(ValueConfigs.ValueId.EXTERNAL_LIGHT_VALUE, 0);

        lastValues.put(ValueConfigs.ValueId.LIVING_BATTERY_INSTALLED, this.livingBatteryInstalled ? 1 : 0);
        lastValues.put(ValueConfigs.ValueId.CAR_BATTERY_INSTALLED, this.carBatteryInstalled ? 1 : 0);

        lastValues.put(ValueConfigs.ValueId.INSIDE_TEMP_SENSOR_WORKING, this.insideTempSensorPresent ? 1 : 0);
        lastValues.put(ValueConfigs.ValueId.OUTSIDE_TEMP_SENSOR_WORKING, this.outsideTempSensorPresent ? 1 : 0);
    }

    @Override
    public boolean writeValue(ValueConfigs.ValueId valueId, Value<?> value) {
        validateValue(valueId, value);

        ConfigMap config = this.getConfig(valueId);
        int intVal;

        if (ValueConfigs.getValueType(config) == ValueConfigs.ValueType.CATEGORICAL) {
            intVal = categoryIndexOf(value.asString(), config);
        } else {
            intVal = value.asInteger();
        }

        // Writes the value to the device and returns whether the read-back matched. Categorical
        // values are sent as their category index.
        switch (valueId) {
            // Each setter builds its own command frame and ends in sendAndVerify, so this call
            // blocks for at least one second of waiting plus a full poll.
            case PANEL_VALUE -> { return this.setPanel(intVal); }
            case WATER_PUMP_VALUE -> { return this.setWaterPump(intVal); }
            case EXTERNAL_LIGHT_VALUE -> { return this.setLightOutput(intVal, 0, 1, valueId); }
            case INTERNAL_LIGHT_VALUE -> { return this.setInternalLight(intVal, valueId); }
            case LIGHT_GROUP_1_BUTTON -> { return this.setLightGroup1(intVal, valueId); }
            case LIGHT_GROUP_2_BUTTON -> { return this.setLightOutput(intVal, 6, 7, valueId); }
        }

        // Reached for every channel without a setter, including read-only ones such as
        // MAINS_SUPPLY_VALUE and the battery readings.
        throw new IllegalArgumentException(this.getDeviceType() + ": valueId: " + valueId + " not supported!");
    }

    /*
    * This method will throw an error if not connected!
    * */
    @SneakyThrows
    public int getDeviceVersion() {
        // Once a read has succeeded, the cached version is returned without touching the bus.
        if (cachedDeviceVersion != null) {
            return cachedDeviceVersion;
        }

        // The command byte goes at index 3 of the diagnostic request; getFirmwareVersion puts 0x20
        // in the same slot.
        byte[] requestData = buildDiagnosticRequest((byte) 0x00);
        byte[] dataReceived = null;
        // Communication errors are only logged here. dataReceived stays null, so the check below
        // turns any failure into a DeviceException, which SneakyThrows lets escape without a
        // throws clause.
        try {
            dataReceived = sendDiagnosticRequest(requestData);
        } catch (DeviceTimedoutException | RequestFailedException | MalformedMessageException e) {
            logger.debug("Error getting diagnostic response from Lorviren EBL. Error {}", e);
        } catch (UartCommunicatorBlockedException e) {
            logger.errorArgs("UART is blocked. Cannot get Lorviren device version.");
        } catch (Throwable e) {
            logger.error("Error caught getting diagnostic response from Lorviren EBL.", e);
        }

        if (dataReceived == null ||  !isVersionResponse(dataReceived)) {
            throw new DeviceException("Lorviren EBL is not connected!");
         }

        // isVersionResponse accepts only an 11-byte reply: 3 leading bytes, 7 matched bytes and 1
        // left over. Index 10 is that final unmatched byte, read as an unsigned number. For
        // example, 0x01 gives 1, which isConnected2 requires.
        cachedDeviceVersion = dataReceived[10] & 0xFF;
        return cachedDeviceVersion;
    }

    @SneakyThrows
    public String getFirmwareVersion() {
        // Unlike getDeviceVersion, a communication failure returns null, and only a reply with the
        // wrong header bytes throws. The result is not cached, so every call goes to the bus.
        byte[] prepareDiagnosticRequest = buildDiagnosticRequest((byte) 0x20);
        byte[] dataReceived;

        try {
            dataReceived = sendDiagnosticRequest(prepareDiagnosticRequest);
        } catch (DeviceTimedoutException | RequestFailedException | MalformedMessageException e) {
            logger.debug("Error getting diagnostic response from Lorviren electroblock.");
            return null;
        } catch (UartCommunicatorBlockedException e) {
            logger.errorArgs("UART is blocked. Cannot get Lorviren firmware version.");
            return null;
        } catch (Throwable e) {
            logger.error("Error caught getting diagnostic response from Lorviren EBL.", e);
            return null;
        }

        if (!isFirmwareResponse(dataReceived)) {
            throw new DeviceException("Lorviren EBL is not connected!");
        }

        // Bytes 6 to 8 are read unsigned and joined with dots; for example, 2, 10 and 3 give
        // 2.10.3.
        final int major = dataReceived[6] & 0xFF;
        final int minor = dataReceived[7] & 0xFF;
        final int patch = dataReceived[8] & 0xFF;

        return major + "." + minor + "." + patch;
    }

    @Override
    public Value<?> getValue(ValueConfigs.ValueId valueId) {

        this.checkValueId(valueId);

        // The error channel holds a String, empty when there is no fault, so it bypasses
        // readValue, whose switch has no case for it.
        if (valueId == ValueConfigs.ValueId.EBL_ERROR_VALUE) {
            return new Value<String>((String) this.lastValues.get(valueId));
        }

        Number value = this.readValue(valueId);
        ConfigMap config = this.getConfig(valueId);

        // Categorical channels are stored as numbers and mapped back to their category id here,
        // the reverse of categoryIndexOf in writeValue.
        if (ValueConfigs.getValueType(config) == ValueConfigs.ValueType.CATEGORICAL) {
            String categoryId = categoryIdAt(value.intValue(), config);
            return new Value<String>(categoryId);
        }

        return new Value<Number>(value);
    }

    @Override
    public Set<ValueConfigs.ValueId> getChannels() {
        return SUPPORTED_VALUE_IDS;
    }

    @Override
    public void initialize() {
        super.initialize();

        // Flush failures are rethrown unchecked, so they propagate out of initialize after
        // super.initialize has already run.
        try {
            this.deviceHandle.flush();
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean isConnected2() {
        // Makes up to three tries. A bad checksum or any thrown error moves on to the next try,
        // but a valid status reply ends the loop with the version check, so a version other than 1
        // returns false at once.
        for (int i = 0; i < 3; i++) {
            try {
                LinFrame linFrame = new LinFrame(linAddress, READ_STATUS_ID, 1250L);

                byte[] responseFrame = this.uartCommunicator.sendInfoFrame(linFrame);

                boolean valid = BitUtils.verifyChecksum(responseFrame, true);
                if (!valid) {
                    continue;
                }

                // getDeviceVersion throws when the diagnostic reply is missing or wrong; the catch
                // below absorbs that and it counts as a failed try.
                return this.getDeviceVersion() == 1;

            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    @Override
    protected void readValues() {
        // Runs before polling. Its flags feed only the log line below and setPanel, and they stay
        // null, counting as not connected, until the callback has run.
        requestConnectedDrivers();

        // The outer catch stops any unexpected error from leaving readValues, so the tank-level
        // schedule at the end still runs.
        try {

            try {

                // Read sensor values
                LinFrame linFrame = new LinFrame(this.linAddress, READ_STATUS_ID, 450L);

                byte[] data = this.uartCommunicator.sendInfoFrame(linFrame);
                
                // A bad checksum only counts a failure; the battery frame below is still
                // requested.
                if (!BitUtils.verifyChecksum(data, true)) {
                    pollFailures++;

                } else {
                    // Cleared only on a valid frame, so after a bad frame the previous fault keys
                    // stay until the next good one. The battery frame does not touch them.
                    this.shortCircuitErrors.clear();
                    pollFailures = 0;

                    // The local lastValues shadows the inherited field and collects integer
                    // channels for updateIntegers; values collects the rest for updateValues.
                    HashMap<ValueConfigs.ValueId, Integer> lastValues = new HashMap<>();
                    HashMap<ValueConfigs.ValueId, Value<?>> values = new HashMap<>();

                    if (this.insideTempSensorPresent) {
                        // Raw byte up to 240 means a connected sensor and 250 means a short
                        // circuit. Any other value above 240 means absent: it sets the working
                        // flag to 0 and reports neither a fault nor a temperature.
                        boolean insideTempSensorPresent = isSensorConnected(data[3]);
                        lastValues.put(ValueConfigs.ValueId.INSIDE_TEMP_SENSOR_WORKING, insideTempSensorPresent ? 1 : 0);
                        if (insideTempSensorPresent || (data[3] & 0xFF) == 250) {
                            boolean isShortCircuited = (data[3] & 0xFF) == 250;
                            // Called for both connected and shorted readings, so a fault that has
                            // cleared is reported with false as well.
                            reportSensorFault("lorvirenInsideTempSensorShortCircuit", ValueConfigs.ValueId.LIVING_MEASURED_TEMPERATURE, isShortCircuited);

                            if (!isShortCircuited) {
                                // Temperature is (raw - 80) / 2, with integer division truncating
                                // toward zero. For example, raw 130 gives 25, raw 60 gives -10 and
                                // raw 79 gives 0.
                                Integer tempCelsius = ((int) (data[3] & 0xFF) - 80) / 2;
                                values.put(ValueConfigs.ValueId.LIVING_MEASURED_TEMPERATURE, new Value<>(tempCelsius));
                            }
                        }
                    }

                    if (this.outsideTempSensorPresent) {
                        // Same decoding as the inside sensor, applied to byte 4.
                        boolean outsideTempSensorPresent = isSensorConnected(data[4]);
                        lastValues.put(ValueConfigs.ValueId.OUTSIDE_TEMP_SENSOR_WORKING, outsideTempSensorPresent ? 1 : 0);
                        if (outsideTempSensorPresent || (data[4] & 0xFF) == 250) {
                            boolean isShortCircuited = (data[4] & 0xFF) == 250;
                            reportSensorFault("lorvirenOutsideTempSensorShortCircuit", ValueConfigs.ValueId.OUTSIDE_MEASURED_TEMPERATURE, isShortCircuited);

                            if (!isShortCircuited) {
                                Integer tempCelsius = ((int) (data[4] & 0xFF) - 80) / 2;
                                values.put(ValueConfigs.ValueId.OUTSIDE_MEASURED_TEMPERATURE, new Value<>(tempCelsius));
                            }
                        }
                    }

                    // Tank levels come from bytes 5 and 6 and are capped at 100 by
                    // extractWaterLevel.
                    int freshWaterLevel = this.extractWaterLevel(data[5]);
                    values.put(ValueConfigs.ValueId.FRESH_WATER_LEVEL, new Value<>(freshWaterLevel));

                    int wasteWaterLevel = this.extractWaterLevel(data[6]);
                    values.put(ValueConfigs.ValueId.WASTE_WATER_LEVEL, new Value<>(wasteWaterLevel));

                    // Byte 9 packs the switch states: index 4 is the engine, 3 mains, 2 the pump,
                    // and indexes 1, 0 and 5 the panel.
                    int engineOn = BitUtils.isBitSet(data[9], 4) ? 1 : 0;
                    lastValues.put(ValueConfigs.ValueId.ENGINE_RELAY_VALUE, engineOn);

                    int mainsOn = BitUtils.isBitSet(data[9], 3) ? 1 : 0;
                    lastValues.put(ValueConfigs.ValueId.MAINS_SUPPLY_VALUE, mainsOn);

                    boolean waterPumpOn = BitUtils.isBitSet(data[9], 2);
                    lastValues.put(ValueConfigs.ValueId.WATER_PUMP_VALUE, waterPumpOn ? 1 : 0);

                    boolean bit7 = BitUtils.isBitSet(data[9], 1);
                    boolean bit8 = BitUtils.isBitSet(data[9], 0);
                    int panelStatus;

                    // Panel is 2 when index 1 is set and index 0 is clear. Otherwise bit8 is
                    // reused to hold index 5, which gives 1 when set and 0 when clear.
                    if (bit7 && !bit8) {
                        panelStatus = 2;
                    } else {
                        bit8 = BitUtils.isBitSet(data[9], 5);
                        panelStatus = bit8 ? 1 : 0;
                    }

                    // Byte 8 holds the lights. Light group 1 needs both indexes 2 and 1, group 2
                    // is index 3, and the external lights are index 0. Internal lights count as on
                    // only when both groups are on.
                    bit7 = BitUtils.isBitSet(data[8], 2);
                    bit8 = BitUtils.isBitSet(data[8], 1);

                    int currentLightGroup1 = bit7 && bit8 ? 1 : 0;

                    int currentLightGroup2 = BitUtils.isBitSet(data[8], 3) ? 1 : 0;

                    boolean lightsOn = currentLightGroup1 == 1 && currentLightGroup2 == 1;
                    boolean externalLightsOn = BitUtils.isBitSet(data[8], 0);

                    // Used only in the log line below.
                    boolean controlPanelConnected = this.lis112Connected != null && this.lis112Connected;
                    controlPanelConnected = controlPanelConnected || (this.lis104Connected != null && this.lis104Connected);

                    this.logger.errorArgs("EBL227: engine {}, fresh water {}, waste water {}, pump on {}, panel status {}, lis connected {}, light 1 {}, light 2 {}, internal lights {}, external lights {}",
                            engineOn, freshWaterLevel, wasteWaterLevel, waterPumpOn, panelStatus, controlPanelConnected, currentLightGroup1, currentLightGroup2, lightsOn, externalLightsOn);

                    // Lights or pump being on forces panel 2 whatever the decoded bits say, so
                    // PANEL_VALUE never reads 0 or 1 while either is on. sendAndVerify compares
                    // against this derived value.
                    if (lightsOn || waterPumpOn) {
                        lastValues.put(ValueConfigs.ValueId.PANEL_VALUE, 2);
                    } else {
                        lastValues.put(ValueConfigs.ValueId.PANEL_VALUE, panelStatus);
                    }

                    lastValues.put(ValueConfigs.ValueId.LIGHT_GROUP_1_BUTTON, currentLightGroup1);
                    lastValues.put(ValueConfigs.ValueId.LIGHT_GROUP_2_BUTTON, currentLightGroup2);
                    lastValues.put(ValueConfigs.ValueId.INTERNAL_LIGHT_VALUE, lightsOn ? 1 : 0);
                    lastValues.put(ValueConfigs.ValueId.EXTERNAL_LIGHT_VALUE, externalLightsOn ? 1 : 0);
                    
                    // Byte 10 fault bits: index 0 is the fresh tank, 1 the waste tank and 4
                    // battery over-temperature. The order of these reports, after the two
                    // temperature checks, decides which key comes first in shortCircuitErrors.
                    boolean value = BitUtils.isBitSet(data[10], 0);
                    reportSensorFault("lorvirenFreshWaterSensorDefect", ValueConfigs.ValueId.FRESH_WATER_LEVEL, value);
                    value = BitUtils.isBitSet(data[10], 1);
                    reportSensorFault("lorvirenWasteWaterSensorDefect", ValueConfigs.ValueId.WASTE_WATER_LEVEL, value);
                    value = BitUtils.isBitSet(data[10], 4);
                    reportSensorFault("lorvirenBatteryOverTemperature", ValueConfigs.ValueId.LIVING_BATTERY_SOC, value);

                    // Index 5 is only logged.
                    if (BitUtils.isBitSet(data[10], 5)) {
                        this.logger.debug("Battery watcher is turned ON.");
                    }

                    // Emit as single error value with empty string if no errors
                    if (shortCircuitErrors.isEmpty()) {
                        values.put(ValueConfigs.ValueId.EBL_ERROR_VALUE, new Value<>(""));
                    } else {
                        // Only the first recorded key is published, so the earliest fault reported
                        // in this frame wins. For example, an inside short plus a fresh-tank
                        // defect publishes lorvirenInsideTempSensorShortCircuit.
                        values.put(ValueConfigs.ValueId.EBL_ERROR_VALUE, new Value<>(shortCircuitErrors.get(0)));
                    }

                    // Both updates run only for a frame with a valid checksum.
                    this.updateIntegers(lastValues);
                    this.updateValues(values);
                }

                // Battery values
                linFrame = new LinFrame(this.linAddress, READ_CONFIG_ID, 450L);

                // The status and battery frames share one try, so a timeout or failed request on
                // the status frame skips this frame entirely.
                data = this.uartCommunicator.sendInfoFrame(linFrame);
                
                if (!BitUtils.verifyChecksum(data, true)) {
                    pollFailures++;

                } else {
                    // A good battery frame resets pollFailures even if the status frame just had a
                    // bad checksum.
                    pollFailures = 0;

                    HashMap<ValueConfigs.ValueId, Integer> lastValues = new HashMap<>();
                    HashMap<ValueConfigs.ValueId, Value<?>> values = new HashMap<>();

                    int value1 = data[5] & 0xFF;
                    int value2 = data[6] & 0xFF;
                    // The living battery counts as absent only when both bytes are 255. The car
                    // battery below uses the same rule.
                    livingBatteryInstalled = !(value2 == 255 && value1 == 255);
                    lastValues.put(ValueConfigs.ValueId.LIVING_BATTERY_INSTALLED, livingBatteryInstalled ? 1 : 0);

                    // Only process when the battery is considered installed
                    if (livingBatteryInstalled) {
                        // Calculate voltage
                        double voltage = (value1 | (value2 << 8)) * 0.01 - 327.67;

                        // Calculate SOC
                        if (Math.abs(lastLivingVoltage - voltage) > 0.025) {
                            // Voltage is the little-endian 16-bit word times 0.01 minus 327.67.
                            // For example, bytes 44 and 133 give 34092, which is 13.25 V. The
                            // voltage and SOC are published only when the change from the last
                            // published voltage is more than 0.025 V.
                            lastLivingVoltage = voltage;
                            values.put(ValueConfigs.ValueId.LIVING_BATTERY_VOLTAGE, new Value<>(voltage));

                            // SOC is derived from the voltage alone through BatteryMath, so it
                            // changes only together with the voltage.
                            final int soc = BatteryMath.voltageToPercent(lastLivingVoltage);
                            values.put(ValueConfigs.ValueId.LIVING_BATTERY_SOC, new Value<>(soc));
                        }

                        // Current (signed)
                        value1 = data[7] & 0xFF;
                        // Current uses the same scale and offset as voltage. If both bytes are
                        // 255, the reading is skipped and the last published current stays.
                        value2 = data[8] & 0xFF;

                        // Handle non-installed as 255 for amp sensor
                        if (value1 != 255 || value2 != 255) {
                            // Extract current
                            double current = ((value1 | (value2 << 8)) * 0.01) - 327.67;

                            // Only send if larger than 0.025 diff from previous sensor read
                            if (Math.abs(lastLivingCurrent - current) > 0.025) {
                                // Compared with the last published current, not the last raw one,
                                // so a slow drift is published once it has added up past 0.025.
                                lastLivingCurrent = current;
                                values.put(ValueConfigs.ValueId.LIVING_BATTERY_CURRENT, new Value<>(current));
                            }
                        }
                    }

                    // Car battery
                    value1 = data[9] & 0xFF;
                    // Bytes 9 and 10 hold the car battery voltage in the same encoding; there is
                    // no car current reading.
                    value2 = data[10] & 0xFF;
                    carBatteryInstalled = !(value1 == 255 && value2 == 255);
                    lastValues.put(ValueConfigs.ValueId.CAR_BATTERY_INSTALLED, carBatteryInstalled ? 1 : 0);

                    // Only process when the battery is considered installed
                    if (carBatteryInstalled) {
                        // Calculate voltage
                        double voltage = ((value2 << 8) | value1) * 0.01 - 327.67;

                        // Uses the same 0.025 V threshold and SOC derivation as the living
                        // battery.
                        if (Math.abs((lastCarVoltage - voltage)) > 0.025) {
                            lastCarVoltage = voltage;
                            values.put(ValueConfigs.ValueId.CAR_BATTERY_VOLTAGE, new Value<>(voltage));

                            // Return calculated SOC
                            final int soc = BatteryMath.voltageToPercent(lastCarVoltage);
                            values.put(ValueConfigs.ValueId.CAR_BATTERY_SOC, new Value<>(soc));
                        }
                    }

                    // The installed flags are pushed on every valid battery frame, even when no
                    // voltage changed.
                    this.updateIntegers(lastValues);
                    this.updateValues(values);
                }

            } catch (RequestFailedException | MalformedMessageException | DeviceTimedoutException e) {
                this.logger.warn("Error polling values from Lorviren EBL.", e.getMessage());

                // A request error in either frame lands here. From the fifth failure without a
                // good frame in between, every further failure makes handleRepeatedFailures zero
                // the switch states again.
                ++pollFailures;
                this.handleRepeatedFailures(pollFailures);
            } catch (UartCommunicatorBlockedException e) {
                // A blocked UART is only logged and does not count as a poll failure.
                this.logger.errorArgs("Error communicating with Lorviren EBL, because UART is blocked.");
            }
        } catch (Throwable e) {
            this.logger.warn("Error while polling Lorviren EBL values.", e.getMessage());
        }

        // Request water tank sensor read every 100th poll cycle
        if (pollCount % 100 == 0) {
            this.sendTankLevelUpdate();
        }
        // pollCount is checked before it is incremented, so the very first poll sends the
        // tank-level request.
        pollCount++;
    }

    @Override
    public ConfigMap getDeviceConfig() {
        ConfigMap deviceConfig = new ConfigMap();
        // The contains_ keys below are added only as false, using the same key form the
        // constructor reads back.
        deviceConfig.put("lin", BusType.toNumber(this.linAddress));

        // Each of the first two loops stops after the first attempt that does not throw; only a
        // thrown error leads to another attempt.
        for (int i = 0; i < 3; i++) {
            try {
                LinFrame linFrame = new LinFrame(this.linAddress, READ_STATUS_ID, 1250L);

                byte[] data = this.uartCommunicator.sendInfoFrame(linFrame);

                if (BitUtils.verifyChecksum(data, true)) {
                    // Uses the same 240 limit as readValues, so a shorted sensor reading 250 is
                    // also recorded as absent.
                    if (!isSensorConnected(data[3])) {
                        deviceConfig.put("contains_" + ValueConfigs.ValueId.LIVING_MEASURED_TEMPERATURE, false);
                    }

                    if (!isSensorConnected(data[4])) {
                        deviceConfig.put("contains_" + ValueConfigs.ValueId.OUTSIDE_MEASURED_TEMPERATURE, false);
                    }
                }

                break;
            } catch (Throwable e) {
                logger.error("Error extracting device config from Lorviren EBL.", e);
            }
        }

        for (int i = 0; i < 3; i++) {
            try {
                LinFrame linFrame = new LinFrame(this.linAddress, READ_CONFIG_ID, 1250L);

                byte[] data = this.uartCommunicator.sendInfoFrame(linFrame);

                if (BitUtils.verifyChecksum(data, true)) {
                    // Here the car battery counts as absent only when both bytes are 255, as in
                    // readValues.
                    if (!isLivingBatteryPresent(data)) {
                        // An absent living battery drops the voltage and SOC keys; no key is
                        // written for the current.
                        deviceConfig.put("contains_" + ValueConfigs.ValueId.LIVING_BATTERY_VOLTAGE, false);
                        deviceConfig.put("contains_" + ValueConfigs.ValueId.LIVING_BATTERY_SOC, false);
                    }

                    if (!isCarBatteryPresent(data)) {
                        deviceConfig.put("contains_" + ValueConfigs.ValueId.CAR_BATTERY_VOLTAGE, false);
                        deviceConfig.put("contains_" + ValueConfigs.ValueId.CAR_BATTERY_SOC, false);
                    }
                }

                break;
            } catch (Throwable e) {
                logger.error("Error extracting device config from Lorviren EBL.", e);
            }
        }

        // getDeviceVersion throws through SneakyThrows when the reply is wrong, so each failure is
        // caught here and tried again. Once the version is cached, the first try succeeds.
        for (int i = 0; i < 3; i++) {
            try {
                int deviceVersion = this.getDeviceVersion();
                deviceConfig.put("deviceVersion", deviceVersion);
                break;
            } catch (Throwable e) {
                logger.trace("Error extracting Lorviren EBL version.");
            }
        }

        // A null result, which means a communication error, ends the loop without a retry; only a
        // thrown exception leads to another try.
        for (int i = 0; i < 3; i++) {
            try {
                String firmwareVersion = this.getFirmwareVersion();
                if (firmwareVersion != null) {
                    deviceConfig.put("firmwareVersion", firmwareVersion);
                }
                break;
            } catch (Throwable e) {
                logger.trace("Error extracting Lorviren EBL firmware version.");
            }
        }

        return deviceConfig;
    }

    /* -------------------------- Diagnostic helpers -------------------------- */

    private boolean isVersionResponse(byte[] data) {
        // A valid version reply has exactly 11 bytes. The 7 bytes from index 3 must equal this
        // pattern, and the last byte, left out of the match, is what getDeviceVersion reads as the
        // version.
        byte[] prepareDiagnosticRequest = new byte[]{(byte) 0x06, (byte) 0x06, (byte) 0xF2, (byte) 0x19, (byte) 0x05, (byte) 0x06, (byte) 0x1A};
        byte[] sliced = Arrays.copyOfRange(data, 3, data.length - 1);
        return Arrays.equals(prepareDiagnosticRequest, sliced);
    }

    private boolean isFirmwareResponse(byte[] data) {
        // Only indexes 4 and 5 are compared; getFirmwareVersion then reads indexes 6 to 8.
        return data[4] == (byte) 0x06 && data[5] == (byte) 0xF2;
    }

    private byte[] buildDiagnosticRequest(byte command) {
        // Eight bytes with the command at index 3; this code uses only 0x00 and 0x20.
        return new byte[]{(byte) 0x06, (byte) 0x06, (byte) 0xB2, command, (byte) 0x19, (byte) 0x05, (byte) 0x06, (byte) 0x1A};
    }

    private byte[] sendDiagnosticRequest(byte[] requestData) throws DeviceTimedoutException, MalformedMessageException, RequestFailedException, UartCommunicatorBlockedException {
        // The request goes out as a control frame on id 0x3C. After a 100 ms pause, the reply is
        // fetched with an info frame on id 0x3D, so the two must stay in this order.
        LinFrame linFrame = new LinFrame(this.linAddress, (byte) 0x3C, requestData, 1250L);
        this.uartCommunicator.sendControlFrame(linFrame);

        try {
            Thread.sleep(100L);
        } catch (Exception ignored) {
        }

        linFrame = new LinFrame(this.linAddress, (byte) 0x3D, 1250L);
        return this.uartCommunicator.sendInfoFrame(linFrame);
    }

    /* -------------------------- Validation/fault helpers -------------------------- */

    private boolean isLivingBatteryPresent(byte[] data) {
        int i = data[5] & 0xFF;
        int j = data[6] & 0xFF;
        // Absent only when both voltage bytes are 255, the same rule readValues applies. For
        // example, 255 and 0 still count as present.
        return i != 255 || j != 255;
    }

    private boolean isCarBatteryPresent(byte[] data) {
        int i = data[9] & 0xFF;
        int j = data[10] & 0xFF;
        // Same rule as the living battery, applied to bytes 9 and 10.
        return i != 255 || j != 255;
    }

    private boolean isSensorConnected(byte data) {
       // An unsigned value up to 240 counts as connected. Values from 241 to 255, including the
       // short-circuit value 250, do not.
       return (data & 0xFF) <= 240;
    }

    private void handleRepeatedFailures(int pollFailures) {
        // From the fifth failure on, the switch and light channels are forced to 0, so readers see
        // off instead of the last known on state. Temperature-working flags are zeroed only for
        // sensors configured as present. Measured values and battery readings keep their previous
        // values.
        if (pollFailures >= 5) {
            HashMap<ValueConfigs.ValueId, Integer> lastValues = new HashMap<>();

            lastValues.put(ValueConfigs.ValueId.PANEL_VALUE, 0);
            lastValues.put(ValueConfigs.ValueId.MAINS_SUPPLY_VALUE, 0);
            lastValues.put(ValueConfigs.ValueId.WATER_PUMP_VALUE, 0);
            lastValues.put(ValueConfigs.ValueId.ENGINE_RELAY_VALUE, 0);
            lastValues.put(ValueConfigs.ValueId.LIGHT_GROUP_1_BUTTON, 0);
            lastValues.put(ValueConfigs.ValueId.LIGHT_GROUP_2_BUTTON, 0);
            lastValues.put(ValueConfigs.ValueId.INTERNAL_LIGHT_VALUE, 0);
            lastValues.put(ValueConfigs.ValueId.EXTERNAL_LIGHT_VALUE, 0);

            if (this.insideTempSensorPresent) {
                lastValues.put(ValueConfigs.ValueId.INSIDE_TEMP_SENSOR_WORKING, 0);
            }
            if (this.outsideTempSensorPresent) {
                lastValues.put(ValueConfigs.ValueId.OUTSIDE_TEMP_SENSOR_WORKING, 0);
            }

            this.updateIntegers(lastValues);
        }
    }

    private void requestConnectedDrivers() {
        // Asks again on every poll until a successful reply sets both flags; after that the
        // request is not sent again.
        if (lis112Connected == null || lis104Connected == null) {
            this.notifyStateChanged(new ResetRequest(), new Callback<Response>() {
                @Override
                public void onSuccess(Response response) {
                    // The reply is cast to SensorArrayResponse. Each list entry is cast to a
                    // ConfigMap that should hold a driver name and a config map.
                    ConfigList drivers = ((SensorArrayResponse) response).getSensors();

                    logger.debug("Received connected drivers response: {}", drivers);

                    boolean connectedLis112 = false;
                    boolean connectedLis104 = false;
                    
                    for (int i = 0; i < drivers.size(); i++) {
                        ConfigMap driver = (ConfigMap) drivers.get(i);
                        try {
                            // Entries missing either key are skipped, and errors inside one entry
                            // are caught so the remaining entries are still checked.
                            if (!driver.containsKey("driver") || !driver.containsKey("config")) continue;

                            String driverId = (String) driver.get("driver");
                            ConfigMap driverConfig = (ConfigMap) driver.get("config");

                            // Check for LIS112
                            if (ValueConfigs.DeviceType.LORVIREN_LIGHT_SYSTEM_LIS_112.toString().equals(driverId) 
                                    && driverConfig.containsKey("lin") 
                                    && driverConfig.get("lin") instanceof Number) {
                                // A keypad counts as connected only when its driver's lin number
                                // is 2. If the list holds the same driver more than once, the last
                                // matching entry decides.
                                connectedLis112 = ((Number) driverConfig.get("lin")).intValue() == 2;
                            }

                            // Check for LIS104
                            if (ValueConfigs.DeviceType.LORVIREN_LIGHT_SYSTEM_LIS_104.toString().equals(driverId) 
                                    && driverConfig.containsKey("lin") 
                                    && driverConfig.get("lin") instanceof Number) {
                                connectedLis104 = ((Number) driverConfig.get("lin")).intValue() == 2;
                            }
                        } catch (Exception e) {
                            logger.trace("Error checking whether LIS is connected to LIN2.");
                        }
                    }
                    
                    // Both flags are set together, which stops further requests. onError leaves
                    // them null, so the next poll asks again.
                    lis112Connected = connectedLis112;
                    lis104Connected = connectedLis104;

                    logger.debug("LIS112 connected? {}, LIS104 connected? {}", lis112Connected, lis104Connected);
                }

                @Override
                public void onError(Throwable reason) {
                    logger.error("Error fetching connected drivers.", reason);
                }
            });
        }
    }


    private void reportSensorFault(String key, ValueConfigs.ValueId valueId, boolean isShortCircuited) {
        // reportError receives the fault state whether it is true or false. The key is recorded
        // for EBL_ERROR_VALUE only when it is true.
        if (this.deviceHandle != null) {
            this.reportError(key, null, valueId, isShortCircuited, this.deviceHandle);
        }

        if (isShortCircuited) {
            shortCircuitErrors.add(key);
        }
    }

    /* -------------------------- Low level operations -------------------------- */

    private void sendTankLevelUpdate() {
        try {
            LinFrame linFrame;
            // Starts from the blank command template and sets index 4 of byte 6. No read-back
            // follows, and errors are only logged.
            byte[] data = buildRequestFrame();

            data[6] = BitUtils.setBit(data[6], 4);
            linFrame = new LinFrame(this.linAddress, WRITE_STATUS_ID, data);
            this.uartCommunicator.sendControlFrame(linFrame);
        } catch (Throwable e) {
            this.logger.error("Error sending request for updating water tank level.", e);
        }
    }

    private byte[] buildRequestFrame() {
        // Bytes 0 to 3 and byte 7 are 0xFF, and bytes 4 to 6 are 0. Callers change only bytes 5
        // and 6, and each call returns a fresh array, so no command inherits bits from an earlier
        // one.
        return new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0xFF};
    }

    private boolean sendAndVerify(ValueConfigs.ValueId valueId, int intVal, byte[] data) {
        this.logger.debug("setting {} to `{}`", valueId, intVal);

        // Makes up to three attempts. Each sends the frame, waits 1 s and runs a full readValues
        // poll before comparing; a mismatch waits another 2 s. The worst case is about 9 s plus
        // poll time, and the poll can also send the tank-level request.
        for (int i = 0; i < 3; i++) {
            try {
                LinFrame linFrame = new LinFrame(this.linAddress, WRITE_STATUS_ID, data);

                this.uartCommunicator.sendControlFrame(linFrame);

                Thread.sleep(1000);

                readValues();

                // The read-back uses lastValues as updated by readValues. For PANEL_VALUE this is
                // the derived value, so a request for 0 or 1 matches only when lights and pump
                // read off.
                int value = ConditionParser.getIntOrZero(valueId, this.lastValues);
                if (value == intVal) {
                    this.logger.debug("successfully set {} to {}", valueId, intVal);
                    return true;
                }

                Thread.sleep(2000);
            } catch (Throwable e) {
                // Any exception, including an interrupted sleep, is logged and the next attempt
                // runs.
                this.logger.warn("Error setting new {} value in retry {}", this.getDeviceType(), i, e);
            }
        }

        this.logger.info("failed to set value of {}", valueId);
        return false;
    }

    // Writes a two-bit command: 0 sets the first bit and clears the second, any other value does the reverse
    private byte encodeBits(int value, byte data, int firstBit, int secondBit) {
        if (value == 0) {
            // Only the two named bits change and all other bits of data are kept, so several pairs
            // can be chained on the same byte.
            return BitUtils.clearBit(BitUtils.setBit(data, firstBit), secondBit);
        }
        return BitUtils.setBit(BitUtils.clearBit(data, firstBit), secondBit);
    }

    /* -------------------------- Controls -------------------------- */

    private boolean setInternalLight(int intVal, ValueConfigs.ValueId valueId) {
        // Drives all three light pairs of byte 5, the ones setLightGroup1 and group 2 use, so both
        // groups switch together. It also writes 1 to pairs 6-7 and 0-1 of byte 6, as the other
        // light setters and setWaterPump do.
        byte[] data = buildRequestFrame();

        data[5] = encodeBits(intVal, data[5], 2, 3);
        data[5] = encodeBits(intVal, data[5], 4, 5);
        data[5] = encodeBits(intVal, data[5], 6, 7);
        data[6] = encodeBits(1, data[6], 6, 7);
        data[6] = encodeBits(1, data[6], 0, 1);

        return sendAndVerify(valueId, intVal, data);
    }

    private boolean setLightGroup1(int intVal, ValueConfigs.ValueId valueId) {
        // Pairs 2-3 and 4-5 of byte 5 carry light group 1; pair 6-7 is left at 0.
        byte[] data = buildRequestFrame();

        data[5] = encodeBits(intVal, data[5], 2, 3);
        data[5] = encodeBits(intVal, data[5], 4, 5);
        data[6] = encodeBits(1, data[6], 6, 7);
        data[6] = encodeBits(1, data[6], 0, 1);

        return sendAndVerify(valueId, intVal, data);
    }

    private boolean setLightOutput(int intVal, int i, int j, ValueConfigs.ValueId valueId) {
        // i and j pick the pair in byte 5: writeValue passes 0 and 1 for the external lights and 6
        // and 7 for light group 2.
        byte[] data = buildRequestFrame();

        data[5] = encodeBits(intVal, data[5], i, j);
        data[6] = encodeBits(1, data[6], 6, 7);
        data[6] = encodeBits(1, data[6], 0, 1);

        return sendAndVerify(valueId, intVal, data);
    }

    private boolean setPanel(int intVal) {
        byte[] data = buildRequestFrame();

        // Unknown (null) keypad flags count as not connected, so before the driver list arrives,
        // mode 2 writes only byte 6.
        boolean keypad01 = this.lis112Connected != null && this.lis112Connected;
        boolean keypad02 = this.lis104Connected != null && this.lis104Connected;

        // Mode 2 turns on the byte 5 light pairs only when LIS112 is connected, and writes 0 to
        // pair 0-1 when either keypad is connected. Mode 1 writes 0 to the byte 5 light pairs and
        // to pump pair 2-3 of byte 6, keeping pair 6-7 at 1. Any other value writes 0 to every
        // pair.
        if (intVal == 2) {
            if (keypad01) {
                data[5] = encodeBits(1, data[5], 2, 3);
                data[5] = encodeBits(1, data[5], 4, 5);
                data[5] = encodeBits(1, data[5], 6, 7);
            }
            if (keypad01 || keypad02) {
                data[5] = encodeBits(0, data[5], 0, 1);
            }
            data[6] = encodeBits(1, data[6], 6, 7);
            data[6] = encodeBits(1, data[6], 0, 1);

        } else if (intVal == 1) {
            if (keypad01 || keypad02) {
                data[5] = encodeBits(0, data[5], 0, 1);
            }
            data[5] = encodeBits(0, data[5], 2, 3);
            data[5] = encodeBits(0, data[5], 4, 5);
            data[5] = encodeBits(0, data[5], 6, 7);
            data[6] = encodeBits(0, data[6], 2, 3);
            data[6] = encodeBits(1, data[6], 6, 7);
            data[6] = encodeBits(0, data[6], 0, 1);
        } else {
            data[5] = encodeBits(0, data[5], 2, 3);
            data[5] = encodeBits(0, data[5], 4, 5);
            data[5] = encodeBits(0, data[5], 6, 7);
            data[5] = encodeBits(0, data[5], 0, 1);
            data[6] = encodeBits(0, data[6], 2, 3);
            data[6] = encodeBits(0, data[6], 6, 7);
            data[6] = encodeBits(0, data[6], 0, 1);
        }

        return sendAndVerify(ValueConfigs.ValueId.PANEL_VALUE, intVal, data);
    }

    private boolean setWaterPump(int intVal) {
        byte[] data = buildRequestFrame();

        // The pump uses pair 2-3 of byte 6; readValues reports the pump from index 2 of status
        // byte 9.
        data[6] = encodeBits(intVal, data[6], 2, 3);
        data[6] = encodeBits(1, data[6], 6, 7);
        data[6] = encodeBits(1, data[6], 0, 1);

        return sendAndVerify(ValueConfigs.ValueId.WATER_PUMP_VALUE, intVal, data);
    }

    private int extractWaterLevel(byte data) {
        int waterLevel = BitUtils.extractBits(data, 0, 7);
        // Values of 100 or more are capped at 100 and logged; lower values pass through unchanged.
        if (waterLevel >= 100) {
            this.logger.debug("Water level is above 100%! Level value extracted {}, corrected to 100.", waterLevel);
            waterLevel = 100;
        }
        return waterLevel;
    }

    private Number readValue(ValueConfigs.ValueId valueId) {
        // Each cast must match how the value was stored. Voltages and current are published as
        // doubles in readValues, and the other channels as integers. Any channel not listed
        // throws.
        switch (valueId) {
            case MAINS_SUPPLY_VALUE:
            case ENGINE_RELAY_VALUE:
            case WATER_PUMP_VALUE:
            case PANEL_VALUE:
            case LIGHT_GROUP_1_BUTTON:
            case LIGHT_GROUP_2_BUTTON:
            case INTERNAL_LIGHT_VALUE:
            case EXTERNAL_LIGHT_VALUE:
                return (Integer) this.lastValues.get(valueId);

            case FRESH_WATER_LEVEL:
            case WASTE_WATER_LEVEL:
                return (Integer) this.lastValues.get(valueId);

            case LIVING_BATTERY_VOLTAGE:
            case LIVING_BATTERY_CURRENT:
            case CAR_BATTERY_VOLTAGE:
                return (Double) this.lastValues.get(valueId);

            case LIVING_BATTERY_SOC:
            case LIVING_BATTERY_INSTALLED:
            case CAR_BATTERY_SOC:
            case CAR_BATTERY_INSTALLED:
                return (Integer) this.lastValues.get(valueId);

            case INSIDE_TEMP_SENSOR_WORKING:
            case OUTSIDE_TEMP_SENSOR_WORKING:
            case LIVING_MEASURED_TEMPERATURE:
            case OUTSIDE_MEASURED_TEMPERATURE:
                return (Integer) this.lastValues.get(valueId);

            default:
                throw new IllegalArgumentException(this.getDeviceType() + ": valueId: " + valueId + " not supported!");
        }
    }
}
