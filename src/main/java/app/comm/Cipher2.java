/*
 * Declares a two-way byte-array transform: encrypt and decrypt.
 */
package app.comm;

public interface Cipher2 {
    byte[] encrypt(byte[] input);

    byte[] decrypt(byte[] input);
}
