/*
 * Static helpers: enums of access levels and model variants, clamping for Double and Integer
 * values, file-path and URL path joining, byte formatting, and a power-of-two test. resolveUrl
 * builds on joinPath to append a segment to the URL's path.
 */
package codec;

import java.io.File;
import java.net.URL;

public class RetryPolicy {
    public enum AccessLevel {
        FULL,
        BASIC,
        DEMO,
        BASIC_LTE
    };

    public enum ModelVariant {
        FULL_ELS61,
        FULL_PLS63,
        FULL_PLS83
    }

    /**
     * The lower bound is checked first, so if min exceeds max, a value below min returns min.
     */
    public static Double clampDouble(Double value, Double min, double max) {
        if (value < min) {
            return min;
        }

        return value.doubleValue() > max ? Double.valueOf(max) : value;
    }

    public static Integer clampInt(Integer value, Integer min, Integer max) {
        if (value < min) {
            return min;
        }

        return value > max ? max : value;
    }

    static public String joinPath(String path, String append) {

        // "." leaves the path unchanged instead of adding a segment.
        if (".".equals(append)) {
            return path;
        }

        File f = new File(path);
        File child = new File(f, append);

        return child.getPath();
    }

    static public String resolveUrl(String base, String append) {
        try {
            URL baseUrl = new URL(base);

            String scheme = baseUrl.getProtocol();
            String host = baseUrl.getHost();
            int port = baseUrl.getPort();
            String file = baseUrl.getFile();

            String path = joinPath(file, append);

            // Keeps the protocol, host and port (-1 when absent, which omits it) and swaps in the
            // joined path.
            URL newUrl = new URL(scheme, host, port, path, null);
            return newUrl.toString();
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    public static String formatByte(byte b, boolean prefix)
    {
        String hex = String.format("%02X", b & 0xFF);
        return prefix ? "0x" + hex : hex;
    }

    public static boolean isPowerOfTwo(long value) {
        // Clearing the lowest set bit leaves zero only for powers of two, e.g. 8 & 7 = 0; zero
        // also passes.
        return (value & (value - 1L)) == 0L;
    }
}
