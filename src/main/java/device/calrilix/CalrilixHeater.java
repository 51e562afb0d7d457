/*
 * Drives a diesel air heater over a UART transport, building each request either as a
 * SystemCommand or as a WbusRequest depending on wbusSupported. Polling runs through readValues,
 * which decodes a status info frame into on/off, mode, temperature, ventilation speed, pause and
 * interlock state, then reads the error list and maps it to notification ids. Writes go through
 * writeValue to setMode, setTemperature, setVentilationSpeed or sendHeaterOff, and all of them end
 * in setValueWithRetry, which sends the frame, waits, calls readValues and compares the cached
 * result. Every transport exchange runs inside synchronized(this), between waitForMinInterval and
 * markResponseTime, so exchanges stay spaced apart. The cached lastValues, heaterMode,
 * temperature, the pause and interlock flags and activeErrors are shared by the read and write
 * paths.
 */
package device.calrilix;

import app.config.ValueConfigs;
import app.config.ValueConfigs.DeviceType;
import app.config.ValueConfigs.ValueId;
import app.config.ValueConfigs.ValueType;
import app.device4.AbstractDevice;
import app.devicestore.DeviceStore;
import app.devicestore.StoreHelper;
import notification.NotificationType;
import app.protocol.Request;
import app.protocol.SystemCommand;
import app.protocol.WbusRequest;
import app.util.version.VersionUtils;
import codec.BitUtils;
import codec.HexUtil;
import config.ConfigMap;
import device.dlp.Command;
import logging3.Logger2;
import logging3.LoggerFactory;
import mapping.ConditionParser;
import transport.UartCommunicator;
import value.Value;

import com.misarex.lib.mach.devices.error.MalformedMessageException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This class implements communication with a Calrilix heater through W-Bus.
 */
public class CalrilixHeater extends AbstractDevice {
    // supported value ids
    private static final Set<ValueId> supportedValueIds = Collections.unmodifiableSet(new HashSet<ValueId>(Arrays.asList(
            ValueId.AIR_HEATER_VALUE,
            ValueId.AIR_HEATER_TEMPERATURE,
            ValueId.AIR_HEATER_WORKING,
            ValueId.AIR_HEATER_MODE,
            ValueId.AIR_HEATER_VENTILATION_SPEED,
            ValueId.AIR_HEATER_ERROR_VALUE
    )));

    /**
     * Each array below lists error bytes that raise one notification in updateErrors. An empty
     * array never matches, so its flag is cleared on every error refresh.
     */
    private static final byte[] controlUnitFaultCodes = new byte[] { };

    private static final byte[] noStartFaultCodes = new byte[] { };

    private static final byte[] flameAbortCodes = new byte[] { 3 };

    private static final byte[] invalidVoltageCodes = new byte[] { 0x04, (byte) 0x84 };

    private static final byte[] inadmissibleFlameCodes = new byte[] { 5 };

    private static final byte[] overheatingCodes = new byte[] { };

    private static final byte[] heaterInterlockCodes = new byte[] { 7, (byte) 0x87 };

    private static final byte[] fuelPumpCircuitCodes = new byte[] { 8, (byte) 0x88 };

    private static final byte[] combustionAirFanCodes = new byte[] { };

    private static final byte[] glowPlugCodes = new byte[] { };

    private static final byte[] greenLedCodes = new byte[] { 13, (byte) 0x8D };

    private static final byte[] yellowLedCodes = new byte[] { 14, (byte) 0x8E };

    private static final byte[] wbusCommCodes = new byte[] { 18 };

    private static final byte[] maintainCommandCodes = new byte[] { (byte) 0x92 };

    private static final byte[] temperatureSensorCodes = new byte[] { 20, (byte) 0x94 };

    private static final byte[] overheatGradientCodes = new byte[] { 23, (byte) 0x97 };

    private static final byte[] combustionChamberSensorCodes = new byte[] { 26, (byte) 0x9A };

    private static final byte[] setpointPotentiometerCodes = new byte[] { (byte) 0x9B };

    private static final byte[] undervoltageShutdownCodes = new byte[] { (byte) 0x9C };

    private static final byte[] blowoutTemperatureSensorCodes = new byte[] { 27, (byte) 0xAB };

    private static final byte[] operatingIndicatorCodes = new byte[] { 32, (byte) 0xA0 };

    private static final byte[] flameIndicatorCodes = new byte[] { 33, (byte) 0xA1 };

    private static final byte[] pcBoardTemperatureCodes = new byte[] { 38, (byte) 0xA6 };

    private static final byte[] earthConnectionCodes = new byte[] { 39 };

    private static final byte[] sendingWbusCommandCodes = new byte[] { (byte) 0xAA, 58 };

