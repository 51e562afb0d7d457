/*
 * Abstract base for connections that hand advertisement data to listeners registered by a code,
 * with a helper that reduces a code to a 4-character uppercase key.
 */
package comms;

import java.util.Arrays;
import java.util.List;

/**
 * Base class for connections that deliver data to listeners subscribed by code.
 */
public abstract class BleConnection {
    static private final List<Byte> VALID_CODE_BYTES = Arrays.asList(
            (byte) 2, (byte) 3, (byte) 4, (byte) 5, (byte) 6, (byte) 7);

    /**
     * Example: "ab12" gives "AB12", "0000cd34" gives "CD34" from characters 4 to 7, and lengths 5
     * to 7 give null.
     */
    protected String normalizeCode(String code) {
        if (code.length() == 4) {
            return code.toUpperCase();
        } else if (code.length() >= 8) {
            return code.substring(4, 8).toUpperCase();
        }

        return null;
    }

    public abstract void addListener(String code, AdvertisementListener listener);

    public abstract void removeListener(String code, AdvertisementListener listener);

    public abstract void restartScanIfStale();
}
