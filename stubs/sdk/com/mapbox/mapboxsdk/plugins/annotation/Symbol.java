/*
 * Holds one marker's id, position, optional sort key and attached data; SymbolOptions.build
 * creates it and SymbolManager hit-tests its position.
 */
package com.mapbox.mapboxsdk.plugins.annotation;

import com.google.gson.JsonElement;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * Stand-in for the Mapbox annotation plugin's Symbol (the plugin needs the Mapbox Maps SDK, which
 * no package registry serves): a marker at a point with free data attached. A changed geometry
 * shows once the symbol is passed to SymbolManager.update.
 */
public class Symbol {

    private final long id;
    private Point geometry;
    private final Float symbolSortKey;
    private JsonElement data;

    Symbol(long id, Point geometry, Float symbolSortKey) {
        this.id = id;
        this.geometry = geometry;
        this.symbolSortKey = symbolSortKey;
    }

    public long getId() {
        return id;
    }

    public Point getGeometry() {
        return geometry;
    }

    public void setGeometry(Point geometry) {
        this.geometry = geometry;
    }

    /**
     * A new LatLng built from the geometry; changing it does not move the symbol.
     */
    public LatLng getLatLng() {
        return new LatLng(geometry.latitude(), geometry.longitude());
    }

    /** Symbols with a higher sort key are drawn, and hit by taps, before lower ones. */
    Float getSymbolSortKey() {
        return symbolSortKey;
    }

    public JsonElement getData() {
        return data;
    }

    public void setData(JsonElement data) {
        this.data = data;
    }
}
