/*
 * Drives a combi air and water heater over a bus of LinFrame messages sent through a
 * UartCommunicator. To change a setting, it polls the current status frames 0x38 and 0x3A and
 * rebuilds them as 0x37 and 0x39 control messages. It rewrites the temperature or energy-source
 * bytes, then resends both messages in sendWithRetry until readValues reports the requested value.
 * Diagnostics (device type, status, error code and firmware) each send a 0x3C request and then
 * poll 0x3D for the answer. The detected device type sits in a static field that every instance
 * shares, while requested values are kept in pendingNewValues apart from the inherited lastValues
 * read back from the heater.
 */
package app.rallatro;

import app.protocol.LinFrame;

import com.misarex.lib.mach.devices.error.DeviceException;
import com.misarex.lib.mach.devices.error.DeviceTimedoutException;
import com.misarex.lib.mach.devices.error.MalformedMessageException;
import com.misarex.lib.mach.devices.error.RequestFailedException;
import com.misarex.lib.mach.devices.error.UartCommunicatorBlockedException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import codec.BitUtils;
import codec.HexUtil;
import app.devicestore.DeviceStore;
import app.config.ValueConfigs;
import app.device4.AbstractDevice;
import app.device4.BusType;
import app.log.Severity;
import config.ConfigList;
import config.ConfigMap;
import logging3.Logger2;
import logging3.LoggerFactory;
import lombok.SneakyThrows;
import mapping.ConditionParser;
import notification.NotificationType;
import transport.UartCommunicator;
import util.Pair;
import value.Value;

/**
 * Ixlerix Combi heater.
 * <p>
 * Settings are sent as a pair of control frames, one for the air heater and one for the water heater,
 * built from the heater's current status frames. Error codes, firmware version and device type are read
 * with a diagnostic request frame (0x3C) followed by a response frame (0x3D).
 * </p>
 */
public abstract class IxlerixHeater extends AbstractDevice {

    /**
     * Heaters are able to switch energy source: gas, electricity or both.
     */
    public enum EnergySource {
        /**
         * mapEnergySource maps a selection byte of 1, 2 or 3 to these constants in declaration
         * order, and any other byte falls back to GAS.
         */
        GAS, ELECTRICITY, ELECTRICITY_GAS
    }

    /**
     * Maps a diagnostic code (bytes 4 and 3 joined as decimal text) to a pair of values;
     * the second one is returned by {@link #getErrorLimit(byte[])}.
     */
    public static final HashMap<Integer, Integer[]> errorTable = new HashMap<>();

    /**
     * Source address byte of diagnostic frames.
     */
    private byte sourceAddress = 0x02;

    /**
     * Filled once by getDiagnosticStatus and then returned on every later call, so this instance
     * never resends the status probe after one valid response; it stays null after a failed
     * attempt, so the next call probes again.
     */
    private Integer cachedStatus = null;

    /**
     * Last reported panel warning/error code.
     */
    private static int lastPanelCode = 0;

    /**
     * Detected Ixlerix device type. Depending on the type the diagnostic responses might be different.
     */
    private static Byte deviceType = null;

    /**
     * Last values requested for the heater.
     */
    private final ConcurrentHashMap<ValueConfigs.ValueId, Object> pendingNewValues = new ConcurrentHashMap<>();

    /**
     * Ixlerix notifier.
     */
    private final DeviceStore notifier;

    private final UartCommunicator transport;

    /**
     * Passed as the first argument of every LinFrame built here, so all frames address the same
     * bus device.
     */
    private final BusType device;

    private final Logger2 log2;

    /**
     * The superclass gets its own logger instance from the factory, while this class logs through
     * log2, so both log under the IxlerixHeater name.
     */
    public IxlerixHeater(UartCommunicator transport, BusType device, ConfigMap vanConfig, ConfigMap deviceConfig, DeviceStore notifier, LoggerFactory loggerFactory, ValueConfigs.DeviceType deviceType) {
        super(deviceType, deviceConfig, loggerFactory.getLogger(IxlerixHeater.class));
        this.notifier = notifier;
        this.transport = transport;
        this.device = device;
        this.log2 = loggerFactory.getLogger(IxlerixHeater.class);
        // Seeds the requested values so that turning the air heater on before any temperature was
        // requested restores 5, and setAirHeaterTemperature always finds a stored energy source
        // (0) to compare with.
        pendingNewValues.put(ValueConfigs.ValueId.AIR_HEATER_TEMPERATURE, 5);
        pendingNewValues.put(ValueConfigs.ValueId.ENERGY_SOURCE, 0);
    }

    static {

        // Fills errorTable with 26 codes; in every entry the first value plus the second is 30,
        // and the second values run from 5 to 30, the same range buildAirHeaterFrame accepts
        // besides 0. A fresh array is allocated for each entry, so no two keys share one array.
        Integer errorValues[] = new Integer[2];
        errorValues[0] = 25;
        errorValues[1] = 5;
        errorTable.put(10220, errorValues);

        errorValues = new Integer[2];
        errorValues[0] = 24;
        errorValues[1] = 6;
        errorTable.put(10230, errorValues);

        errorValues = new Integer[2];
        errorValues[0] = 23;
        errorValues[1] = 7;
        errorTable.put(10240, errorValues);

        errorValues = new Integer[2];
        errorValues[0] = 22;
        errorValues[1] = 8;
        errorTable.put(10250, errorValues);

        errorValues = new Integer[2];
        errorValues[0] = 21;
        errorValues[1] = 9;
        errorTable.put(114, errorValues);

        errorValues = new Integer[2];
        errorValues[0] = 20;
        errorValues[1] = 10;
        errorTable.put(1114, errorValues);

        errorValues = new Integer[2];
        errorValues[0] = 19;
        errorValues[1] = 11;
        errorTable.put(1124, errorValues);

        errorValues = new Integer[2];
        errorValues[0] = 18;
        errorValues[1] = 12;
        errorTable.put(1134, errorValues);

        errorValues = new Integer[2];
        errorValues[0] = 17;
        errorValues[1] = 13;
        errorTable.put(1144, errorValues);

        errorValues = new Integer[2];
        errorValues[0] = 16;
        errorValues[1] = 14;
        errorTable.put(1154, errorValues);

        errorValues = new Integer[2];
        errorValues[0] = 15;
        errorValues[1] = 15;
        errorTable.put(1164, errorValues);

        errorValues = new Integer[2];
        errorValues[0] = 14;
        errorValues[1] = 16;
        errorTable.put(1174, errorValues);

        errorValues = new Integer[2];
        errorValues[0] = 13;
        errorValues[1] = 17;
        errorTable.put(1184, errorValues);

        errorValues = new Integer[2];
        errorValues[0] = 12;
        errorValues[1] = 18;
        errorTable.put(1194, errorValues);

        errorValues = new Integer[2];
        errorValues[0] = 11;
        errorValues[1] = 19;
        errorTable.put(11104, errorValues);

        errorValues = new Integer[2];
        errorValues[0] = 10;
        errorValues[1] = 20;
        errorTable.put(11114, errorValues);

        errorValues = new Integer[2];
        errorValues[0] = 9;
        errorValues[1] = 21;
        errorTable.put(11124, errorValues);

        errorValues = new Integer[2];
        errorValues[0] = 8;
        errorValues[1] = 22;
        errorTable.put(11134, errorValues);

        errorValues = new Integer[2];
        errorValues[0] = 7;
        errorValues[1] = 23;
        errorTable.put(11144, errorValues);

        errorValues = new Integer[2];
        errorValues[0] = 6;
        errorValues[1] = 24;
        errorTable.put(11154, errorValues);

        errorValues = new Integer[2];
        errorValues[0] = 5;
        errorValues[1] = 25;
        errorTable.put(11164, errorValues);

        errorValues = new Integer[2];
        errorValues[0] = 4;
        errorValues[1] = 26;
        errorTable.put(11174, errorValues);

        errorValues = new Integer[2];
        errorValues[0] = 3;
        errorValues[1] = 27;
        errorTable.put(11184, errorValues);

        errorValues = new Integer[2];
        errorValues[0] = 2;
        errorValues[1] = 28;
        errorTable.put(11194, errorValues);

        errorValues = new Integer[2];
        errorValues[0] = 1;
        errorValues[1] = 29;
        errorTable.put(11204, errorValues);

        errorValues = new Integer[2];
        errorValues[0] = 0;
        errorValues[1] = 30;
        errorTable.put(11214, errorValues);
    }

