/*
 * Table-driven 8-bit CRC using polynomial 0xD9, most significant bit first, start value 0 and no
 * final XOR; the 256-entry table is built once at class load.
 */
package app.codec;

public class Crc8Calculator {
    private final static byte[] table = new byte[256];

    static {
        for (int i = 0; i < 256; i++) {
            int currentByte = i;
            for (int j = 0; j < 8; j++) {
                if ((currentByte & 0x80) != 0) {
                    currentByte <<= 1;
                    currentByte ^= 0xD9;
                } else {
                    currentByte <<= 1;
                }
            }
            table[i] = (byte) (currentByte & 0xFF);
        }
    }

    public byte checksum(byte[] data) {
        byte checksum = 0;
        for (byte datum : data) {
            // Example: {0x01} gives table[1], which is 0xD9; an empty array gives 0.
            checksum = table[((checksum ^ datum) & 0xFF)];
        }
        return checksum;
    }
}
