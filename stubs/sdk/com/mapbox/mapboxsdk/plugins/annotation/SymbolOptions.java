/*
 * Collects a position and a sort key, then build turns them into a Symbol, throwing when no
 * position was set.
 */
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * Stand-in for the Mapbox annotation plugin's SymbolOptions (the plugin needs the Mapbox Maps
 * SDK, which no package registry serves): what SymbolManager.create makes a symbol from. The
 * stand-in draws nothing, so only the position and the sort key are kept.
 */
public class SymbolOptions {

    private Point geometry;
    private Float symbolSortKey;

    public SymbolOptions withLatLng(LatLng latLng) {
        geometry = Point.fromLngLat(latLng.getLongitude(), latLng.getLatitude());
        return this;
    }

    public SymbolOptions withIconImage(String iconImage) {
        return this;
    }

    public SymbolOptions withIconSize(Float iconSize) {
        return this;
    }

    public SymbolOptions withIconAnchor(String iconAnchor) {
        return this;
    }

    public SymbolOptions withTextField(String textField) {
        return this;
    }

    public SymbolOptions withTextSize(Float textSize) {
        return this;
    }

    public SymbolOptions withTextAnchor(String textAnchor) {
        return this;
    }

    public SymbolOptions withSymbolSortKey(Float symbolSortKey) {
        this.symbolSortKey = symbolSortKey;
        return this;
    }

    Symbol build(long id) {
        if (geometry == null) {
            throw new RuntimeException("geometry field is required");
        }
        return new Symbol(id, geometry, symbolSortKey);
    }
}
