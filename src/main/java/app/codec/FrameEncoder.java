/*
 * Wraps a CommandFramer.Frame in the outer transport frame and cuts it into chunks that fit a
 * given MTU. encode works out the total length and a CRC-8 over the length bytes, address and
 * body. split then lays out start octet 0x01, length, address, body, CRC and stop octet 0xFE. Each
 * chunk adds a 0x00 lead byte, a 1-based sequence number, the chunk count and a trailing 0xFF.
 */
package app.codec;

import codec.BitUtils;

import java.util.ArrayList;

public class FrameEncoder {
    private final Crc8Calculator crc;

    public FrameEncoder(Crc8Calculator crc) {
        this.crc = crc;
    }

    public EncodedFrame encode(CommandFramer.Frame commandFrame) {
        // Add length, address and command field
        byte address = commandFrame.getAddress();
        byte[] bodyBytes = commandFrame.getBody();
        // Six bytes of framing surround the body (start, two length, address, CRC, stop), so a
        // 10-byte body gives 16.
        int totalLength = bodyBytes.length + 6;

        byte[] lengthFields = BitUtils.shortToBytes(totalLength);

        byte[] crcPayload = new byte[bodyBytes.length + 3];
        crcPayload[0] = lengthFields[0];
        crcPayload[1] = lengthFields[1];
        crcPayload[2] = address;
        System.arraycopy(bodyBytes, 0, crcPayload, 3, bodyBytes.length);

        byte crcVal = crc.checksum(crcPayload);

        // The address is passed into the parameter named command, so EncodedFrame's command field
        // holds the address.
        return new EncodedFrame(totalLength, address, bodyBytes, crcVal);
    }

    public class EncodedFrame {
        private final byte[] payload;
        private final byte command;
        private final byte checksum;
        private final int length;

        EncodedFrame(int length, byte command, byte[] payload, byte checksum) {
            this.length = length;
            this.command = command;
            this.payload = payload;
            this.checksum = checksum;
        }

        public ArrayList<byte[]> split(int mtu) {
            byte[] bytes = new byte[length];
            byte[] lengthBytes = BitUtils.shortToBytes(length);

            // Prepend START Octet
            bytes[0] = (byte) 0x01;
            bytes[1] = lengthBytes[0];
            bytes[2] = lengthBytes[1];
            bytes[3] = command;

            System.arraycopy(payload, 0, bytes, 4, payload.length);

            bytes[bytes.length - 2] = checksum;

            // Append STOP Octet
            bytes[bytes.length - 1] = (byte) 0xFE;

            // Split into blocks

            ArrayList<byte[]> chunks = new ArrayList<>();
            // Every chunk carries its own 4 framing bytes, so each holds up to mtu - 4 data bytes.
            int chunkCapacity = mtu - 4;
            // Requires mtu above 4. Example: 16 bytes with mtu 10 give capacity 6 and three chunks
            // carrying 6, 6 and 4 bytes, sized 10, 10 and 8.
            int numChunks = (int) Math.ceil((double) bytes.length / chunkCapacity);
            int offset = 0;
            int seqNum = 1;
            for (int i = 0; i < numChunks; i++) {
                int chunkLength = Math.min(chunkCapacity, bytes.length - offset);
                byte[] chunk = new byte[chunkLength + 4];

                chunk[0] = 0x00;
                chunk[1] = (byte) seqNum;
                chunk[2] = (byte) numChunks;

                System.arraycopy(bytes, offset, chunk, 3, chunkLength);

                chunk[chunk.length - 1] = (byte) 0xFF;

                chunks.add(chunk);
                offset += chunkLength;
                seqNum++;
            }
            return chunks;
        }
    }
}
