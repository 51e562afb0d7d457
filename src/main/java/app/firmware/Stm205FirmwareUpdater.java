/*
 * Runs an STM flash update over BLE, sending every request through a HwLte1BleQueue on the notify
 * characteristic UUID; plain and length-indexed requests are routed the same way. startUpdate2
 * caps the MTU at 256, derives a packet size and a payload length, and validates them. It then
 * reads a block of flash to decide whether the whole flash must be overwritten, and flashes the
 * payload. Any throwable in that sequence is logged and passed to the callback's onError.
 */
package app.firmware;

import android.content.Context;
import android.util.Log;

import com.misarex.lib.mach.devices.error.RequestFailedException;

import codec.BitUtils;
import app.ble.BasicBleCommunicator;
import app.ble.BleUuids;
import app.ble.HwLte1BleQueue;
import app.callback2.Callback;
import app.stm.StmFlashUpdateService;
import app.stm.StmUpdaterF205;
import app.utils.AndroidUtils;
import logging3.LoggerFactory;
import lombok.SneakyThrows;

/**
 * Transfers firmware to an STM32F205 and decides whether the whole flash has to be overwritten.
 */
public class Stm205FirmwareUpdater extends StmFlashUpdateService {
    /**
     * Compared byte by byte with flash bytes 9 through 12 after each has been bit-reversed in
     * shouldOverwriteFlash.
     */
    private static final byte[] OVERWRITE_MARKER = new byte[]{(byte) 0xAA, (byte) 0x55, 2, (byte) 0xAA};
    private final HwLte1BleQueue transfer;


    public Stm205FirmwareUpdater(Context context, BasicBleCommunicator controller, LoggerFactory loggerFactory) {
        super(context);
        this.transfer = new HwLte1BleQueue(controller, loggerFactory);
    }

    @Override
    protected byte[] sendRequest(byte[] txBuffer, long timeout) {
        return transfer.sendMessage(BleUuids.notifyCharUuid, txBuffer, timeout);
    }

    @Override
    protected byte[] sendRequestWithLength(byte[] txBuffer, long timeout, int index) {
        return this.transfer.sendMessage(BleUuids.notifyCharUuid, txBuffer, timeout);
    }


    @Override
    public void startUpdate2(byte[] payload, int mtu, Callback<Boolean> callback) {
        Log.d("HwLte1StmUpdaterF205", "startUpdate() called with payload of size " + payload.length + ", mtu: " + mtu);
        if (mtu > 256) {
            mtu = 256;
        }
        // Six bytes are taken off the MTU: for example, mtu 300 is first capped to 256, giving
        // packetSize 250.
        int packetSize = mtu - 6;
        try {
            Log.d("HwLte1StmUpdaterF205", "decided MTU for STM update transfer: " + packetSize);

            // The payload length comes from packetSize and 4 through floorToMultiple and is also
            // what shouldOverwriteFlash reads.
            int firmwarePayloadLength = AndroidUtils.floorToMultiple(packetSize, 4);
            Log.d("HwLte1StmUpdaterF205", "firmwarePayloadLength: " + firmwarePayloadLength);

            // On failure this returns without further calls; validateMtu was given the callback
            // to report it.
            if (!validateMtu(packetSize, callback)) {
                return;
            }

            // RequestFailedException from this call is thrown through @SneakyThrows and lands in
            // the catch below, reaching callback.onError.
            boolean shouldOverwriteFlash = shouldOverwriteFlash(firmwarePayloadLength);
            Log.d("HwLte1StmUpdaterF205", "shouldOverwriteWholeFlash: " + shouldOverwriteFlash);
            flashFirmware(payload, firmwarePayloadLength, shouldOverwriteFlash, callback);
        } catch (Throwable t) {
            Log.e("HwLte1StmUpdaterF205", "Error updating MACH BASIC LTE STM!", t);
            callback.onError(t);
        }

    }

    /**
     * Sends a command, then a start address, then reads length bytes. It returns false only when
     * the marker check below matches; a null read or any other content keeps the default of true.
     * Either request failing throws RequestFailedException without declaring it.
     */
    @SneakyThrows
    public boolean shouldOverwriteFlash(int length) {
        Log.d("HwLte1StmUpdaterF205", "evaluateFlashSector() called");
        if (!sendCommand(new byte[]{17, -18}, 3000L)) {
            throw new RequestFailedException("Error reading STM memory!");
        } else if (!sendStartAddress(134234112L, 15000L)) {
            throw new RequestFailedException("Error sending start address for read memory!");
        } else {
            byte[] memory = readFirmware(length);
            boolean overwrite = true;
            // A matching marker in flash means the whole flash does not need to be overwritten.
            if (memory != null && memory.length > 11 && BitUtils.isBitSet(memory[9], 0)) {
                byte[] marker = new byte[4];
                // Each byte is bit-reversed on its own before comparing, so byte order is kept and
                // only the bit order within each byte flips.
                marker[0] = StmUpdaterF205.reverseBits(memory[9]);
                marker[1] = StmUpdaterF205.reverseBits(memory[10]);
                marker[2] = StmUpdaterF205.reverseBits(memory[11]);
                marker[3] = StmUpdaterF205.reverseBits(memory[12]);

                if (marker[0] == OVERWRITE_MARKER[0]
                        && marker[1] == OVERWRITE_MARKER[1]
                        && marker[2] == OVERWRITE_MARKER[2]
                        && marker[3] == OVERWRITE_MARKER[3]) {
                    overwrite = false;
                }
            }

            Log.d("HwLte1StmUpdaterF205", "shouldOverwriteWholeFlash() finished with result " + overwrite);
            return overwrite;
        }
    }
}
