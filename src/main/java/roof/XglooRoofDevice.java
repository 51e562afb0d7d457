/*
 * Controls an inflatable roof with left and right mattresses over a LIN bus through a UART
 * communicator. readValues polls three info frames (0x31 positions, 0x32 pressures, 0x33 motor
 * data), decodes them and commits the results to lastValues, which getValue then serves from.
 * writeValue turns a categorical value into a 0x30 control frame, and sendAndVerify sends it,
 * waits, re-polls and compares the stored simplified state, up to three times. failureCount is
 * shared by all three frame reads: any frame with a valid checksum zeroes it, and from the fifth
 * consecutive counted failure on, the position channels are reset to unknown.
 */
package roof;

import app.config.ValueConfigs;
import app.config.ValueConfigs.ValueId;
import app.config.ValueConfigs.ValueType;
import app.device4.AbstractDevice;
import app.device4.BusType;
import app.devicestore.DeviceStore;
import app.protocol.LinFrame;
import codec.BitUtils;
import config.ConfigMap;
import logging3.Logger2;
import logging3.LoggerFactory;
import mapping.ConditionParser;
import transport.UartCommunicator;
import value.Value;

import com.misarex.lib.mach.devices.error.DeviceTimedoutException;
import com.misarex.lib.mach.devices.error.MalformedMessageException;
import com.misarex.lib.mach.devices.error.RequestFailedException;
import com.misarex.lib.mach.devices.error.UartCommunicatorBlockedException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static app.config.ValueConfigs.ValueId.*;

public class XglooRoofDevice extends AbstractDevice {
    /**
     * Counts consecutive counted read failures across all three frames. If every frame fails, one
     * poll adds 3, so the second failing poll reaches 5 at its pressure frame and the reset fires
     * there and again at 6.
     */
    private int failureCount = 0;
    private final UartCommunicator connection;
    /**
     * LIN address used for every frame sent, and converted to a number in getDeviceConfig.
     */
    private final BusType address;
    private final Logger2 logger9;
    /**
     * Used only by initialize, which flushes it.
     */
    private final DeviceStore poller;

    /**
     * Position states decoded from bytes 3, 4 and 5 of the 0x31 response; code is the number
     * stored in the *_STATE_INFO_VALUE channels.
     */
    public enum RoofState {
        UNKNOWN(0),
        OPENING(1),
        OPEN(2),
        CLOSING(3),
        CLOSED(4),
        STOPPED(5),
        REFILL(6),
        ERROR(7);

        private final int code;

        RoofState(int code) {
            this.code = code;
        }

        /**
         * Java bytes are signed, so raw values 0x80 to 0xFF arrive negative; like 8 to 127, they
         * fall through to UNKNOWN, so only 1 to 7 map to anything else.
         */
        public static RoofState fromByte(byte b) {

            if (b == 0) {
                return UNKNOWN;

            } else if (b == 1) {
                return OPENING;

            } else if (b == 2) {
                return OPEN;

            } else if (b == 3) {
                return CLOSING;

            } else if (b == 4) {
                return CLOSED;

            } else if (b == 5) {
                return STOPPED;

            } else if (b == 6) {
                return REFILL;

            } else if (b == 7) {
                return ERROR;

            } else {
                return UNKNOWN;
            }
        }
    }

    /**
     * Three-way view of a RoofState, used both for the stored *_STATE_VALUE channels and as the
     * category index expected by the write path.
     */
    public enum SimplifiedState {
        OPENED, CLOSED, STOPPED;

        /**
         * UNKNOWN, STOPPED, REFILL and ERROR all collapse to STOPPED, so a stored code of 2 does
         * not tell which of these the device reported.
         */
        public static SimplifiedState simplify(RoofState state) {
            if (state == RoofState.OPENING || state == RoofState.OPEN) {
                return SimplifiedState.OPENED;

            } else if (state == RoofState.CLOSING || state == RoofState.CLOSED) {
                return SimplifiedState.CLOSED;

            } else {
                return SimplifiedState.STOPPED;
            }
        }

