/*
 * Talks to a Lorviren light system over a LIN bus through a UartCommunicator. Button presses go
 * out as one-way control frames with id 1, and version queries as diagnostic requests on id 60
 * whose replies are read from id 61. applyValue maps a value id to a button number,
 * buildControlFrame turns that number into a single set bit, and sendControl or sendOffFrame send
 * the frame. getDeviceVersion caches its first successful result in cachedVersion, so later calls
 * and the connection checks built on it cause no bus traffic. Reads never touch the bus: getValue4
 * returns what lastValues holds.
 */
package app.lightsystem;

import app.config.ValueConfigs.DeviceType;
import app.config.ValueConfigs.ValueId;
import app.device4.AbstractDevice;
import app.device4.BusType;
import app.protocol.LinFrame;
import com.misarex.lib.mach.devices.error.DeviceException;
import com.misarex.lib.mach.devices.error.DeviceTimedoutException;
import com.misarex.lib.mach.devices.error.MalformedMessageException;
import com.misarex.lib.mach.devices.error.RequestFailedException;
import com.misarex.lib.mach.devices.error.UartCommunicatorBlockedException;
import config.ConfigMap;
import logging3.LoggerFactory;
import transport.UartCommunicator;

import java.util.Arrays;

/**
 * Controller for writing light groups on Lorviren Light system.
 *
 */
public abstract class AbstractLorvirenLightSystem extends AbstractDevice {


    /**
     * All frames of this device go out through this connection, addressed with the bus address
     * below.
     */
    private final UartCommunicator connection;
    private final BusType address;
    /**
     * Null until the first reply passes isDiagnosticResponse. After that it is never cleared, so
     * the version is read from the bus at most once per instance.
     */
    private Integer cachedVersion = null;

    AbstractLorvirenLightSystem(
            UartCommunicator connection,
            BusType lin,
            ConfigMap defaultConfig,
            LoggerFactory loggerFactory) {

        super(DeviceType.LORVIREN_LIGHT_SYSTEM_LIS_111,
                defaultConfig,
                loggerFactory.getLogger(AbstractLorvirenLightSystem.class));

        this.connection = connection;
        this.address = lin;
    }

    /**
     * action selects the query: getDeviceVersion passes 0 and getFirmwareVersion passes 32. The
     * other seven bytes are the same for every request.
     */
    private byte[] buildDiagnosticRequest(byte action) {

        // NAD, PCI, SID, action byte, followed by the four device id bytes
        final byte[] request = new byte[]{
                5,
                6,
                (byte) 0xB2,
                action,
                25,
                5,
                0,
                6,
        };

        return request;
    }

    /**
     * Sets exactly one bit, in byte 4 for buttons 1–8 and in byte 5 for 10–15. For example, 3
     * gives m0 = 0x04, and 12 gives m1 = 0x08. All other bytes stay 0xFF.
     */
    private byte[] buildControlFrame(int valueId) {

        byte m0 = 0;
        byte m1 = 0;

        switch (valueId) {
            case 1:
                m0 = 0x01;
                break;
            case 2:
                m0 = 0x02;
                break;
            case 3:
                m0 = 0x04;
                break;
            case 4:
                m0 = 0x08;
                break;
            case 5:
                m0 = 0x10;
                break;
            case 6:
                m0 = 0x20;
                break;
            case 7:
                m0 = 0x40;
                break;
            case 8:
                m0 = (byte) 0x80;
                break;
            // Button 10 maps to bit 0x02 of byte 5. Bits 0x01 and 0x40 of byte 5 have no case.
            case 10:
                m1 = 0x02;
                break;
            case 11:
                m1 = 0x04;
                break;
            case 12:
                m1 = 0x08;
                break;
            case 13:
                m1 = 0x10;
                break;
            case 14:
                m1 = 0x20;
                break;
            case 15:
                m1 = (byte) 0x80;
                break;
            // Reached for 9 and for anything outside 1–8 and 10–15. applyValue never passes these
            // numbers.
            default:
                throw new IllegalArgumentException("Unsupported value for "+this.getClass().getSimpleName()+", button value "
                        + valueId);
        }

        byte[] frame = new byte[8];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFF;
        frame[2] = (byte) 0xFF;
        frame[3] = (byte) 0xFF;
        frame[4] = m0;
        frame[5] = m1;
        frame[6] = (byte) 0xFF;
        frame[7] = (byte) 0xFF;

        return frame;
    }

