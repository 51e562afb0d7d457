/*
 * Updates another chip family on top of StmFlashUpdateService, which supplies validateMtu and
 * flashFirmware. It derives the chunk size the same way StmUpdaterF091 does. Before flashing it
 * reads one chunk from a fixed address and checks a flag bit and a 2-bit parity field in it. The
 * result is passed to flashFirmware as shouldOverwriteWholeFlash.
 */
package app.stm;

import android.content.Context;
import android.util.Log;

import codec.BitUtils;
import app.callback2.Callback;
import app.protocol.SystemRequest;
import app.utils.AndroidUtils;
import ble.BleCommands;
import com.misarex.lib.mach.devices.error.RequestFailedException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import lombok.SneakyThrows;

import transport.UartCommunicator;

/**
 * MACH-BASIC STM service class. This class has support for updating STM with following IDs:
 * STM32F205
 */
public class StmUpdaterF205 extends StmFlashUpdateService {
    private final UartCommunicator transport;

    public StmUpdaterF205(Context context, UartCommunicator transport) {
        super(context);
        this.transport = transport;
    }

    /**
     * Counts set bits in bits 0..29 and returns the count modulo 4. For example, 0b1011 has 3 set
     * bits and gives 3, and five set bits give 1.
     */
    private static int computeParity(int input) {
        byte parity = 0;
        for (int i = 0; i < 30; i++) {
            parity += (input >> i) & 1;
        }
        return parity % 4;
    }

    @Override
    @SneakyThrows
    protected byte[] sendRequest(byte[] payload, long timeout) {
        SystemRequest request = new SystemRequest(BleCommands.STM_UPDATE, payload, timeout);
        return transport.sendInfoFrame(request);
    }

    @Override
    @SneakyThrows
    protected byte[] sendRequestWithLength(byte[] payload, long timeout, int readLength) {
        SystemRequest request = new SystemRequest(BleCommands.STM_UPDATE, payload, timeout, readLength);
        return transport.sendInfoFrame(request);
    }

    @Override
    public void startUpdate2(byte[] firmwareData, int nrfMtuSize, Callback<Boolean> callback) {
        // The size and MTU are concatenated with no separator.
        Log.d("STMUpdateServiceF205", "startUpdate() called with payload of size " + firmwareData.length + "" + nrfMtuSize);
        // limiting MTU to 256
        nrfMtuSize = Math.min(nrfMtuSize, 256);

        // Same reduction as in StmUpdaterF091: cap at 256, subtract 6, floor to a multiple of 4.
        nrfMtuSize -= 6;
        Log.d("STMUpdateServiceF205", "decided MTU for STM update transfer: " + nrfMtuSize);
        // STM memory is read and written in chunks that are multiples of 4 bytes
        int firmwarePayloadLength = AndroidUtils.floorToMultiple(nrfMtuSize, 4);
        Log.d("STMUpdateServiceF205", "firmwarePayloadLength: " + firmwarePayloadLength);

        // On failure validateMtu is expected to have reported through the callback, so this only
        // returns.
        if (!validateMtu(nrfMtuSize, callback)) {
            return;
        }

        try {
            // The read-back runs inside the try, so its RequestFailedException ends in
            // callback.onError.
            boolean shouldOverwriteWholeFlash = shouldOverwriteWholeFlash2(firmwarePayloadLength);
            Log.d("STMUpdateServiceF205", "shouldOverwriteWholeFlash: " + shouldOverwriteWholeFlash);
            flashFirmware(firmwareData, firmwarePayloadLength, shouldOverwriteWholeFlash, callback);
        } catch (Throwable throwable) {
            Log.e("STMUpdateServiceF205", "Error updating MACH-BASIC STM!", throwable);
            callback.onError(throwable);
        }
    }

    @SneakyThrows
    public boolean shouldOverwriteWholeFlash2(int firmwarePayloadLength) {
        Log.d("STMUpdateServiceF205", "evaluateFlashSector() called");

        if (!sendCommand(new byte[]{}, 3000L)) {
            throw new RequestFailedException("Error reading STM memory!");
        }

        if (!sendStartAddress(134234112L, 15000L)) {
            throw new RequestFailedException("Error sending start address for read memory!");
        }

        byte[] sector6 = readFirmware(firmwarePayloadLength);
        boolean shouldOverwriteWholeFlash = true;

        if ((sector6 != null) && (sector6.length > 11)) {
            if (BitUtils.isBitSet(sector6[9], 0)) {
                int extractedParity = BitUtils.extractLowBits(sector6[12], 2);
                Log.d("STMUpdateServiceF205", "extractedParity: " + extractedParity);
                // Each byte is bit-reversed and the four are packed big-endian. computeParity
                // skips bits 30 and 31, which come from original bits 0 and 1 of byte 9.
                int calculatedParity = computeParity(ByteBuffer.wrap(new byte[]{reverseBits(sector6[9]), reverseBits(sector6[10]), reverseBits(sector6[11]), reverseBits(sector6[12])}).order(ByteOrder.BIG_ENDIAN).getInt());
                Log.d("STMUpdateServiceF205", "calculatedParity: " + calculatedParity);

                if (calculatedParity == extractedParity) {
                    Log.d("STMUpdateServiceF205", "extractedParity and calculatedParity match. We will only overwrite vector table and app part of the Flash");
                    shouldOverwriteWholeFlash = false;
                }
            }
        }

        Log.d("STMUpdateServiceF205", "shouldOverwriteWholeFlash() finished with result " + shouldOverwriteWholeFlash);
        return shouldOverwriteWholeFlash;
    }

    /**
     * Moves bit i to bit 7 - i, so 0x01 becomes 0x80 and 0x0D becomes 0xB0. The & 0x1 removes the
     * effect of sign extension when the input byte is negative.
     */
    public static byte reverseBits(byte input) {
        byte revertedBits = 0;

        for (int i = 0; i < 8; i++) {
            revertedBits <<= 1;
            revertedBits |= (input >> i) & 0x1;
        }

        return revertedBits;
    }
}
