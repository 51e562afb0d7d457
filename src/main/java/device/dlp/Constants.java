/*
 * Names the single bytes that frame DLP requests and replies, for the code that builds or parses
 * those frames.
 */
package device.dlp;

/**
 * Framing bytes of the DLP protocol: requests are {@code #id%len$cmd:payload\r}, replies start
 * with '!' and end in {@code %OK\r}, {@code %TO\r} or {@code E<code>\r}.
 */
public final class Constants {

    /**
     * A nested holder, so callers write Constants.Dlp.CR; the letters E, O, K and T are the bytes
     * that make up the reply endings.
     */
    public static final class Dlp {
        public static final byte HASHTAG = '#';
        public static final byte PERCENTAGE = '%';
        public static final byte DOLLAR = '$';
        public static final byte COLON = ':';
        public static final byte CR = '\r';
        public static final byte EXCLAMATION = '!';
        public static final byte E = 'E';
        public static final byte O = 'O';
        public static final byte K = 'K';
        public static final byte T = 'T';
    }
}
