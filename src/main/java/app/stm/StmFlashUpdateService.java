/*
 * Shared flash steps for STM32F205 updates. validateMtu checks the transfer size and sends the
 * bootloader start command; a subclass calls it first and continues only when it returns true.
 * flashFirmware then erases either all of flash or only the sectors the firmware covers. It writes
 * the file in chunks addressed from the start of flash and reads every chunk back for comparison.
 * Without a whole-flash erase, the 16 KB kept sector is neither erased nor written. Any firmware
 * bytes that fall there are skipped.
 */
package app.stm;

import android.content.Context;
import android.util.Log;

import codec.HexUtil;
import app.callback2.Callback;
import com.misarex.lib.mach.devices.error.RequestFailedException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;

import util.Pair;

import misarex.com.machremote.R;

/**
 * The STM32F205 flash procedure of the MACH-BASIC (StmUpdaterF205) and MACH BASIC LTE
 * (Stm205FirmwareUpdater) updaters: start the bootloader, erase, write the firmware from the start
 * of flash and read it back to compare. Subclasses decide beforehand whether the whole flash is
 * overwritten; otherwise the sector they read for that decision is kept.
 */
public abstract class StmFlashUpdateService extends StmUpdateService {
    /**
     * 0x08000000. A firmware byte at file offset n is written to this address plus n.
     */
    private static final long FLASH_START = 134217728L;
    /**
     * The kept sector: flash sector 1, 16 KB from 0x08004000.
     */
    private static final int KEPT_SECTOR = 1;
    /**
     * 0x08004000, which is FLASH_START plus one 16 KB sector. This is file offset 16384.
     */
    private static final long KEPT_SECTOR_START = 134234112L;
    /**
     * Exclusive end, 0x08008000. Writing resumes here, at file offset 32768.
     */
    private static final long KEPT_SECTOR_END = 134250496L;
    /**
     * Sizes of the flash sectors 0 to 11 in bytes.
     */
    private static final int[] SECTOR_SIZES = {16384, 16384, 16384, 16384, 65536, 131072, 131072, 131072, 131072, 131072, 131072, 131072};

    /**
     * Needed only to look up the notification text in validateMtu.
     */
    private final Context context;

    public StmFlashUpdateService(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Returns false, after reporting to the callback, when the MTU leaves no room for a 4-byte
     * chunk or the bootloader does not answer its start command.
     */
    protected boolean validateMtu(int mtu, Callback<Boolean> callback) {
        // writeMemory and readMemory take each chunk's length from chunkLength, which derives from
        // the MTU. Below 4 the bootloader is never started.
        if (mtu < 4) {
            callback.onError(new IllegalArgumentException("MTU " + mtu + " is too small for the STM update transfer!"));
            return false;
        }
        // The user sees the update notice before the start command, which can block until its
        // timeout.
        setNotification(true, context.getString(R.string.basic_stm_update_started_message));
        try {
            // A false answer and a thrown error both end in one onError call with false returned,
            // so the callback hears of each failure once.
            if (!sendCommand(new byte[]{0x7F}, 15000L)) {
                callback.onError(new RequestFailedException("Initializing bootloader for STM update failed!"));
                return false;
            }
        } catch (Throwable throwable) {
            callback.onError(throwable);
            return false;
        }
        return true;
    }

    /**
     * SneakyThrows lets checked exceptions from writeMemory and readMemory escape unchecked. Those
     * bypass the callback. Only the erase failures and a compare mismatch reach onError.
     */
    @SneakyThrows
    protected void flashFirmware(byte[] firmwareData, int chunkLength, boolean wholeFlash, Callback<Boolean> callback) {
        // The same erase command as StmUpdaterF091's, followed by a global erase or the list of
        // sectors to erase.
        byte[] eraseCommand = new byte[]{};
        if (!sendCommand(eraseCommand, 15000L)) {
            callback.onError(new RequestFailedException("Failed to erase STM memory!"));
            return;
        }

        // A partial erase lists only the covered sectors and leaves out sector 1. The bytes
        // already in the kept sector survive the update.
        byte[] eraseTarget = wholeFlash ? new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0x00} : sectorErase(firmwareData.length);
        // Stopping here on failure means nothing is written after an incomplete erase.
        if (!sendCommand(eraseTarget, 30000L)) {
            callback.onError(new RequestFailedException("Failed to erase STM memory!"));
            return;
        }

        // Chunks with their start address; without wholeFlash none falls in the kept sector.
        List<Pair<Long, byte[]>> chunks = new ArrayList<>();
        // The exclusive end address of the firmware image in flash.
        long end = FLASH_START + firmwareData.length;
        if (wholeFlash) {
            addChunks(chunks, firmwareData, FLASH_START, end, chunkLength);
        } else {
            // For firmware of 20000 bytes, this range covers offsets 0 to 16383. The second call
            // then gets from 0x08008000 and to FLASH_START plus 20000, so from >= to and it adds
            // nothing.
            addChunks(chunks, firmwareData, FLASH_START, Math.min(end, KEPT_SECTOR_START), chunkLength);
            // For firmware of 50000 bytes, this adds offsets 32768 to 49999 at 0x08008000 onward.
            // Offsets 16384 to 32767 are never sent.
            addChunks(chunks, firmwareData, KEPT_SECTOR_END, end, chunkLength);
        }

        // All writes finish before any read-back starts. Progress is reported after each chunk as
        // its zero-based index over the total.
        for (int i = 0; i < chunks.size(); i++) {
            writeMemory(chunks.get(i).getFirst(), chunks.get(i).getSecond());
            notifyProgress(i, chunks.size());
        }

        Log.d("STMUpdateServiceF205", "STM update successfully transferred to MACH. Starting with validation process...");
        for (int i = 0; i < chunks.size(); i++) {
            byte[] chunk = chunks.get(i).getSecond();
            // Each chunk is read at the address it was written to, with the same length.
            byte[] readChunk = readMemory(chunk.length, chunks.get(i).getFirst());
            // The read answer starts with the ACK byte.
            if (!Arrays.equals(chunk, Arrays.copyOfRange(readChunk, 1, chunk.length + 1))) {
                callback.onError(new IllegalStateException("Read firmware from STM is not the same as the one that was just written."));
                return;
            }
            notifyVerificationProgress(i, chunks.size());
        }

        Log.d("STMUpdateServiceF205", "STM update validation succeeded. STM update is completed.");
        // Success is reported only after every chunk matched. The first mismatch returns early
        // with an error.
        callback.onSuccess(Boolean.TRUE);
    }