    /**
     * Check Ixlerix heater model from bytes 4 and 3 of a diagnostic response.
     *
     * @return 2 for model code 132, 1 for model code 1258, 0 otherwise.
     */
    public static int parseHeaterModel(byte[] diagnosticResponse) {
        // The model number is built from the decimal texts of bytes 4 and 3 placed side by side,
        // not from arithmetic: byte 4 = 1 and byte 3 = 32 give "1" + "32" = "132", which returns
        // 2.
        int returnValue = 0;
        // Masking with 255 turns the signed byte into 0..255, so a byte such as 0xC8 reads as 200
        // and not -56, and the joined text never contains a minus sign.
        int litByte4 = diagnosticResponse[4] & 255;
        int litByte3 = diagnosticResponse[3] & 255;
        int modelNumber = Integer.parseInt(Integer.toString(litByte4) + Integer.toString(litByte3));
        if (modelNumber == 132)
            returnValue = 2;
        else if (modelNumber == 1258)
            returnValue = 1;
        return returnValue;
    }

    /**
     * Build byte array with a diagnostic request for the given device type and key bytes.
     *
     * @param key2 Key byte 2.
     * @param key1 Key byte 1.
     */
    private byte[] buildDiagnosticFrame(byte deviceType, byte key2, byte key1) {
        // Produces the 8-byte request {sourceAddress, 0x06, 0xb2, key1, 0x17, 0x46, deviceType,
        // key2}; for the error-code request with type 0x10 that is {0x02, 0x06, 0xb2, 0x23, 0x17,
        // 0x46, 0x10, 0x13}.
        return buildFrame(sourceAddress, deviceType, key2, key1);
    }

    /**
     * Returns the second table value for the diagnostic code in bytes 4 and 3.
     *
     * @param diagnosticCode Diagnostic response.
     * @return long Table value, or -9007199254740991 if the code is unknown.
     */
    public static long getErrorLimit(byte[] diagnosticCode) {
        // Returned unchanged when errorTable has no entry for the joined code.
        long returnValue = -9007199254740991L;
        // Joins bytes 4 and 3 as decimal text like parseHeaterModel does: byte 4 = 102 and byte 3
        // = 20 give 10220, whose entry {25, 5} yields 5; byte 4 = 11 and byte 3 = 214 give 11214,
        // which yields 30.
        int errorCode = Integer.parseInt(Integer.toString(diagnosticCode[4] & 255) + Integer.toString(diagnosticCode[3] & 255));
        Integer errorValues[] = errorTable.get(errorCode);
        if (errorValues != null) {
            returnValue = errorValues[1];
        }
        return returnValue;
    }

    /**
     * Extract bit 1 from flag byte.
     *
     * @param dByte Flag byte.
     * @return int 1 if the bit is set, 0 otherwise.
     */
    public static int getFlagBit1(byte dByte) {
        int returnValue = 0;
        // Reduces the BitUtils test to 1 or 0 so the result can be stored as an integer value.
        if (BitUtils.isBitSet(dByte, 1)) {
            returnValue = 1;
        }
        return returnValue;
    }

    /**
     * Set air heater temperature control frame data bytes [1] and [2].
     *
     * @param value    Heater temperature or off.
     * @param dataByte Control frame data.
     * @return byte[] Array with Ixlerix Air heater information.
     */
    public static byte[] buildAirHeaterFrame(int value, byte[] dataByte) {
        // No copy is made, so the caller's array is modified in place and the same reference is
        // returned; setAirHeaterTemperature relies on this when it passes the result straight on
        // to setEnergySourceByte.
        byte[] newData = dataByte;
        // Value 0 clears bytes 1 and 2 to switch the air heater off. Each value from 5 to 30 has
        // its own fixed byte pair, and within that range byte 1 rises by 10 (0x0A) per step and
        // carries into byte 2.
        if (value == 0) {
            newData[1] = (byte) 0x00;
            newData[2] = (byte) 0x00;
        } else if (5 == value) {
            newData[1] = (byte) 0xdc;
            newData[2] = (byte) 0x0A;
        } else if (6 == value) {
            newData[1] = (byte) 0xe6;
            newData[2] = (byte) 0x0a;
        } else if (7 == value) {
            newData[1] = (byte) 0xf0;
            newData[2] = (byte) 0x0a;
        } else if (8 == value) {
            newData[1] = (byte) 0xfa;
            newData[2] = (byte) 0x0a;
        } else if (9 == value) {
            newData[1] = (byte) 0x04;
            newData[2] = (byte) 0x0b;
        } else if (10 == value) {
            newData[1] = (byte) 0x0e;
            newData[2] = (byte) 0x0b;
        } else if (11 == value) {
            newData[1] = (byte) 0x18;
            newData[2] = (byte) 0x0b;
        } else if (12 == value) {
            newData[1] = (byte) 0x22;
            newData[2] = (byte) 0x0b;
        } else if (13 == value) {
            newData[1] = (byte) 0x2c;
            newData[2] = (byte) 0x0b;
        } else if (14 == value) {
            newData[1] = (byte) 0x36;
            newData[2] = (byte) 0x0b;
        } else if (15 == value) {
            newData[1] = (byte) 0x40;
            newData[2] = (byte) 0x0b;
        } else if (16 == value) {
            newData[1] = (byte) 0x4A;
            newData[2] = (byte) 0x0b;
        } else if (17 == value) {
            newData[1] = (byte) 0x54;
            newData[2] = (byte) 0x0b;
        } else if (18 == value) {
            newData[1] = (byte) 0x5E;
            newData[2] = (byte) 0x0b;
        } else if (19 == value) {
            newData[1] = (byte) 0x68;
            newData[2] = (byte) 0x0b;
        } else if (20 == value) {
            newData[1] = (byte) 0x72;
            newData[2] = (byte) 0x0b;
        } else if (21 == value) {
            newData[1] = (byte) 0x7c;
            newData[2] = (byte) 0x0b;
        } else if (22 == value) {
            newData[1] = (byte) 0x86;
            newData[2] = (byte) 0x0b;
        } else if (23 == value) {
            newData[1] = (byte) 0x90;
            newData[2] = (byte) 0x0b;
        } else if (24 == value) {
            newData[1] = (byte) 0x9a;
            newData[2] = (byte) 0x0b;
        } else if (25 == value) {
            newData[1] = (byte) 0xa4;
            newData[2] = (byte) 0x0b;
        } else if (26 == value) {
            newData[1] = (byte) 0xae;
            newData[2] = (byte) 0x0b;
        } else if (27 == value) {
            newData[1] = (byte) 0xb8;
            newData[2] = (byte) 0x0b;
        } else if (28 == value) {
            newData[1] = (byte) 0xc2;
            newData[2] = (byte) 0x0b;
        } else if (29 == value) {
            newData[1] = (byte) 0xcc;
            newData[2] = (byte) 0x0b;
        } else if (30 == value) {
            newData[1] = (byte) 0xd6;
            newData[2] = (byte) 0x0b;
        }
        // Values 1 to 4 and anything above 30 match no branch and leave bytes 1 and 2 as they were
        // read from the heater.
        return newData;
    }

