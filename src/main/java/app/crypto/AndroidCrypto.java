/*
 * Implements HMAC-SHA1, MD5 and AES-128 in CBC mode with PKCS5 padding, using the standard JCA
 * providers. Encryption prepends a freshly generated random 16-byte IV to the ciphertext, and
 * decryption splits that IV off again, so both sides must use this layout. Any failure inside the
 * try blocks is rethrown wrapped in a RuntimeException.
 */
package app.crypto;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AndroidCrypto implements CryptoAlgorithm {
	
	@Override
	public byte[] hmacSha1(byte[] data, byte[] keyData) {
	    
		try {
	    	SecretKeySpec signingKey = new SecretKeySpec(keyData, "HmacSHA1");
	    	Mac mac = Mac.getInstance("HmacSHA1");
	    	mac.init(signingKey);
	    	
	    	mac.update(data);
	    	
	    	byte[] digest = mac.doFinal();

			return digest;
		}
		catch (Throwable t) {
			throw new RuntimeException(t);
		}
	}

	@Override
	public byte[] md5(byte[] data) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			
			md.update(data);
			
			return md.digest(); 
		}
		catch (Throwable t) {
			throw new RuntimeException(t);
		}
	}

	@Override
	public byte[] encryptAes(byte[] data, byte[] keyData) {
		// Only 16-byte keys are accepted. The check sits outside the try, so it throws a bare
		// IllegalArgumentException rather than a wrapped one.
		if(keyData.length != 16) {
			throw new IllegalArgumentException("Expecting a 128-bit symmetric key!");
		}
		
		try { 
			// A new random IV per call makes encrypting the same plaintext twice give different
			// output.
			byte[] iv = new byte[16];
			SecureRandom random = new SecureRandom();
			random.nextBytes(iv);

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			IvParameterSpec ivSpec = new IvParameterSpec(iv);

			SecretKeySpec skeySpec = new SecretKeySpec(keyData, "AES");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
			// PKCS5 pads to the next multiple of 16 and always adds at least one byte. So 20 bytes
			// of plaintext give 32 bytes of ciphertext and a 48-byte result, and 16 bytes give 32
			// bytes plus the IV.
			byte[] encrypted = cipher.doFinal(data);

			// result is the IV followed by the ciphertext
			byte[] result = new byte[iv.length + encrypted.length];
			
			System.arraycopy(iv, 0, result, 0, iv.length);
			System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);

			return result;
		}
		catch (Throwable t) {
			throw new RuntimeException(t);
		}
	}

	@Override
	public byte[] decryptAes(byte[] data, byte[] keyData) {
		if(keyData.length != 16) {
			throw new IllegalArgumentException("Expecting a 128-bit symmetric key!");
		}

		try {
			byte[] iv = new byte[16];
			// Input shorter than 16 bytes makes this copy throw, which surfaces as a wrapped
			// RuntimeException; a wrong key or corrupted data usually fails the padding check in
			// doFinal the same way.
			System.arraycopy(data, 0, iv, 0, iv.length);
			
			byte[] encrypted = new byte[data.length - iv.length];
			System.arraycopy(data, iv.length, encrypted, 0, encrypted.length);

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			IvParameterSpec ivSpec = new IvParameterSpec(iv);

			SecretKeySpec skeySpec = new SecretKeySpec(keyData, "AES");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
			byte[] decrypted = cipher.doFinal(encrypted);

			return decrypted;
		}
		catch (Throwable t) {
			throw new RuntimeException(t);
		}
	}
}