        /**
         * writeValue compares category indexes against these codes, so index 0 is treated as
         * open/up, 1 as closed/down, and any other index as stop.
         */
        public int getCode() {
            if (this == OPENED) {
                return 0;

            } else if (this == CLOSED) {
                return 1;

            } else
            {
                return 2;
            }
        }
    }


    /**
     * The state and info channels are seeded so getValue has values before the first poll; the
     * pressure and motor channels are not seeded here and only get values from a successful 0x32
     * or 0x33 read.
     */
    public XglooRoofDevice(
            ValueConfigs.DeviceType deviceType, UartCommunicator connection,
            BusType address, ConfigMap protocolConfig, ConfigMap deviceConfig,
            DeviceStore poller, LoggerFactory loggerFactory, Long pollInterval) {
        super(deviceType, deviceConfig, loggerFactory.getLogger(XglooRoofDevice.class));
        super.setPollInterval(pollInterval);
        this.connection = connection;
        this.address = address;
        this.logger9 = loggerFactory.getLogger(XglooRoofDevice.class);
        this.poller = poller;

        // A seeded 0 on a simplified channel equals SimplifiedState.OPENED's code, while 0 on an
        // info channel is RoofState.UNKNOWN.
        lastValues.put(ROOF_STATE_REFILL_VALUE, 0); // no refilling
        lastValues.put(ROOF_STATE_VALUE, 0);
        lastValues.put(ROOF_MATTRESS_LEFT_STATE_VALUE, 0); //left mattress position up
        lastValues.put(ROOF_MATTRESS_RIGHT_STATE_VALUE, 0);
        lastValues.put(ROOF_STATE_INFO_VALUE, 0); // roof position unknown
        lastValues.put(ROOF_MATTRESS_LEFT_STATE_INFO_VALUE, 0); // left mattress position unknown
        lastValues.put(ROOF_MATTRESS_RIGHT_STATE_INFO_VALUE, 0); // right mattress position unknown
        lastValues.put(ROOF_ERROR_VALUE, ""); // no error
        lastValues.put(ROOF_EMERGENCY_STOP, 0); // no emergency stop
    }

    /**
     * Scales hundredths to units keeping the sign, e.g. -1234 becomes -12.34 and 250 becomes 2.5;
     * inputs come from bytesToShort, so they stay within the short range.
     */
    private double toPressure(Integer intValue) {
        double f = Math.abs(intValue) / 100.0;
        return intValue < 0 ? -f : f;
    }

    /**
     * A fresh zeroed array per command, so bytes 2 to 7 are always zero and commands never share a
     * buffer.
     */
    private byte[] newPayload() {
        return new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    }

    // Returns the last stored numeric value of the given channel
    private Number readRawValue(ValueId valueId) {
        // The cast depends on the channel, so a value stored with the other numeric type throws
        // ClassCastException; ROOF_ERROR_VALUE is not handled and throws, which is why getValue
        // returns it before calling this.
        switch (valueId) {
            case ROOF_STATE_REFILL_VALUE:
            case ROOF_STATE_VALUE:
            case ROOF_MATTRESS_LEFT_STATE_VALUE:
            case ROOF_MATTRESS_RIGHT_STATE_VALUE:
            case ROOF_STATE_INFO_VALUE:
            case ROOF_MATTRESS_LEFT_STATE_INFO_VALUE:
            case ROOF_MATTRESS_RIGHT_STATE_INFO_VALUE:
            case ROOF_MEASURED_SPEED:
            case ROOF_EMERGENCY_STOP:
                return (Integer) lastValues.get(valueId);

            case ROOF_MEASURED_PRESSURE_1:
            case ROOF_MEASURED_PRESSURE_2:
            case ROOF_MEASURED_PRESSURE_MATTRESS_LEFT:
            case ROOF_MEASURED_PRESSURE_MATTRESS_RIGHT:
            case ROOF_MEASURED_CURRENT:
            case ROOF_MEASURED_VOLTAGE:
            case ROOF_MEASURED_TEMPERATURE:
                return (Double) lastValues.get(valueId);

            default:
                throw new IllegalArgumentException(getClass().getSimpleName() + ": valueId: " + valueId + " not supported!");
        }
    }