    /**
     * Notification ids that are currently raised. They are added and removed by setErrorFlag and
     * cleared when the heater reports zero errors.
     */
    private final Set<String> activeErrors = new HashSet<String>();
    /**
     * Time in milliseconds of the last exchange, success or failure. It starts at 0, so the first
     * request does not wait.
     */
    private final AtomicLong lastResponseTime = new AtomicLong(0);
    private int temperature = 5;   // valid range 5-35
    /**
     * Mode byte reused by sendHeaterOff and by temperature writes. setMode and readValues keep it
     * in step with the mode ids: 0x22 for mode 1, 0x26 for 2, 0x21 for 3 and 0x25 for 4.
     */
    private byte heaterMode = 0x21;
    /**
     * Together with the two interlock flags below, this is set only from the status frame and
     * decides in checkExecutionPossible whether a write is sent.
     */
    private boolean pausedState = false;
    private boolean mainInterlocked = false;
    private boolean statusInterlocked = false;
    /**
     * Counts consecutive failed polls. It is reset to 0 on a successful poll or when it reaches
     * the limit in onWrongResponses.
     */
    private int wrongResponseCount = 0;
    private final DeviceStore connection;
    private final Logger2 logger7;
    private final UartCommunicator transport;
    private final boolean wbusSupported;

    public CalrilixHeater(UartCommunicator transport, ConfigMap valueConfig, ConfigMap config, DeviceStore connection,
                         String calrilixFwVersion, String calrilixHwVersion, LoggerFactory loggerFactory) {
        super(DeviceType.CALRILIX_DIESEL_HEATER_AIR_TOP_40_55, config, loggerFactory.getLogger(CalrilixHeater.class));
        this.setPollInterval(5000);
        this.connection = connection;
        this.logger7 = loggerFactory.getLogger(CalrilixHeater.class);
        this.transport = transport;
        // The temperature is cached as a Long and the other values as Integers, because readValue
        // casts each id to exactly that type.
        lastValues.put(ValueId.AIR_HEATER_TEMPERATURE, 5L);
        lastValues.put(ValueId.AIR_HEATER_VALUE, 0);
        lastValues.put(ValueId.AIR_HEATER_MODE, 0);
        lastValues.put(ValueId.AIR_HEATER_WORKING, 0);
        // lowest ventilation speed at startup
        lastValues.put(ValueId.AIR_HEATER_VENTILATION_SPEED, 1);
        // Both the firmware check through VersionUtils.isAtLeast and the hardware version
        // comparison must pass. Otherwise every request uses the WbusRequest format.
        wbusSupported = VersionUtils.isAtLeast(calrilixFwVersion, "1.58.1") && "".equalsIgnoreCase(calrilixHwVersion);
        logger7.errorArgs("Calrilix interface supported? {}", wbusSupported);
    }

    /**
     * Allows a write only when neither the main nor the status interlock is set, and the heater is
     * either paused or last read as on. A heater that is off and not paused refuses mode,
     * temperature and speed commands.
     */
    private boolean checkExecutionPossible() {
        logger7.debug("checkExecutionPossible() called");
        if (!mainInterlocked && !statusInterlocked) {
            if (pausedState) {
                logger7.debug("isHeaterInPauseOrReadyState = true, proceeding with execution");
                return true;
            } else {
                int heaterOn = (Integer)readValue(ValueId.AIR_HEATER_VALUE);
                if (heaterOn == 1) {
                    logger7.debug("heater is already on, proceeding with execution");
                    return true;
                } else {
                    return false;
                }
            }
        } else {
            logger7.debug("heater is in MAIN or STATUS interlock");
            return false;
        }
    }

