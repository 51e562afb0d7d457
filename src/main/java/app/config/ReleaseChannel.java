/*
 * Maps a release-channel string, matched without regard to case, onto a fixed set of channels,
 * falling back to PRODUCTION for null, empty or unknown input, so "beta" yields BETA and "gamma"
 * yields PRODUCTION.
 */
package app.config;

public enum ReleaseChannel {
    INTERNAL,
    ALPHA,
    BETA,
    PRODUCTION;
    public static ReleaseChannel parse(String input) {
        if (input == null || input.isEmpty()) {
            return PRODUCTION;
        }
        if (input.equalsIgnoreCase("INTERNAL")) {
            return INTERNAL;
        }
        if (input.equalsIgnoreCase("ALPHA")) {
            return ALPHA;
        }
        if (input.equalsIgnoreCase("BETA")) {
            return BETA;
        }
        return PRODUCTION;
    }

    public String toKey() {
        return this.name().toUpperCase();
    }
}