    /**
     * Only failed, malformed and timed-out requests count toward the reset threshold; a blocked
     * UART and any other error are logged without touching failureCount.
     */
    private void handleReadError(Throwable e) {
        if (e instanceof RequestFailedException || e instanceof MalformedMessageException || e instanceof DeviceTimedoutException) {
            logger9.warn("Error: XGLOO inflatable roof info frame request failed, malformed or device timed out", e.getMessage());
            resetAfterRepeatedFailures(++failureCount);

        } else if (e instanceof UartCommunicatorBlockedException) {
            logger9.debug("Error polling XGLOO inflatable roof values, because UART is blocked.");

        } else {
            logger9.warn("Error while polling values of XGLOO inflatable roof.", e.getMessage());
        }
    }

    /**
     * Runs on every counted failure but acts only from 5 on. It puts code 0 into all position
     * channels, which reads as UNKNOWN for the info channels, OPENED for the simplified ones and
     * "no refill" for the refill flag; measured values stay as they were.
     */
    private void resetAfterRepeatedFailures(int counter) {
        final int TRESHOLD = 5;
        if (counter >= TRESHOLD) {
            Map<ValueId, Integer> update = new HashMap<>();
            update.put(ROOF_STATE_INFO_VALUE, RoofState.UNKNOWN.code);
            update.put(ROOF_MATTRESS_LEFT_STATE_INFO_VALUE, RoofState.UNKNOWN.code);
            update.put(ROOF_MATTRESS_RIGHT_STATE_INFO_VALUE, RoofState.UNKNOWN.code);
            update.put(ROOF_STATE_VALUE, 0);
            update.put(ROOF_MATTRESS_LEFT_STATE_VALUE, 0);
            update.put(ROOF_MATTRESS_RIGHT_STATE_VALUE, 0);
            update.put(ROOF_STATE_REFILL_VALUE, RoofState.UNKNOWN.code);
            updateIntegers(update);
        }
    }

    /**
     * Byte 0 selects up, down or stop, and byte 1 selects the side, e.g. right mattress down gives
     * {0x21, 0x11, 0, 0, 0, 0, 0, 0}. Any position other than 0 or 1 sends stop, and a
     * non-mattress channel throws before anything is sent.
     */
    private boolean setMattressState(ValueId valueId, int position) {
        byte[] payload;
        payload = newPayload();

        if (position == SimplifiedState.OPENED.getCode()) {
            payload[0] = (byte) 0x20; // moving the mattress up

        } else if (position == SimplifiedState.CLOSED.getCode()) {
            payload[0] = (byte) 0x21; // moving the mattress down

        } else
        {
            payload[0] = (byte) 0x22; // mattress movement stopped
        }

        if (valueId == ROOF_MATTRESS_LEFT_STATE_VALUE) {
            payload[1] = (byte) 0x10; // movement of the left mattress

        } else if (valueId == ROOF_MATTRESS_RIGHT_STATE_VALUE) {
            payload[1] = (byte) 0x11; // movement of the right mattress

        } else {
            throw new IllegalArgumentException("Setting roof mattress value other than LEFT or RIGHT is not supported!");
        }

        return sendAndVerify(valueId, position, payload);
    }

    /**
     * Only byte 0 is set for the roof; byte 1 stays zero, unlike the mattress commands.
     */
    private boolean setRoofState(int position) {
        byte[] payload;
        payload = newPayload();

        if (position == SimplifiedState.OPENED.getCode()) {
            payload[0] = (byte) 0x10; // moving the roof up

        } else if (position == SimplifiedState.CLOSED.getCode()) {
            payload[0] = (byte) 0x11; // moving the roof down

        } else
        {
            payload[0] = (byte) 0x12; // moving the roof stopped
        }

        return sendAndVerify(ROOF_STATE_VALUE, position, payload);
    }

