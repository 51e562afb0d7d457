/*
 * Both methods return a new array. compress throws IllegalArgumentException when its input is not
 * valid Base64.
 */
package codec;

import java.util.Base64;

/**
 * The Base64 text codec of binary payloads: compress decodes text bytes, convert encodes.
 */
public class ByteCodec {

    public static byte[] compress(byte[] bytes) {
        return Base64.getDecoder().decode(bytes);
    }

    public static byte[] convert(byte[] bytes) {
        return Base64.getEncoder().encode(bytes);
    }
}