    /**
     * Same layout as buildControlFrame but with both button bytes zero, so no button bit is set.
     */
    private static byte[] buildZeroFrame() {

        byte[] frame = new byte[8];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFF;
        frame[2] = (byte) 0xFF;
        frame[3] = (byte) 0xFF;
        frame[4] = 0;
        frame[5] = 0;
        frame[6] = (byte) 0xFF;
        frame[7] = (byte) 0xFF;

        return frame;
    }

    /**
     * @param request byte array used for initial frame
     * @return byte[] the response received from the Lorviren device
     * @throws RequestFailedException
     * @throws DeviceTimedoutException
     * @throws MalformedMessageException
     * @throws UartCommunicatorBlockedException
     */
    private byte[] exchangeDiagnostic(byte[] request) throws RequestFailedException, DeviceTimedoutException,
            MalformedMessageException, UartCommunicatorBlockedException {
        // The request must be sent before the info frame is polled on id 61, which carries the
        // device's reply to it.
        LinFrame frame = new LinFrame(address, (byte) 60, request);
        connection.sendControlFrame(frame);
        LinFrame responseMessage = new LinFrame(address, (byte) 61);
        byte[] response = connection.sendInfoFrame(responseMessage);
        return response;
    }

    /**
     * Always reads the LIGHT_GROUP_1_BUTTON entry, whatever channel is being asked about.
     */
    private Integer getCachedValue() {
        return (Integer) lastValues.get(ValueId.LIGHT_GROUP_1_BUTTON);
    }

    /**
     * Check if the provided frame is a response from a version request
     *
     * @param frame byte[] the response received from the Lorviren device
     * @return boolean
     */
    private boolean isVersionResponse(byte[] frame) {
        // Needs a reply of at least 6 bytes, or indexing throws ArrayIndexOutOfBoundsException.
        // That exception is thrown outside getFirmwareVersion's try block, so it reaches the
        // caller.
        return frame[4] == 6 && frame[5] == (byte) 0xF2;
    }

    /**
     * Check if the provided frame is a response from a device id request
     *
     * @param frame byte[] the response received from the Lorviren device
     * @return boolean
     */
    private boolean isDiagnosticResponse(byte[] frame) {
        byte[] expectedFrame = new byte[]{4, 6, (byte) 0xF2, 25, 5, 0, 6};
        // The compared slice is bytes 3 up to but not including the last one, so only an 11-byte
        // reply can match (3 + 7 + 1). Byte 10 is left out of the comparison because it carries
        // the version. A reply of fewer than 4 bytes makes copyOfRange throw
        // IllegalArgumentException instead of returning false.
        return Arrays.equals(expectedFrame, Arrays.copyOfRange(frame, 3, frame.length - 1));
    }

    /**
     * Returns false only for the two exceptions caught below, after logging them.
     * IllegalArgumentException from buildControlFrame is thrown before the try block and
     * propagates.
     */
    private boolean sendControl(int value) {

        byte[] frame = buildControlFrame(value);

        try {
            LinFrame controlMessage = new LinFrame(address, (byte) 1, frame);
            connection.sendControlFrame(controlMessage);
        } catch (DeviceTimedoutException | MalformedMessageException e) {
            logger.error("Error sending control frame to Lorviren light system. Error ", e);
            return false;
        }

        return true;
    }

    private boolean sendOffFrame() {
        try {
            byte[] frame = buildZeroFrame();
            LinFrame zeroMessage = new LinFrame(address, (byte) 1, frame);
            connection.sendControlFrame(zeroMessage);
        } catch (DeviceTimedoutException | MalformedMessageException e) {
            logger.error("Error sending control frame to Lorviren light system. Error ", e);
            return false;
        }

        return true;
    }

    /**
     * valueId is ignored, so every channel reports the same cached number.
     */
    Number getValue4(ValueId valueId) {
        return getCachedValue();
    }