    /**
     * Each try sends the same 0x30 frame, sleeps 2 s, re-polls all three frames, and compares the
     * channel's stored simplified code with position. The worst case blocks for about 6 s plus
     * read time before returning false. Any exception, including an interrupted sleep, escapes as
     * RuntimeException rather than returning false. If the re-poll fails, the stored value is
     * unchanged, so the try counts as unsuccessful unless it already matched.
     */
    private boolean sendAndVerify(ValueId valueId, int position, byte[] payload) {
        final long WAIT_TIME = 2000L;
        final int RETRIES = 3;

        try {
            logger9.debug("setting {} to `{}` with wait interval {} and total retries {}", valueId, position, WAIT_TIME, RETRIES);
            for (int retryN = 0; retryN < RETRIES; retryN++) {
                logger9.traceArgs("retryN: {}",retryN);
                LinFrame set_frame = new LinFrame(address, (byte) 0x30, payload);
                connection.sendControlFrame(set_frame);
                Thread.sleep(WAIT_TIME);
                readValues();
                // Compares the value read from lastValues through getIntOrZero, which readValues
                // has just refreshed.
                if (ConditionParser.getIntOrZero(valueId, lastValues) == position) {
                    logger9.debug("successfully set {} to {}", valueId, position);
                    return true;
                }
            }
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }

        logger9.info("failed to set value of {}", valueId);
        return false;
    }

    /**
     * Builds a new map holding only the numeric LIN address under "lin".
     */
    @Override
    public ConfigMap getDeviceConfig() {
        ConfigMap deviceConfig = new ConfigMap();
        int addressInt = BusType.toNumber(address).intValue();
        deviceConfig.put("lin", addressInt);
        return deviceConfig;
    }

    /**
     * Makes up to two 0x31 requests and treats any non-empty response as connected, without
     * checking the checksum; exceptions are swallowed and the next try runs. failureCount and
     * lastValues are not touched.
     */
    @Override
    public boolean isConnected2() {
        for (int i = 0; i < 2; i++) {
            try {
                LinFrame frame = new LinFrame(address, (byte) 0x31);
                byte[] response = connection.sendInfoFrame(frame);
                if (response != null && response.length != 0) {
                    return true;
                }
            } catch (Throwable t) {
                continue;
            }
        }
        return false;
    }

    @Override
    public void initialize() {
        // The base initialization runs before the store is flushed; a flush failure is rethrown
        // unchecked.
        super.initialize();
        try {
            poller.flush();
        } catch (Throwable throwable) {
            throw new RuntimeException(throwable);
        }
    }

    /**
     * Only channels configured as CATEGORICAL reach the dispatch below; the category index of the
     * given value becomes the position. Emergency stop ignores the value and always sends the roof
     * stop command, verified against ROOF_STATE_VALUE reaching 2.
     */
    @Override
    public boolean writeValue(ValueId valueId, Value<?> value) {
        validateValue(valueId, value);
        final ConfigMap cfg = getConfig(valueId);

        if (ValueConfigs.getValueType(cfg) == ValueType.CATEGORICAL) {
            int categoryValue = AbstractDevice.categoryIndexOf(value.asString(), cfg);

            if (valueId == ROOF_STATE_VALUE) {
                return setRoofState(categoryValue);

            } else if (valueId == ROOF_MATTRESS_LEFT_STATE_VALUE || valueId == ROOF_MATTRESS_RIGHT_STATE_VALUE) {
                return setMattressState(valueId, categoryValue);

            } else if (valueId == ROOF_EMERGENCY_STOP) {
                return setRoofState(SimplifiedState.STOPPED.getCode());

            }
        }

        // Reached for non-categorical configs and for categorical channels other than the three
        // handled above.
        throw new IllegalArgumentException(getClass().getSimpleName() + ": valueId: " + valueId + " not supported!");
    }

