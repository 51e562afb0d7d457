package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * Stand-in for the Mapbox Maps SDK's CameraPosition (the SDK is not served by any package
 * registry): the map centre and zoom. A builder value left unset (null target, negative zoom)
 * keeps the map's current one when the position is applied.
 */
public final class CameraPosition {

    public final LatLng target;
    /**
     * Bearing and tilt, which the SDK's position also holds, are not kept in this stub.
     */
    public final double zoom;

    CameraPosition(LatLng target, double zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static final class Builder {

        private LatLng target = null;
        private double zoom = -1;

        public Builder() {
        }

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(double zoom) {
            this.zoom = zoom;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom);
        }
    }
}
