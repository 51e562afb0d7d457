package com.mapbox.mapboxsdk.location;

/**
 * Stand-in for the Mapbox Maps SDK's LocationComponent (the SDK is not served by any package
 * registry): whether the map draws the device location itself. The stand-in draws nothing, so
 * the switch is only kept.
 */
public final class LocationComponent {

    private boolean enabled = false;

    public LocationComponent() {
    }

    public void setLocationComponentEnabled(boolean enabled) {
        // No activation is needed in this stub, while the SDK throws if activateLocationComponent
        // has not been called first.
        this.enabled = enabled;
    }

    public boolean isLocationComponentEnabled() {
        return enabled;
    }
}
