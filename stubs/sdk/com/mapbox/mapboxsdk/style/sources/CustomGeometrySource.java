/*
 * Forwards each area query straight to the provider given at construction.
 */
package com.mapbox.mapboxsdk.style.sources;

import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

/**
 * Stand-in for the Mapbox Maps SDK's CustomGeometrySource (the SDK is not served by any package
 * registry): a source whose features come from a GeometryTileProvider. The real SDK asks the
 * provider tile by tile while rendering; the stand-in map asks it for the area it queries.
 */
public class CustomGeometrySource extends Source {

    private final GeometryTileProvider provider;

    public CustomGeometrySource(String id, GeometryTileProvider provider) {
        super(id);
        this.provider = provider;
    }

    /**
     * The provider's features for the area, as the renderer would load them.
     */
    public FeatureCollection getFeaturesForBounds(LatLngBounds bounds, int zoomLevel) {
        return provider.getFeaturesForBounds(bounds, zoomLevel);
    }
}
