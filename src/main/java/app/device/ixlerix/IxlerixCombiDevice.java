/*
 * Drives a combined heater and air-conditioning system over LIN by pairing a heater sub-device
 * with an AC sub-device and caching their state in lastValues. readValues sends three heartbeat
 * command frames, then polls info frames 58 (air heater), 56 (water heater) and 23 (AC) and writes
 * the decoded values to both the sub-devices and the cache. It counts consecutive failures per
 * side, and from 5 on it zeroes that side's values. Writes go through writeValue and setValue.
 * When the automatic climate control setting is 0, each value goes to its own sub-device.
 * Otherwise a CommandFrames snapshot of all three frames is edited and sent by sendAndVerify,
 * which retries until the cache shows the requested value.
 */
package app.device.ixlerix;

import app.protocol.LinFrame;

import codec.BitUtils;
import codec.HexUtil;
import codec.RetryPolicy;

import app.device4.AbstractDevice;
import app.device4.BusType;
import app.device4.Version;

import app.config.ValueConfigs;
import app.config.ValueConfigs.DeviceType;
import app.config.ValueConfigs.ValueId;
import app.config.ValueConfigs.ValueType;
import app.devicestore.DeviceStore;
import app.log.Severity;
import app.ixlerix.IxlerixAcDevice;
import app.ixlerix.IxlerixAirConditioning;
import app.rallatro.IxlerixHeater;
import app.rallatro.IxlerixHeaterDevice;

import com.misarex.lib.mach.devices.error.DeviceException;
import com.misarex.lib.mach.devices.error.DeviceTimedoutException;
import com.misarex.lib.mach.devices.error.MalformedMessageException;
import com.misarex.lib.mach.devices.error.RequestFailedException;
import com.misarex.lib.mach.devices.error.UartCommunicatorBlockedException;

import config.ConfigMap;
import logging3.Logger2;
import logging3.LoggerFactory;

import mapping.ConditionParser;

import notification.NotificationType;

import transport.UartCommunicator;

import util.Pair;

import value.Value;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Extends AbstractCombiDiagnostics, which supplies lastValues, the update helpers, the categorical
 * mapping and readCombiDiagnostic that this class combines with its two sub-devices.
 */
@Deprecated
public class IxlerixCombiDevice extends AbstractCombiDiagnostics {

    /**
     * isConnected2 requires both the heater firmware and the AC firmware to be at least this
     * version; either one below it makes the connection check fail.
     */
    private static final Version MIN_FIRMWARE_VERSION = new Version(4, 0, 0);


    /**
     * Reported by getChannels. The two error ids are served as strings by getValue only. setValue
     * throws IllegalArgumentException for ids its switch lacks, such as the range, the working
     * flags and the error values.
     */
    private static final Set<ValueId> SUPPORTED_VALUE_IDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            ValueId.AIR_HEATER_TEMPERATURE,
            ValueId.AIR_HEATER_VALUE,
            ValueId.WATER_HEATER_TEMPERATURE,
            ValueId.ENERGY_SOURCE,
            ValueId.MAINS_SUPPLY_VALUE,
            ValueId.HEATER_FLAG_MANUAL_MODE,
            ValueId.HEATER_NOTIFICATION,
            ValueId.AIR_CONDITION_TEMPERATURE,
            ValueId.AIR_CONDITION_VALUE,
            ValueId.LIVING_MEASURED_TEMPERATURE,
            ValueId.AIR_CONDITION_FAN_MODE,
            ValueId.AIR_CONDITION_MODE,
            ValueId.AIR_CONDITION_FLAG_MANUAL_MODE,
            ValueId.AIR_CONDITIONING_NOTIFICATION,

            ValueId.AUTOMATIC_CLIMATE_CONTROL_SETTING,
            ValueId.AUTOMATIC_CLIMATE_CONTROL_RANGE,

            ValueId.INSIDE_TEMP_SENSOR_WORKING,
            ValueId.ACC_WORKING,
            ValueId.AC_WORKING,
            ValueId.WATER_HEATER_WORKING,
            ValueId.AIR_HEATER_WORKING,

