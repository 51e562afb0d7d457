/*
 * Builds the inner command frame: two length bytes, address, command code, payload, then a CRC-8
 * over the preceding bytes. The returned Frame keeps the address beside the body, and
 * FrameEncoder.encode later wraps it in the transport frame.
 */
package app.codec;

import codec.BitUtils;

public class CommandFramer {
    private final Crc8Calculator crc;
    private final SecureChannel secureChannel;
    private final byte[] key;

    public CommandFramer(SecureChannel secureChannel, Crc8Calculator crc, byte[] key) {
        this.crc = crc;
        this.key = key;
        this.secureChannel = secureChannel;
    }

    public Frame buildFrame(AppCommand command, byte[] payload, byte address, boolean mandatory) {
        // The stored length counts the payload plus five bytes (two length, address, command,
        // CRC), so a 3-byte payload gives length 8.
        byte[] length = BitUtils.shortToBytes(payload.length + 5);
        byte[] inputBuffer = new byte[payload.length + 4];

        inputBuffer[0] = length[0];
        inputBuffer[1] = length[1];
        inputBuffer[2] = address;
        inputBuffer[3] = command.code;

        System.arraycopy(payload, 0, inputBuffer, 4, payload.length);

        byte crcVal = crc.checksum(inputBuffer);

        byte[] dataToEncrypt = new byte[payload.length + 5];
        dataToEncrypt[0] = length[0];
        dataToEncrypt[1] = length[1];
        dataToEncrypt[2] = address;
        dataToEncrypt[3] = command.code;

        System.arraycopy(payload, 0, dataToEncrypt, 4, payload.length);

        dataToEncrypt[dataToEncrypt.length - 1] = crcVal;

        // Encryption depends on this framer's own key, not on SecureChannel's. With an empty key
        // or mandatory false, the frame goes out in plain form.
        if (mandatory && key.length > 0) {
            byte[] encodedData = secureChannel.encryptAndAppendMac(dataToEncrypt);
            return new Frame(address, encodedData);
        }

        return new Frame(address, dataToEncrypt);
    }

    public class Frame {
        private final byte[] body;
        private final byte address;

        Frame(byte address, byte[] body) {
            this.address = address;
            this.body = body;
        }

        public byte[] getBody() {
            return body;
        }

        public byte getAddress() {
            return address;
        }
    }
}
