/*
 * Static helpers that read and set bit fields inside single bytes, turn ints into big-endian byte
 * arrays, and validate an 11-byte frame. The frame's third byte holds a checksum over its last
 * eight bytes, optionally folded with the voltage byte. The bit helpers all build their field
 * masks through the private mask helper, so every field width passes through it.
 */
package codec;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class BitUtils {
    /**
     * Builds a mask of the low bitCount bits, e.g. 3 gives 0b111 = 7 and 8 gives 255.
     */
    private static int bitMask(int bitCount) {
        return (1 << bitCount) - 1;
    }

    public static int extractBits(byte value, int startIndex, int bitCount) {
        return (value >> startIndex) & bitMask(bitCount);
    }

    /**
     * Example: 0xB4 (1011 0100) with bitCount 3 shifts right by 5 and masks to 0b101 = 5; the mask
     * drops the sign-extended high bits.
     */
    public static int extractTopBits(byte value, int bitCount) {
        byte mask = (byte) bitMask(bitCount);

        return value >> (8 - bitCount) & mask & 0xFF;
    }

    public static int extractLowBits(byte value, int bitCount) {
        byte mask = (byte) bitMask(bitCount);

        return value & mask & 0xFF;
    }

    /**
     * Writes value big-endian, then keeps the low byteCount bytes (0x01020304 with 2 gives 03 04),
     * or left-pads with zeros when more than 4 are requested (6 gives 00 00 01 02 03 04).
     */
    public static byte[] intToBytes(int value, int byteCount) {
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.putInt(value);

        byte[] iarry = bb.array();

        byte[] barry;

        if (byteCount <= 4) {
            barry = new byte[byteCount];
            System.arraycopy(iarry, 4 - byteCount, barry, 0, byteCount);
        } else {
            barry = new byte[byteCount];
            System.arraycopy(iarry, 0, barry, byteCount - 4, 4);
        }

        return barry;
    }

    public static byte[] shortToBytes(int value) {
        ByteBuffer b = ByteBuffer.allocate(2);
        b.putShort((short) value);

        return b.array();
    }

    /**
     * Null input or any length other than 11 returns false; the running sum of the last eight
     * bytes wraps by subtracting 255 whenever it passes 255, e.g. 200 + 100 becomes 45, and the
     * frame is valid when the stored byte equals 255 minus that sum.
     */
    public static boolean verifyChecksum(byte[] bytes, boolean requireVoltage) {
        byte BATTERY_VOLTAGE_INDEX = 1;
        byte CHECKSUM_INDEX = 2;

        boolean isValid = false;

        int voltage = 0;
        int sum;
        byte[] checksumBuffer;

        if (bytes == null) return isValid;

        if (bytes.length != 11) return isValid;

        voltage = (int) (bytes[BATTERY_VOLTAGE_INDEX] & 0xFF);

        int actualChecksum = bytes[CHECKSUM_INDEX] & 0xFF;

        checksumBuffer = Arrays.copyOfRange(bytes, bytes.length - 8, bytes.length);

        sum = 0;
        for (int i = 0; i < 8; ++i) {
            sum += (checksumBuffer[i] & 0xFF);

            if (sum > 255) {
                sum -= 255;
            }
        }

        // Add extra voltage if needed
        if (requireVoltage)
        {
            sum += voltage;

            if (sum > 255) {
                sum -= 255;
            }
        }

        // Subtract 255 to "cap" the checksum with a value of which when summed with sum, equals 255.
        if (actualChecksum == (255 - sum)) {
            isValid = true;
        }

        return isValid;
    }

    /**
     * Example: value 0, startIndex 4, bitCount 3, newValue 9 gives mask 7, caps 9 to 7, and
     * returns 0x70 = 112.
     */
    public static int setBits(byte value, int startIndex, int bitCount, int newValue)
    {
        // If startIndex + bitCount exceeds value's bit size, force bitCount to 1
        int effectiveBitCount = (startIndex + bitCount > 8) ? 1 : bitCount;

        int mask = bitMask(effectiveBitCount);

        // Clear the bits we're going to set
        value = (byte) (value & ~(mask << startIndex));

        // Cap the new value based on the maximum value we can set with bitMask
        newValue = (newValue > mask) ? mask : newValue;

        // Set the bits
        value |= ((byte) newValue << startIndex);

        return value & 0xFF;
    }

    public static boolean isBitSet(byte b, int bit)
    {
        return ((b >> bit) & 1) > 0;
    }

    public static byte clearBit(byte b, int bit)
    {
        return (byte)(b & ~(1 << bit));
    }

    public static byte setBit(byte b, int bit)
    {
        return (byte)(b | (1 << bit));
    }

    /**
     * Combines two bytes big-endian into 0..65535, masking each so negative bytes do not
     * sign-extend.
     */
    public static int toUnsignedShort(byte hi, byte lo) {
        return ((hi & 0xFF) << 8) | (lo & 0xFF);
    }
}
