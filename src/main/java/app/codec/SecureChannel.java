/*
 * Protects frames by MAC-then-encrypt with one key. encryptAndAppendMac computes the cipher's
 * hmacSha1 over the data, appends it and AES-encrypts the result; decryptAndVerify reverses these
 * steps and compares the MAC. Both methods wrap every failure in SecureChannelException.
 */
package app.codec;

import com.misarex.lib.misc.utils.misc.exceptions.MalformedRequestException;

import java.security.MessageDigest;

import app.crypto.CryptoAlgorithm;

public class SecureChannel {
    private final CryptoAlgorithm cipher;
    private final byte[] key;

    public SecureChannel(CryptoAlgorithm cipher, byte[] key) {
        this.cipher = cipher;
        this.key = key;
    }

    public byte[] decryptAndVerify(byte[] encryptedData) throws SecureChannelException {
        try {
            byte[] payloadWithMac = cipher.decryptAes(encryptedData, key);
            // The last 20 bytes of the plaintext are taken as the MAC. A plaintext shorter than 20
            // makes this size negative, and the catch below wraps that too.
            int payloadLength = payloadWithMac.length - 20;
            byte[] content = new byte[payloadLength];
            byte[] mac = new byte[20];

            System.arraycopy(payloadWithMac, 0, content, 0, payloadLength);
            System.arraycopy(payloadWithMac, payloadLength, mac, 0, 20);

            byte[] calculatedMac = cipher.hmacSha1(content, key);

            // isEqual also returns false when the computed MAC differs in length from the 20 bytes
            // split off.
            if (!MessageDigest.isEqual(mac, calculatedMac)) {
                throw new MalformedRequestException("MAC check failed!");
            }

            return content;
        } catch (Throwable e) {
            // Every failure, a MAC mismatch included, leaves as a SecureChannelException.
            throw sneakyThrow(new SecureChannelException(e));
        }
    }

    public byte[] encryptAndAppendMac(byte[] data) {
        try {
            byte[] mac = cipher.hmacSha1(data, key);
            byte[] contentWithMac = new byte[data.length + mac.length];

            System.arraycopy(data, 0, contentWithMac, 0, data.length);
            System.arraycopy(mac, 0, contentWithMac, data.length, mac.length);

            return cipher.encryptAes(contentWithMac, key);
        } catch (Throwable e) {
            throw sneakyThrow(new SecureChannelException(e));
        }
    }

    // Rethrows the checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is never checked at runtime, so encryptAndAppendMac can let the checked
        // SecureChannelException escape without a throws clause; the return type only lets callers
        // write throw.
        throw (T) thrown;
    }
}