    /**
     * Exchanges one request and one answer: the request bytes go out in control frame 0x3C, then
     * an info frame 0x3D with no data asks the heater for its answer. All transport exceptions
     * reach the caller.
     */
    private byte[] sendDiagnosticRequest(byte[] diagnosticMessageFrame) throws DeviceTimedoutException, MalformedMessageException, RequestFailedException, UartCommunicatorBlockedException {
        // first build and send the message
        LinFrame toSend = new LinFrame(device, (byte) 0x3c, diagnosticMessageFrame);
        transport.sendControlFrame(toSend);
        // now build a dummy data frame to trigger the data request
        LinFrame dataFrame = new LinFrame(device, (byte) 0x3d);
        // send the frame and return response
        return transport.sendInfoFrame(dataFrame);
    }

    /**
     * Get supply mode Gas/Electricity/Electricity-gas.
     * <p>
     * Check selected Ixlerix heater energy and which energy is being used to create correct value.
     * </p>
     *
     * @return 0 - gas, 1 - electricity, 2 - electricity (gas) , 3 - undefined , 4 - undefined.
     */
    public static int getSupplyMode(byte[] selectedEnergy) {
        // Byte 5 holds the selected source and bytes 7 and 6 the mains reading. For example
        // selection 2 (ELECTRICITY) with a mains code of 78, which gives 1800, yields mode 2.
        EnergySource actualSelection = mapEnergySource(selectedEnergy[5]);
        int mainsSupply = getMainsSupply(selectedEnergy);
        return computeSourceMode(actualSelection, mainsSupply);
    }

    /**
     * Set the energy source byte [4] of the air heater control frame.
     *
     * @param value        Energy source.
     * @param firstDatByte Control frame data.
     * @return byte[] Array with bytes defining energy source.
     */
    public static byte[] setEnergySourceByte(int value, byte[] firstDatByte) {
        // Value 0 writes 0x01, values 1 and 2 write 0x02, and values 3 and 4 write 0x03. Negative
        // values also satisfy "< 3" and write 0x02, and 5 or more leaves byte 4 untouched; the
        // array is changed in place.
        if (value == 0) {
            firstDatByte[4] = (byte) 0x01;
        } else if (value < 3) {
            firstDatByte[4] = (byte) 0x02;
        } else if (value < 5) {
            firstDatByte[4] = (byte) 0x03;
        }
        return firstDatByte;
    }

    /**
     * Compares the signed byte directly, which is enough because only the small positive codes 1
     * to 3 are distinguished.
     */
    private static EnergySource mapEnergySource(byte energyByte) {
        if (energyByte == 1) {
            return EnergySource.GAS;
        } else if (energyByte == 2) {
            return EnergySource.ELECTRICITY;
        } else if (energyByte == 3) {
            return EnergySource.ELECTRICITY_GAS;
        } else {
            return EnergySource.GAS;
        }
    }

    /**
     * GAS always gives 0. ELECTRICITY gives 1 when the mains value is 0 or 900 and 2 otherwise
     * (only 1800 is possible). ELECTRICITY_GAS gives 3 for 0 or 900 and 4 for 1800; these codes
     * match the values accepted by setSourceBytes and setEnergySourceByte.
     */
    private static int computeSourceMode(EnergySource actualSelection, int mainsSupply) {
        if (actualSelection == EnergySource.GAS) {
            return 0;
        } else if ((actualSelection == EnergySource.ELECTRICITY && mainsSupply == 0) ||
                (actualSelection == EnergySource.ELECTRICITY && mainsSupply == 900)) {
            return 1;
        } else if (actualSelection == EnergySource.ELECTRICITY) {
            return 2;
        } else if (mainsSupply == 0 || mainsSupply == 900) {
            return 3;
        } else {
            return 4;
        }
    }

    /**
     * Set energy source control frame data bytes [3] to [5].
     *
     * @param value    Energy source, gas/electricity/both.
     * @param dataByte Control frame data.
     * @return byte[] Array with Ixlerix Water heater information.
     */
    public static byte[] setSourceBytes(int value, byte[] dataByte) {
        // Like the other frame builders this writes into the caller's array and returns it.
        byte[] newData = dataByte;
        // Gas only rewrites byte 3 and keeps bytes 4 and 5 as polled. Codes 1 and 3 write the pair
        // 0x84 0x03 and codes 2 and 4 write 0x08 0x07, so the byte pair follows the same split as
        // the 900 and 1800 mains values in computeSourceMode.
        if (value == 0) {
            newData[3] = (byte) 0x01;
        } else if (value == 1) {
            newData[3] = (byte) 0x02;
            newData[4] = (byte) 0x84;
            newData[5] = (byte) 0x03;
        } else if (value == 2) {
            newData[3] = (byte) 0x02;
            newData[4] = (byte) 0x08;
            newData[5] = (byte) 0x07;
        } else if (value == 3) {
            newData[3] = (byte) 0x03;
            newData[4] = (byte) 0x84;
            newData[5] = (byte) 0x03;
        } else if (value == 4) {
            newData[3] = (byte) 0x03;
            newData[4] = (byte) 0x08;
            newData[5] = (byte) 0x07;
        } else {
            // Rejects any code outside 0..4; the setter methods catch this as a Throwable and
            // report failure.
            throw new IllegalArgumentException("Invalid energy source: " + value);
        }
        return newData;
    }

    /**
     * Extract bit 3 from flag byte.
     *
     * @param dByte Flag byte.
     * @return int 1 if the bit is set, 0 otherwise.
     */
    public static int getFlagBit3(byte dByte) {
        int returnValue = 0;
        // Same pattern as getFlagBit1, testing bit 3 instead.
        if (BitUtils.isBitSet(dByte, 3)) {
            returnValue = 1;
        }
        return returnValue;
    }

    /**
     * Get Mains supply information.
     *
     * @return Mains supply information.
     */
    private static int getMainsSupply(byte[] diagnosticMessageFrame) {
        int returnValue = 0;
        int litByte7 = diagnosticMessageFrame[7] & 255;
        int litByte6 = diagnosticMessageFrame[6] & 255;
        // Bytes 7 and 6 are joined as decimal text: 31 and 32 give "3132", which becomes 900, and
        // 7 and 8 give "78", which becomes 1800; every other combination yields 0.
        int mainsSupply = Integer.parseInt(Integer.toString(litByte7) + Integer.toString(litByte6));
        if (mainsSupply == 3132)
            returnValue = 900;
        else if (mainsSupply == 78)
            returnValue = 1800;
        return returnValue;
    }

    public boolean checkResponseError(byte errorByte) {
        // The bit state is reported on every call, set or clear, so the notifier receives the
        // clearing as well as the raising of this error.
        boolean isError = BitUtils.isBitSet(errorByte, 6);
        reportError("ixlerixHeatersResponseError", null, null, isError, notifier);
        return isError;
    }

    public Integer getWaterHeaterWorking() {
        // These getters cast the raw lastValues entry, so they return null until readValues has
        // stored that id, and they throw ClassCastException if a different boxed type is stored.
        return (Integer) lastValues.get(ValueConfigs.ValueId.WATER_HEATER_WORKING);
    }

    public Integer getWaterHeaterTemperature() {
        return (Integer) lastValues.get(ValueConfigs.ValueId.WATER_HEATER_TEMPERATURE);
    }

    /**
     * Create a frame from the current water heater control message.
     *
     * @param dId Device ID.
     * @return LinFrame Control frame.
     */
    public LinFrame createReadFrame(BusType dId) {
        byte id;
        // Polls 0x38 again. The first byte of the rebuilt message (0x37) becomes the frame id and
        // the remaining eight bytes the data; a null result (an unusable poll) makes copyOfRange
        // throw NullPointerException.
        byte[] wResponse = readHeaterResponse();
        byte[] data = Arrays.copyOfRange(wResponse, 1, wResponse.length);
        id = wResponse[0];
        return new LinFrame(dId, id, data);
    }


