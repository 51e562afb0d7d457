/*
 * Builds a copy of data that is one byte longer, with the bus type's code placed in front.
 */
package app.codec;

public class BusPrefixer {

    public byte[] prependBusType(BusType busType, byte[] data) {
        byte[] buffer = new byte[data.length + 1];

        buffer[0] = busType.code;
        System.arraycopy(data, 0, buffer, 1, data.length);

        return buffer;
    }
}
