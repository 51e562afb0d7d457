/*
 * Checked exception that wraps any failure raised while encrypting, decrypting or checking a MAC.
 */
package app.codec;

public class SecureChannelException extends Throwable {
    public SecureChannelException(Throwable cause) {
        super(cause);
    }
}