    /**
     * Report a flag.
     *
     * @param key                 Error key.
     * @param flagByte            Whether the flag is set.
     * @param notificationManager Notifier.
     */
    public void reportFlag(String key, boolean flagByte, DeviceStore notificationManager) {
        // Thin wrapper that passes a key and its state to the inherited reportError with no
        // parameters and no value id.
        reportError(key, null, null, flagByte, notificationManager);
    }

    public boolean isStatusCompatible(int diagSource) {

        // Runs the probe sequence only while the shared static type is unknown; a probe failure
        // throws from here and leaves the type null for the next caller.
        if (deviceType == null) {
            deviceType = detectHeaterType();
        }

        // Types 0x01 and 0x10 compare the whole status value, while 0x40 and 0x20 compare only the
        // result of BitUtils.extractLowBits with width 4. For 0x10, 0x40 and 0x20 the accepted
        // codes are exactly those that getModelName maps to model names ending in E.
        if (deviceType == 0x01) {
            return diagSource == 2 || diagSource == 3 || diagSource == 6;
        } else if (deviceType == 0x10) {
            return diagSource == 2 || diagSource == 3;
        } else if (deviceType == 0x40) {
            int lsbStatus = BitUtils.extractLowBits((byte) diagSource, 4);
            return lsbStatus == 9 || lsbStatus == 10 || lsbStatus == 11;
        } else if (deviceType == 0x20) {
            boolean isMaxiHeater = false;
            int lsbStatus = BitUtils.extractLowBits((byte) diagSource, 4);
            if (lsbStatus == 10 || lsbStatus == 11) {
                isMaxiHeater = true;
            }
            return isMaxiHeater;
        } else {
            return false;
        }
    }

    /**
     * Verify diagnostic response. Sends the diagnostic frame and checks that the response contains the expected data.
     *
     * @param message      Diagnostic request frame.
     * @param expectedType Expected device type byte.
     * @param frameId      Expected diagnostic frame byte.
     * @return boolean <tt> true</tt> if response is what is expected, <tt>false</tt> otherwise.
     */
    public boolean verifyDiagnostic(byte[] message, byte expectedType, byte frameId) {
        boolean isResponseValid = false;

        // The expected answer echoes the request with 0xb2 turned into 0xf2, the key byte before
        // 0x17 dropped, and the probed type followed by the frame byte; for type 0x01 that is
        // {0x02, 0x06, 0xf2, 0x17, 0x46, 0x01, 0x13}.
        byte[] diagnosticFrame = {sourceAddress, (byte) 0x06, (byte) 0xf2, (byte) 0x17, (byte) 0x46, expectedType, frameId};

        LinFrame diagRequestFrame = new LinFrame(device, (byte) 0x3c, message);

        try {
            transport.sendControlFrame(diagRequestFrame);
        } catch (DeviceTimedoutException | MalformedMessageException e) {
            log2.debug("Sending Ixlerix heater control diagnostic frame failed. Returning from method with result false!");
        }

        LinFrame infoFrame = new LinFrame(device, (byte) 0x3d);
        byte respFrame[];

        try {
            // Any info-frame failure returns false straight away, which makes detectHeaterType
            // move on to the next candidate type.
            respFrame = transport.sendInfoFrame(infoFrame);
        } catch (DeviceTimedoutException | RequestFailedException | MalformedMessageException e) {
            log2.debug("Sending Ixlerix heater info diagnostic frame failed. Returning from method with result false!");
            return isResponseValid;
        } catch (UartCommunicatorBlockedException e) {
            log2.errorArgs("Uart is blocked. Cannot send Ixlerix info message.");
            return isResponseValid;
        }

        // Drops the first three bytes and the last one before comparing, so only an answer whose
        // middle part matches all seven expected bytes counts. A response must therefore be 11
        // bytes long to be accepted.
        byte[] respFrameNoHeader = Arrays.copyOfRange(respFrame, 3, respFrame.length - 1);
        if (Arrays.equals(diagnosticFrame, respFrameNoHeader))
            isResponseValid = true;

        return isResponseValid;
    }

    /**
     * Synchronized like sendWaterHeaterTemperature and sendEnergySource, so these three on one
     * instance never interleave their poll, rewrite and retry steps. The lock is held for the
     * whole retry loop, up to 10 × 3 s plus bus time.
     */
    synchronized public boolean setAirHeaterTemperature(int temperature) {
        boolean isRepeatSuccessful = false;
        try {
            // Both current status messages are needed because sendWithRetry always sends the water
            // and air control frames together, so the setting that is not being changed is resent
            // as polled.
            byte[] energySrcRes = readHeaterResponse();
            byte[] tempSetRes = readEnergyResponse();

            if (energySrcRes != null && tempSetRes != null) {
                log2.debug("Current Ixlerix Air heater msg: {}", HexUtil.toHexString(tempSetRes));
                log2.debug("Current Ixlerix Water heater msg: {}", HexUtil.toHexString(energySrcRes));

                // recompute byte 2 of the air heater message
                tempSetRes[2] = computeChecksum(tempSetRes, 0);
                // For 0 and for 5 to 30 this overwrites byte 2 again, so the value just stored
                // there stays only for temperatures that buildAirHeaterFrame does not map.
                byte[] airHeaterControlFrame = buildAirHeaterFrame(temperature, tempSetRes);

                // if energy source is not the same as in the pending values
                Integer currentEnergySource = getStoredEnergySource();
                // Compares the source last read from the heater with the last requested one; when
                // they differ, the requested source is written into both messages. For example, if
                // the heater reports 0 after 1 was requested, both frames are rebuilt for source 1
                // before sending.
                if (getEnergySource() != null && !getEnergySource().equals(currentEnergySource)) {
                    // keep energy source from last selection
                    airHeaterControlFrame = setEnergySourceByte(currentEnergySource, airHeaterControlFrame);
                    energySrcRes = setSourceBytes(currentEnergySource, energySrcRes);
                }

                // now send both messages to the heater
                log2.debug("New Ixlerix Air heater msg: {}", HexUtil.toHexString(airHeaterControlFrame));
                log2.debug("New Ixlerix Water heater msg: {}", HexUtil.toHexString(energySrcRes));

                // Switching off (0) does not overwrite the stored temperature, so
                // setAirHeaterValue can later switch back on at the previous setting. The water
                // message goes first and the air message second to sendWithRetry, with ten
                // attempts two seconds apart.
                if (temperature != 0) {
                    updateCachedValue(temperature, ValueConfigs.ValueId.AIR_HEATER_TEMPERATURE);
                }

                // we need to repeat until we know we have accomodated the temperature selection
                isRepeatSuccessful = sendWithRetry(ValueConfigs.ValueId.AIR_HEATER_TEMPERATURE, temperature, energySrcRes, airHeaterControlFrame, 2000L, 10);
            }
        } catch (Throwable t) {
            // Every failure, including a null poll result being skipped or an exception from a
            // frame builder, ends here or in the null check, and the method returns false.
            log2.error("Error sending Ixlerix Air heater ctrl frame!", t);
        }
        return isRepeatSuccessful;
    }