    /**
     * Copies the file bytes for flash addresses from up to the exclusive to and splits them into
     * chunks. It pairs each chunk with its flash address. An empty or reversed range adds nothing.
     */
    private static void addChunks(List<Pair<Long, byte[]>> chunks, byte[] firmwareData, long from, long to, int chunkLength) {
        if (from >= to) {
            return;
        }
        // Flash addresses convert back to file offsets by subtracting FLASH_START. The offsets lie
        // within an int-length array, so the casts keep their values.
        byte[] part = Arrays.copyOfRange(firmwareData, (int) (from - FLASH_START), (int) (to - FLASH_START));
        long address = from;
        for (byte[] chunk : HexUtil.chunkBytes(part, chunkLength)) {
            chunks.add(new Pair<>(address, chunk));
            // The address advances by each chunk's actual length, so addresses stay contiguous
            // even if the last chunk is shorter.
            address += chunk.length;
        }
    }

    /**
     * The erase list for the sectors the firmware covers, the kept sector left out: the number
     * of sectors minus one and each sector number as two bytes, then the XOR of all bytes.
     */
    private static byte[] sectorErase(int firmwareLength) {
        List<Integer> sectors = new ArrayList<>();
        long start = 0;
        // Adds each sector whose start offset lies before the firmware's end. The loop stops after
        // sector 11 however long the file is. Example: 40000 bytes gives sector 0 (starts at 0),
        // skips sector 1 (starts at 16384), adds sector 2 (starts at 32768), then stops at 49152,
        // so the list is [0, 2].
        for (int sector = 0; sector < SECTOR_SIZES.length && start < firmwareLength; sector++) {
            if (sector != KEPT_SECTOR) {
                sectors.add(sector);
            }
            // The offset advances even for the skipped kept sector, so later sectors keep their
            // true start offsets.
            start += SECTOR_SIZES[sector];
        }

        // Two count bytes, two bytes per sector and one checksum byte. For [0, 2] this is 7 bytes.
        byte[] command = new byte[2 + sectors.size() * 2 + 1];
        // The count minus one goes out high byte first. For two sectors that is 0x00, 0x01.
        command[0] = (byte) ((sectors.size() - 1) >> 8);
        command[1] = (byte) (sectors.size() - 1);
        for (int i = 0; i < sectors.size(); i++) {
            command[2 + i * 2] = (byte) (sectors.get(i) >> 8);
            command[3 + i * 2] = (byte) (int) sectors.get(i);
        }
        // The XOR runs over every byte except the last slot. For [0, 2] the bytes 00 01 00 00 00
        // 02 give checksum 0x03.
        byte checksum = 0;
        for (int i = 0; i < command.length - 1; i++) {
            checksum ^= command[i];
        }
        command[command.length - 1] = checksum;
        return command;
    }
}
