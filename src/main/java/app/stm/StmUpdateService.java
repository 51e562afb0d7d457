/*
 * Base for services that drive a chip bootloader through request and response calls that
 * subclasses supply in sendRequest and sendRequestWithLength. Every memory read or write first
 * sends an empty command, then a 4-byte start address with an XOR checksum, and needs an
 * acknowledgement for both before data moves. An acknowledgement is a response whose first byte is
 * 0x79. sendCommand gives each frame up to three attempts. The progress helpers post text to the
 * active main activity.
 */
package app.stm;

import android.content.Context;
import android.util.Log;

import codec.HexUtil;
import app.callback2.Callback;
import com.misarex.app.ui.activity.MainActivity;
import com.misarex.lib.mach.devices.error.RequestFailedException;

import lombok.SneakyThrows;

import misarex.com.machremote.R;

/**
 * Abstract class for STM update that will be used for implementation of MACH-BASIC STM services.
 */
public abstract class StmUpdateService {
    /**
     * Used only to resolve the localized progress strings.
     */
    private final Context context;

    public StmUpdateService(Context context) {
        this.context = context;
    }

    /**
     * Returns the raw response bytes; sendCommand treats an exception or a non-acknowledged
     * response as a failed attempt.
     */
    protected abstract byte[] sendRequest(byte[] payload, long timeout);

    /**
     * readLength travels with the request, and readFirmware passes the requested count plus 2.
     */
    protected abstract byte[] sendRequestWithLength(byte[] payload, long timeout, int readLength);

    /**
     * Implementations report the final outcome through callback rather than a return value.
     */
    public abstract void startUpdate2(byte[] firmwareData, int mtuSize, Callback<Boolean> callback);

    /**
     * Only the first byte is inspected. A null or empty array is logged and counts as no
     * acknowledgement.
     */
    protected boolean isAckResponse(byte[] response) {
        if (response == null || response.length == 0) {
            Log.e("STMUpdateService", "Invalid response - NULL or empty.");
            return false;
        }

        return response[0] == 0x79;
    }

    /**
     * SneakyThrows lets RequestFailedException escape without a throws clause. The returned array
     * is the full response, with the acknowledgement at index 0, so callers must skip that byte.
     */
    @SneakyThrows
    protected byte[] readMemory(int numberOfBytesToRead, long memoryReadStartAddress) {
        byte[] initializationCommand = new byte[]{};
        // if initialization fails, then throw
        if (!sendCommand(initializationCommand, 3000L)) {
            throw new RequestFailedException("Error reading STM memory!");
        }

        if (!sendStartAddress(memoryReadStartAddress, 3000L)) {
            throw new RequestFailedException("Error sending start address for read memory!");
        }

        return readFirmware(numberOfBytesToRead);
    }

    @SneakyThrows
    protected byte[] readFirmware(int bytesToRead) {
        // The frame is the count followed by its bitwise complement. The casts keep only the low 8
        // bits, so 8 becomes 0x08 and 0xF7.
        byte nMinusOne = (byte) bytesToRead;
        byte nxorMinusOne = (byte) ~bytesToRead;
        byte[] command = {nMinusOne, nxorMinusOne};
        int totalLength = bytesToRead + 2; // Response carries 2 bytes more than the requested data
        byte[] response = new byte[]{};

        // Makes up to three attempts. Exceptions are logged and swallowed, and a null response
        // retries. If every attempt fails, response is either null or the empty array, and the
        // check below throws.
        for (int i = 0; i < 3; i++) {
            try {
                response = sendRequestWithLength(command, 15000L, totalLength);

                if (response != null) {
                    break;
                }
            } catch (Throwable throwable) {
                Log.e("STMUpdateService", "Error reading bytes from STM. Error: " + throwable.getMessage());
            }
        }

        if (!isAckResponse(response)) {
            throw new RequestFailedException("Error reading firmware from STM!");
        }

        return response;
    }