    /**
     * The driver expects this to return a code that can be displayed in the UI.
     *
     * @return Severity and error key, or {@link Severity#NONE} and null if no error.
     */
    public Pair<Severity, String> readErrorCode() {
        try {
            // Reuses the shared static type or detects it once and stores it, so later diagnostics
            // skip the probe sequence.
            byte id = deviceType != null ? deviceType : detectHeaterType();
            deviceType = id;
            byte[] errorRequestFrame = buildDiagnosticFrame(id, (byte) 0x13, (byte) 0x23);

            byte[] errorResponse = sendDiagnosticRequest(errorRequestFrame);
            // A usable answer has 0x06 and 0xf2 at bytes 4 and 5, the echo of the request header;
            // anything else is only traced and yields NONE.
            if (isValidResponse(errorResponse)) {
                int errorDigit1 = errorResponse[6] & 255;
                int errorDigit2 = errorResponse[7] & 255;
                int errorDigit3 = errorResponse[8] & 255;
                // A code is only reported when bytes 7 and 8 are both non-zero; otherwise the
                // method falls through to NONE without calling reportError.
                if (errorDigit3 != 0 && errorDigit2 != 0) {
                    // Pads byte 8 to two digits, so 7 becomes "07" and 12 stays "12".
                    String value = (errorDigit3 < 10) ? ("0" + errorDigit3) : String.valueOf(errorDigit3);
                    List<String> params = new ArrayList<>();
                    // With byte 6 = 1 the severity follows byte 7 below or from 10, and the
                    // parameter is the padded code alone: bytes 1, 4 and 7 give WARNING with key
                    // "ixlerixHeatersPanelWarningCode07".
                    if (errorDigit1 == 1) {
                        if (errorDigit2 < 10) {
                            // warning panel
                            params.add(value);
                            // The fourth argument says whether this code equals the one handled
                            // last time. lastPanelCode is static and updated right after the
                            // report, so the comparison spans all instances.
                            reportError("ixlerixHeatersPanelWarningCode", params, ValueConfigs.ValueId.AIR_HEATER_VALUE, errorDigit3 == lastPanelCode, notifier);
                            lastPanelCode = errorDigit3;
                            return new Pair<>(Severity.WARNING, "ixlerixHeatersPanelWarningCode" + value);
                        } else {
                            // error panel
                            params.add(value);
                            reportError("ixlerixHeatersPanelErrorCode", params, ValueConfigs.ValueId.AIR_HEATER_VALUE, errorDigit3 == lastPanelCode, notifier);
                            lastPanelCode = errorDigit3;
                            return new Pair<>(Severity.ERROR, "ixlerixHeatersPanelErrorCode" + value);
                        }
                    } else if (errorDigit1 == 0 || errorDigit1 == 2) {
                        // With byte 6 = 0 or 2 the threshold is 5 and the parameter puts byte 7
                        // before the padded code: bytes 0, 3 and 7 give the parameter "307" and
                        // WARNING, while bytes 2, 6 and 12 give "612" and ERROR. Other values of
                        // byte 6 report nothing.
                        if (errorDigit2 < 5) {
                            // warning heater
                            params.add(errorDigit2 + value);
                            reportError("ixlerixHeatersPanelWarningCode", params, ValueConfigs.ValueId.AIR_HEATER_VALUE, errorDigit3 == lastPanelCode, notifier);
                            lastPanelCode = errorDigit3;
                            return new Pair<>(Severity.WARNING, "ixlerixHeatersPanelWarningCode" + value);
                        } else {
                            // error heater
                            params.add(errorDigit2 + value);
                            reportError("ixlerixHeatersPanelErrorCode", params, ValueConfigs.ValueId.AIR_HEATER_VALUE, errorDigit3 == lastPanelCode, notifier);
                            lastPanelCode = errorDigit3;
                            return new Pair<>(Severity.ERROR, "ixlerixHeatersPanelErrorCode" + value);
                        }
                    }
                }
            } else {
                // Reached only when the header check fails.
                log2.trace("Error while retrieving Ixlerix heaters error code. Response message was not correct: " + HexUtil.toHexString(errorResponse));
            }
        } catch (Exception e) {
            // Detection failures, transport errors and short responses (an out-of-range index) all
            // end here, and the caller receives NONE as if there were no error.
            log2.error("Error retrieving Ixlerix heaters error code. Exception: ", e);
        }
        // we don't have a specific error message
        return new Pair<>(Severity.NONE, null);
    }

    public boolean setValue(ValueConfigs.ValueId valueId, Number valueToSet) {
        // Fractional inputs are truncated by intValue, so 20.7 requests 20.
        int value = valueToSet.intValue();
        boolean isRepeatSuccessful = false;

        // Each supported id maps to one sender. Temperature, water and energy-source changes take
        // the instance lock themselves, and AIR_HEATER_VALUE reaches it through
        // setAirHeaterTemperature.
        switch (valueId) {
            case AIR_HEATER_TEMPERATURE: {
                isRepeatSuccessful = setAirHeaterTemperature(value);
                break;
            }

            case WATER_HEATER_TEMPERATURE: {
                isRepeatSuccessful = sendWaterHeaterTemperature(value);
                break;
            }

            case ENERGY_SOURCE: {
                isRepeatSuccessful = sendEnergySource(value);
                break;
            }

            case AIR_HEATER_VALUE: {
                isRepeatSuccessful = setAirHeaterValue(value);
                break;
            }

            default: {
                // Ids that only report state, such as MAINS_SUPPLY_VALUE, cannot be written.
                throw new IllegalArgumentException(getClass().getSimpleName() + ": valueId: " + valueId + " not supported!");
            }
        }
        return isRepeatSuccessful;
    }

    /**
     * The four names checked here are the diesel names that getModelName returns for types 0x10
     * and 0x20; null, empty or other names return conf unchanged.
     */
    ConfigMap fixCategories(String modelName, ConfigMap conf) {
        // for the Combi Gas D models the category with ID gas is renamed to diesel
        if (null != modelName && !modelName.isEmpty() && (modelName.equals("Combi Gas D4")
                || modelName.equals("Combi Gas D6")
                || modelName.equals("Combi Gas D4E")
                || modelName.equals("Combi Gas D6E"))) {

            ConfigList<ConfigMap> existingCats = (ConfigList) conf.get("categories");
            ConfigList<ConfigMap> newCats = new ConfigList<>();
            for (ConfigMap map : existingCats) {
                if ("gas".equals(map.get("id"))) {
                    // Renames inside the existing maps, so the category maps in the original list
                    // change as well as the new list.
                    map.put("id", "diesel");
                }
                newCats.add(map);
            }
            // Replaces the list in conf and returns the same map that was passed in.
            conf.put("categories", newCats);
        }

        return conf;
    }

    public void setValues(Map<ValueConfigs.ValueId, Integer> values) {
        // Hands the whole map to the inherited integer update; nothing is sent to the heater.
        updateIntegers(values);
    }

    public byte[] buildProbeFrame(byte key2, byte key1) {
        // Shifts the arguments so that the type lands at request byte 6, the key at byte 7 and
        // 0x00 at byte 3: probing type 0x40 sends {0x02, 0x06, 0xb2, 0x00, 0x17, 0x46, 0x40,
        // 0x13}.
        return buildDiagnosticFrame(key2, key1, (byte) 0x00);
    }

    /**
     * Build frame based on given data. Return byte[] with values and header.
     */
    private byte[] buildFrame(byte header, byte dataFirst, byte dataSecond, byte dataThird) {
        // Byte order differs from the parameter order: dataThird goes to index 3 and dataFirst and
        // dataSecond to indexes 6 and 7.
        return new byte[]{
                header, 0x06, (byte) 0xb2, dataThird, (byte) 0x17, (byte) 0x46, dataFirst, dataSecond
        };
    }

    public void setValueWithTime(long timestamp, ValueConfigs.ValueId valueId) {
        // Stores a long value for the id through the inherited updateLong, the type that
        // getAirHeaterTemperature casts to.
        updateLong(timestamp, valueId);
    }

