/*
 * Answers version, release and bootloader questions about the controller. Each call sends one
 * system request over the UART communicator with a fixed timeout and decodes the reply bytes as
 * ASCII text. All value reads go through readValue, which turns a missing, short or wrongly
 * flagged reply, and any of the four communicator failures, into null. The getters built on it
 * therefore return null rather than throw. getDfuVersion queries the firmware-revision UUID
 * directly, and setBootloaderMode writes the flag and reports success as a boolean.
 */
package legacy;

import app.config.ReleaseChannel;
import app.device3.Motorhome;
import app.device4.Version;
import app.protocol.SystemRequest;
import ble.BleCommands;
import ble.BleCommunicator;
import ble.BleUuids;
import com.misarex.app.database.MachRepository;
import com.misarex.lib.mach.devices.error.DeviceTimedoutException;
import com.misarex.lib.mach.devices.error.MalformedMessageException;
import com.misarex.lib.mach.devices.error.RequestFailedException;
import com.misarex.lib.mach.devices.error.UartCommunicatorBlockedException;
import transport.UartCommunicator;
import uart.UartDeviceCommunicator;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Firmware and release information of a BASIC controller, read from its IO board on every call.
 * The DFU version is the firmware revision of the board's BLE chip (device information service).
 * The other values sit in the board's value store under the system keys below and are read the
 * way MachBasicDeviceStorage reads a stored value: the key goes to GET_DEVICE_VALUE and the answer
 * is a status byte (7 for a read) followed by the value as text. The bootloader flag is written
 * to the same store through SET_DEVICE_VALUE_FLASH, key followed by "1" or "0"; a status byte of 0
 * (updated) or 1 (created) confirms it.
 */
public class LegacyMachVersions {

    /**
     * Oldest BASIC versions that take the vehicle configuration of versions 6, 8, 12 and 13.
     */
    public static final Version CONFIG_VERSION_6 = new Version(1, 40, 0);
    public static final Version CONFIG_VERSION_8 = new Version(1, 50, 0);
    public static final Version CONFIG_VERSION_12 = new Version(1, 58, 0);
    public static final Version CONFIG_VERSION_13 = new Version(1, 60, 0);

    /**
     * Two-byte keys sent as the GET_DEVICE_VALUE payload; the bootloader write appends one more
     * byte to its key.
     */
    private static final byte[] STM_VERSION_KEY = {0x01, 0x00};
    private static final byte[] STM_ID_KEY = {0x01, 0x01};
    private static final byte[] VERSION_KEY = {0x01, 0x02};
    private static final byte[] RELEASE_DATE_KEY = {0x01, 0x03};
    private static final byte[] OS_RELEASE_DATE_KEY = {0x01, 0x04};
    private static final byte[] RELEASE_CHANNEL_KEY = {0x01, 0x05};
    private static final byte[] BOOTLOADER_MODE_KEY = {0x01, 0x06};
    /**
     * Given to every SystemRequest as its timeout in milliseconds.
     */
    private static final long TIMEOUT_MS = 1000L;

    private final UartCommunicator communicator;

    public LegacyMachVersions(String userId, MachRepository database, Motorhome motorhome,
                              UartDeviceCommunicator communicator, BleCommunicator bleCommunicator) {
        this.communicator = communicator;
    }

    public String getStmVersion() {
        return readValue(STM_VERSION_KEY);
    }

    public String getStmId() {
        return readValue(STM_ID_KEY);
    }

    public String getVersion() {
        return readValue(VERSION_KEY);
    }

    public String getReleaseDate() {
        return readValue(RELEASE_DATE_KEY);
    }

    public String getOsReleaseDate() {
        return readValue(OS_RELEASE_DATE_KEY);
    }

    /**
     * PRODUCTION when the board keeps no channel.
     */
    public ReleaseChannel getReleaseChannel() {
        return ReleaseChannel.parse(readValue(RELEASE_CHANNEL_KEY));
    }

    /**
     * Null when the board does not answer.
     */
    public String getDfuVersion() {
        try {
            // No payload is sent, and the whole reply is decoded as the revision text, with no
            // status byte in front.
            byte[] revision = communicator.sendInfoFrame(new SystemRequest(BleUuids.FIRMWARE_REVISION, null, TIMEOUT_MS));
            return new String(revision, StandardCharsets.US_ASCII).trim();
        } catch (DeviceTimedoutException | RequestFailedException | MalformedMessageException
                 | UartCommunicatorBlockedException e) {
            return null;
        }
    }

    public boolean isBootloaderMode() {
        // Any other stored text, and a null from readValue, counts as off.
        return "1".equals(readValue(BOOTLOADER_MODE_KEY));
    }

    /**
     * Gives the same answer as isBootloaderMode, read freshly from the board.
     */
    public boolean isBootloaderModeEnabled() {
        return isBootloaderMode();
    }

    /**
     * Returns whether the board confirmed the new mode.
     */
    public boolean setBootloaderMode(boolean enabled) {
        // Copies the key into a buffer one byte longer and puts ASCII '1' or '0' in the last slot,
        // so the two-byte key becomes a three-byte request.
        byte[] request = Arrays.copyOf(BOOTLOADER_MODE_KEY, BOOTLOADER_MODE_KEY.length + 1);
        request[BOOTLOADER_MODE_KEY.length] = (byte) (enabled ? '1' : '0');
        try {
            byte[] reply = communicator.sendInfoFrame(new SystemRequest(BleCommands.SET_DEVICE_VALUE_FLASH, request, TIMEOUT_MS));
            // A null or empty reply, or any other status byte, counts as not confirmed; a
            // communicator failure also yields false.
            return reply != null && reply.length > 0 && (reply[0] == 0 || reply[0] == 1);
        } catch (DeviceTimedoutException | RequestFailedException | MalformedMessageException
                 | UartCommunicatorBlockedException e) {
            return false;
        }
    }

    /**
     * The stored text of the key, or null when the board has none or does not answer.
     */
    private String readValue(byte[] key) {
        try {
            byte[] reply = communicator.sendInfoFrame(new SystemRequest(BleCommands.GET_DEVICE_VALUE, key, TIMEOUT_MS));
            // The reply needs the read status and at least one text byte, so a reply holding only
            // the status byte also gives null.
            if (reply == null || reply.length < 2 || reply[0] != 7) {
                return null;
            }
            // Skips the status byte and trims surrounding whitespace, e.g. status 7 followed by
            // the text "1.60 " returns "1.60".
            return new String(reply, 1, reply.length - 1, StandardCharsets.US_ASCII).trim();
        } catch (DeviceTimedoutException | RequestFailedException | MalformedMessageException
                 | UartCommunicatorBlockedException e) {
            return null;
        }
    }
}
