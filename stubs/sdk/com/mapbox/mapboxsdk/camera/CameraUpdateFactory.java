package com.mapbox.mapboxsdk.camera;

/**
 * Stand-in for the Mapbox Maps SDK's CameraUpdateFactory (the SDK is not served by any package
 * registry).
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /**
     * Moves to the given position; its unset values are taken from the map's current camera.
     */
    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return mapboxMap -> {
            CameraPosition current = mapboxMap.getCameraPosition();
            return new CameraPosition(
                    position.target != null ? position.target : current.target,
                    position.zoom >= 0 ? position.zoom : current.zoom);
        };
    }
}
