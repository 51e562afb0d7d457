/*
 * Polls a device on a LIN port and drives its switches. readValues sends an info frame with id
 * 0x10, checks its checksum and decodes the reply into battery, tank, temperature and switch
 * values. The parse helpers stage their results in pendingValues, and readValues then pushes those
 * values and a map of switch integers into the base class store. writeValue turns a request into a
 * 9-byte control frame with id 0x0F and a function code, and most switches first need the panel
 * status to read 2, which ensurePanelStatus and sendPanelStatusControl arrange. Five failed polls
 * in a row clear the switch values, send a toggle frame twice and poll again, while
 * lis112Connected and lis104Connected are filled once from an asynchronous driver list and shape
 * how the panel is switched on.
 */
package app.device2;

import app.callback2.Callback;
import app.config.ValueConfigs;
import app.device4.AbstractDevice;
import app.device4.BusType;
import app.devicestore.DeviceStoreFactory;
import app.message.Response;
import app.messages2.ResetRequest;
import app.protocol.LinFrame;

import codec.BatteryMath;
import codec.BitUtils;
import codec.RetryPolicy;

import com.misarex.lib.mach.devices.error.DeviceTimedoutException;
import com.misarex.lib.mach.devices.error.MalformedMessageException;
import com.misarex.lib.mach.devices.error.RequestFailedException;
import com.misarex.lib.mach.devices.error.UartCommunicatorBlockedException;

import config.ConfigList;
import config.ConfigMap;

import logging3.LoggerFactory;

import messages.SensorArrayResponse;

import transport.UartCommunicator;

import value.Value;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import static app.config.ValueConfigs.ValueId.*;
import static app.config.ValueConfigs.ValueType.CATEGORICAL;

public class NordeEblDriver extends AbstractValueDevice {

    /**
     * getChannels returns this unmodifiable set of every id the device reports, so callers cannot
     * change it.
     */
    private static final Set<ValueConfigs.ValueId> supportedValueIds = Collections.unmodifiableSet(
            new HashSet<ValueConfigs.ValueId>(Arrays.asList(
                    PANEL_VALUE,
                    MAINS_SUPPLY_VALUE,
                    ENGINE_RELAY_VALUE,
                    FRESH_WATER_LEVEL,
                    WASTE_WATER_LEVEL,
                    INTERNAL_LIGHT_VALUE,
                    EXTERNAL_LIGHT_VALUE,
                    WATER_PUMP_VALUE,
                    AUX_VALUE,
                    LOAD_VALUE,
                    LIVING_BATTERY_CURRENT,
                    LIVING_BATTERY_VOLTAGE,
                    LIVING_BATTERY_SOC,
                    CAR_BATTERY_SOC,
                    CAR_BATTERY_VOLTAGE,
                    LIVING_MEASURED_TEMPERATURE,
                    OUTSIDE_MEASURED_TEMPERATURE,
                    INSIDE_TEMP_SENSOR_WORKING,
                    OUTSIDE_TEMP_SENSOR_WORKING,
                    EBL_ERROR_VALUE
            )));

