/*
 * Base class for a fridge reached through a UART communicator by sending LinFrame messages.
 * Control paths read an 11-byte status response, keep bytes 3 to 7 as an 8-byte working frame,
 * change some bits and send it back, then confirm by re-reading values. A diagnostic read sends a
 * request built with 0x3C, reads a reply built with 0x3D, checks that the reply echoes the request
 * and caches its last byte for the life of the object. Error codes are reported as one flag per
 * known message key through a device store opened in the constructor, which initialize flushes.
 */
package app.device.syvalor;

import config.ConfigMap;
import app.config.ValueConfigs;
import app.devicestore.DeviceStore;
import app.devicestore.DeviceStoreFactory;
import app.device4.AbstractDevice;
import app.device4.BusType;
import app.protocol.LinFrame;
import transport.UartCommunicator;

import codec.BitUtils;

import com.misarex.lib.mach.devices.error.DeviceException;
import com.misarex.lib.mach.devices.error.DeviceTimedoutException;
import com.misarex.lib.mach.devices.error.MalformedMessageException;
import com.misarex.lib.mach.devices.error.RequestFailedException;
import com.misarex.lib.mach.devices.error.UartCommunicatorBlockedException;

import logging3.Logger2;

import lombok.SneakyThrows;

import mapping.ConditionParser;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class SyvalorFridgeDevice extends AbstractDevice {
    /**
     * Keys are error codes read from a status byte. Codes 16, 18 and 24 have no entry, so
     * getErrorMessage returns null for them and reports every key as not matching.
     */
    private static final Map<Integer, String> errorMessages = new HashMap<>() {{
        put(1, "syvalorFridgeGasHeaterOnWhenNotExpected");
        put(2, "syvalorFridgeIncorrectFeedbackFromBCM");
        put(3, "syvalorFridgeGasHeaterInLockout");
        put(4, "syvalorFridgeDcHeaterFailed");
        put(5, "syvalorFridgeDcHeaterOnWhenNotExpected");
        put(6, "syvalorFridgeDcVoltageOutOfBoundsError");
        put(7, "syvalorFridgeNoDPlusSignalDcHeaterNotAllowed");
        put(8, "syvalorFridgeAcHeaterFailed");
        put(9, "syvalorFridgeAcHeaterOnWhenNotExpected");
        put(10, "syvalorFridgeAcVoltageOutOfBounds");
        put(11, "syvalorFridgeAutoModeNoPowerSourceAvailable");
        put(12, "syvalorFridgeNoCommunication");
        put(13, "syvalorFridgeNoThermistor");
        put(14, "syvalorFridgeFanCabinetDefect");
        put(15, "syvalorFridgeFanCondenserDefect");
        put(17, "syvalorFridgeFanFreezerDefect");
        put(19, "syvalorFridgeTwoWayValveDefect");
        put(20, "syvalorFridgeThermistorCabinetDefect");
        put(21, "syvalorFridgeThermistorFreezerDefect");
        put(22, "syvalorFridgeThermistorAmbientDefect");
        put(23, "syvalorFridgeCibusError");
        put(25, "syvalorFridgeVoltageTooLowOrTooHighh");
        put(26, "syvalorFridgeDefrostHeaterNotWorking");
        put(27, "syvalorFridgeThermalCutOutCompressor");
        put(106, "syvalorFridgeDcVoltageOutOfBoundsWarning");
    }};
    private final UartCommunicator frameSender;
    /**
     * Passed as the first argument of every LinFrame built in this class.
     */
    private final BusType uartCommunicator;
    private final DeviceStore valueReporter;
    /**
     * Holds the first successful diagnostic reading. Once set, readDiagnosticValue returns it
     * whatever r1, r2 and r3 are passed later.
     */
    private Integer cachedDiagnosticValue = null;

    protected SyvalorFridgeDevice(UartCommunicator frameSender, BusType uartCommunicator, ValueConfigs.DeviceType deviceType, ConfigMap config, DeviceStoreFactory storeFactory, Logger2 logger) {
        super(deviceType, config, logger);
        this.frameSender = frameSender;
        this.uartCommunicator = uartCommunicator;
        this.valueReporter = storeFactory.open("syvalor_fridge");
    }

    protected static int readNibbleAt4(byte[] frame) {
        return BitUtils.extractLowBits(frame[4], 4);
    }

    /**
     * Turns the bit test into 1 or 0 so it can be stored as an int value; the frame needs at least
     * six bytes.
     */
    protected static int isFlagSetAt5(byte[] frame) {
        return BitUtils.isBitSet(frame[5], 5) ? 1 : 0;
    }

    /**
     * Same 1-or-0 conversion, applied to bit 0 of frame[3].
     */
    protected static int isFlagSetAt3(byte[] frame) {
        return BitUtils.isBitSet(frame[3], 0) ? 1 : 0;
    }

    /**
     * Passes only for an 11-byte response. Bytes 3 up to the next-to-last are compared with a
     * 7-byte expected prefix, so any other length gives a slice of a different size and
     * Arrays.equals returns false. The prefix is the request from buildDiagnosticFrame with 0xf2
     * in place of 0xb2 and the 0x0 byte left out. The final byte, which holds the value, is
     * excluded from the check.
     */
    private static boolean isValidDiagnosticResponse(byte[] message, byte r1, byte r2, byte r3) {
        var expectedPrefix = new byte[]{r1, (byte) 0x6, (byte) 0xf2, (byte) 0x68, (byte) 0x74, r2, r3};
        var actualPrefix = Arrays.copyOfRange(message, 3, message.length - 1);
        return Arrays.equals(expectedPrefix, actualPrefix);
    }

    /**
     * The code at index 6 is a signed byte, so codes above 127 become negative and match no key.
     * For each known key it reports a FRIDGE_WORKING flag that is true only for the matching key,
     * which clears earlier errors in the same pass. Returns null for codes without an entry, such
     * as 0.
     */
    public String getErrorMessage(byte[] input) {
        int errorCode = input[6];
        for (var entry : errorMessages.entrySet()) {
            reportValue(entry.getValue(), null, ValueConfigs.ValueId.FRIDGE_WORKING, errorCode == entry.getKey());
        }
        return errorMessages.get(errorCode);
    }

    /**
     * Returns null instead of throwing when the response is not 11 bytes. Otherwise it copies
     * response bytes 3 to 7 into positions 0 to 4 of a new 8-byte frame and leaves the last three
     * zero, so callers edit indexes 0 to 4 and send all 8 bytes back.
     */
    protected byte[] requestStatusFrame() throws DeviceTimedoutException, MalformedMessageException, RequestFailedException, UartCommunicatorBlockedException {
        var message = new LinFrame(uartCommunicator, (byte) 0xC);
        final byte[] response = frameSender.sendInfoFrame(message);
        if (response.length != 0xB) {
            logger.warn("Syvalor response was incorrect. Length: " + response.length + "instead of 11");
            return null;
        }
        int byte3 = response[0x3];
        int byte4 = response[0x4];
        int byte5 = response[0x5];
        int byte6 = response[0x6];
        int byte7 = response[0x7];
        return new byte[]{(byte) byte3, (byte) byte4, (byte) byte5, (byte) byte6, (byte) byte7, 0x0, 0x0, 0x0};
    }

    @SneakyThrows
    public int readDiagnosticValue(byte r1, byte r2, byte r3) {
        // Only the first successful call touches the bus. A failure leaves the cache null, so the
        // next call tries again.
        if (cachedDiagnosticValue != null) {
            return cachedDiagnosticValue;
        } else {
            final byte[] message = buildDiagnosticFrame(r1, r2, r3);
            byte[] response = null;
            // Transport errors are only logged and leave response null, so each of these failures
            // ends in the DeviceException below.
            try {
                frameSender.sendControlFrame(new LinFrame(uartCommunicator, (byte) 0x3C, message));
                response = frameSender.sendInfoFrame(new LinFrame(uartCommunicator, (byte) 0x3D));
            } catch (DeviceTimedoutException | MalformedMessageException | RequestFailedException e) {
                logger.error("Error getting diagnostic response from Syvalor fridge. Error {}", e);
            } catch (UartCommunicatorBlockedException e) {
                logger.info("Cannot send info frame to Syvalor fridge, because UART is blocked.");
            }
            if (response == null || !isValidDiagnosticResponse(response, r1, r2, r3)) {
                throw new DeviceException("Syvalor fridge is not connected!");
            }
            // Masking gives 0 to 255, e.g. byte 0xF0 yields 240 rather than -16. The same
            // assignment fills the cache.
            return cachedDiagnosticValue = response[10] & 0xFF;
        }
    }

    protected void reportValue(String name, List<String> keys, ValueConfigs.ValueId valueId, boolean isError) {
        // Forwards to reportError with this device's store and skips reporting when the store is
        // null.
        if (valueReporter != null) {
            reportError(name, keys, valueId, isError, valueReporter);
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        // Runs after base initialization. Any failure from flush, checked or not, is wrapped in a
        // RuntimeException.
        try {
            valueReporter.flush();
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Reads a fresh status frame so the other bits keep the device's current state. It then writes
     * newValue into frame[offset] at bitIndex through BitUtils.setBits with length argument 1 and
     * confirms through sendValueWithRetries. Returns false when the status read fails or is
     * malformed; exceptions are logged, not thrown.
     */
    protected boolean sendBitControl(int newValue, int offset, int bitIndex, ValueConfigs.ValueId valueId) {
        byte[] frame;
        try {
            frame = requestStatusFrame();
            if (frame != null) {
                frame[offset] = (byte) BitUtils.setBits(frame[offset], bitIndex, 1, newValue);
                return sendValueWithRetries(valueId, newValue, frame);
            }
        } catch (Throwable e) {
            logger.error("Error sending Syvalor fridge ctrl frame!", e);
        }
        return false;
    }

    /**
     * Targets bit 0 of working byte 0, which is response byte 3, and confirms against
     * FRIDGE_VALUE.
     */
    protected boolean sendValueControl(int newValue) {
        return sendBitControl(newValue, 0, 0, ValueConfigs.ValueId.FRIDGE_VALUE);
    }

    /**
     * Works like sendBitControl but writes newValue at bit 0 of working byte 1 (response byte 4)
     * with length argument 4. It confirms against FRIDGE_ACTUAL_SETTING_VALUE.
     */
    protected boolean sendActualSettingControl(int newValue) {
        byte[] statusFrame;
        try {
            statusFrame = requestStatusFrame();
            if (statusFrame != null) {
                final byte[] actualSetting = statusFrame;
                actualSetting[1] = (byte) BitUtils.setBits(actualSetting[1], 0, 4, newValue);
                return sendValueWithRetries(ValueConfigs.ValueId.FRIDGE_ACTUAL_SETTING_VALUE, newValue, statusFrame);
            }
        } catch (Throwable e) {
            logger.error("Error sending Syvalor fridge actual setting ctrl frame!", e);
        }
        return false;
    }

    /**
     * Makes up to three attempts. Each attempt sends the frame, waits one second, calls readValues
     * and compares the int stored for id in lastValues with the target; on a mismatch it waits two
     * more seconds. The worst case blocks the calling thread for about 3 × 3 s = 9 s. Any
     * exception, including an interrupt during sleep, ends only the current attempt.
     */
    public boolean sendValueWithRetries(ValueConfigs.ValueId id, int value, byte[] frame) {
        final long waitInterval = 2 * 1000;
        final int totalRetries = 3;
        logger.info("setting {} to `{}` with wait interval {} and total retries {}", id, value, waitInterval, totalRetries);
        for (int i = 0; i < totalRetries; i++) {
            try {
                frameSender.sendControlFrame(new LinFrame(uartCommunicator, (byte) 11, frame));
                // wait until value is updated
                Thread.sleep(1000);
                readValues();
                final int newValue = ConditionParser.getIntOrZero(id, lastValues);
                if (newValue == value) {
                    logger.info("successfully set {} to {}", id, value);
                    return true;
                }
                Thread.sleep(waitInterval);
            } catch (Throwable e) {
                logger.warn("Error setting new {} value in retry {}", getDeviceType(), i, e);
            }
        }
        logger.errorArgs("failed to set value of {}", id);
        return false;
    }

    /**
     * Builds eight bytes with r1 first and r2, r3 last, the same values isValidDiagnosticResponse
     * expects to see echoed in the reply.
     */
    protected static byte[] buildDiagnosticFrame(byte r1, byte r2, byte r3) {
        return new byte[]{r1, 0x6, (byte) 0xb2, 0x0, 0x68, 0x74, r2, r3};
    }
}