    /**
     * A response that is not acknowledged just retries. Exceptions on the first two attempts are
     * logged and retried, and the third is rethrown. After three non-acknowledged replies the
     * method returns false.
     */
    protected boolean sendCommand(byte[] command, long timeout) {
        for (int i = 0; i < 3; i++) {
            try {
                byte[] response = sendRequest(command, timeout);
                Log.d("STMUpdateService", "sendInfoMessage() received response: " + HexUtil.toHexString(response));

                if (isAckResponse(response)) {
                    return true;
                }
            } catch (Throwable throwable) {
                Log.e("STMUpdateService", "Error sending INFO message to NRF service. Error: " + throwable.getMessage());

                if (i >= 2) {
                    throw throwable;
                }
            }
        }

        return false;
    }

    protected boolean sendStartAddress(long startAddress, long timeout) {
        // Splits the address big-endian and XORs the four bytes into a checksum byte. For example,
        // 0x12345678 sends 12 34 56 78 08.
        byte byte3 = (byte) (startAddress >> 24);
        byte byte2 = (byte) ((startAddress >> 16) & 0b0000_0000_0000_0000_0000_0000_1111_1111);
        byte byte1 = (byte) ((startAddress >> 8) & 0b0000_0000_0000_0000_0000_0000_1111_1111);
        byte byte0 = (byte) (startAddress & 0b0000_0000_0000_0000_0000_0000_1111_1111);
        final byte checksum = (byte) (byte3 ^ byte2 ^ byte1 ^ byte0);
        byte[] message = new byte[]{byte3, byte2, byte1, byte0, checksum};
        return sendCommand(message, timeout);
    }

    /**
     * Posts nothing when no activity is active. Exceptions are logged and not propagated, so a UI
     * failure never stops a transfer.
     */
    protected void setNotification(boolean enabled, String notificationText) {
        try {
            MainActivity activity = MainActivity.activeInstance;

            if (activity != null) {
                activity.showCustomNotification(enabled, notificationText);
            }
        } catch (Throwable throwable) {
            Log.e("STMUpdateService", "Error setting custom notification.", throwable);
        }
    }

    protected void notifyVerificationProgress(int i, int totalCount) {
        // Only indexes 0, 25, 50 and so on update the notification, with a percentage based on i +
        // 1. For example, i 25 of 100 shows 26%, and the last chunk may not show 100%.
        if (i % 25 == 0) {
            int percentage = (int) ((double) (i + 1) / totalCount * 100.0);
            setNotification(true, context.getString(R.string.basic_stm_update_verification_progress, percentage));
        }
    }

    protected void notifyProgress(int i, int totalCount) {
        // Same throttling as notifyVerificationProgress, with the write-progress string.
        if (i % 25 == 0) {
            int percentage = (int) ((double) (i + 1) / totalCount * 100.0);
            setNotification(true, context.getString(R.string.basic_stm_update_progress_message, percentage));
        }
    }

    @SneakyThrows
    protected long writeMemory(long startAddress, byte[] fileChunk) {
        byte[] initializationCommand = new byte[]{};
        // if initialization fails, then throw
        if (!sendCommand(initializationCommand, 3000L)) {
            throw new RequestFailedException("Error starting to write memory!");
        }

        if (!sendStartAddress(startAddress, 3000L)) {
            throw new RequestFailedException("Error sending start address for write memory!");
        }

        if ((fileChunk.length % 4) != 0) {
            throw new IllegalStateException("Firmware chunk length must be a multiple of 4!");
        }

        // len - 1 must fit in one byte, so chunks are at most 256 bytes.
        byte checksum = (byte) (fileChunk.length - 1);

        for (byte payloadByte : fileChunk) {
            checksum ^= payloadByte;
        }

        byte[] writeMemoryPayload = new byte[fileChunk.length + 2];
        writeMemoryPayload[0] = (byte) (fileChunk.length - 1);
        System.arraycopy(fileChunk, 0, writeMemoryPayload, 1, fileChunk.length);
        writeMemoryPayload[writeMemoryPayload.length - 1] = checksum;

        if (!sendCommand(writeMemoryPayload, 3000L)) {
            throw new RequestFailedException("Error while writing firmware chunk to STM!");
        }

        return startAddress + fileChunk.length;
    }
}