    /**
     * Gets the version of this device
     *
     * @return int the version of the Lorviren light system
     */
    public int getDeviceVersion() throws DeviceException {
        // A cached version short-circuits the method, so it never throws once a read has
        // succeeded.
        if (cachedVersion != null) {
            return cachedVersion;
        }
        // Every exception from the exchange is caught and only logged, so response stays null and
        // the check below turns any failure into a DeviceException.
        byte[] request = buildDiagnosticRequest((byte) 0);

        byte[] response = null;
        try {
            response = exchangeDiagnostic(request);
        } catch (DeviceTimedoutException | RequestFailedException | MalformedMessageException e) {
            logger.debug("Error getting diagnostic response from Lorviren light system. Error {}", e);
        } catch (UartCommunicatorBlockedException e) {
            logger.errorArgs("UART is blocked. Cannot get Lorviren device version.");
        } catch (Throwable e) {
            logger.error("Error caught getting diagnostic response from Lorviren light system.", e);
        }

        // A reply that passes this check is 11 bytes long, which makes the response[10] read below
        // valid. For example, a last byte of 0xC8 gives 200 after masking with 0xff.
        if (response == null || !isDiagnosticResponse(response)) {
            throw new DeviceException("Lorviren Light system is not connected!");
        }

        // byte 10 of the response holds the version
        cachedVersion = response[10] & 0xff;
        return cachedVersion;
    }

    public String getFirmwareVersion() throws DeviceException {
        // Unlike getDeviceVersion, nothing is cached here, so each call does a new bus exchange.
        byte[] request = buildDiagnosticRequest((byte) 32);
        byte[] response = null;
        try {
            response = exchangeDiagnostic(request);
        } catch (DeviceTimedoutException | RequestFailedException | MalformedMessageException e) {
            logger.debug("Error getting diagnostic response from Lorviren light system. Error {}", e);
        } catch (UartCommunicatorBlockedException e) {
            logger.errorArgs("UART is blocked. Cannot get Lorviren firmware version.");
        } catch (Throwable e) {
            logger.error("Error caught getting diagnostic response from Lorviren light system.", e);
        }

        // This check only looks at bytes 4 and 5. A reply shorter than 9 bytes that passes it
        // still makes the indexing below throw.
        if (response == null || !isVersionResponse(response)) {
            throw new DeviceException("Lorviren Light system is not connected!");
        }

        // Each byte is masked to 0–255 and joined with dots. For example, bytes 1, 2, 3 give
        // "1.2.3".
        return "" + (response[6] & 0xff) + "." + (response[7] & 0xff) + "." + (response[8] & 0xff);
    }

    protected boolean applyValue(ValueId valueId, Number value) {
        // The value is compared as an index, not as a state. An index of 1 sends the zero frame
        // for any valueId, and every other index presses the channel's button.
        final int intValue = value.intValue();

        // A value of 1 sends the all-zero control frame
        if (intValue == 1) {
            return sendOffFrame();
        }

        switch (valueId) {
            case LIGHT_GROUP_1_BUTTON:
                return sendControl(1);
            case LIGHT_GROUP_2_BUTTON:
                return sendControl(2);
            case LIGHT_GROUP_3_BUTTON:
                return sendControl(3);
            case LIGHT_GROUP_4_BUTTON:
                return sendControl(4);
            case LIGHT_GROUP_5_BUTTON:
                return sendControl(5);
            case LIGHT_GROUP_6_BUTTON:
                return sendControl(6);
            case LIGHT_GROUP_7_BUTTON:
                return sendControl(7);
            case LIGHT_GROUP_8_BUTTON:
                return sendControl(8);
            case LIGHT_GROUP_10_BUTTON:
                return sendControl(10);
            // The memory slots 1–4 and the main button use button numbers 11–15, which set bits in
            // byte 5.
            case LIGHT_SYSTEM_MEMORY_1:
                return sendControl(11);
            case LIGHT_SYSTEM_MEMORY_2:
                return sendControl(12);
            case LIGHT_SYSTEM_MEMORY_3:
                return sendControl(13);
            case LIGHT_SYSTEM_MEMORY_4:
                return sendControl(14);
            case LIGHT_SYSTEM_MAIN_BUTTON:
                return sendControl(15);
            default:
                // Any value id outside the fourteen listed is rejected here. An index of 1 returns
                // earlier and never reaches this switch.
                throw new IllegalArgumentException(this.getClass().getSimpleName()+": valueId: "+valueId+" not supported!");
        }
    }
}
