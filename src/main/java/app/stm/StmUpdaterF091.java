/*
 * Implements one chip's update sequence. It sends an initialization byte and an erase request
 * followed by a global-erase frame. It then writes the firmware in 4-byte-aligned chunks from a
 * fixed start address. Finally it reads every chunk back and compares the rebuilt image with the
 * input. Requests travel as STM_UPDATE system requests over the UART communicator. Failures go to
 * callback.onError and success to onSuccess.
 */
package app.stm;

import android.content.Context;
import android.util.Log;

import codec.HexUtil;
import app.callback2.Callback;
import app.protocol.SystemRequest;
import app.utils.AndroidUtils;
import ble.BleCommands;
import com.misarex.lib.mach.devices.error.RequestFailedException;

import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;

import misarex.com.machremote.R;

import transport.UartCommunicator;

/**
 * MACH-BASIC STM service class. This class has support for updating STM with following IDs:
 * STM32F091
 */
public class StmUpdaterF091 extends StmUpdateService {
    private final UartCommunicator transport;
    private final Context context2;

    public StmUpdaterF091(Context context, UartCommunicator transport) {
        super(context);
        this.transport = transport;
        context2 = context;
    }

    @Override
    @SneakyThrows
    protected byte[] sendRequest(byte[] payload, long timeout) {
        // SneakyThrows lets checked exceptions from sendInfoFrame propagate undeclared;
        // sendCommand catches them per attempt.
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
        Log.d("STMUpdateServiceF091", "startUpdate() called with payload of size " + firmwareData.length + "" + nrfMtuSize);
        // limiting MTU to 256
        nrfMtuSize = Math.min(nrfMtuSize, 256);

        // For example, an MTU of 247 becomes 241 and is floored to 240, while 512 is capped to
        // 256, becomes 250 and is floored to 248. A 248-byte chunk keeps len - 1 within a byte.
        nrfMtuSize -= 6;
        // STM memory is read and written in chunks that are multiples of 4 bytes
        int firmwarePayloadLength = AndroidUtils.floorToMultiple(nrfMtuSize, 4);
        setNotification(true, context2.getString(R.string.basic_stm_update_started_message));

        try {
            Log.d("STMUpdateServiceF091", "Starting with STM update transfer to MACH.");
            Thread.sleep(1000L);
            byte[] initializationCommand = new byte[]{0x7F};
            // if initialization fails, then report the error
            if (!sendCommand(initializationCommand, 15000L)) {
                callback.onError(new RequestFailedException("Initializing bootloader for STM update failed!"));
                return;
            }

            byte[] eraseCommand = new byte[]{};
            // If erase command fails, then report the error
            if (!sendCommand(eraseCommand, 15000L)) {
                callback.onError(new RequestFailedException("Failed to erase STM memory!"));
                return;
            }

            // This frame gets a 30 s timeout, twice that of the other commands.
            byte[] globalEraseCommand = new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0x00};
            if (!sendCommand(globalEraseCommand, 30000L)) {
                callback.onError(new RequestFailedException("Failed to erase STM memory!"));
                return;
            }

            // Only the last chunk may be shorter. writeMemory throws unless its length is a
            // multiple of 4, so the firmware length must be a multiple of 4. That exception is
            // caught below and reported.
            List<byte[]> chunkedFirmware = HexUtil.chunkBytes(firmwareData, firmwarePayloadLength);
            long currentStartAddress = 134217728L; // Start writing firmware at the application address

            for (int i = 0; i < chunkedFirmware.size(); i++) {
                // writeMemory returns start + length, so consecutive chunks land at contiguous
                // addresses.
                currentStartAddress = writeMemory(currentStartAddress, chunkedFirmware.get(i));
                notifyProgress(i, chunkedFirmware.size());
            }

            // Now we can move to verification of FIRMWARE -  Reading part of memory and compare what was just written with what we read back.
            Log.d("STMUpdateServiceF091", "STM update successfully transferred to MACH. Starting with validation process...");
            byte[] writtenFirmware = new byte[firmwareData.length];
            currentStartAddress = 134217728L;

            for (int i = 0; i < chunkedFirmware.size(); i++) {
                byte[] chunk = chunkedFirmware.get(i);
                byte[] readChunk = readMemory(chunk.length, currentStartAddress);
                // Index 0 of the read-back is the acknowledgement byte, so copying starts at 1.
                // The target offset is the distance from the start address, so a second 248-byte
                // chunk lands at offset 248.
                System.arraycopy(readChunk, 1, writtenFirmware, (int) (currentStartAddress - 134217728L), chunk.length);
                currentStartAddress += readChunk.length - 2; // Subtracting 2 bytes because readMemory returns length + 2 bytes
                notifyVerificationProgress(i, chunkedFirmware.size());
            }

            // Compares the whole image, so a mismatch in any chunk fails the update.
            if (!Arrays.equals(firmwareData, writtenFirmware)) {
                callback.onError(new IllegalStateException("Read firmware from STM is not the same as the one that was just written."));
                return;
            }

            Log.d("STMUpdateServiceF091", "STM update validation succeeded. STM update is completed.");
            callback.onSuccess(Boolean.TRUE);
        } catch (Throwable throwable) {
            Log.e("STMUpdateServiceF091", "Error updating MACH-BASIC STM!", throwable);
            callback.onError(throwable);
        }
    }
}