    @Override
    public Value<?> getValue(ValueId valueId) {
        checkValueId(valueId);

        if (valueId == ROOF_ERROR_VALUE) {
            // handle String values which are not available as config
            return new Value<>((String) lastValues.get(valueId));
        }

        final ConfigMap cfg = getConfig(valueId);

        if (ValueConfigs.getValueType(cfg) == ValueType.CATEGORICAL) {
            Integer index = readRawValue(valueId).intValue();
            return new Value<>(AbstractDevice.categoryIdAt(index, cfg));
        } else {
            return new Value<>(readRawValue(valueId));
        }
    }

    /**
     * The 17 channels reported by getChannels, wrapped as unmodifiable so callers cannot change
     * it; every one except ROOF_ERROR_VALUE is also handled by readRawValue.
     */
    private static final Set<ValueId> supportedValueIds = Collections.unmodifiableSet(new HashSet<ValueId>(Arrays.asList(
            ROOF_STATE_REFILL_VALUE,
            ROOF_STATE_VALUE,
            ROOF_MATTRESS_LEFT_STATE_VALUE,
            ROOF_MATTRESS_RIGHT_STATE_VALUE,
            ROOF_STATE_INFO_VALUE,
            ROOF_MATTRESS_LEFT_STATE_INFO_VALUE,
            ROOF_MATTRESS_RIGHT_STATE_INFO_VALUE,
            ROOF_MEASURED_PRESSURE_1,
            ROOF_MEASURED_PRESSURE_2,
            ROOF_MEASURED_PRESSURE_MATTRESS_LEFT,
            ROOF_MEASURED_PRESSURE_MATTRESS_RIGHT,
            ROOF_MEASURED_SPEED,
            ROOF_MEASURED_CURRENT,
            ROOF_MEASURED_VOLTAGE,
            ROOF_MEASURED_TEMPERATURE,
            ROOF_ERROR_VALUE,
            ROOF_EMERGENCY_STOP)));

    @Override
    public Set<ValueId> getChannels() {
        return supportedValueIds;
    }