    /**
     * The toggle payload that toggleNe350 sends with id 0x0F. Its first byte 0x04 is the same
     * function code that sendAuxControl uses.
     */
    private final byte[] toggleFrame = new byte[]{0x04, 0, 0, 0, 0, 0, 0, 0};
    private final byte[] secondFrame = new byte[]{0x05, 0, 0, 0, 0, 0, 0, 0};
    private final byte[] thirdFrame = new byte[]{0x06, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Filled by the parse helpers during one poll and flushed and cleared at the end of a good
     * poll. Entries staged by a poll that throws part way stay here until the next good poll
     * flushes them.
     */
    private HashMap<ValueConfigs.ValueId, Value<?>> pendingValues = new HashMap<ValueConfigs.ValueId, Value<?>>();
    private final UartCommunicator communicator;
    private final BusType port;
    /**
     * Both default to true, so temperatures are decoded unless the saved config records a sensor
     * as absent. getDeviceConfig is what writes that record.
     */
    private boolean insideTempSensorPresent = true, outsideTempSensorPresent = true;

    /**
     * Counts failed polls in a row. A good poll resets it to 0, and so does the toggle in
     * handleUnresponsive. A blocked UART does not count.
     */
    private int failedPollCount = 0;
    /**
     * Holds the last current that was staged. A new reading is staged only when it differs from
     * this by at least 0.02: starting from 0, a first reading of 0.01 is dropped and 0.05 is kept.
     */
    private double lastCurrent = 0;
    /**
     * Set by parseTankSensorMode, which runs only on tank bytes with bit 7 clear. It decides
     * whether a tank byte with bit 7 set is read as a capacitive fresh level.
     */
    private boolean tankSensorCapacitive = false;
    /**
     * Null means the driver list has not arrived yet. readValues and sendPanelStatusControl treat
     * null as false, and requestConnectedDrivers keeps asking while either flag is null.
     */
    private Boolean lis112Connected = null;
    private Boolean lis104Connected = null;

    /**
     * Saved "contains_..." flags override the default sensor presence, and a saved value that is
     * not a Boolean fails the cast. The seeded entries let getValue answer for these ids before
     * the first good poll.
     */
    public NordeEblDriver(UartCommunicator communicator, BusType port, ConfigMap savedConfig, ConfigMap config, DeviceStoreFactory storeFactory, LoggerFactory logFactory, Long pollInterval) {
        super(communicator, port, ValueConfigs.DeviceType.NORDELETTRONICA_NE350_ELECTROBLOCK, config, storeFactory, logFactory);
        setPollInterval(pollInterval);

        if (savedConfig.containsKey("contains_LIVING_MEASURED_TEMPERATURE")) {
            this.insideTempSensorPresent = (Boolean) savedConfig.get("contains_LIVING_MEASURED_TEMPERATURE");
        }
        if (savedConfig.containsKey("contains_OUTSIDE_MEASURED_TEMPERATURE")) {
            this.outsideTempSensorPresent = (Boolean) savedConfig.get("contains_OUTSIDE_MEASURED_TEMPERATURE");
        }

        lastValues.put(INSIDE_TEMP_SENSOR_WORKING, insideTempSensorPresent ? 1 : 0);
        lastValues.put(OUTSIDE_TEMP_SENSOR_WORKING, outsideTempSensorPresent ? 1 : 0);
        lastValues.put(LOAD_VALUE, 0);
        lastValues.put(EBL_ERROR_VALUE, "");

        this.communicator = communicator;
        this.port = port;
    }

    /**
     * Bits of the status byte: 0 internal light, 1 external light, 2 pump, 3 aux, 4 load, 5 panel,
     * 6 engine relay, 7 mains supply. The result is 0 when the panel is off, 1 when it is on with
     * light, pump and load all off, and 2 otherwise: 0x20 gives 1, 0x21 gives 2, and 0x11 gives 0.
     */
    public static int decodePanelStatus(byte bye) {
        if (BitUtils.isBitSet(bye, 5)) {
            if (decodeInternalLight(bye) == 0 && decodeWaterPump(bye) == 0 && decodeLoad(bye) == 0) {
                // internal light, water pump and load are all off
                return 1;
            } else {
                return 2;
            }
        }
        // bit 5 clear
        return 0;
    }

    public static int decodeWaterPump(byte bye) {
        return BitUtils.isBitSet(bye, 2) ? 1 : 0;
    }

    /**
     * Runs at the start of every poll until both flags are set. The request goes out through
     * notifyStateChanged, and the flags change only inside the callback. After an error the flags
     * stay null, so the next poll asks again.
     */
    private void requestConnectedDrivers() {
        if(lis112Connected == null || lis104Connected == null) {
            notifyStateChanged(new ResetRequest(), new Callback<Response>() {
                @Override
                public void onSuccess(Response response) {
                    ConfigList driverConfigs = ((SensorArrayResponse) response).getSensors();
                    logger.debug("Received connected drivers response: {}", driverConfigs);

                    boolean lis112FoundOnLin2 = false;
                    boolean lis104FoundOnLin2 = false;
                    for(int i = 0; i < driverConfigs.size(); i++) {
                        ConfigMap driverConfig = (ConfigMap) driverConfigs.get(i);
                        // A cast failure inside one entry is logged and the loop moves on to the
                        // next entry.
                        try {
                            if (driverConfig.containsKey("driver") && driverConfig.containsKey("config")) {
                                String driverId = (String) driverConfig.get("driver");
                                ConfigMap driverSettings = (ConfigMap) driverConfig.get("config");

                                // the last matching entry decides whether the LIS is on LIN2
                                if (ValueConfigs.DeviceType.LORVIREN_LIGHT_SYSTEM_LIS_112.toString().equals(driverId)
                                        && driverSettings.containsKey("lin") && driverSettings.get("lin") instanceof Number) {
                                    lis112FoundOnLin2 = ((Number) driverSettings.get("lin")).intValue() == 2;
                                }
                                if (ValueConfigs.DeviceType.LORVIREN_LIGHT_SYSTEM_LIS_104.toString().equals(driverId)
                                        && driverSettings.containsKey("lin") && driverSettings.get("lin") instanceof Number) {
                                    lis104FoundOnLin2 = ((Number) driverSettings.get("lin")).intValue() == 2;
                                }
                            }
                        } catch (Exception ex) {
                            logger.errorArgs("Error checking whether LIS is connected to LIN2.");
                        }
                    }
                    // The flags are written only after the whole list is read. A driver that is
                    // missing gives false, not null, so no further request is sent.
                    lis112Connected = lis112FoundOnLin2;
                    lis104Connected = lis104FoundOnLin2;
                    logger.debug("LIS112 connected? {}, LIS104 connected? {}", lis112Connected, lis104Connected);
                }

                @Override
                public void onError(Throwable t) {
                    logger.error("Error fetching connected driver configs.", t);
                }
            });
        }
    }

    /**
     * Each of these getters casts an entry of lastValues to Integer and returns null while that
     * entry was never stored, as with the temperatures before the first good poll.
     */
    private Integer getInsideTempSensorWorking() {
        return (Integer) lastValues.get(INSIDE_TEMP_SENSOR_WORKING);
    }

    private Integer getLivingMeasuredTemperature() {
        return (Integer) lastValues.get(LIVING_MEASURED_TEMPERATURE);
    }

    private Integer getLoadValue() {
        return (Integer) lastValues.get(LOAD_VALUE);
    }

    private Integer getOutsideMeasuredTemperature() {
        return (Integer) lastValues.get(OUTSIDE_MEASURED_TEMPERATURE);
    }

    private Integer getOutsideTempSensorWorking() {
        return (Integer) lastValues.get(OUTSIDE_TEMP_SENSOR_WORKING);
    }

    private void reportEngineAndMainsOn(byte statusByte) {
        // The setting is true only when bits 7 and 6 are both set; for example, 0xC0 gives true
        // and 0x80 gives false.
        registerSetting("nordeBothEngineAndMainsOn", null, null, decodeMainsSupply(statusByte) == 1 && decodeEngineRelay(statusByte) == 1);
    }

    private void handleUnresponsive(int failedCount) {
        // Acts on the fifth failure in a row. The count is reset before readValues is called
        // again, so a failed re-poll raises it only to 1 and cannot trigger another toggle at
        // once. The temperature-working flags are cleared only for sensors that are present.
        if (failedCount >= 5) {
            HashMap<ValueConfigs.ValueId, Integer> clearMap = new HashMap<ValueConfigs.ValueId, Integer>();
            if (insideTempSensorPresent) clearMap.put(INSIDE_TEMP_SENSOR_WORKING, 0);
            if (outsideTempSensorPresent) clearMap.put(OUTSIDE_TEMP_SENSOR_WORKING, 0);
            clearMap.put(PANEL_VALUE, 0);
            clearMap.put(INTERNAL_LIGHT_VALUE, 0);
            clearMap.put(EXTERNAL_LIGHT_VALUE, 0);
            clearMap.put(WATER_PUMP_VALUE, 0);
            clearMap.put(ENGINE_RELAY_VALUE, 0);
            clearMap.put(MAINS_SUPPLY_VALUE, 0);
            clearMap.put(AUX_VALUE, 0);
            clearMap.put(LOAD_VALUE, 0);
            updateIntegers(clearMap);
            logger.info("NE350 unresponsive. Toggling now.");
            toggleNe350();
            failedPollCount = 0;
            logger.info("executing doPolling() after toggling NE350.");
            readValues();
            logger.info("restoring restorePreviousState() called.");
        }
    }

    private void parseCapacitiveFreshWater(byte wtr) {
        // Bit 7 set marks a valid capacitive reading, and the level taken from the low bits is
        // clamped to 0..100. Without bit 7 nothing is staged, and the previous fresh level stays.
        if (BitUtils.isBitSet(wtr, 7)) {
            int checkedWithinRange = RetryPolicy.clampInt(BitUtils.extractBits(wtr, 0, 6), 0, 100);
            pendingValues.put(FRESH_WATER_LEVEL, new Value<Integer>(checkedWithinRange));
        } else {
            logger.warn("Error extracting NE350 water level sensor value. It seems like we have capacitive sensor connected, but MSB in byte value is 0.");
        }
    }

    private void toggleNe350() {
        LinFrame toggleFrame = new LinFrame(port, (byte) 0x0F, this.toggleFrame, 1350L);
        // Both sends are attempted 500 ms apart, and their results are only logged. Every listed
        // exception is logged and then swallowed.
        try {
            logger.info("Approach used for toggling: AUX");
            boolean toggled1 = communicator.sendCommandFrame(toggleFrame);
            Thread.sleep(500);
            boolean toggled2 = communicator.sendCommandFrame(toggleFrame);
            logger.info("Toggling NE350 results: {},{}", toggled1, toggled2);
        } catch (DeviceTimedoutException ex) {
            logger.warn("Error sending NE350 toggle request! Error: {}", ex.getMessage());
        } catch (MalformedMessageException ex) {
            logger.warn("Error sending NE350 toggle request! Error: {}", ex.getMessage());
        } catch (UartCommunicatorBlockedException ex) {
            logger.warn("Error sending NE350 toggle request! Error: {}", ex.getMessage());
        } catch (RequestFailedException ex) {
            logger.warn("Error sending NE350 toggle request! Error: {}", ex.getMessage());
        } catch (InterruptedException ex) {
            logger.warn("Error sending NE350 toggle request! Error: {}", ex.getMessage());
        }
        // This runs after a success and after any caught failure, so the next waitForWriteGap
        // counts from this write.
        markWriteTime();
    }

    private boolean sendAuxControl(int state) {
        // Control frames are 0x0F followed by a function code: 0x01 pump, 0x02 external light,
        // 0x03 internal light, 0x04 aux, 0x05 load and 0x06 panel. The switch is sent only after
        // the panel status has been brought to 2. Any Throwable ends in false.
        try {
            if (!ensurePanelStatus()) {
                return false;
            }
            byte auxControlFrame[] = new byte[]{(byte) 0x0F, (byte) 0x04, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
            boolean success = setValueWithRetry(AUX_VALUE, state, auxControlFrame, 1500L);
            return success;
        } catch (Throwable t) {
            logger.error("Error sending Nordelettronica AUX ctrl frame!", t);
            return false;
        }
    }

    /**
     * Same pattern as the aux control, with function code 0x02.
     */
    private boolean sendExternalLightControl(int state) {
        try {
            if (!ensurePanelStatus()) {
                return false;
            }
            byte externalLightControlFrame[] = new byte[]{(byte) 0x0F, (byte) 0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
            boolean success = setValueWithRetry(EXTERNAL_LIGHT_VALUE, state, externalLightControlFrame, 1500L);
            return success;
        } catch (Throwable t) {
            logger.error("Error sending Nordelettronica External light ctrl frame!", t);
            return false;
        }
    }

    /**
     * Same pattern, with function code 0x03. sendPanelStatusControl also calls this to switch the
     * light on or off around a panel change.
     */
    private boolean sendInternalLightControl(int state) {
        try {
            if (!ensurePanelStatus()) {
                return false;
            }
            byte internalLightControlFrame[] = new byte[]{(byte) 0x0F, (byte) 0x03, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
            return super.setValueWithRetry(INTERNAL_LIGHT_VALUE, state, internalLightControlFrame, 1500L);
        } catch (Throwable t) {
            logger.error("Error sending Nordelettronica Internal light ctrl frame!", t);
            return false;
        }
    }

    private boolean sendLoadControl(int state) {
        try {
            Integer panelStatus = (Integer) lastValues.get(PANEL_VALUE);
            // Here status 1 or unknown is enough; only 0 asks for 2. sendPanelStatusControl(2)
            // calls this method with 1 while the panel reads 1 or is unknown. Requiring 2 here
            // would call sendPanelStatusControl(2) again, with no end.
            if (panelStatus != null && panelStatus == 0) {
                if (!ensurePanelStatus()) {
                    return false;
                }
            }
            byte loadControlFrame[] = new byte[]{(byte) 0x0F, (byte) 0x05, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
            return setValueWithRetry(LOAD_VALUE, state, loadControlFrame, 1500L);
        } catch (Throwable t) {
            logger.error("Error sending Nordelettronica Load ctrl frame!", t);
            return false;
        }
    }

    private boolean ensurePanelStatus() {
        // Returns true at once when the last polled status is 2. Otherwise it asks
        // sendPanelStatusControl for 2 and returns that result.
        Integer panelStatus = (Integer)lastValues.get(PANEL_VALUE);
        if (panelStatus == null || panelStatus != 2) {
            return sendPanelStatusControl(2);
        }
        return true;
    }

    /**
     * A state of 2 means panel on with something powered, 1 means panel on with light, pump and
     * load off, and 0 means panel off (see decodePanelStatus). The branch taken depends on the
     * last polled status and the state requested.
     */
    private boolean sendPanelStatusControl(int state) {
        try {
            boolean panelSupportsLis112 = lis112Connected != null ? lis112Connected : false;
            boolean panelSupportsLis104 = lis104Connected != null ? lis104Connected : false;
            Integer panelStatus = (Integer) lastValues.get(PANEL_VALUE);

            byte panelStatusControlFrame[] = new byte[]{(byte) 0x0F, (byte) 0x06, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
            // The panel is on or its state unknown, and 2 is wanted. Status 2 needs load or light
            // on, so load is switched on unless it already reads nonzero, and the internal light
            // too when lis112Connected is true.
            if ((panelStatus == null || panelStatus == 1) && state == 2) {
                // ensure panel load is on
                boolean result;
                Integer load = (Integer) lastValues.get(LOAD_VALUE);
                if(load != null && load != 0) {
                    result = true;
                } else {
                    result = sendLoadControl(1);
                }
                if(panelSupportsLis112) {
                    // ensure internal light is on
                    Integer internalLights = (Integer) lastValues.get(INTERNAL_LIGHT_VALUE);
                    if(internalLights == null || internalLights == 0) {
                        result &= sendInternalLightControl(1);
                    }
                }
                return result;
            } else if ((panelStatus != null && panelStatus != 0 || state != 2) && state != 0) {
                if(panelStatus != null && state == panelStatus) {
                    // already in the wanted state, do nothing
                    return true;
                }
                boolean result;
                // A nonzero status means the panel is already powered, so only the load, light and
                // pump switches are needed.
                if(panelStatus != null && panelStatus != 0) {
                    result = true;
                } else {
                    result = super.setValueWithRetry(PANEL_VALUE, 2, panelStatusControlFrame, 1500L);
                }
                // ensure pump is off
                Integer pump = (Integer) lastValues.get(WATER_PUMP_VALUE);
                if(pump == null || pump == 1) {
                    result &= sendWaterPumpControl(0);
                }
                // ensure internal light is off
                Integer internalLights = (Integer) lastValues.get(INTERNAL_LIGHT_VALUE);
                if(internalLights == null || internalLights == 1) {
                    result &= sendInternalLightControl(0);
                }
                // ensure load is off
                Integer load = (Integer) lastValues.get(LOAD_VALUE);
                if(load == null || load == 1) {
                    result &= sendLoadControl(0);
                }
                return result;
            } else {
                // Reached for state 0, or for state 2 from status 0. When a LIS flag is set and 2
                // was asked, load and possibly the internal light are switched on afterwards, as
                // in the first branch.
                boolean success = super.setValueWithRetry(PANEL_VALUE, state, panelStatusControlFrame, 1500L);
                if((panelSupportsLis112 || panelSupportsLis104) && state == 2) {
                    Integer load = (Integer) lastValues.get(LOAD_VALUE);
                    if(load == null || load == 0) {
                        success &= sendLoadControl(1);
                    }
                    if(panelSupportsLis112) {
                        Integer internalLights = (Integer) lastValues.get(INTERNAL_LIGHT_VALUE);
                        if(internalLights == null || internalLights == 0) {
                            success &= sendInternalLightControl(1);
                        }
                    }
                }
                return success;
            }
        } catch (Throwable t) {
            logger.error("Error sending Nordelettronica Panel Status ctrl frame!", t);
            return false;
        }
    }

    private boolean sendWaterPumpControl(int state) {
        // Same pattern as the other switches, with function code 0x01.
        try {
            if (!ensurePanelStatus()) {
                return false;
            }
            byte pumpControlFrame[] = new byte[]{(byte) 0x0F, (byte) 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
            return setValueWithRetry(WATER_PUMP_VALUE, state, pumpControlFrame, 1500L);
        } catch (Throwable t) {
            logger.error("Error sending Nordelettronica Water pump ctrl frame!", t);
            return false;
        }
    }

    private int parseFreshWaterLevel(byte wtr) {
        // The low 3 bits give steps of 25: field 3 gives 75. Fields 5 to 7 give more than 100 and
        // are not staged, and field 7 also raises freshWaterTankError.
        int mb = BitUtils.extractLowBits(wtr, 3);
        int value = mb * 25;
        if (value <= 100) {
            pendingValues.put(FRESH_WATER_LEVEL, new Value<Integer>(value));
        }
        registerSetting("freshWaterTankError", null, FRESH_WATER_LEVEL, mb == 7);
        return value;
    }

    private void parseInsideTemperature(byte tmp0) {
        // parse inside temp
        int tmp0_high = 0xFF & tmp0;
        boolean scIn = (tmp0_high == 250);
        registerSetting("nordeInsideTempSensorShortCircuit", null, LIVING_MEASURED_TEMPERATURE, scIn);
        if (!scIn) {
            int tmp0_tmp = tmp0_high - 80;
            int temperatureCelsius = tmp0_tmp / 2;
            pendingValues.put(LIVING_MEASURED_TEMPERATURE, new Value<Integer>(temperatureCelsius));
        }
    }

    private void parseOutsideTemperature(byte tmp1) {
        // parse outside temp
        int tmp1_high = 0xFF & tmp1;
        boolean scOut = (tmp1_high == 250);
        registerSetting("nordeOutsideTempSensorShortCircuit", null, OUTSIDE_MEASURED_TEMPERATURE, scOut);
        if (!scOut) {
            int tmp1_tmp = tmp1_high - 80;
            int temperatureCelsius = tmp1_tmp / 2;
            pendingValues.put(OUTSIDE_MEASURED_TEMPERATURE, new Value<Integer>(temperatureCelsius));
        }
    }

    private int parseWasteWaterLevel(byte level) {
        // Takes the waste field of the same tank byte and scales it by 25, like the fresh level.
        // Values above 100 are not staged, and field 7 raises wasteWaterTankError.
        int mb = BitUtils.extractBits(level, 3, 3);
        int value = mb * 25;
        if (value <= 100) {
            pendingValues.put(WASTE_WATER_LEVEL, new Value<Integer>(value));
        }
        registerSetting("wasteWaterTankError", null, WASTE_WATER_LEVEL, mb == 7);
        return value;
    }

    private void parseTankSensorMode(byte level) {
        // The mode is read only from bytes with bit 7 clear, and mode 6 marks the sensor as
        // capacitive.
        if (!BitUtils.isBitSet(level, 7)) {
            int mode = BitUtils.extractBits(level, 0, 3);
            this.tankSensorCapacitive = (mode == 6);
        }
    }

    /**
     * These decoders each return 1 when their bit of the status byte is set, using the map given
     * at decodePanelStatus.
     */
    public static int decodeAux(byte bye) {
        return BitUtils.isBitSet(bye, 3) ? 1 : 0;
    }

    public static int decodeEngineRelay(byte bye) {
        return BitUtils.isBitSet(bye, 6) ? 1 : 0;
    }

    public static int decodeExternalLight(byte bye) {
        return BitUtils.isBitSet(bye, 1) ? 1 : 0;
    }

    public static int decodeInternalLight(byte bye) {
        return BitUtils.isBitSet(bye, 0) ? 1 : 0;
    }

    public static int decodeLoad(byte bye) {
        return BitUtils.isBitSet(bye, 4) ? 1 : 0;
    }

    public static int decodeMainsSupply(byte bye) {
        return BitUtils.isBitSet(bye, 7) ? 1 : 0;
    }

    @Override
    public ConfigMap getDeviceConfig() {
        // The "lin" entry is always present. Each attempt waits for the write gap and marks the
        // write time, so config reads keep the same spacing as polls.
        ConfigMap discoveredConfigs = new ConfigMap();
        discoveredConfigs.put("lin", BusType.toNumber(port));
        byte data[];
        for (int j = 0; j < 2; j++) {
            try {
                synchronized (this) {
                    waitForWriteGap();

                    LinFrame req = new LinFrame(port, (byte) 0x10, 1350L);
                    data = communicator.sendInfoFrame(req);
                    markWriteTime();
                }
                // Bytes 8 and 9 above 240 mark a temperature sensor as absent, and the constructor
                // reads these "contains_" keys back from the saved config.
                if (BitUtils.verifyChecksum(data, false)) {
                    if (!isTempValid(data[8])) {
                        discoveredConfigs.put("contains_" + LIVING_MEASURED_TEMPERATURE.toString(), Boolean.FALSE);
                    }
                    if (!isTempValid(data[9])) {
                        discoveredConfigs.put("contains_" + OUTSIDE_MEASURED_TEMPERATURE.toString(), Boolean.FALSE);
                    }
                }
                // The loop stops after any attempt that returns without throwing, whether or not
                // the checksum matched. Only a thrown error leads to the second try.
                break;
            } catch (Throwable t) {
                markWriteTime();
                logger.error("Error extracting device config from Norde EBL.", t);
            }
        }
        return discoveredConfigs;
    }

    @Override
    public boolean isConnected2() {
        byte data[];
        // Up to two tries: true on the first reply with a valid checksum, and false when both
        // replies fail the checksum or throw.
        for (int j = 0; j < 2; j++) {
            try {
                synchronized (this) {
                    waitForWriteGap();
                    LinFrame req = new LinFrame(port, (byte) 0x10, 1350L);
                    data = communicator.sendInfoFrame(req);
                    markWriteTime();
                }
                boolean crcOK = BitUtils.verifyChecksum(data, false);

                if (crcOK) {
                    return true;
                }
            } catch (Throwable t) {
                markWriteTime();
            }
        }
        return false;
    }

    @Override
    public boolean writeValue(ValueConfigs.ValueId valueId, Value<?> value) {
        logger.debug("setting `{}` to: {}", valueId, value);
        validateValue(valueId, value);
        ConfigMap config = getConfig(valueId);

        // A categorical value is turned into its category index, so each send method receives a
        // plain int state.
        int valueAsInt = ValueConfigs.getValueType(config) == CATEGORICAL ? AbstractDevice.categoryIndexOf(value.asString(), config) : value.asInteger();
        switch (valueId) {
            case PANEL_VALUE:
                return sendPanelStatusControl(valueAsInt);
            case AUX_VALUE:
                return sendAuxControl(valueAsInt);
            case WATER_PUMP_VALUE:
                return sendWaterPumpControl(valueAsInt);
            case LOAD_VALUE:
                return sendLoadControl(valueAsInt);
            case INTERNAL_LIGHT_VALUE:
                return sendInternalLightControl(valueAsInt);
            case EXTERNAL_LIGHT_VALUE:
                return sendExternalLightControl(valueAsInt);
        }
        // Ids that are only read, such as battery or tank values, reach this throw.
        throw new IllegalArgumentException(getDeviceType() + ": valueId: " + valueId + " not supported!");
    }

    @Override
    public Value<?> getValue(ValueConfigs.ValueId id) {
        checkValueId(id);
        Number val;
        // The error id holds a String and skips the numeric conversion below. The five ids named
        // in the switch are read through the Integer getters, and the rest come from getValueById.
        if (id == EBL_ERROR_VALUE) {
            return new Value<String>((String) lastValues.get(id));
        } else {
            switch (id) {
                case LIVING_MEASURED_TEMPERATURE:
                    val = getLivingMeasuredTemperature();
                    break;
                case OUTSIDE_MEASURED_TEMPERATURE:
                    val = getOutsideMeasuredTemperature();
                    break;
                case INSIDE_TEMP_SENSOR_WORKING:
                    val = getInsideTempSensorWorking();
                    break;
                case OUTSIDE_TEMP_SENSOR_WORKING:
                    val = getOutsideTempSensorWorking();
                    break;
                case LOAD_VALUE:
                    val = getLoadValue();
                    break;
                default:
                    val = getValueById(id);
                    break;
            }
        }

        ConfigMap config = getConfig(id);
        // For a categorical config the stored number is an index, and it is mapped back to its
        // category id.
        if (ValueConfigs.getValueType(config) == CATEGORICAL) {
            String categoricalValue = AbstractDevice.categoryIdAt(val.intValue(), config);
            return new Value<String>(categoricalValue);
        } else {
            return new Value<Number>(val);
        }
    }

    @Override
    public Set<ValueConfigs.ValueId> getChannels() {
        return supportedValueIds;
    }

    @Override
    public synchronized void readValues() {
        requestConnectedDrivers();
        try {

            waitForWriteGap();
            LinFrame req = new LinFrame(port, (byte) 0x10, 1350L);
            byte data[] = communicator.sendInfoFrame(req);
            markWriteTime();
            boolean crcOK = BitUtils.verifyChecksum(data, false);

            if (crcOK) {
                // Cleared before decoding, so that after this poll's registerSetting calls the
                // list holds only what this poll added.
                recentKeys.clear();
                // Reply layout: byte 3 living voltage, byte 4 car voltage, byte 5 status bits,
                // bytes 6 and 7 current, bytes 8 and 9 temperatures, byte 10 tank.
                double current = toCurrent(data[6], data[7]);
                if (Math.abs(lastCurrent - current) >= 0.02) {
                    lastCurrent = current;
                    pendingValues.put(LIVING_BATTERY_CURRENT, new Value<Double>(current));
                }
                double livingVolt = toVoltage(data[3]);
                pendingValues.put(LIVING_BATTERY_VOLTAGE, new Value<Double>(livingVolt));
                int livingSoc = BatteryMath.voltageToPercent(livingVolt);
                pendingValues.put(LIVING_BATTERY_SOC, new Value<Integer>(livingSoc));

                double carVolt = toVoltage(data[4]);
                pendingValues.put(CAR_BATTERY_VOLTAGE, new Value<Double>(carVolt));
                int carSoc = BatteryMath.voltageToPercent(carVolt);
                pendingValues.put(CAR_BATTERY_SOC, new Value<Integer>(carSoc));

                // Bit 7 clear: the mode is refreshed, and waste is always parsed, with the fresh
                // level read as steps unless the mode is capacitive. Bit 7 set: only a capacitive
                // fresh level is parsed, and only if an earlier byte set that mode.
                boolean digitalFreshTank = !BitUtils.isBitSet(data[10], 7);
                if (digitalFreshTank) {
                    parseTankSensorMode(data[10]);
                }
                if (digitalFreshTank && !tankSensorCapacitive) {
                    parseFreshWaterLevel(data[10]);
                } else if (!digitalFreshTank && tankSensorCapacitive) {
                    parseCapacitiveFreshWater(data[10]);
                }
                if (digitalFreshTank) {
                    parseWasteWaterLevel(data[10]);
                }

                // These read the store before this poll is flushed, so the log shows the previous
                // poll's tank levels.
                Integer wasteWaterLevel = (Integer) lastValues.get(WASTE_WATER_LEVEL);
                Integer freshWaterLevel = (Integer) lastValues.get(FRESH_WATER_LEVEL);

                // derive lis LIN2 conn status
                boolean lis112FoundInConfig = lis112Connected != null ? lis112Connected : false;
                boolean lis104FoundInConfig = lis104Connected != null ? lis104Connected : false;
                boolean lisFoundOnLin2 = lis112FoundInConfig || lis104FoundInConfig;

                int panelStatus = decodePanelStatus(data[5]);
                int internalLights = decodeInternalLight(data[5]);
                int externalLights = decodeExternalLight(data[5]);
                int pump = decodeWaterPump(data[5]);
                int engine = decodeEngineRelay(data[5]);
                int mainsSupply = decodeMainsSupply(data[5]);
                int aux = decodeAux(data[5]);
                int load = decodeLoad(data[5]);
                HashMap<ValueConfigs.ValueId, Integer> newIntegers = new HashMap<ValueConfigs.ValueId, Integer>();
                newIntegers.put(PANEL_VALUE, panelStatus);
                newIntegers.put(INTERNAL_LIGHT_VALUE, internalLights);
                newIntegers.put(EXTERNAL_LIGHT_VALUE, externalLights);
                newIntegers.put(WATER_PUMP_VALUE, pump);
                newIntegers.put(ENGINE_RELAY_VALUE, engine);
                newIntegers.put(MAINS_SUPPLY_VALUE, mainsSupply);
                newIntegers.put(AUX_VALUE, aux);
                newIntegers.put(LOAD_VALUE, load);
                // this monitors for engine && mains on.
                reportEngineAndMainsOn(data[5]);
                logger.info("NE350: engine {}, fresh water {}, waste water {}, pump on {}, panel status {}, lis connected {}, internal lights {}, external lights {}, mains supply {}," +
                        " living battery {}:{}, car battery {}:{}", engine, freshWaterLevel, wasteWaterLevel, pump, panelStatus, lisFoundOnLin2, internalLights, externalLights, mainsSupply,
                        livingSoc, livingVolt, carSoc, carVolt);


                // The working flag is 1 when the raw byte is at most 240, and only then is a
                // temperature staged.
                if (insideTempSensorPresent) {
                    boolean temp0Working = isTempValid(data[8]);
                    newIntegers.put(INSIDE_TEMP_SENSOR_WORKING, temp0Working ? 1 : 0);
                    if (temp0Working) {
                        parseInsideTemperature(data[8]);
                    }
                }

                if (outsideTempSensorPresent) {
                    boolean temp1Working = isTempValid(data[9]);
                    newIntegers.put(OUTSIDE_TEMP_SENSOR_WORKING, temp1Working ? 1 : 0);
                    if (temp1Working) {
                        parseOutsideTemperature(data[9]);
                    }
                }
                if (!recentKeys.isEmpty()) {
                    // The first key in recentKeys becomes the error value, or an empty string when
                    // there is none.
                    String newestKey = (String) recentKeys.get(0);

                    pendingValues.put(EBL_ERROR_VALUE, new Value<String>(newestKey));
                } else {
                    pendingValues.put(EBL_ERROR_VALUE, new Value<String>(""));
                }
                // The integers are pushed before the staged values, and the staged map is cleared
                // so that nothing carries into the next poll.
                updateIntegers(newIntegers);
                updateValues(pendingValues);
                pendingValues.clear();
                this.failedPollCount = 0;
            } else {
                logger.debug("CRC error while polling NordE values from LIN. {}", Arrays.toString(data));
                // A checksum failure counts as a failed poll, just as a thrown error does.
                this.failedPollCount += 1;
                handleUnresponsive(failedPollCount);
            }
        } catch (RequestFailedException rfe) {
            markWriteTime();
            logger.debug("Polling Nordelettronica EBL values polling failed.", rfe.getMessage());
            this.failedPollCount += 1;
            handleUnresponsive(failedPollCount);
        } catch (MalformedMessageException mme) {
            markWriteTime();
            logger.debug("Polling Nordelettronica EBL values polling failed.", mme.getMessage());
            this.failedPollCount += 1;
            handleUnresponsive(failedPollCount);
        } catch (DeviceTimedoutException dte) {
            markWriteTime();
            logger.debug("Polling Nordelettronica EBL values polling failed.", dte.getMessage());
            this.failedPollCount += 1;
            handleUnresponsive(failedPollCount);
        } catch (UartCommunicatorBlockedException ucbe) {
            // A blocked UART is logged but does not add to failedPollCount, so it never triggers
            // the toggle.
            markWriteTime();
            logger.info("Error communicating with NORDE EBL, because UART is blocked.");
        } catch (Throwable t) {
            markWriteTime();
            logger.warn("Error while polling values of Norde EBL.", t.getMessage());
            this.failedPollCount += 1;
            handleUnresponsive(failedPollCount);
        }
    }


    /**
     * The byte is read unsigned and divided by 10: 0x80 (128) gives 12.8.
     */
    public static double toVoltage(byte volt) {
        return (volt & 0xFF) / 10.0;
    }

    private boolean isTempValid(byte tmp) {
        // Values 0 to 240 are valid, and 241 to 255 mark a missing or faulty sensor, including
        // 250.
        int tmp_high = 0xFF & tmp;
        return (tmp_high <= Integer.valueOf(240));
    }

    /**
     * The high byte keeps its sign through the shift, so the pair forms a signed 16-bit value in
     * hundredths: 0x01 0x2C gives 300, that is 3.0, and 0xFF 0x9C gives -100, that is -1.0.
     */
    public static double toCurrent(byte high, byte low) {
        int lowValue = (0xFF & low);
        int highValue = high << 8;

        double value = (highValue | lowValue) / 100.0;
        return value;
    }
}