            ValueId.AIR_HEATER_ERROR_VALUE,
            ValueId.AIR_CONDITION_ERROR_VALUE
    )));


    /**
     * Bus used to build the polling, heartbeat and detection frames, and reported as a number
     * under "lin" in getDeviceConfig.
     */
    private final BusType linBus;

    /**
     * Kept only so isConnected2 can add the heater power check for the electricity variant.
     */
    private final DeviceType deviceType2;

    /**
     * Holds AC frame building, cached AC temperature, model, firmware and error decoding. This
     * class mirrors every AC value it decodes into this controller as well as into lastValues.
     */
    private final IxlerixAcDevice acController;

    /**
     * Holds heater frame building, stored temperatures and energy source, manual-mode flag and
     * error decoding. readValues and the failure handler keep it in step with lastValues.
     */
    private final IxlerixHeaterDevice heaterController;
    private final UartCommunicator frameSender;
    private final Logger2 log;
    /**
     * Flushed in initialize and passed to the heater controller whenever the wrong-responses flag
     * is raised or cleared.
     */
    private final DeviceStore notifier;

    /**
     * Number of consecutive failed heater polls. A verified heater frame resets it to 0, and
     * handleHeaterFailures acts once it reaches 5.
     */
    private int heaterErrorCount = 0;
    /**
     * Number of consecutive failed AC polls. It resets only when a full AC frame verifies.
     */
    private int acErrorCount = 0;
    /**
     * Gate checked by writeValue. It is cleared after 5 heater failures and set again by any
     * verified heater frame.
     */
    private boolean heatersActive = true;
    /**
     * Model name passed to the AC model heartbeat frame and to readAcState. A config entry
     * "acModel" replaces this default.
     */
    private String acModel = "AventaComfort";

    public IxlerixCombiDevice(
            UartCommunicator frameSender,
            BusType linBus,
            ConfigMap deviceConfig,
            ConfigMap alarmConfig,
            DeviceStore notifier,
            LoggerFactory loggerFactory,
            DeviceType deviceType,
            Long pollInterval) {
        // The superclass gets its own logger from the factory, and this.log below is a second
        // lookup for the same class.
        super(deviceType, frameSender, linBus, deviceConfig, alarmConfig, notifier, loggerFactory.getLogger(IxlerixCombiDevice.class));
        setPollInterval(pollInterval);
        this.notifier = notifier;
        this.frameSender = frameSender;
        this.linBus = linBus;
        this.deviceType2 = deviceType;
        this.log = loggerFactory.getLogger(IxlerixCombiDevice.class);
        // Both sub-devices share the same sender, bus and configs. Only the heater controller
        // receives the device type.
        this.heaterController = new IxlerixHeaterDevice(frameSender, linBus, deviceConfig, alarmConfig, notifier, loggerFactory, deviceType, pollInterval);
        this.acController = new IxlerixAcDevice(frameSender, linBus, deviceConfig, alarmConfig, notifier, loggerFactory, pollInterval);

        // Every supported id except LIVING_MEASURED_TEMPERATURE is seeded, so the casting getters
        // find a value of the right type before the first poll. LIVING_MEASURED_TEMPERATURE reads
        // null until an AC frame verifies.
        this.lastValues.put(ValueId.AUTOMATIC_CLIMATE_CONTROL_RANGE, Integer.valueOf(0));
        this.lastValues.put(ValueId.AUTOMATIC_CLIMATE_CONTROL_SETTING, Integer.valueOf(0));
        this.lastValues.put(ValueId.ACC_WORKING, Integer.valueOf(0));

        this.lastValues.put(ValueId.AIR_HEATER_ERROR_VALUE, "");
        this.lastValues.put(ValueId.AIR_CONDITION_ERROR_VALUE, "");

        // The two set temperatures are stored as Long, which getAirConditionTemperature and
        // getAirHeaterTemperature cast to. They start at the value that readValues maps to
        // AIR_HEATER_VALUE 0.
        this.lastValues.put(ValueId.AIR_CONDITION_TEMPERATURE, -9007199254740991L);
        this.lastValues.put(ValueId.AIR_CONDITION_FAN_MODE, Integer.valueOf(0));
        this.lastValues.put(ValueId.AIR_CONDITION_MODE, Integer.valueOf(0));
        this.lastValues.put(ValueId.AIR_CONDITION_FLAG_MANUAL_MODE, Integer.valueOf(0));
        this.lastValues.put(ValueId.AIR_CONDITION_VALUE, Integer.valueOf(0));
        this.lastValues.put(ValueId.AIR_CONDITIONING_NOTIFICATION, Integer.valueOf(0));

        // The AC-side working flags start at 1, while the heater working flags below start at 0
        // until a heater frame verifies.
        this.lastValues.put(ValueId.AC_WORKING, Integer.valueOf(1));
        this.lastValues.put(ValueId.INSIDE_TEMP_SENSOR_WORKING, Integer.valueOf(1));

        this.lastValues.put(ValueId.MAINS_SUPPLY_VALUE, Integer.valueOf(0));
        this.lastValues.put(ValueId.HEATER_FLAG_MANUAL_MODE, Integer.valueOf(0));
        this.lastValues.put(ValueId.ENERGY_SOURCE, Integer.valueOf(0));
        this.lastValues.put(ValueId.WATER_HEATER_TEMPERATURE, Integer.valueOf(0));
        this.lastValues.put(ValueId.AIR_HEATER_TEMPERATURE, -9007199254740991L);
        this.lastValues.put(ValueId.AIR_HEATER_VALUE, Integer.valueOf(0));
        this.lastValues.put(ValueId.HEATER_NOTIFICATION, Integer.valueOf(0));
        this.lastValues.put(ValueId.WATER_HEATER_WORKING, Integer.valueOf(0));
        this.lastValues.put(ValueId.AIR_HEATER_WORKING, Integer.valueOf(0));
        // The value is cast to String, so a non-string "acModel" entry throws ClassCastException
        // from the constructor.
        if (deviceConfig.containsKey("acModel")) {
            this.acModel = (String) deviceConfig.get("acModel");
        }
    }

    // Prefers the AC's temperature, then the air heater's, when within 18..25; defaults to 18.
    private int resolveSetTemperature() {
        Integer acTemp = this.acController.getCachedTemperature();
        Integer heaterTemp = this.heaterController.getStoredAirHeaterTemperature();
        int setTemp = 18;
        // Example: an AC temperature of 30 and a heater temperature of 21 give 21. An AC
        // temperature of 22 gives 22 whatever the heater holds. Two nulls, or both values outside
        // the range, give 18.
        if (acTemp != null && acTemp >= 18 && acTemp <= 25) {
            setTemp = acTemp;
        } else if (heaterTemp != null && heaterTemp >= 18 && heaterTemp <= 25) {
            setTemp = heaterTemp;
        }
        return setTemp;
    }

    /**
     * Does nothing below 5 failures. From 5 on, every further failing poll runs it again and
     * rewrites the same values. It puts the off-temperature and zero states into both the AC
     * controller and the cache.
     */
    private void handleAcFailures(int errorCount) {
        if (errorCount >= 5) {
            Map<ValueId, Value<?>> stateValue = new HashMap<>();
            // The temperature goes through the Value map because the cache stores it as Long. The
            // remaining states are plain Integers.
            stateValue.put(ValueId.AIR_CONDITION_TEMPERATURE, new Value<Long>(-9007199254740991L));
            this.acController.setValues2(stateValue);
            updateValues(stateValue);
            Map<ValueId, Integer> stateInt = new HashMap<>();
            stateInt.put(ValueId.INSIDE_TEMP_SENSOR_WORKING, Integer.valueOf(0));
            stateInt.put(ValueId.AC_WORKING, Integer.valueOf(0));
            stateInt.put(ValueId.AIR_CONDITION_FAN_MODE, Integer.valueOf(0));
            stateInt.put(ValueId.AIR_CONDITION_MODE, Integer.valueOf(0));
            stateInt.put(ValueId.AIR_CONDITION_VALUE, Integer.valueOf(0));
            stateInt.put(ValueId.AIR_CONDITIONING_NOTIFICATION, Integer.valueOf(0));

            this.acController.setValues(stateInt);
            // This id is added after the AC controller has been given its copy, so only this
            // class's cache gets the automatic climate control setting reset to 0. The AC
            // controller never receives it.
            stateInt.put(ValueId.AUTOMATIC_CLIMATE_CONTROL_SETTING, Integer.valueOf(0));
            updateIntegers(stateInt);
        }
    }


    /**
     * Runs at 5 or more consecutive heater failures. It zeroes every heater value in the cache and
     * in the heater controller, blocks writes, and raises the wrong-responses flag.
     */
    private void handleHeaterFailures(int errorCount) {
        if (errorCount >= 5) {
            Map<ValueId, Value<?>> values = new HashMap<>();
            values.put(ValueId.AIR_HEATER_TEMPERATURE, new Value<Long>(-9007199254740991L));
            updateValues(values);

            // The heater controller keeps its own timestamped copy of the air heater temperature.
            // That copy feeds resolveSetTemperature, so it is reset here too.
            this.heaterController.setValueWithTime(-9007199254740991L, ValueId.AIR_HEATER_TEMPERATURE);

            Map<ValueId, Integer> state = new HashMap<>();
            state.put(ValueId.WATER_HEATER_WORKING, Integer.valueOf(0));
            state.put(ValueId.AIR_HEATER_WORKING, Integer.valueOf(0));
            state.put(ValueId.AIR_HEATER_VALUE, Integer.valueOf(0));
            state.put(ValueId.WATER_HEATER_TEMPERATURE, Integer.valueOf(0));
            state.put(ValueId.ENERGY_SOURCE, Integer.valueOf(0));
            state.put(ValueId.MAINS_SUPPLY_VALUE, Integer.valueOf(0));
            state.put(ValueId.HEATER_FLAG_MANUAL_MODE, Integer.valueOf(0));

            updateIntegers(state);
            this.heaterController.setValues(state);
            // Once cleared, writeValue() rejects every write, AC writes included. Only a valid
            // heater frame in readValues sets it back.
            this.heatersActive = false;


            // The true argument raises the flag through the heater controller. readValues passes
            // false on each verified heater frame to clear it again.
            notifyError("ixlerixHeatersWrongResponsesLimitReached", true, this.notifier);
        }

    }

    /**
     * Logs the three frames as hex. The send paths call it before and after editing, so a debug
     * log shows each change byte by byte.
     */
    private void logFrames(CommandFrames msg) {
        this.log.debug("Current Ixlerix Water heater msg: " + HexUtil.toHexString(msg.getWaterHeaterFrame()));
        this.log.debug("Current Ixlerix Air heater msg: " + HexUtil.toHexString(msg.getAirHeaterFrame()));
        this.log.debug("Current Ixlerix Air conditioning msg: " + HexUtil.toHexString(msg.getAcFrame()));
    }

    /**
     * value is the set temperature, or 0 for off. mode is the byte passed to
     * CommandFrames.setTemperature. Example: enabling the automatic climate control setting with a
     * resolved temperature of 21 calls this with (setting, 21, 1). The frames then carry 21, and
     * success means the cached setting reads 1.
     */
    private synchronized boolean sendAcControlFrame(ValueId valueId, int value, int mode) {
        try {
            // Builds a fresh snapshot of all three current frames. If any of the three cannot be
            // read, nothing is sent and the result is false.
            CommandFrames msg = new CommandFrames();
            if (msg.getAcFrame() == null || msg.getAirHeaterFrame() == null || msg.getWaterHeaterFrame() == null) {
                return false;
            }
            logFrames(msg);
            // A value of 0 (off) leaves both cached temperatures as they were. A non-zero value is
            // stored in both controllers before sending, so later snapshots start from it.
            if (value != 0) {
                this.heaterController.setValueWithTime(value, ValueId.AIR_HEATER_TEMPERATURE);
                this.acController.cacheValue(value, ValueId.AIR_CONDITION_TEMPERATURE);
            }
            msg.setPower(value);


            // The heater mode bytes are rewritten only when the energy source the heater
            // controller reports differs from the one it has stored. The stored value is then
            // pushed back out.
            Integer storedEnergySource = this.heaterController.getStoredEnergySource();
            if (this.heaterController.getEnergySource() != null && !this.heaterController.getEnergySource().equals(storedEnergySource)) {
                msg.setHeaterMode(storedEnergySource.intValue());
            }
            // Applied after setPower and setHeaterMode because CommandFrames.setTemperature
            // computes byte 2 from the frame's current contents.
            msg.setTemperature(mode);
            logFrames(msg);
            // For the automatic climate control setting the check is on the mode (0 or 1). For
            // every other id it is on the requested value itself.
            return sendAndVerify(valueId, valueId == ValueId.AUTOMATIC_CLIMATE_CONTROL_SETTING ? mode : value, msg);
        } catch (Throwable e) {
            this.log.error("Error sending Ixlerix combi system control or info frame!", e);
            return false;
        }
    }

    // Current LIN frames of the AC, air heater and water heater, adjusted before being sent together.
    private class CommandFrames {
        /**
         * The initializers read the three current frames from the controllers once, at
         * construction. Each send path creates a new instance and edits these arrays in place.
         */
        private byte[] acFrame = IxlerixCombiDevice.this.acController.readAcState(IxlerixCombiDevice.this.acModel);
        private byte[] airHeaterFrame = IxlerixCombiDevice.this.heaterController.readEnergyResponse();
        private byte[] waterHeaterFrame = IxlerixCombiDevice.this.heaterController.readHeaterResponse();

        private byte[] getAcFrame() {
            return this.acFrame;
        }

        private byte[] getAirHeaterFrame() {
            return this.airHeaterFrame;
        }

        private byte[] getWaterHeaterFrame() {
            return this.waterHeaterFrame;
        }


        /**
         * Recomputes byte 2 of the AC and air heater frames from the whole frame plus value. The
         * helpers read the other bytes, so every caller runs this as the last edit.
         */
        private void setTemperature(int value) {
            this.acFrame[2] = IxlerixCombiDevice.this.acController.withChecksum(this.acFrame, value);
            this.airHeaterFrame[2] = IxlerixHeater.computeChecksum(this.airHeaterFrame, value);
        }


        /**
         * The energy source goes into both heater frames: the energy-source byte of the air heater
         * frame and the source bytes of the water heater frame.
         */
        private void setHeaterMode(int value) {
            IxlerixHeater.setEnergySourceByte(value, this.airHeaterFrame);
            IxlerixHeater.setSourceBytes(value, this.waterHeaterFrame);
        }


        /**
         * Only the water heater frame changes, so this leaves byte 2 of the other frames for
         * setTemperature to recompute.
         */
        private void setWaterTemperature(int value) {
            IxlerixHeater.buildWaterHeaterFrame(value, this.waterHeaterFrame);
        }

        /**
         * Always rebuilds the air heater frame for value. With 0, only the AC mode bits are set
         * from 0. With a temperature, the AC frame gets that temperature and mode bits 4.
         */
        public void setPower(int value) {
            IxlerixHeater.buildAirHeaterFrame(value, this.airHeaterFrame);
            if (value == 0) {
                this.acFrame[4] = IxlerixAirConditioning.withModeBits(this.acFrame[4], value);
                return;
            }
            IxlerixAirConditioning.withTemperature(value, this.acFrame);


            this.acFrame[4] = IxlerixAirConditioning.withModeBits(this.acFrame[4], 4);
        }
    }


    /**
     * The new energy source is stored in the heater controller before sending, so the next
     * snapshot reflects it even if verification fails. The AC and air heater keep the temperature
     * chosen by resolveSetTemperature, and mode 1 is used.
     */
    private boolean sendEnergySourceFrame(int value) {
        try {
            CommandFrames msg = new CommandFrames();
            if (msg.getAcFrame() == null || msg.getAirHeaterFrame() == null || msg.getWaterHeaterFrame() == null) {
                return false;
            }
            logFrames(msg);
            this.heaterController.setValueWithTime(value, ValueId.ENERGY_SOURCE);

            int setTemp = resolveSetTemperature();
            msg.setPower(setTemp);
            msg.setHeaterMode(value);
            msg.setTemperature(1);
            logFrames(msg);
            return sendAndVerify(ValueId.ENERGY_SOURCE, value, msg);
        } catch (Throwable e) {
            this.log.error("Error sending Ixlerix combi system control or info frame!", e);
            return false;
        }
    }

    /**
     * Up to 5 attempts. Each attempt checks the panel flag, sends each of the three frames twice,
     * sleeps 2 seconds, then compares the cached value for valueID with value. It never writes the
     * cache itself, so a match depends on the value having been stored there while it waited.
     */
    private boolean sendAndVerify(ValueId valueID, int value, CommandFrames msg) {
        this.log.debug("setting {} to `{}`", valueID, Integer.valueOf(value));
        byte[] bsW = msg.getWaterHeaterFrame();
        byte[] bsA = msg.getAirHeaterFrame();
        byte[] bsAC = msg.getAcFrame();
        int retryCount = 0;
        while (retryCount < 5) {
            try {
                // Checked on every attempt. If the panel switches to manual mode mid-retry, the
                // call stops at once with false and emits an event instead of continuing.
                if (this.heaterController.getHeaterFlagManualMode().intValue() == 1) {

                    emitEvent("ixlerixPanelInManualMode", null, ValueId.HEATER_FLAG_MANUAL_MODE, NotificationType.NOTIFICATION_TYPE_DEVICE_RESPONSE);
                    this.log.debug("Trying to set Ixlerix heater & AC value while panel is busy.");
                    return false;
                }
                // Byte 0 of each snapshot frame is used as the frame id. The remaining bytes are
                // the payload handed to LinFrame.
                byte[] headerW = Arrays.copyOfRange(bsW, 1, bsW.length);
                byte[] headerA = Arrays.copyOfRange(bsA, 1, bsA.length);
                byte[] headerAC = Arrays.copyOfRange(bsAC, 1, bsAC.length);
                LinFrame frameW = new LinFrame(BusType.LIN_2, bsW[0], headerW);
                LinFrame frameA = new LinFrame(BusType.LIN_2, bsA[0], headerA);
                LinFrame frameAC = new LinFrame(BusType.LIN_2, bsAC[0], headerAC);
                // The order water heater, air heater, AC is repeated twice. All six frames go out
                // before the single wait.
                for (int i = 0; i < 2; i++) {
                    this.frameSender.sendControlFrame(frameW);
                    this.frameSender.sendControlFrame(frameA);
                    this.frameSender.sendControlFrame(frameAC);
                }
                // With 5 attempts this can block for about 10 seconds. When called from
                // sendAcControlFrame, that object's lock is held for the whole time.
                Thread.sleep(2000L);
                if (ConditionParser.getIntOrZero(valueID, this.lastValues) == value) {
                    this.log.debug("successfully set {} to {}", (Object) valueID, Integer.valueOf(value));
                    return true;
                }
            } catch (Throwable e) {
                this.log.warn("Error setting new {} value in retry {}", getDeviceType(), Integer.valueOf(retryCount), e);
            }
            retryCount++;
        }
        this.log.info("failed to set value of {}", (Object) valueID);
        return false;
    }


    /**
     * Same frame path as sendEnergySourceFrame, but the water heater frame receives the new
     * temperature. The energy source is only pushed back out when the reported and stored sources
     * differ.
     */
    private boolean sendWaterHeaterTemperatureFrame(int value) {
        try {
            CommandFrames msg = new CommandFrames();
            if (msg.getAcFrame() == null || msg.getAirHeaterFrame() == null || msg.getWaterHeaterFrame() == null) {
                return false;
            }
            logFrames(msg);
            int setTemp = resolveSetTemperature();
            msg.setPower(setTemp);
            Integer storedEnergySource = this.heaterController.getStoredEnergySource();
            if (this.heaterController.getEnergySource() != null && !this.heaterController.getEnergySource().equals(storedEnergySource)) {
                msg.setHeaterMode(storedEnergySource.intValue());
            }
            msg.setWaterTemperature(value);
            msg.setTemperature(1);
            logFrames(msg);
            return sendAndVerify(ValueId.WATER_HEATER_TEMPERATURE, value, msg);
        } catch (Throwable e) {
            this.log.error("Error sending Ixlerix combi system control or info frame!", e);
            return false;
        }
    }

    String getHeaterFirmwareVersion() {
        return this.heaterController.readFirmwareVersion();
    }

    public Integer getHeaterNotification() {
        return (Integer) this.lastValues.get(ValueId.HEATER_NOTIFICATION);
    }

    /**
     * Only "lin" is always present. Each other key is read up to twice, and a key whose read fails
     * both times is left out of the map rather than failing the call.
     */
    @Override
    public ConfigMap getDeviceConfig() {
        ConfigMap map = new ConfigMap();
        map.put("lin", BusType.toNumber(this.linBus));
        int retryCount = 0;
        while (true) {
            if (retryCount < 2) {
                try {
                    // getAcModel may throw DeviceException. A null model would also throw in
                    // toString and be treated as a failed attempt.
                    map.put("acModel", getAcModel().toString());
                    break;
                } catch (Throwable t) {
                    this.log.trace("Error extracting Ixlerix AC model.");
                    retryCount++;
                }
            } else {
                break;
            }
        }
        int retryCount2 = 0;
        while (true) {
            if (retryCount2 < 2) {
                try {
                    map.put("acFirmwareVersion", getAcFirmwareVersion());
                    break;
                } catch (Throwable t2) {
                    this.log.trace("Error extracting Ixlerix AC firmware version.");
                    retryCount2++;
                }
            } else {
                break;
            }
        }
        int retryCount3 = 0;
        while (true) {
            if (retryCount3 < 2) {
                try {
                    map.put("acDeviceVersion", getAcVersion().intValue());
                    break;
                } catch (Throwable t3) {
                    this.log.trace("Error extracting Ixlerix AC version.");
                    retryCount3++;
                }
            } else {
                break;
            }
        }
        int retryCount4 = 0;
        while (true) {
            if (retryCount4 < 2) {
                try {
                    map.put("heaterDeviceVersion", getHeaterVersion().intValue());
                    break;
                } catch (Throwable t4) {
                    this.log.trace("Error extracting Ixlerix heater version.");
                    retryCount4++;
                }
            } else {
                break;
            }
        }
        int retryCount5 = 0;
        while (true) {
            if (retryCount5 < 2) {
                try {
                    map.put("heaterFirmwareVersion", getHeaterFirmwareVersion());
                    break;
                } catch (Throwable t5) {
                    this.log.trace("Error extracting Ixlerix heater firmware version.");
                    retryCount5++;
                }
            } else {
                break;
            }
        }
        return map;
    }

    void setHeaterStatus(byte nameDescriptionByte) {
        this.heaterController.checkResponseError(nameDescriptionByte);
    }

    Integer getHeaterVersion() {
        return this.heaterController.getDiagnosticStatus();
    }

    public Integer getInsideTempSensorWorking() {
        return (Integer) this.lastValues.get(ValueId.INSIDE_TEMP_SENSOR_WORKING);
    }


    /**
     * Three gates must all pass: the inherited combi diagnostic (up to two tries), the heater
     * check on frame 58, and the AC check on frame 23. Each of the last two gets two tries, and a
     * bad checksum counts as a try.
     */
    @Override
    public boolean isConnected2() {
        boolean success;
        int retryCount = 0;
        while (true) {
            if (retryCount < 2) {
                try {
                    super.readCombiDiagnostic();
                    success = true;
                    break;
                } catch (Throwable e) {
                    retryCount++;
                }
            } else {
                success = false;
                break;
            }
        }
        // A failed diagnostic returns false at once, and no heater or AC frames are sent.
        if (!success) {
            return false;
        }
        // Heater: valid response and firmware at least MIN_FIRMWARE_VERSION; invalid responses and errors are retried.
        int retryCount2 = 0;
        boolean result1 = false;
        while (retryCount2 < 2) {
            try {
                LinFrame unit = new LinFrame(this.linBus, (byte) 58);
                byte[] response = this.frameSender.sendInfoFrame(unit);
                if (!BitUtils.verifyChecksum(response, true)) {
                    retryCount2++;
                    continue;
                }
                // getHeaterVersion is unboxed here, so a null result throws and is caught as a
                // failed try.
                int heaterUnitID = getHeaterVersion().intValue();
                String firmwareVersion = getHeaterFirmwareVersion();
                if (Version.isAtLeast(new Version(firmwareVersion), MIN_FIRMWARE_VERSION)) {
                    // Only the electricity variant also needs isHeaterPowered for the unit id.
                    // Every other device type passes once the firmware is recent enough.
                    if (this.deviceType2 == DeviceType.IXLERIX_AIR_CONDITIONING_HEATERS_ELECTRICITY) {
                        result1 = isHeaterPowered(heaterUnitID);
                    } else {
                        result1 = true;
                    }
                }
                // Reached when the frame verified. A firmware below the minimum therefore ends the
                // loop with result1 still false, with no second try.
                break;
            } catch (Throwable e2) {
                retryCount2++;
            }
        }
        // Air conditioning: same check on its own frame.
        boolean result2 = false;
        int retryCount3 = 0;
        while (retryCount3 < 2) {
            try {
                LinFrame unit2 = new LinFrame(this.linBus, (byte) 23);
                byte[] response2 = this.frameSender.sendInfoFrame(unit2);
                if (!BitUtils.verifyChecksum(response2, true)) {
                    retryCount3++;
                    continue;
                }
                String acFirmwareVersion = getAcFirmwareVersion();
                if (Version.isAtLeast(new Version(acFirmwareVersion), MIN_FIRMWARE_VERSION)) {
                    // The result is discarded, but this must not throw. A throw skips the next
                    // line, and the try is repeated.
                    getAcVersion();
                    result2 = true;
                }
                break;
            } catch (Throwable th) {
                retryCount3++;
            }
        }
        return result1 && result2;
    }

    public Integer getHeaterFlagManualMode() {
        return (Integer) this.lastValues.get(ValueId.HEATER_FLAG_MANUAL_MODE);
    }


    /**
     * Reads the cached number for an id by way of its getter. The two error-value ids are not
     * handled here. getValue answers them before calling this, and any unlisted id throws
     * IllegalArgumentException.
     */
    public Number getValue7(ValueId valueId) {
        switch (valueId) {
            case AUTOMATIC_CLIMATE_CONTROL_SETTING:
                return getAutomaticClimateControlSetting();
            case WATER_HEATER_TEMPERATURE:
                return getWaterHeaterTemperature();
            case AIR_CONDITION_TEMPERATURE:
                return getAirConditionTemperature();
            case ENERGY_SOURCE:
                return getEnergySource();
            case AIR_HEATER_TEMPERATURE:
                return getAirHeaterTemperature();
            case AIR_HEATER_VALUE:
                return getAirHeaterValue();
            case AIR_CONDITION_VALUE:
                return getAirConditionValue();
            case AIR_CONDITION_FAN_MODE:
                return getAirConditionFanMode();
            case AIR_CONDITION_MODE:
                return getAirConditionMode();
            case MAINS_SUPPLY_VALUE:
                return getMainsSupplyValue();
            case HEATER_FLAG_MANUAL_MODE:
                return getHeaterFlagManualMode();
            case HEATER_NOTIFICATION:
                return getHeaterNotification();
            case LIVING_MEASURED_TEMPERATURE:
                return getLivingMeasuredTemperature();
            // This case returns the heater manual-mode flag, so it reads HEATER_FLAG_MANUAL_MODE
            // rather than the AC flag stored by readValues.
            case AIR_CONDITION_FLAG_MANUAL_MODE:
                return getHeaterFlagManualMode();
            case AIR_CONDITIONING_NOTIFICATION:
                return getAirConditioningNotification();
            case WATER_HEATER_WORKING:
                return getWaterHeaterWorking();
            case INSIDE_TEMP_SENSOR_WORKING:
                return getInsideTempSensorWorking();
            case AC_WORKING:
                return getAcWorking();
            case AIR_HEATER_WORKING:
                return getAirHeaterWorking();
            case AUTOMATIC_CLIMATE_CONTROL_RANGE:
                return getAutomaticClimateControlRange();
            case ACC_WORKING:
                return getAccWorking();
            default:
                throw new IllegalArgumentException(getClass().getSimpleName() + ": valueId: " + valueId + " not supported!");
        }
    }

    /**
     * Cast to Long because the constructor, readValues and handleAcFailures all store this
     * temperature as a long.
     */
    public Long getAirConditionTemperature() {
        return (Long) this.lastValues.get(ValueId.AIR_CONDITION_TEMPERATURE);
    }

    public Integer getWaterHeaterWorking() {
        return (Integer) this.lastValues.get(ValueId.WATER_HEATER_WORKING);
    }

    public Integer getWaterHeaterTemperature() {
        return (Integer) this.lastValues.get(ValueId.WATER_HEATER_TEMPERATURE);
    }

    LinFrame createStatusFrame(BusType linType) {
        return this.heaterController.createReadFrame(linType);
    }

    /**
     * Any message type and flag state are forwarded as given. This class uses it only for the
     * wrong-responses flag, raised with true and cleared with false.
     */
    void notifyError(String messageType, boolean manualMode, DeviceStore notifier) {
        this.heaterController.reportFlag(messageType, manualMode, notifier);
    }

    boolean isHeaterPowered(int deviceType) {
        return this.heaterController.isStatusCompatible(deviceType);
    }

    /**
     * The manual-mode check asks the heater controller, not the cache, and blocks every id. Past
     * it, most ids go to their own sub-device while the cached automatic climate control setting
     * is 0. Otherwise they are sent as combined frames.
     */
    public boolean setValue(ValueId valueId, Number value) {
        int intValue = value.intValue();
        int power = this.heaterController.getHeaterFlagManualMode();
        if (power == 1) {

            emitEvent("ixlerixPanelInManualMode", null, ValueId.HEATER_FLAG_MANUAL_MODE, NotificationType.NOTIFICATION_TYPE_DEVICE_RESPONSE);
            return false;
        }
        switch (valueId) {
            case AUTOMATIC_CLIMATE_CONTROL_SETTING:
                // Switching the setting off sends power 0 with mode 0, so setPower takes its off
                // branch and the frames carry no temperature.
                if (intValue == 0) {
                    return sendAcControlFrame(valueId, 0, 0);
                }
                // Enabling is refused with a panel-check event unless isAccEnabled reports true.
                // Nothing is sent in that case.
                boolean isAcc = isAccEnabled();
                if (!isAcc) {
                    emitEvent("ixlerixAccEnablingErrorCheckPanel", null, ValueId.AUTOMATIC_CLIMATE_CONTROL_SETTING, NotificationType.NOTIFICATION_TYPE_DEVICE_RESPONSE);
                    return false;
                }
                // Enabling carries the temperature from resolveSetTemperature. For example, AC 22
                // sends (setting, 22, 1), and with no usable temperature it sends 18.
                int setTemp = resolveSetTemperature();
                return sendAcControlFrame(valueId, setTemp, 1);


            case AIR_CONDITION_TEMPERATURE:
                // In combined mode a temperature of 0 is sent with mode 0, so it doubles as
                // switching that unit off.
                boolean isOn = intValue != 0;
                if (getAutomaticClimateControlSetting().intValue() == 0) {
                    return this.acController.setTemperature(intValue);
                }
                return sendAcControlFrame(valueId, intValue, isOn ? 1 : 0);


            case WATER_HEATER_TEMPERATURE:
                if (getAutomaticClimateControlSetting().intValue() == 0) {
                    return this.heaterController.setValue(valueId, value);
                }
                return sendWaterHeaterTemperatureFrame(intValue);


            case ENERGY_SOURCE:
                if (getAutomaticClimateControlSetting().intValue() == 0) {
                    return this.heaterController.setValue(valueId, value);
                }
                return sendEnergySourceFrame(intValue);


            case AIR_HEATER_VALUE:
                boolean isOn2 = intValue != 0;
                if (getAutomaticClimateControlSetting().intValue() == 0) {
                    return this.heaterController.setValue(valueId, value);
                }
                return sendAcControlFrame(valueId, intValue, isOn2 ? 1 : 0);


            case AIR_CONDITION_VALUE:
                boolean isOn3 = intValue != 0;
                if (getAutomaticClimateControlSetting().intValue() == 0) {
                    return this.acController.setValue(valueId, value);
                }
                return sendAcControlFrame(valueId, intValue, isOn3 ? 1 : 0);


            // Fan mode and AC mode always go to the AC controller, whatever the automatic climate
            // control setting is.
            case AIR_CONDITION_FAN_MODE:
            case AIR_CONDITION_MODE:
                return this.acController.setValue(valueId, value);

            case AIR_HEATER_TEMPERATURE:
                boolean isOn4 = intValue != 0;
                if (getAutomaticClimateControlSetting().intValue() == 0) {
                    return this.heaterController.setAirHeaterTemperature(intValue);
                }
                return sendAcControlFrame(valueId, intValue, isOn4 ? 1 : 0);

            default:
                throw new IllegalArgumentException(getClass().getSimpleName() + ": valueId: " + valueId + " not supported!");
        }
    }


    /**
     * A failing flush is rethrown unchecked, so initialize fails instead of continuing with
     * pending notifications.
     */
    @Override
    public void initialize() {
        super.initialize();
        try {
            this.notifier.flush();
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Every write is refused with an event while heatersActive is false, including AC-only ids.
     */
    @Override
    public boolean writeValue(ValueId valueId, Value<?> newValue) {
        checkValueId(valueId);
        if (!this.heatersActive) {
            super.emitEvent("ixlerixHeatersWrongResponsesLimitReached", null, valueId, NotificationType.NOTIFICATION_TYPE_DEVICE_RESPONSE);
            return false;
        }
        ConfigMap category = getConfig(valueId);
        // A categorical value arrives as a category id string and is turned into its index before
        // routing. Any other value is normalized to a number with the same config.
        if (ValueConfigs.getValueType(category) == ValueType.CATEGORICAL) {
            String string = newValue.asString();
            Number index = AbstractDevice.categoryIndexOf(string, category);
            return setValue(valueId, index);
        }
        Number newVal = AbstractDevice.normalizeValue(newValue, category);
        return setValue(valueId, newVal);
    }

    void processAcResponse(byte[] acResponse) {
        this.acController.handleErrorFlag(acResponse);
    }

    Pair<Severity, String> getAcErrors() {
        return this.acController.getErrorCode();
    }


    /**
     * The error ids return their cached string, which is empty when there is no error. Other ids
     * read their number, and categorical ids turn that number into the matching category id.
     */
    @Override
    public Value<?> getValue(ValueId valueId) {
        checkValueId(valueId);
        if (valueId == ValueId.AIR_HEATER_ERROR_VALUE || valueId == ValueId.AIR_CONDITION_ERROR_VALUE) {
            return new Value<>((String) this.lastValues.get(valueId));
        }
        Number val = getValue7(valueId);
        ConfigMap category = getConfig(valueId);
        if (ValueConfigs.getValueType(category) == ValueType.CATEGORICAL) {
            String categoryId = AbstractDevice.categoryIdAt(val.intValue(), category);
            return new Value<>(categoryId);
        }
        return new Value<>(val);
    }

    String getAcFirmwareVersion() throws DeviceException {
        return this.acController.readFirmwareVersion();
    }

    LinFrame createAcModelFrame(BusType linType, String acModel) {
        return this.acController.createFrame(linType, acModel);
    }

    /**
     * Returns the shared unmodifiable set, so callers cannot add or remove ids.
     */
    @Override
    public Set<ValueId> getChannels() {
        return SUPPORTED_VALUE_IDS;
    }

    IxlerixAirConditioning.Model getAcModel() throws DeviceException {
        return this.acController.getModel();
    }

    public Integer getAirConditioningNotification() {
        return (Integer) this.lastValues.get(ValueId.AIR_CONDITIONING_NOTIFICATION);
    }

    public Integer getAirConditionValue() {
        return (Integer) this.lastValues.get(ValueId.AIR_CONDITION_VALUE);
    }

    Integer getAcVersion() throws DeviceException {
        return this.acController.getModelId();
    }

    public Integer getAcWorking() {
        return (Integer) this.lastValues.get(ValueId.AC_WORKING);
    }

    public Integer getLivingMeasuredTemperature() {
        return (Integer) this.lastValues.get(ValueId.LIVING_MEASURED_TEMPERATURE);
    }

    LinFrame createInfoFrame(BusType linType) {
        return this.heaterController.createEnergyFrame(linType);
    }


    public Integer getAirHeaterValue() {
        return (Integer) this.lastValues.get(ValueId.AIR_HEATER_VALUE);
    }

    public Integer getAirHeaterWorking() {
        return (Integer) this.lastValues.get(ValueId.AIR_HEATER_WORKING);
    }


    public Long getAirHeaterTemperature() {
        return (Long) this.lastValues.get(ValueId.AIR_HEATER_TEMPERATURE);
    }

    /**
     * One poll. It sends the heartbeats first, then the heater frames, then the AC frame. Each
     * stage has its own error handling, so a failure in one stage does not skip the later ones.
     * ACC_WORKING is written at the end from both error counts.
     */
    @Override
    public void readValues() {
        boolean accWorking;
        try {
            // Heartbeat failures are only logged. Polling continues, and neither error count
            // changes.
            this.frameSender.sendCommandFrame(createAcModelFrame(this.linBus, this.acModel));

            this.frameSender.sendCommandFrame(createStatusFrame(this.linBus));

            this.frameSender.sendCommandFrame(createInfoFrame(this.linBus));
        } catch (RequestFailedException | MalformedMessageException | DeviceTimedoutException e) {
            this.log.error("Error sending heartbeat message to Ixlerix COMBI system.", e);
        } catch (UartCommunicatorBlockedException e2) {
            this.log.errorArgs("Error sending heartbeat message to Ixlerix COMBI system, because UART is blocked.");
        } catch (Throwable th) {
            this.log.error("Error while sending Ixlerix heartbeat message.", th);
        }
        byte[] resHeaterA = null;
        byte[] resHeaterW = null;
        Boolean powered = null;
        try {
            // Air heater frame
            LinFrame frame = new LinFrame(this.linBus, (byte) 58);
            resHeaterA = this.frameSender.sendInfoFrame(frame);
            Map<ValueId, Integer> values = new HashMap<>();
            // Only a verified frame updates values. An unverified air heater frame leaves its
            // cached values untouched until the failure handler runs.
            if (BitUtils.verifyChecksum(resHeaterA, true)) {
                values.put(ValueId.AIR_HEATER_WORKING, 1);
                // The setting is written to the cache at once, not through the values map. The AC
                // frame below writes the same id again later in the poll.
                int mode = AbstractCombiDiagnostics.parseUnitType(resHeaterA);
                updateInteger(mode, ValueId.AUTOMATIC_CLIMATE_CONTROL_SETTING);
                // With the setting off, the air heater temperature is read with getErrorLimit, and
                // with it on, with parseSettingValue. A result equal to the initial
                // off-temperature makes AIR_HEATER_VALUE 0; any other value makes it 1.
                long setTemp = mode == 0 ? IxlerixHeater.getErrorLimit(resHeaterA) : AbstractCombiDiagnostics.parseSettingValue(resHeaterA);
                this.heaterController.setValueWithTime(setTemp, ValueId.AIR_HEATER_TEMPERATURE);
                updateLong(setTemp, ValueId.AIR_HEATER_TEMPERATURE);
                int heaterAirValue = -9007199254740991L == setTemp ? 0 : 1;
                values.put(ValueId.AIR_HEATER_VALUE, Integer.valueOf(heaterAirValue));
                this.heaterErrorCount = 0;
                this.heatersActive = true;
                notifyError("ixlerixHeatersWrongResponsesLimitReached", false, this.notifier);
            }
            // Water heater frame
            LinFrame frame2 = new LinFrame(this.linBus, (byte) 56);
            resHeaterW = this.frameSender.sendInfoFrame(frame2);
            if (BitUtils.verifyChecksum(resHeaterW, true)) {
                values.put(ValueId.WATER_HEATER_WORKING, 1);
                int hs = IxlerixHeater.parseHeaterModel(resHeaterW);
                values.put(ValueId.WATER_HEATER_TEMPERATURE, hs);
                int es = IxlerixHeater.getSupplyMode(resHeaterW);
                values.put(ValueId.ENERGY_SOURCE, es);
                // Byte 8 carries the flags. Bit 1 gives mains supply and bit 3 gives the panel
                // manual-mode flag that setValue and sendAndVerify check before writing.
                byte b1 = resHeaterW[8];
                int flagMains = IxlerixHeater.getFlagBit1(b1);
                values.put(ValueId.MAINS_SUPPLY_VALUE, flagMains);
                // Remembered for the AC error log below. It stays null when no water heater frame
                // verified in this poll.
                powered = Boolean.valueOf(flagMains == 1);
                int flag = IxlerixHeater.getFlagBit3(b1);
                values.put(ValueId.HEATER_FLAG_MANUAL_MODE, flag);
                // Both calls hand the same flag byte to the heater controller before its error
                // code is read on the next lines.
                setHeaterStatus(b1);
                applyHeaterStatus(b1);
                Pair<Severity, String> err = getHeaterErrorInfo();
                if (err.getSecond() != null) {
                    updateString(err.getSecond(), ValueId.AIR_HEATER_ERROR_VALUE);
                } else {
                    updateString("", ValueId.AIR_HEATER_ERROR_VALUE);
                }
                values.put(ValueId.HEATER_NOTIFICATION, Integer.valueOf(err.getFirst().getLevel()));
                this.heaterErrorCount = 0;
                this.heatersActive = true;
                notifyError("ixlerixHeatersWrongResponsesLimitReached", false, this.notifier);
            }
            // The map holds only what verified frames produced. When neither frame verified, it is
            // empty and changes nothing.
            this.heaterController.setValues(values);
            updateIntegers(values);
            // One increment per poll even if both frames fail. A verified frame resets the count
            // first, so a poll with just one bad frame leaves it at 1. The count only climbs
            // toward 5 over polls where neither frame verifies or the exchange throws.
            if (!BitUtils.verifyChecksum(resHeaterA, true) || !BitUtils.verifyChecksum(resHeaterW, true)) {
                handleHeaterFailures(++this.heaterErrorCount);
            }
        } catch (RequestFailedException | MalformedMessageException | DeviceTimedoutException e3) {
            // An exception counts as a failure without any reset. The warning is logged only for
            // counts that RetryPolicy.isPowerOfTwo accepts.
            handleHeaterFailures(++this.heaterErrorCount);
            if (RetryPolicy.isPowerOfTwo(this.heaterErrorCount)) {
                this.log.warn("Error polling Ixlerix heater values. ", e3.getMessage());
            }
        } catch (UartCommunicatorBlockedException e4) {
            this.log.errorArgs("Error communicating with Ixlerix combi system, because UART is blocked.");
        } catch (Throwable ex) {
            this.log.warn("Error while polling Ixlerix combi system values.", ex.getMessage());
        }
        try {
            // Air conditioning frame
            LinFrame frame3 = new LinFrame(this.linBus, (byte) 23);
            byte[] resAC = this.frameSender.sendInfoFrame(frame3);
            // Unlike the heater stage, an unverified AC frame counts as a failure right away
            // through the else branch.
            if (BitUtils.verifyChecksum(resAC, true)) {
                Map<ValueId, Integer> valuesInteger = new HashMap<>();
                Map<ValueId, Value<?>> values2 = new HashMap<>();
                valuesInteger.put(ValueId.INSIDE_TEMP_SENSOR_WORKING, 1);
                valuesInteger.put(ValueId.AC_WORKING, 1);
                int measuredZoneTemp = IxlerixAirConditioning.decodeSetTemperature(resAC);
                values2.put(ValueId.LIVING_MEASURED_TEMPERATURE, new Value<>(Integer.valueOf(measuredZoneTemp)));
                // The decoded status is stored as the automatic climate control setting. It
                // overrides what the air heater frame wrote earlier in this poll.
                int fanMode = AbstractCombiDiagnostics.parseStatus(resAC);
                updateInteger(fanMode, ValueId.AUTOMATIC_CLIMATE_CONTROL_SETTING);
                int acmode = IxlerixAirConditioning.decodeFanMode(resAC);
                valuesInteger.put(ValueId.AIR_CONDITION_FAN_MODE, acmode);
                int setAirConditionerValue = IxlerixAirConditioning.decodeFanModeIndex(resAC);
                valuesInteger.put(ValueId.AIR_CONDITION_MODE, setAirConditionerValue);
                // With the setting on (1), the temperature comes from parseTemperature. With it
                // off, an AC mode index of 0 or 1 gives the off-temperature, and 2 or more gives
                // decodeCurrentTemperature. Example: setting 0, mode 1 gives the off value, and
                // mode 3 gives the decoded temperature.
                long setAirConditionerTemp = fanMode == 1 ? AbstractCombiDiagnostics.parseTemperature(resAC) : setAirConditionerValue < 2 ? -9007199254740991L : IxlerixAirConditioning.decodeCurrentTemperature(resAC);
                values2.put(ValueId.AIR_CONDITION_TEMPERATURE, new Value<>(Long.valueOf(setAirConditionerTemp)));
                // The AC counts as on whenever the setting is active. Otherwise it is on for any
                // non-zero mode index.
                int isOn = fanMode == 1 ? 1 : (setAirConditionerValue != 0 ? 1 : 0);
                valuesInteger.put(ValueId.AIR_CONDITION_VALUE, Integer.valueOf(isOn));
                this.log.errorArgs("Ixlerix AC: is on? {}, ACC , measured temperature {}, fan mode {}, mode {}, set temperature {}", Integer.valueOf(isOn), Integer.valueOf(fanMode), Integer.valueOf(measuredZoneTemp), Integer.valueOf(acmode), Integer.valueOf(setAirConditionerValue), Long.valueOf(setAirConditionerTemp));
                int on = IxlerixAirConditioning.isDeviceOn(resAC);
                valuesInteger.put(ValueId.AIR_CONDITION_FLAG_MANUAL_MODE, on);
                // The frame is fed to the AC controller before getAcErrors reads that controller's
                // error code.
                processAcResponse(resAC);
                Pair<Severity, String> err2 = getAcErrors();
                if (err2.getSecond() != null) {
                    updateString(err2.getSecond(), ValueId.AIR_CONDITION_ERROR_VALUE);
                } else {
                    updateString("", ValueId.AIR_CONDITION_ERROR_VALUE);
                }
                valuesInteger.put(ValueId.AIR_CONDITIONING_NOTIFICATION, Integer.valueOf(err2.getFirst().getLevel()));
                // The AC controller and the cache receive the same integer and Value maps. Only a
                // verified frame resets acErrorCount.
                this.acController.setValues(valuesInteger);
                this.acController.setValues2(values2);
                updateIntegers(valuesInteger);
                updateValues(values2);
                this.acErrorCount = 0;
            } else {
                handleAcFailures(++this.acErrorCount);
            }
        } catch (RequestFailedException | MalformedMessageException | DeviceTimedoutException e5) {
            // The log wording depends on powered from this poll's water heater frame. Unknown
            // (null) or powered gives a warning, and mains not connected gives the other message.
            Throwable e = e5;
            handleAcFailures(++this.acErrorCount);
            if (RetryPolicy.isPowerOfTwo(this.acErrorCount)) {
                if (powered == null || powered.booleanValue()) {
                    this.log.warn("Error polling Ixlerix AC values. ", e.getMessage());
                } else {
                    this.log.errorArgs("Polling Ixlerix AC values failed, because mains supply is not connected.", e.getMessage());
                }
            }
        } catch (UartCommunicatorBlockedException e6) {
            this.log.errorArgs("Error communicating with Ixlerix combi system, because UART is blocked.");
        } catch (Throwable ex2) {
            this.log.warn("Error while polling Ixlerix combi system values.", ex2.getMessage());
        }


        // ACC_WORKING stays 1 while both counts are below 5. It drops to 0 in the same poll in
        // which either failure handler starts clearing values.
        if (this.acErrorCount < 5 && this.heaterErrorCount < 5) {
            accWorking = true;
        } else {
            accWorking = false;
        }
        updateInteger(accWorking ? 1 : 0, ValueId.ACC_WORKING);
    }

    public Integer getAirConditionMode() {
        return (Integer) this.lastValues.get(ValueId.AIR_CONDITION_MODE);
    }

    public Integer getMainsSupplyValue() {
        return (Integer) this.lastValues.get(ValueId.MAINS_SUPPLY_VALUE);
    }

    public Integer getEnergySource() {
        return (Integer) this.lastValues.get(ValueId.ENERGY_SOURCE);
    }

    public Integer getAirConditionFanMode() {
        return (Integer) this.lastValues.get(ValueId.AIR_CONDITION_FAN_MODE);
    }

    /**
     * Hands the water heater flag byte to the heater controller. readValues calls it after
     * setHeaterStatus and before getHeaterErrorInfo.
     */
    void applyHeaterStatus(byte nameDescriptionByte) {
        this.heaterController.reportCombiError(nameDescriptionByte);
    }

    Pair<Severity, String> getHeaterErrorInfo() {
        return this.heaterController.readErrorCode();
    }
}
