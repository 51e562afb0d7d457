/*
 * Byte and string utilities that slice arrays and strings into fixed-size chunks, convert between
 * bytes, hex text, ASCII decimal digits and big-endian integers, and compute an 8-bit table-driven
 * CRC. buildCrcTable produces the 256-entry table that checksum indexes with each input byte XORed
 * with the running value, so the two are used as a pair. Compression and conversion are delegated
 * to ByteCodec, and compression failures are rethrown unchecked.
 */
package codec;

import codec.ByteCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HexUtil {

    public static ArrayList<byte[]> chunkBytes(byte[] arr, int chunkSize) {
        ArrayList<byte[]> arrayList=new ArrayList<byte[]>();
        int loc=0;
        while(loc<arr.length){
            // The last chunk takes only the remaining bytes, so 10 bytes in chunks of 4 give
            // lengths 4, 4 and 2.
            int realLen=loc+chunkSize>arr.length?arr.length-loc:chunkSize;
            byte[] newBytes = Arrays.copyOfRange(arr,loc,loc+realLen);
            arrayList.add(newBytes);
            loc+=realLen;
        }
        return arrayList;
    }

    public static String toHexString(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Each byte becomes two lowercase hex digits plus a space, so the result ends with a
            // trailing space.
            sb.append(String.format("%02x ", b));
        }
        return sb.toString();
    }

    /**
     * Shifts bytes in big-endian order; with more than four bytes the earliest ones shift out and
     * only the last four remain.
     */
    public static int bytesToInt(byte[] bytes) {
        int result = 0;
        for (byte b : bytes) {
            result = (result << 8) | (b & 0xFF);
        }
        return result;
    }

    public static byte checksum(byte[] bytes, byte[] crcerTable) {
        byte crc = 0;

        for (byte b : bytes) {
            // Each step looks up the table entry for the input byte XORed with the current CRC
            // byte, and the byte cast keeps only the low eight bits.
            crc = (byte) (crc << 8 ^ (crcerTable[0xFF & (b ^ (crc >> 0))]));
        }

        return crc;
    }

    public static int parseDecimal(byte[] bytes) {
        int i = 0;

        for (byte b : bytes) {
            // Subtracts 48, the ASCII code of '0', so the bytes of "123" yield 123; non-digit
            // bytes are not rejected.
            i = i * 10 + (b-48);
        }

        return i;
    }

    public static byte[] compress(byte[] bytes) {

        try {
            return ByteCodec.compress(bytes);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    public static byte[] toBytes(double value, int byteCount) {
        // The fraction is truncated toward zero, then the low byteCount bytes are written most
        // significant first, so 258.9 with 2 gives 01 02.
        int _value = (int) value;

        byte[] ret = new byte[byteCount];
        for (int i = 0; i < byteCount; i++) {
            ret[byteCount - 1 - i] = (byte) (_value >> (i * 8));
        }

        return ret;
    }

    public static byte[] convertBytes(byte[] bytes) {
        return ByteCodec.convert(bytes);
    }

    public static int indexOf(byte[] bytes, byte value)
    {
        if (bytes == null) return -1;

        for(int i = 0; i < bytes.length; ++i)
        {
            if (bytes[i] == value)
                return i;
        }

        return -1;
    }

    public static byte[] buildCrcTable(int byteWidth) {
        byte[] crctb = new byte[256];

        byte crc;
        byte polynomial = (byte) 0xD9;
        byte width = (byte) (byteWidth * 8);

        for (int i = 0; i < 256; ++i) {
            // For a one-byte width the shift is zero, so each entry starts from its own index.
            crc = (byte) (i << (width - 8));

            for (int j = 0; j < 8; ++j) {
                // Shifts left eight times, XORing in the polynomial whenever the top bit was set
                // before the shift.
                if (BitUtils.isBitSet(crc,7)) {
                    crc = (byte) (crc << 1 ^ polynomial);
                } else {
                    crc = (byte) (crc << 1);
                }
            }

            crctb[i] = (byte) (crc);
        }

        return crctb;
    }

    public static byte[] hexToBytes(String hexString) {
        if (hexString.length() % 2 != 0) {
            throw new IllegalArgumentException("String should have even number of characters.");
        }

        int len = hexString.length();
        byte[] data = new byte[len / 2];

        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i+1), 16));
        }

        return data;
    }

    public static List<String> chunkString(String src, int size)
    {
        int length = src.length();
        // A 10-character string with size 4 gives ceil(2.5) = 3 chunks of 4, 4 and 2 characters.
        int chunkCount = (int) Math.ceil((double)length / (double)size);

        List<String> result = new ArrayList<String>(chunkCount);

        for (int i = 0; i < chunkCount; ++i)
        {
            int start = i * size;
            int end = Math.min((i + 1) * size, length);
            String chunk = src.substring(start, end);
            result.add(chunk);
        }

        return result;
    }

    public static List<byte[]> splitBytes(byte[] bytes, int chunkSize)
    {
        if (bytes == null) return null;

        List<byte[]> chunks = new ArrayList<byte[]>();

        // Empty input yields an empty list; a chunk size below 1, or input that fits in one chunk,
        // returns a list holding the input array itself rather than a copy.
        if (bytes.length == 0) return chunks;

        if (chunkSize < 1)
        {
            chunks.add(bytes);
            return chunks;
        }

        int length = bytes.length;
        int chunkCount = (int) Math.ceil((double)length / (double)chunkSize);

        if (chunkCount == 1)
        {
            chunks.add(bytes);
            return chunks;
        }

        for (int i = 0; i < chunkCount; ++i)
        {
            int start = i * chunkSize;
            int end = Math.min((i + 1) * chunkSize, length);
            byte[] chunk = new byte[end - start];
            System.arraycopy(bytes, start, chunk, 0, chunk.length);
            chunks.add(chunk);
        }

        return chunks;
    }

    public static String toHexByte(byte b)
    {
        // Masks to 0..255 first, so negative bytes print as two uppercase digits, e.g. -1 as FF.
        return String.format("%02X", b & 0xFF);
    }
}
