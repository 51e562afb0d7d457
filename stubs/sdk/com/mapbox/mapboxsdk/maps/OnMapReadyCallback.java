package com.mapbox.mapboxsdk.maps;

/**
 * Stand-in for the Mapbox Maps SDK's OnMapReadyCallback (the SDK is not served by any package
 * registry).
 */
public interface OnMapReadyCallback {

    void onMapReady(MapboxMap mapboxMap);
}
