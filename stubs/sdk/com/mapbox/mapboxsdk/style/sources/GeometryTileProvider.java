/*
 * A single-method interface, so a lambda can implement it.
 */
package com.mapbox.mapboxsdk.style.sources;

import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

/**
 * Stand-in for the Mapbox Maps SDK's GeometryTileProvider (the SDK is not served by any package
 * registry): supplies the features of a CustomGeometrySource for an area.
 */
public interface GeometryTileProvider {

    FeatureCollection getFeaturesForBounds(LatLngBounds bounds, int zoomLevel);
}
