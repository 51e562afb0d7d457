package app.safe;

import app.state.AppStateHolder;

public final class StateHelper {

    /**
     * Returns the current state as a string, or null when the state holder class is not available.
     */
    public static String getStateString() {
        // Only NoClassDefFoundError is caught; any other failure propagates to the caller.
        try {
            return AppStateHolder.state.toString();
        } catch (NoClassDefFoundError ignore) {
            return null;
        }
    }

}