    /**
     * Three independent try blocks, so a failure on one frame does not stop the others. Decoded
     * values go into local maps and are committed once at the end, so a frame with a bad checksum
     * or an exception contributes nothing. ROOF_ERROR_VALUE and ROOF_EMERGENCY_STOP are never
     * updated here.
     */
    @Override
    protected void readValues() {
        Map<ValueId, Integer> configUpdate = new HashMap<>();
        Map<ValueId, Value<?>> measured = new HashMap<>();
        try {
            LinFrame info_frame = new LinFrame(address, (byte) 0x31);  // INFO FRAME RESPONSE = 0x31
            byte[] response = connection.sendInfoFrame(info_frame);

            // Any valid response clears the shared count, so a good frame in between prevents the
            // threshold from ever being reached.
            if (BitUtils.verifyChecksum(response, false)) {
                failureCount = 0;

                // Process the values and put them into the corresponding keys
                RoofState roofState = RoofState.fromByte(response[3]);
                configUpdate.put(ValueId.ROOF_STATE_INFO_VALUE, roofState.code);

                RoofState leftState = RoofState.fromByte(response[4]);
                configUpdate.put(ValueId.ROOF_MATTRESS_LEFT_STATE_INFO_VALUE, leftState.code);

                RoofState rightState = RoofState.fromByte(response[5]);
                configUpdate.put(ValueId.ROOF_MATTRESS_RIGHT_STATE_INFO_VALUE, rightState.code);

                SimplifiedState simplifiedRoofState = SimplifiedState.simplify(roofState);
                configUpdate.put(ValueId.ROOF_STATE_VALUE, simplifiedRoofState.getCode());

                SimplifiedState simplifiedLeftState = SimplifiedState.simplify(leftState);
                configUpdate.put(ValueId.ROOF_MATTRESS_LEFT_STATE_VALUE, simplifiedLeftState.getCode());

                SimplifiedState simplifiedRightState = SimplifiedState.simplify(rightState);
                configUpdate.put(ValueId.ROOF_MATTRESS_RIGHT_STATE_VALUE, simplifiedRightState.getCode());

                // The refill flag is 1 when any of the three parts reports REFILL; that part's
                // simplified code is then 2 (stopped).
                if (roofState.code == RoofState.REFILL.code || leftState.code == RoofState.REFILL.code
                        || rightState.code == RoofState.REFILL.code) {
                    configUpdate.put(ValueId.ROOF_STATE_REFILL_VALUE, 1);

                } else {
                    configUpdate.put(ValueId.ROOF_STATE_REFILL_VALUE, 0);
                }

            } else {
                resetAfterRepeatedFailures(++failureCount);
            }
        } catch (Exception e) {
            handleReadError(e);
        }

        try {
            LinFrame pressure_reading_frame = new LinFrame(address, (byte) 0x32); // PRESSURE READINGS FRAME RESPONSE = 0x32
            byte[] response = connection.sendInfoFrame(pressure_reading_frame);

            if (BitUtils.verifyChecksum(response, false)) {
                failureCount = 0;
                // Four big-endian signed 16-bit pairs at bytes 3-4, 5-6, 7-8 and 9-10, each scaled
                // by 1/100, e.g. 0x03, 0xE8 gives 1000 and then 10.0.
                double pressure1 = toPressure(bytesToShort(response[3], response[4]));
                measured.put(ValueId.ROOF_MEASURED_PRESSURE_1, new Value<>(pressure1));

                double pressure2 = toPressure(bytesToShort(response[5], response[6]));
                measured.put(ValueId.ROOF_MEASURED_PRESSURE_2, new Value<>(pressure2));

                double pressureLeft = toPressure(bytesToShort(response[7], response[8]));
                measured.put(ValueId.ROOF_MEASURED_PRESSURE_MATTRESS_LEFT, new Value<>(pressureLeft));

                double pressureRight = toPressure(bytesToShort(response[9], response[10]));
                measured.put(ValueId.ROOF_MEASURED_PRESSURE_MATTRESS_RIGHT, new Value<>(pressureRight));

            } else {
                resetAfterRepeatedFailures(++failureCount);
            }
        } catch (Exception e) {
            handleReadError(e);
        }

        try {
            LinFrame motor_info_frame = new LinFrame(address, (byte) 0x33); // MOTOR INFO FRAME RESPONSE = 0x33
            byte[] response = connection.sendInfoFrame(motor_info_frame);
            if (BitUtils.verifyChecksum(response, false)) {
                failureCount = 0;

                // Speed stays a raw signed short; current and voltage are multiplied by 1000.0,
                // e.g. 0x01, 0x2C gives 300 and then 300000.0, and the temperature multiplier only
                // converts to double.
                int speed1 = bytesToShort(response[3], response[4]);
                measured.put(ValueId.ROOF_MEASURED_SPEED, new Value<>(speed1));

                double current = bytesToShort(response[5], response[6]) * 1000.0;
                measured.put(ValueId.ROOF_MEASURED_CURRENT, new Value<>(current));

                double voltage = bytesToShort(response[7], response[8]) * 1000.0;
                measured.put(ValueId.ROOF_MEASURED_VOLTAGE, new Value<>(voltage));

                double temperature = bytesToShort(response[9], response[10]) * 1.00;
                measured.put(ValueId.ROOF_MEASURED_TEMPERATURE, new Value<>(temperature));

            } else {
                resetAfterRepeatedFailures(++failureCount);
            }
        } catch (Exception e) {
            handleReadError(e);
        }

        // Integers are committed before the measured values; when every frame failed, both maps
        // are empty.
        updateIntegers(configUpdate);
        updateValues(measured);
    }

    /**
     * Masks each byte to 0..255, joins them big-endian and casts to short to restore the sign,
     * e.g. 0xFF, 0x38 gives 0xFF38, which is -200, while 0x00, 0xC8 gives 200.
     */
    private static int bytesToShort(byte msb, byte lsb) {
        return (short) (((msb & 0xFF) << 8) | (lsb & 0xFF));
    }
}