    @Override
    public void initialize() {
        super.initialize();
        try {
            // A flush failure is wrapped in an unchecked exception, so initialize fails as a whole
            // after the superclass part has already run.
            notifier.flush();
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    public Integer getAirHeaterValue() {
        return (Integer) lastValues.get(ValueConfigs.ValueId.AIR_HEATER_VALUE);
    }

    public Integer getAirHeaterWorking() {
        return (Integer) lastValues.get(ValueConfigs.ValueId.AIR_HEATER_WORKING);
    }

    public Long getAirHeaterTemperature() {
        // Unlike the other getters this casts to Long, so the stored temperature entry has to be a
        // Long, as written by updateLong.
        return (Long) lastValues.get(ValueConfigs.ValueId.AIR_HEATER_TEMPERATURE);
    }

    public Integer getMainsSupplyValue() {
        return (Integer) lastValues.get(ValueConfigs.ValueId.MAINS_SUPPLY_VALUE);
    }

    public boolean reportCombiError(byte errorByte) {
        // Same reporting pattern as checkResponseError, using bit 7 instead of bit 6.
        boolean isError = BitUtils.isBitSet(errorByte, 7);
        reportError("ixlerixHeatersCombiError", null, null, isError, notifier);
        return isError;
    }

    /**
     * @return the actual value in the device units (e.g. degrees for AIR_HEATER_TEMPERATURE), or the category id
     * for categorical values
     */
    @Override
    public Value<?> getValue(ValueConfigs.ValueId valueId) {
        checkValueId(valueId);
        // The error value is the only text value and is returned as stored, possibly null.
        if (valueId == ValueConfigs.ValueId.AIR_HEATER_ERROR_VALUE) {
            String errDescr = (String) lastValues.get(valueId);
            return new Value<String>(errDescr);
        } else {
            Number i = getNumericValue(valueId);
            ConfigMap config = getConfig(valueId);
            // Categorical values are turned into the id of the category at the numeric index, so
            // an energy source of 1 returns the id of the second configured category.
            if (ValueConfigs.getValueType(config) == ValueConfigs.ValueType.CATEGORICAL) {
                String mappedValue = AbstractDevice.categoryIdAt(i.intValue(), config);
                return new Value<String>(mappedValue);
            } else {
                return new Value<>(getNumericValue(valueId));
            }
        }
    }

    /**
     * Sends probe frames to find out the Ixlerix device type.
     *
     * @return byte DeviceType: 0x01, 0x10, 0x40 or 0x20.
     */
    @SneakyThrows
    protected byte detectHeaterType() {
        // Probes are tried in the order 0x01, 0x10, 0x40, 0x20 and the first answer that matches
        // wins. Each probe costs one request and one poll, so a heater of type 0x20 needs four
        // exchanges.
        if (probeType1()) {
            return 0x01;
        }
        if (probeType16()) {
            return 0x10;
        }
        if (probeType64()) {
            return 0x40;
        }
        if (probeType32()) {
            return 0x20;
        }
        // @SneakyThrows lets this DeviceException leave the method without a throws clause; the
        // callers that store the type then leave it null.
        throw new DeviceException("Ixlerix heater is not connected!");
    }

    private boolean probeType16() {
        // Each probe asks with key 0x13 and expects the type echoed back, through matchResponse
        // and verifyDiagnostic.
        byte[] probeMessage = buildProbeFrame((byte) 0x10, (byte) 0x13);
        return matchResponse(probeMessage, (byte) 0x10);
    }


    private boolean probeType32() {
        byte[] probeMessage = buildProbeFrame((byte) 0x20, (byte) 0x13);
        return matchResponse(probeMessage, (byte) 0x20);
    }

    private boolean probeType1() {
        byte[] probeMessage = buildProbeFrame((byte) 0x01, (byte) 0x13);
        return matchResponse(probeMessage, (byte) 0x01);
    }

    private boolean probeType64() {
        byte[] probeMessage = buildProbeFrame((byte) 0x40, (byte) 0x13);
        return matchResponse(probeMessage, (byte) 0x40);
    }


    private boolean isValidResponse(byte[] resp) {
        // Indexes 4 and 5 must exist, so a response shorter than six bytes throws
        // ArrayIndexOutOfBoundsException and not false.
        return resp[4] == 0x06 && resp[5] == (byte) 0xf2;
    }

    private boolean matchResponse(byte[] message, byte expResponse) {
        // The frame byte is fixed at 0x13, the key used by every probe request.
        return verifyDiagnostic(message, expResponse, (byte) 0x13);
    }

    String getModelName(int source) {
        // initialize the device type if not yet set
        if (deviceType == null) {
            // Same lazy detection as isStatusCompatible, sharing the static type.
            deviceType = detectHeaterType();
        }

        if (deviceType == 0x01) {
            if (source == 0) return "Combi Gas 6";
            if (source == 1) return "Combi Gas 4";
            if (source == 2) return "Combi Gas 6E";
            if (source == 3) return "Combi Gas 4E";
            if (source == 4) return "Combi Gas 2";
            if (source == 5) return "Combi Gas 2E";
        } else if (deviceType == 0x10) {
            if (source == 0) return "Combi Gas D6";
            if (source == 1) return "Combi Gas D4";
            if (source == 2) return "Combi Gas D6E";
            if (source == 3) return "Combi Gas D4E";
        } else if (deviceType == 0x40) {
            // For types 0x40 and 0x20 only the value from BitUtils.extractLowBits with width 4
            // selects the model, so status codes that differ only in the other bits give the same
            // name.
            int lsbStatus = BitUtils.extractLowBits((byte) source, 4);
            if (lsbStatus == 1) return "Combi Gas 2";
            if (lsbStatus == 2) return "Combi Gas 4";
            if (lsbStatus == 3) return "Combi Gas 6";
            if (lsbStatus == 9) return "Combi Gas 2E";
            if (lsbStatus == 10) return "Combi Gas 4E";
            if (lsbStatus == 11) return "Combi Gas 6E";

        } else if (deviceType == 0x20) {
            int lsbStatus = BitUtils.extractLowBits((byte) source, 4);
            if (lsbStatus == 3) return "Combi Gas D6";
            if (lsbStatus == 2) return "Combi Gas D4";
            if (lsbStatus == 11) return "Combi Gas D6E";
            if (lsbStatus == 10) return "Combi Gas D4E";
        }

        // Unknown codes, and codes such as 6 for type 0x01, produce null, which fixCategories
        // treats as no rename.
        return null;
    }

    @SneakyThrows
    public int getDiagnosticStatus() {
        // Cached per instance, while the device type is shared across all instances.
        if (cachedStatus != null) {
            return cachedStatus;
        }

        byte id;
        if (deviceType != null) {
            id = deviceType;
        } else {
            id = detectHeaterType();
            deviceType = id;
        }
        // Reuses the probe request for the detected type, so the status comes from the same
        // exchange used during detection.
        byte[] frame = buildProbeFrame(id, (byte) 0x13);
        byte[] resp = null;
        try {
            resp = sendDiagnosticRequest(frame);

        } catch (DeviceTimedoutException | MalformedMessageException | RequestFailedException e) {
            log2.debug("Error getting diagnostic response from Ixlerix heater. Error {}", e);
        } catch (UartCommunicatorBlockedException e) {
            log2.errorArgs("Uart is blocked. Cannot get Ixlerix diagnostic response.");
        } catch (Throwable e) {
            log2.error("Error caught getting diagnostic response from Ixlerix heaters.", e);
        }

        // Transport errors are only logged above, so both a missing and a malformed answer end in
        // this DeviceException, thrown through @SneakyThrows.
        if (resp == null || !isValidResponse(resp)) {
            throw new DeviceException("Wrong response from Ixlerix heaters diagnostic frame!");
        }

        // Byte 10 read as an unsigned 0..255 value is the status that callers pass to getModelName
        // or isStatusCompatible.
        cachedStatus = resp[10] & 255;
        return cachedStatus;
    }

    public Integer getEnergySource() {
        return (Integer) lastValues.get(ValueConfigs.ValueId.ENERGY_SOURCE);
    }

    public String readFirmwareVersion() {
        // The local variable shadows the static field, so the field has to be named through the
        // class when it is read and stored.
        byte deviceType = IxlerixHeater.deviceType != null ? IxlerixHeater.deviceType : detectHeaterType();
        IxlerixHeater.deviceType = deviceType;
        // Same layout as the error request but with key byte 0x20 in place of 0x23.
        byte[] firmwareRequestFrame = buildDiagnosticFrame(deviceType, (byte) 0x13, (byte) 0x20);

        byte[] firmwareResponse = null;
        try {
            firmwareResponse = sendDiagnosticRequest(firmwareRequestFrame);

        } catch (DeviceTimedoutException | MalformedMessageException | RequestFailedException e) {
            log2.trace("Error getting diagnostic response from Ixlerix.");
        } catch (UartCommunicatorBlockedException e) {
            log2.errorArgs("Uart is blocked. Cannot get Ixlerix diagnostic response.");
        } catch (Throwable e) {
            log2.error("Error caught getting diagnostic response from Ixlerix heater.", e);
        }

        // Only a null answer is rejected here; no header check is done, unlike readErrorCode.
        if (firmwareResponse != null) {
            int firmwareByte1Code = firmwareResponse[6] & 255;
            int firmwareByte2Code = firmwareResponse[7] & 255;
            int firmwareByte3Code = firmwareResponse[8] & 255;

            // Bytes 6, 7 and 8 are read as unsigned and joined with dots: 1, 4 and 12 give
            // "1.4.12".
            return firmwareByte1Code + "." + firmwareByte2Code + "." + firmwareByte3Code;
        }

        return null;
    }

    public Integer getHeaterNotification() {
        return (Integer) lastValues.get(ValueConfigs.ValueId.HEATER_NOTIFICATION);
    }

    public Integer getStoredEnergySource() {
        // Returns the requested source, not the one reported by the heater;
        // setAirHeaterTemperature compares the two.
        return (Integer) pendingNewValues.get(ValueConfigs.ValueId.ENERGY_SOURCE);
    }

    public Integer getStoredAirHeaterTemperature() {
        // Never null after construction, since the constructor seeds 5 and only non-zero
        // temperatures replace it.
        return (Integer) pendingNewValues.get(ValueConfigs.ValueId.AIR_HEATER_TEMPERATURE);
    }

    public Integer getHeaterFlagManualMode() {
        return (Integer) lastValues.get(ValueConfigs.ValueId.HEATER_FLAG_MANUAL_MODE);
    }

    public Number getNumericValue(ValueConfigs.ValueId valueId) {
        // Numeric ids are read from lastValues through the typed getters; AIR_HEATER_ERROR_VALUE
        // is text and reaches the default branch.
        switch (valueId) {
            case AIR_HEATER_TEMPERATURE:
                return getAirHeaterTemperature();
            case WATER_HEATER_TEMPERATURE:
                return getWaterHeaterTemperature();
            case ENERGY_SOURCE:
                return getEnergySource();
            case AIR_HEATER_VALUE:
                return getAirHeaterValue();
            case MAINS_SUPPLY_VALUE:
                return getMainsSupplyValue();
            case HEATER_FLAG_MANUAL_MODE:
                return getHeaterFlagManualMode();
            case HEATER_NOTIFICATION:
                return getHeaterNotification();
            case WATER_HEATER_WORKING:
                return getWaterHeaterWorking();
            case AIR_HEATER_WORKING:
                return getAirHeaterWorking();
            default:
                throw new IllegalArgumentException(getClass().getSimpleName() + ": valueId: " + valueId + " not supported!");
        }
    }

    /**
     * Polls frame 0x3A and builds the air heater control message from the response.
     *
     * @return byte[] Air heater control message, or null if the response is not usable.
     */
    @SneakyThrows
    public byte[] readEnergyResponse() {
        // Poll of the air-heater status frame; transport exceptions leave unchecked through
        // @SneakyThrows.
        LinFrame toSend = new LinFrame(device, (byte) 0x3a);
        byte[] response = transport.sendInfoFrame(toSend);

        // Only 11-byte answers are used, and response bytes 3, 4 and 7 are read from them.
        if (response.length != 11) {
            log2.traceArgs("Ixlerix response was incorrect. Length: " + response.length + " instead of " + 11);
        } else {
            // Byte 2 and the energy selection at byte 7 must both be non-zero. Either one being 0
            // falls through to the trace and returns null, which makes the setter methods skip
            // sending.
            if (response[2] != 0) {
                if (response[7] != 0) {
                    // Builds the 9-byte 0x39 message: status bytes 3 and 4 at indexes 1 and 2,
                    // 0x00 at 3, the selection at 4 (rewritten by setEnergySourceByte) and 0xff
                    // padding. Index 0 becomes the frame id when it is sent.
                    return new byte[]{(byte) 0x39, response[3], response[4], (byte) 0x00, response[7], (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};
                }
            }
            log2.traceArgs("Ixlerix response was incorrect. Energy selection: " + response[7]);
        }
        return null;
    }

    public void updateCachedValue(int value, ValueConfigs.ValueId valueId) {
        // Writes only when the value differs, and boxes it so the comparison is by value and not
        // by reference.
        if (!((Integer) value).equals(pendingNewValues.get(valueId))) {
            pendingNewValues.put(valueId, value);
        }
    }

    /**
     * Polls frame 0x38 and builds the water heater control message from the response.
     *
     * @return byte[] Water heater control message, or null if the response is not usable.
     */
    @SneakyThrows
    public byte[] readHeaterResponse() {
        // Poll of the water-heater status frame, handled like readEnergyResponse.
        LinFrame toSend = new LinFrame(device, (byte) 0x38);
        byte[] response = transport.sendInfoFrame(toSend);

        if (response.length != 11) {
            log2.traceArgs("Ixlerix response was incorrect. Length: " + response.length + " instead of " + 11);
        } else {
            // The energy selection is checked at byte 5 here, and a 0 there or in byte 2 returns
            // null.
            if (response[2] != 0) {
                if (response[5] != 0) {
                    // The 0x37 message copies status bytes 3 to 7 to indexes 1 to 5, so the
                    // selection lands at index 3 and the two bytes after it at 4 and 5, the
                    // positions setSourceBytes rewrites. Three 0xff bytes pad the end.
                    return new byte[]{(byte) 0x37, response[3], response[4], response[5], response[6], response[7], (byte) 0xff, (byte) 0xff, (byte) 0xff};
                }
            }
            log2.traceArgs("Ixlerix response was incorrect. Energy selection: " + response[5]);
        }
        return null;
    }

    public LinFrame createEnergyFrame(BusType dId) {
        byte id;
        // Same as createReadFrame but for the 0x3A poll, so the frame id becomes 0x39.
        byte[] cResponse = readEnergyResponse();
        byte[] msg = Arrays.copyOfRange(cResponse, 1, cResponse.length);
        id = cResponse[0];
        return new LinFrame(dId, id, msg);
    }

    /**
     * Recomputes byte 2 of a control message.
     *
     * @param msgBuffer Message buffer.
     * @param offset    Value written into the upper four bits of byte 2.
     * @return byte New value of byte 2.
     */
    public static byte computeChecksum(byte[] msgBuffer, int offset) {
        // setAirHeaterTemperature, sendWaterHeaterTemperature and sendEnergySource all pass 0 and
        // store the result back into byte 2 of the air message.
        return (byte) BitUtils.setBits(msgBuffer[2], 4, 4, offset);
    }

    public static byte[] buildWaterHeaterFrame(int temperature, byte[] dataByte) {
        byte[] newData = dataByte;
        // Accepts only 0 (off), 1 and 2, each with a fixed pair for bytes 1 and 2; it writes into
        // the caller's array like the other builders.
        if (temperature == 0) {
            newData[1] = (byte) 0x00;
            newData[2] = (byte) 0x00;

        } else if (1 == temperature) {
            newData[1] = (byte) 0x3a;
            newData[2] = (byte) 0x0c;

        } else if (2 == temperature) {
            newData[1] = (byte) 0x02;
            newData[2] = (byte) 0x0d;

        } else {
            // Thrown inside sendWaterHeaterTemperature and caught there, so an unsupported level
            // returns false without sending.
            throw new IllegalArgumentException("Invalid device status: " + temperature);
        }

        return newData;
    }

    private synchronized boolean sendWaterHeaterTemperature(int temperature) {
        boolean isRepeatSuccessful = false;
        // in order to prevent that a water heater temperature can be changed while the air heater is changed, let's sync on the same lock
        // read both frames
        try {
            // Polls both messages because the air message is resent unchanged apart from byte 2
            // alongside the new water message.
            byte[] energySrcRes = readHeaterResponse();
            byte[] tempSetRes = readEnergyResponse();
            if (energySrcRes != null && tempSetRes != null) {
                log2.debug("Current Ixlerix Air heater msg: " + HexUtil.toHexString(tempSetRes));
                log2.debug("Current Ixlerix Water heater msg: " + HexUtil.toHexString(energySrcRes));
                // recompute byte 2 of the air heater message
                tempSetRes[2] = computeChecksum(tempSetRes, 0);
                // Gets seven attempts, where air temperature and energy source get ten, so a
                // failing water change keeps the lock for about 21 s.
                byte[] waterHeaterControlFrame = buildWaterHeaterFrame(temperature, energySrcRes);
                log2.debug("New Ixlerix Air heater msg: " + HexUtil.toHexString(tempSetRes));
                log2.debug("New Ixlerix Water heater msg: " + HexUtil.toHexString(waterHeaterControlFrame));

                // we need to repeat until we know we have accomodated the temperature selection
                isRepeatSuccessful = sendWithRetry(ValueConfigs.ValueId.WATER_HEATER_TEMPERATURE, temperature, waterHeaterControlFrame, tempSetRes, 2000L, 7);
            }
        } catch (Throwable t) {
            log2.error("Error sending Ixlerix Water heater ctrl frame!", t);
        }
        return isRepeatSuccessful;
    }

    /**
     * Unlike the temperature setters this returns early from inside the try, so any failure,
     * including a null mains value during unboxing, ends as false.
     */
    private synchronized boolean sendEnergySource(int energySource) {
        try {
            byte[] energySrcRes = readHeaterResponse();
            byte[] tempSetRes = readEnergyResponse();
            if (energySrcRes != null && tempSetRes != null) {
                log2.debug("Current Ixlerix Air heater msg: " + HexUtil.toHexString(tempSetRes));
                log2.debug("Current Ixlerix Water heater msg: " + HexUtil.toHexString(energySrcRes));
                // electricity needs mains supply
                if (energySource > 0 && getMainsSupplyValue().intValue() != 1) {
                    // Any source other than gas needs the mains value to read exactly 1, so the
                    // event is raised and nothing is sent otherwise.
                    emitEvent("trumaHeatersCannotOperateElectricityWithout230", null, null, NotificationType.NOTIFICATION_TYPE_DEVICE_RESPONSE);
                    return false;
                }
                ValueConfigs.ValueId valueId = ValueConfigs.ValueId.ENERGY_SOURCE;
                // The requested source is stored before the frames are built and sent, so it stays
                // as the pending value even when sending fails. Later air temperature changes then
                // write it into their frames.
                updateCachedValue(energySource, valueId);
                // recompute byte 2 of the air heater message
                tempSetRes[2] = computeChecksum(tempSetRes, 0);
                // Both messages are rewritten: byte 4 of the air message and bytes 3 to 5 of the
                // water message.
                byte[] airHeaterControlFrame = setEnergySourceByte(energySource, tempSetRes);
                byte[] waterHeaterControlFrame = setSourceBytes(energySource, energySrcRes);
                log2.debug("New Ixlerix Air heater msg: " + HexUtil.toHexString(airHeaterControlFrame));
                log2.debug("New Ixlerix Water heater msg: " + HexUtil.toHexString(waterHeaterControlFrame));
                // The water message goes first, matching the order used by the other setters.
                return sendWithRetry(valueId, energySource, waterHeaterControlFrame, airHeaterControlFrame, 2000L, 10);
            }
        } catch (Throwable t) {
            log2.error("Error sending Ixlerix Energy source ctrl frame!", t);
        }
        return false;
    }

    /**
     * Turns the air heater off, or on with the last requested air heater temperature.
     */
    private boolean setAirHeaterValue(int value) {
        int controlValue;
        if (value == 0) {
            controlValue = 0;
        } else {
            // Any non-zero value switches on at the stored requested temperature; for example 1
            // after an earlier request of 20 sends 20.
            controlValue = getStoredAirHeaterTemperature();
        }
        return setAirHeaterTemperature(controlValue);
    }

    /**
     * Each attempt sends both messages, waits, reads the heater back and compares; the result is
     * true only when the read-back value equals intValue. The first array is sent before the
     * second in every round.
     */
    private boolean sendWithRetry(ValueConfigs.ValueId valueId, int intValue, byte[] waterHeaterControlFrame, byte[] tempSetRes, long millis, int retries) {
        log2.debug("setting {} to `{}`", valueId, intValue);
        boolean isRepeatSuccessful = false;
        // Exceptions inside an attempt are logged and the loop goes on to the next attempt, so
        // transient bus errors use up a retry without aborting the loop.
        for (int i = 0; i < retries; i++) {
            try {
                // Manual mode on the panel ends all attempts at once with false. A null flag
                // throws on unboxing, which the catch counts as a failed attempt.
                if (getHeaterFlagManualMode() == 1) {
                    emitEvent("ixlerixPanelInManualMode", null, ValueConfigs.ValueId.HEATER_FLAG_MANUAL_MODE, NotificationType.NOTIFICATION_TYPE_DEVICE_RESPONSE);
                    return isRepeatSuccessful;
                }
                // Byte 0 of each message is the frame id and the rest its data, the layout built
                // by readHeaterResponse and readEnergyResponse.
                byte id = waterHeaterControlFrame[0];
                byte[] data = Arrays.copyOfRange(waterHeaterControlFrame, 1, waterHeaterControlFrame.length);
                LinFrame cFrame = new LinFrame(device, id, data);

                byte id2 = tempSetRes[0];
                byte[] data2 = Arrays.copyOfRange(tempSetRes, 1, tempSetRes.length);
                LinFrame cFrame2 = new LinFrame(device, id2, data2);

                // we'll send both frames sequentially
                for (int r = 0; r < 2; r++) {
                    // Both frames are sent twice, alternating water and air, before any read-back.
                    transport.sendControlFrame(cFrame);
                    transport.sendControlFrame(cFrame2);
                }
                // Fixed pause before reading back, followed by a further wait of millis when the
                // value does not match yet, so each unsuccessful attempt takes about 1 s plus
                // millis (3 s with 2000).
                Thread.sleep(1000L);
                readValues();
                // A missing value reads as 0, so a request for 0 can count as confirmed even
                // before the heater reports the id.
                int value = ConditionParser.getIntOrZero(valueId, lastValues);
                if (value == intValue) {
                    log2.debug("successfully set {} to {}", valueId, intValue);
                    isRepeatSuccessful = true;
                    break;
                }
                // we repeat until the heater reports the new value
                Thread.sleep(millis);
            } catch (Throwable t) {
                // Logs the device type and attempt index; interruption of the sleeps lands here
                // too and does not end the loop.
                log2.warn("Error setting new {} value in retry {}", getDeviceType(), i, t);
            }
        }
        // Logged once after every attempt is used up without a matching read-back; the manual-mode
        // return skips this message.
        if (!isRepeatSuccessful) {
            log2.info("failed to set value of {}", valueId);
        }
        return isRepeatSuccessful;
    }

}
