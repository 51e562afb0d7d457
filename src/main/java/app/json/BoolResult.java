/*
 * Immutable holder for one boolean result, read back through getEnabled.
 */
package app.json;

public class BoolResult {
    private final boolean enabled;

    public BoolResult(boolean state) {
        this.enabled = state;
    }

    public boolean getEnabled() {
        return enabled;
    }
}