    /**
     * Compares every data byte with every code. An empty codes array or empty data returns false.
     */
    private boolean containsAnyCode(byte[] codes, byte[] data) {
        for (byte b : data) {
            for (byte code : codes) {
                if (code == b) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Success means AIR_HEATER_VALUE reads back as 0. The ack byte 0x90 and frame id 0x10 are only
     * checked on the WbusRequest path.
     */
    private boolean sendHeaterOff() {
        Request request;
        if (wbusSupported) {
            // The leading 0x00 distinguishes this from the 0x01 used by the other writes, and the
            // temperature is offset by 50, so 20 is sent as 70.
            final byte[] params = new byte[]{ 0x00, heaterMode, (byte) (temperature + 50) };
            request = new SystemCommand(Command.WBUS_SET_VALUE, params, 1000L);
        } else {
            request = new WbusRequest((byte) 4, (byte) 16, 3000L);
        }
        return setValueWithRetry(ValueId.AIR_HEATER_VALUE, 0, (byte) 0x90, request, (byte) 0x10);
    }

    /**
     * Serves cached values only, without talking to the heater. Any id outside these five,
     * including AIR_HEATER_ERROR_VALUE, throws IllegalArgumentException.
     */
    private Number readValue(ValueId valueId) {
        switch (valueId) {
            case AIR_HEATER_VALUE:
            case AIR_HEATER_WORKING:
            case AIR_HEATER_MODE:
            case AIR_HEATER_VENTILATION_SPEED:
                return (Integer) lastValues.get(valueId);
            case AIR_HEATER_TEMPERATURE:
                return (Long) lastValues.get(valueId);
            default:
                throw new IllegalArgumentException(getDeviceType() + ": valueId: " + valueId + " not supported!");
        }
    }

    /**
     * The store is updated only when a connection exists, but activeErrors is always updated.
     * Because it is also called with false, cleared errors are reported as cleared.
     */
    private void setErrorFlag(String notificationId, boolean flag) {
        if (connection != null) {
            reportError(notificationId, null, ValueId.AIR_HEATER_VALUE, flag, connection);
        }
        if (flag) {
            activeErrors.add(notificationId);
        } else {
            activeErrors.remove(notificationId);
        }
    }

    /**
     * Every flag is set or cleared on each call. For example, errorCodes {0x84} raises only the
     * invalid voltage flag and clears every other flag, except the interlock flag, which stays
     * raised while mainInterlocked is true.
     */
    private void updateErrors(byte[] errorCodes) {
        setErrorFlag("calrilixErrorControlUnitFault", containsAnyCode(controlUnitFaultCodes, errorCodes));
        setErrorFlag("calrilixErrorNoStartFault", containsAnyCode(noStartFaultCodes, errorCodes));
        setErrorFlag("calrilixErrorFlameAbort", containsAnyCode(flameAbortCodes, errorCodes));
        setErrorFlag("calrilixErrorInvalidOperatingVoltage", containsAnyCode(invalidVoltageCodes, errorCodes));
        setErrorFlag("calrilixErrorInadmissibleFlameDetected", containsAnyCode(inadmissibleFlameCodes, errorCodes));
        setErrorFlag("calrilixErrorOverheatingError", containsAnyCode(overheatingCodes, errorCodes));
        // the status frame reports an interlock of its own, which no error code may list
        setErrorFlag("calrilixErrorHeaterInterlock", mainInterlocked || containsAnyCode(heaterInterlockCodes, errorCodes));
        setErrorFlag("calrilixErrorFuelPumpCircuitError", containsAnyCode(fuelPumpCircuitCodes, errorCodes));
        setErrorFlag("calrilixErrorCombustionAirFanCircuitError", containsAnyCode(combustionAirFanCodes, errorCodes));
        setErrorFlag("calrilixErrorGlowPlugCombustionSensorCircuitError", containsAnyCode(glowPlugCodes, errorCodes));
        setErrorFlag("calrilixErrorGreenLedCircuitError", containsAnyCode(greenLedCodes, errorCodes));
        setErrorFlag("calrilixErrorYellowLedCircuitError", containsAnyCode(yellowLedCodes, errorCodes));
        setErrorFlag("calrilixErrorWbusCommError", containsAnyCode(wbusCommCodes, errorCodes));
        setErrorFlag("calrilixErrorMaintainCommandFailed", containsAnyCode(maintainCommandCodes, errorCodes));
        setErrorFlag("calrilixErrorTemperatureSensorCircuitFault", containsAnyCode(temperatureSensorCodes, errorCodes));
        setErrorFlag("calrilixErrorOverheatProtectionGradientEvaluation", containsAnyCode(overheatGradientCodes, errorCodes));
        setErrorFlag("calrilixErrorCombustionChamberSensorFault", containsAnyCode(combustionChamberSensorCodes, errorCodes));
        setErrorFlag("calrilixErrorSetpointPotentiometerCircuitFault", containsAnyCode(setpointPotentiometerCodes, errorCodes));
        setErrorFlag("calrilixErrorIntelligentUndervoltageShutdown", containsAnyCode(undervoltageShutdownCodes, errorCodes));
        setErrorFlag("calrilixErrorBlowoutTemperatureSensorFault", containsAnyCode(blowoutTemperatureSensorCodes, errorCodes));
        setErrorFlag("calrilixErrorOperatingIndicatorFault", containsAnyCode(operatingIndicatorCodes, errorCodes));
        setErrorFlag("calrilixErrorFlameIndicatorFault", containsAnyCode(flameIndicatorCodes, errorCodes));
        setErrorFlag("calrilixErrorPcBoardTemperatureFault", containsAnyCode(pcBoardTemperatureCodes, errorCodes));
        setErrorFlag("calrilixErrorEarthConnectionFault", containsAnyCode(earthConnectionCodes, errorCodes));
        setErrorFlag("calrilixErrorSendingWbusCommandFailed", containsAnyCode(sendingWbusCommandCodes, errorCodes));
    }

    /**
     * On the fifth consecutive failed poll, the cache is reset to off, not working, mode 0,
     * temperature 5 and speed 1, and the counter restarts. isConnected2 is then called, and its
     * result is only logged.
     */
    private void onWrongResponses(int wrongResponses) {
        // resetting values after too many wrong responses from the heater
        if (wrongResponses >= 5) {
            final HashMap<ValueId, Integer> integers = new HashMap<ValueId, Integer>();
            integers.put(ValueId.AIR_HEATER_WORKING, 0);
            integers.put(ValueId.AIR_HEATER_VALUE, 0);
            integers.put(ValueId.AIR_HEATER_MODE, 0);
            updateIntegers(integers);
            final HashMap<ValueId, Value<?>> values = new HashMap<>();
            values.put(ValueId.AIR_HEATER_TEMPERATURE, new Value<Long>(5L));
            values.put(ValueId.AIR_HEATER_VENTILATION_SPEED, new Value<Integer>(1));
            updateValues(values);
            wrongResponseCount = 0;
            boolean connected = isConnected2();
            logger7.errorArgs("running isConnected() in Calrilix due to reached limit of wrong responses result: {}", connected);
        }
    }

    /**
     * Returns null when the exchange fails or the reply lacks the expected marker bytes. It
     * returns an empty array, after clearing activeErrors, when the count is zero, and otherwise
     * returns one code per reported error. A reply shorter than its count claims throws inside the
     * try and also yields null.
     */
    private byte[] readErrorCodes() {
        byte[] errorNoAndCodes = null;
        try {
            // reading error codes
            Request request;
            if (wbusSupported) {
                request = new SystemCommand(Command.WBUS_READ_ERRORS, 1000L);
            } else {
                final byte[] params = new byte[]{ 0x01 };
                request = new WbusRequest((byte) 0x04, (byte) 0x56, params, 1000L);
            }

            byte[] data;
            // locking for other commands while this is executing
            synchronized (this) {
                waitForMinInterval();
                data = transport.sendInfoFrame(request);
                markResponseTime();
            }
            // Only a reply carrying these bytes at positions 1 and 3 is parsed; any other reply
            // falls through and returns null.
            if (data[1] == (byte) 0xD6 && data[3] == 0x01) {
                int errorNo = data[4] & 0xFF;
                if (errorNo == 0) {
                    activeErrors.clear();
                    return new byte[0];
                }
                // error codes are every third byte, starting at index 5
                int index = 0;
                byte[] errors = new byte[errorNo];
                // For example, with data[4] = 2, the codes are taken from data[5] and data[8].
                while (index < errorNo) {
                    errors[index] = data[index * 3 + 5];
                    index++;
                }
                return errors;
            }
        } catch (Throwable e) {
            // marking time also on failure, so the next request keeps the minimum interval
            markResponseTime();
            logger7.debug("Error reading Calrilix heater errors.");
        }
        return errorNoAndCodes;
    }

    /**
     * An empty array still goes to updateErrors, so every flag is cleared and re-reported as off.
     */
    private void refreshErrors() {
        byte[] errorCodes = readErrorCodes();
        if (errorCodes == null) {
            // the read failed or was no error reply: the flags stay as they were
            return;
        } else {
            logger7.errorArgs("Calrilix read errors data: {}", HexUtil.toHexString(errorCodes));
            updateErrors(errorCodes);
        }
    }

    /**
     * Mode 0 switches the heater off. Modes 2, 3 and 4 have their own bytes, and any other id,
     * including 1, uses 0x22.
     */
    private boolean setMode(int modeId) {
        byte newMode;
        if (modeId == 0) {
            return sendHeaterOff();
        }
        if (modeId == 2) {
            newMode = 0x26;
        } else if (modeId == 3) {
            newMode = 0x21;
        } else if (modeId == 4) {
            newMode = 0x25;
        } else {
            newMode = 0x22;
        }
        // heaterMode, and for 0x22 the temperature, change before the readiness check, so they
        // stay changed even when the command is refused below.
        heaterMode = newMode;
        if (newMode == 0x22) {
            temperature = 5; // mode 0x22 resets the temperature to the minimum
        }
        Request request;
        if (wbusSupported) {
            // With temperature 5, the last parameter byte is 55. The two formats place the mode
            // byte at different positions.
            final byte[] params = new byte[] { 0x01, newMode, (byte) (temperature + 50) };
            request = new SystemCommand(Command.WBUS_SET_VALUE, params, 1000L);
        } else {
            final byte[] params = new byte[]{ newMode, (byte) 0xFF, (byte) (temperature + 50) };
            request = new WbusRequest((byte) 0x04, (byte) 0x2A, params, 3000L);
        }
        boolean possibleToExecuteNow = checkExecutionPossible();
        logger7.errorArgs("Result of checkExecutionPossible(): {}", possibleToExecuteNow);
        if (possibleToExecuteNow) {
            // Success means the decoded AIR_HEATER_MODE, as readValues derives it from the switch
            // bits, equals modeId.
            return setValueWithRetry(ValueId.AIR_HEATER_MODE, modeId, (byte) 0xAA, request, newMode);
        } else {
            // sending notification
            emitEvent("calrilixHeaterNotReadyForCommand", null, ValueId.AIR_HEATER_VALUE,
                    NotificationType.NOTIFICATION_TYPE_DEVICE_RESPONSE);
            // returning false --> not sending command
            return false;
        }
    }

    /**
     * The temperature field is updated before the readiness check, so it is kept even if the
     * command is refused. For example, 21 is sent as 71, and success needs readValues to report 21
     * after its 5–35 clamp.
     */
    private boolean setTemperature(int newTemp, byte mode) {
        temperature = newTemp;
        Request request;
        if (wbusSupported) {
            final byte[] params = new byte[] { 0x01, mode, (byte) (temperature + 50) };
            request = new SystemCommand(Command.WBUS_SET_VALUE, params, 1000L);
        } else {
            final byte[] params = new byte[]{ mode, (byte) 0xFF, (byte) (newTemp + 50) };
            request = new WbusRequest((byte) 0x04, (byte) 0x2A, params, 3000L);
        }
        boolean possibleToExecuteNow = checkExecutionPossible();
        logger7.errorArgs("Result of checkExecutionPossible(): {}", possibleToExecuteNow);
        if (possibleToExecuteNow) {
            return setValueWithRetry(ValueId.AIR_HEATER_TEMPERATURE, newTemp, (byte) 0xAA, request, mode);
        } else {
            // sending notification
            emitEvent("calrilixHeaterNotReadyForCommand", null, ValueId.AIR_HEATER_VALUE,
                    NotificationType.NOTIFICATION_TYPE_DEVICE_RESPONSE);
            // returning false --> not sending command
            return false;
        }
    }

    /**
     * Makes up to three attempts. Each attempt sends under the lock, waits, re-polls through
     * readValues and compares the cached value with the target via ConditionParser.getIntOrZero.
     * An exception in one attempt is logged and the next attempt starts. A successful call takes
     * at least four seconds, and a failing one takes at least twelve.
     */
    private boolean setValueWithRetry(ValueId key, int value, byte ackCmdCode, Request request, byte frameIdToCheck) {
        logger7.debug("setting {} to `{}`", key, value);
        for (int retryN = 0; retryN < 3; retryN++) {
            logger7.traceArgs("retryN: {}", retryN);
            try {
                synchronized (this) {
                    waitForMinInterval();
                    byte[] response = transport.sendInfoFrame(request);
                    markResponseTime();
                    // Only the WbusRequest reply is inspected here. With wbusSupported, success
                    // rests only on the read-back below.
                    if (!wbusSupported) {
                        if (response[1] == ackCmdCode) {
                            logger7.errorArgs("Received positive response while setting {} to {}", key, value);
                        }
                        // 127 marks a rejected command for the given frame id
                        if (response[1] == 127 && response[3] == frameIdToCheck) {
                            emitEvent("errorSettingCalrilixValue", null, key,
                                    NotificationType.NOTIFICATION_TYPE_DEVICE_RESPONSE);
                        }
                    }
                }
                // The sleep runs after the lock is released, so polling and other commands can
                // still use the transport meanwhile.
                Thread.sleep(4000); // waiting for the heater to apply the value
                readValues(); // reading values from Calrilix
                int lastValue = ConditionParser.getIntOrZero(key, lastValues);
                if (lastValue == value) {
                    logger7.debug("successfully set {}", key, value);
                    return true;
                }
            } catch (Throwable e) {
                logger7.error("Error setting Calrilix Heater value to " + value, e);
            }
        }
        logger7.info("failed to set value of {}", key);
        return false;
    }

    /**
     * For example, speed 3 is sent as 65, and readValues decodes 65 back to speed 3 but also to
     * temperature 15, because both come from the same status byte.
     */
    private boolean setVentilationSpeed(int value) {
        // speed levels are sent as value * 5 + 50
        Request request;
        if (wbusSupported) {
            final byte[] params = new byte[] { 0x01, 0x22, (byte) ((value * 5) + 50) };
            request = new SystemCommand(Command.WBUS_SET_VALUE, params, 1000L);
        } else {
            final byte[] params = new byte[]{ 0x22, (byte) 0xFF, (byte) ((value * 5) + 50) };
            request = new WbusRequest((byte) 0x04, (byte) 0x2A, params, 3000L);
        }
        boolean possibleToExecuteNow = checkExecutionPossible();
        logger7.errorArgs("Result of checkExecutionPossible(): {}", possibleToExecuteNow);
        if (possibleToExecuteNow) {
            // The fixed 0x22 frame id matches the mode byte used in the parameters above.
            return setValueWithRetry(ValueId.AIR_HEATER_VENTILATION_SPEED, value, (byte) 0xAA, request, (byte) 0x22);
        } else {
            // sending notification
            emitEvent("calrilixHeaterNotReadyForCommand", null, ValueId.AIR_HEATER_VALUE,
                    NotificationType.NOTIFICATION_TYPE_DEVICE_RESPONSE);
            // returning false --> not sending command
            return false;
        }
    }

    private void markResponseTime() {
        lastResponseTime.set(System.currentTimeMillis());
    }

    /**
     * The caller must hold the lock so that the wait and the following send cannot interleave with
     * another exchange. For example, if the last response came 300 ms ago, it sleeps 700 ms. An
     * interruption ends the wait early and is swallowed.
     */
    private void waitForMinInterval() {
        // requests are kept at least 1s apart from the previous response
        long timeSinceLastResponse = System.currentTimeMillis() - lastResponseTime.get();
        if (timeSinceLastResponse < 1000L) {
            try {
                Thread.sleep(1000L - timeSinceLastResponse);
            } catch (Throwable e) {
                // ignored
            }
        }
    }

    @Override
    public ConfigMap getDeviceConfig() {
        // A new empty ConfigMap is returned on each call.
        return new ConfigMap();
    }

    /**
     * Tries at most twice. A null response or an exception moves on to the next try. On the
     * WbusRequest path any non-null reply counts as connected, while with wbusSupported the reply
     * must start with 0x01.
     */
    @Override
    public boolean isConnected2() {
        // up to two attempts
        for (int i : new int[]{1, 2}) {
            byte[] response = null;
            try {
                Request request;
                if (wbusSupported) {
                    request = new SystemCommand(Command.WBUS_IS_CONNECTED, 2000L);
                } else {
                    request = new WbusRequest((byte) 0x04, (byte) 0x50, new byte[]{}, 2000L);
                }
                // we are locking so that no other command from polling procedure can be executed
                // while this is executing
                synchronized (this) {
                    waitForMinInterval();
                    response = transport.sendInfoFrame(request);
                    markResponseTime();
                }
                if (response != null) {
                    if (!wbusSupported) {
                        return true;
                    } else {
                        return response.length > 0 && response[0] == 0x01;
                    }
                }
            } catch (Throwable ignored) {
                markResponseTime();
            }
        }

        return false;
    }

    /**
     * Restores only the internal temperature used for later writes, not the cached
     * AIR_HEATER_TEMPERATURE. A missing or zero stored value keeps the current temperature, and
     * any failure, including a parse error or a null connection, is rethrown as a
     * RuntimeException.
     */
    @Override
    public void initialize() {
        super.initialize();
        try {
            connection.flush();
            // restoring the last stored temperature
            String lastValString = StoreHelper.readStringForDevice(deviceType, ValueId.AIR_HEATER_TEMPERATURE.toString(), connection, logger7);
            if (lastValString != null) {
                int lastVal = Integer.parseInt(lastValString);
                if (lastVal != 0) {
                    this.temperature = lastVal;
                }
            }
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean writeValue(ValueId valueId, Value<?> value) {
        ConfigMap config = getConfig(valueId);
        Integer val;
        // checking value type and handling converting
        if (ValueConfigs.getValueType(config) == ValueType.CATEGORICAL) {
            val = categoryIndexOf(value.asString(), config);
        } else {
            val = value.asInteger();
        }
        switch (valueId) {
            case AIR_HEATER_VALUE:
                if (val == 0) {
                    return sendHeaterOff();
                } else {
                    // Switching on always uses mode byte 0x21 with the stored temperature, and
                    // success is judged by the temperature read-back rather than by
                    // AIR_HEATER_VALUE.
                    return setTemperature(temperature, (byte) 0x21);
                }
            case AIR_HEATER_MODE:
                return setMode(val);
            case AIR_HEATER_VENTILATION_SPEED:
                return setVentilationSpeed(val);
            case AIR_HEATER_TEMPERATURE:
                return setTemperature(val, heaterMode);
        }
        throw new IllegalArgumentException(getDeviceType() + ": valueId: " + valueId + " not supported!");
    }

    @Override
    public boolean reset() {
        logger7.errorArgs("resetDeviceErrors() called");
        return false;
    }

    @Override
    public Value<?> getValue(ValueId valueId) {
        checkValueId(valueId);
        // in case of error value we return string, not number, so we have to check and return differently than in
        // getting number values
        if (valueId == ValueId.AIR_HEATER_ERROR_VALUE) {
            return new Value<>((String) lastValues.get(valueId));
        } else {
            // returning the last read value
            Number value = readValue(valueId);
            ConfigMap config = getConfig(valueId);
            if (ValueConfigs.getValueType(config) == ValueType.CATEGORICAL) {
                String key = AbstractDevice.categoryIdAt(value.intValue(), config);
                return new Value<>(key);
            } else {
                return new Value<>(value);
            }

        }
    }

    @Override
    public Set<ValueId> getChannels() {
        return supportedValueIds;
    }

    /**
     * Each step below parses one part of the status frame into local maps, which are pushed to the
     * cache only at the end. Any exception skips the push, marks the response time and counts a
     * failed poll.
     */
    @Override
    protected void readValues() {
        byte[] response;
        try {
            // reading the status info frame
            Request request;
            if (wbusSupported) {
                request = new SystemCommand(Command.WBUS_GET_STATUS_INFO, 1000L);
            } else {
                request = new WbusRequest((byte) 0x04, (byte) 0x50, new byte[]{}, 1000L);
            }
            HashMap<ValueId, Value<?>> values = new HashMap<ValueId, Value<?>>();
            HashMap<ValueId, Integer> integers = new HashMap<ValueId, Integer>();
            // we are locking so that no other command from polling procedure can be executed
            // while this is executing
            synchronized (this) {
                waitForMinInterval();
                response = transport.sendInfoFrame(request); // real reading process
                markResponseTime();
            }

            // A reply shorter than 4 bytes is rejected. Otherwise the first three bytes are
            // dropped, so a 10-byte reply leaves 7 data bytes.
            if (response.length < 4) {
                // incorrect response
                logger7.trace("Received response from Calrilix heater, but its length is not correct!");
                throw new MalformedMessageException("Incorrect format of Calrilix info frame response!");
            }
            // skipping the first three bytes of the response
            byte[] data = new byte[response.length - 3];
            System.arraycopy(response, 3, data, 0, data.length);
            logger7.debug("Calrilix INFO frame response: {}", HexUtil.toHexString(data));
            // the first data byte must be 0x30
            if (data[0] != 0x30) {
                throw new MalformedMessageException("Incorrect format of Calrilix info frame response!");
            }

            boolean eSwitchOn;
            boolean hkeswitchOn;
            boolean calrilixControlSwitchOn;
            boolean tElektrcSwitchOn;

            // The data is read as id/value pairs. Each check tests an id byte and the length
            // before reading the next byte, so a missing pair leaves that switch off instead of
            // throwing.
            if (data.length > 2 && data[1] == 0x01) {
                eSwitchOn = BitUtils.isBitSet(data[2], 0);
                if (eSwitchOn) {
                    logger7.errorArgs("Calrilix controlled by WBUS: {}", BitUtils.isBitSet(data[2], 1));
                }
            } else {
                eSwitchOn = false;
            }

            if (data.length > 4 && data[3] == 0x03) {
                hkeswitchOn = BitUtils.isBitSet(data[4], 0);
            } else {
                hkeswitchOn = false;
            }

            if (data.length > 6 && data[5] == 0x05) {
                calrilixControlSwitchOn = BitUtils.isBitSet(data[6], 0);
            } else {
                calrilixControlSwitchOn = false;
            }

            if (data.length > 8 && data[7] == 0x08) {
                tElektrcSwitchOn = BitUtils.isBitSet(data[8], 0);
            } else {
                tElektrcSwitchOn = false;
            }

            // heater is off only when all of above are off
            boolean isOn;
            int mode;
            // The mode is chosen by priority: hkeswitch gives 1, the control switch gives 2,
            // tElektrc gives 4, and eSwitch alone gives 3. heaterMode follows, so later
            // temperature writes reuse the reported mode.
            if (!eSwitchOn && !hkeswitchOn && !calrilixControlSwitchOn && !tElektrcSwitchOn) {
                isOn = false;
                mode = 0;
                integers.put(ValueId.AIR_HEATER_VALUE, 0);
                integers.put(ValueId.AIR_HEATER_MODE, 0);
            } else {
                isOn = true;
                if (hkeswitchOn) {
                    mode = 1;
                    heaterMode = 0x22;
                } else if (calrilixControlSwitchOn) {
                    mode = 2;
                    heaterMode = 0x26;
                } else if (tElektrcSwitchOn) {
                    mode = 4;
                    heaterMode = 0x25;
                } else {
                    mode = 3;
                    heaterMode = 0x21;
                }

                integers.put(ValueId.AIR_HEATER_VALUE, 1);
                integers.put(ValueId.AIR_HEATER_MODE, mode);
            }
            logger7.errorArgs("Calrilix heater is on? {}, mode: {}", isOn, mode);

            if (data.length > 11 && data[9] == 0x0E) {
                // supply voltage in mV
                int voltage = (data[10] & 0xFF) << 8 | (data[11] & 0xFF);
                double voltageInV = voltage / 1000.0;

                logger7.errorArgs("Calrilix supply voltage {}V", voltageInV);
            }

            if (data.length > 13 && data[12] == 0x27) {
                // One byte gives both values. For example, 75 gives temperature 25 and speed 5,
                // and 63 gives temperature 13 and speed 3, since 13/5 = 2.6 rounds to 3. A byte of
                // 40 gives -10, which is clamped to temperature 5 and speed 1.
                byte roundedTemp = data[13];
                long tempInt = (roundedTemp & 0xFF) - 50;
                if (tempInt > 35) {
                    tempInt = 35;
                } else if (tempInt < 5) {
                    tempInt = 5;
                }
                int ventSpeed = (int) (Math.round(((roundedTemp & 0xFF) - 50) / 5.0) * 5);
                ventSpeed = (int)(ventSpeed / 5.0);
                if (ventSpeed < 1) {
                    ventSpeed = 1;
                } else if (ventSpeed > 10) {
                    ventSpeed = 10;
                }

                values.put(ValueId.AIR_HEATER_TEMPERATURE, new Value<Long>(tempInt));
                values.put(ValueId.AIR_HEATER_VENTILATION_SPEED, new Value<Integer>(ventSpeed));
                logger7.errorArgs("Calrilix temperature: {}, ventilation speed: {}", tempInt, ventSpeed);
            }

            if (data.length > 15 && data[14] == 0x29) {
                // 0x8F: pause state, 0x28: status interlock
                byte state = data[15];
                pausedState = state == (byte) 0x8F;
                statusInterlocked = state == 0x28;
                logger7.errorArgs("Heater in PAUSE state? {}", pausedState);
            }

            // The error and overheating bits in this frame are only logged, while the error
            // notifications come from the separate error read below.
            if (data.length > 18 && data[17] == 0x2A && BitUtils.isBitSet(data[18], 0)) {
                logger7.info("Calrilix heater is in error.");
            }

            if (data.length > 20 && data[19] == 0x2C) {
                // The interlock flag is set here at once. The error refresh below reuses
                // mainInterlocked, so the flag is not cleared again by an empty error list.
                mainInterlocked = BitUtils.isBitSet(data[20], 0);
                setErrorFlag("calrilixErrorHeaterInterlock", mainInterlocked);
                if (mainInterlocked) {
                    logger7.errorArgs("Calrilix heater is interlocked.");
                }
            }

            if (data.length > 22 && data[21] == 0x2B && BitUtils.isBitSet(data[22], 0)) {
                logger7.info("Calrilix heater is overheating");
            }

            logger7.debug("Reading Calrilix errors.");
            // This runs its own locked exchange, and its failure leaves the poll successful with
            // the previous flags.
            refreshErrors();
            // Only one active error is published, and since activeErrors is a HashSet, which one
            // is not defined. An empty string marks no error.
            if (!activeErrors.isEmpty()) {
                logger7.debug("Calrilix errors active: {}", activeErrors.size());
                // we will show just one error
                values.put(ValueId.AIR_HEATER_ERROR_VALUE,
                        new Value<>(activeErrors.iterator().next()));
            } else {
                values.put(ValueId.AIR_HEATER_ERROR_VALUE,
                        new Value<>(""));
            }
            // Reaching this point counts as a successful poll, which clears the failure count and
            // marks the heater as working.
            wrongResponseCount = 0;
            integers.put(ValueId.AIR_HEATER_WORKING, 1);

            updateIntegers(integers);
            updateValues(values);
        } catch (Throwable e) {
            logger7.debug("Error sending INFO frame to Calrilix heater.");
            markResponseTime();
            // The pre-increment makes the fifth consecutive failure pass 5 to onWrongResponses.
            onWrongResponses(++wrongResponseCount);
        }
    }

}
