/*
 * Contract for HMAC-SHA1, MD5 and AES over raw byte arrays, each call taking its key bytes and
 * returning the result as bytes.
 */
package app.crypto;

/**
 * Hashing, signing and symmetric encryption used by the controller sessions; AndroidCrypto is
 * the implementation.
 */
public interface CryptoAlgorithm {

	byte[] hmacSha1(byte[] data, byte[] keyData);

	byte[] md5(byte[] data);

	byte[] encryptAes(byte[] data, byte[] keyData);

	byte[] decryptAes(byte[] data, byte[] keyData);
}
