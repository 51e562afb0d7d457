/*
 * Holds a layer's source id and an optional filter, which stays null until setFilter is called.
 */
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.mapboxsdk.style.expressions.Expression;

/**
 * Stand-in for the Mapbox Maps SDK's SymbolLayer (the SDK is not served by any package registry):
 * draws the features of one source that pass its filter.
 */
public class SymbolLayer extends Layer {

    private final String sourceId;
    private Expression filter;

    public SymbolLayer(String layerId, String sourceId) {
        super(layerId);
        this.sourceId = sourceId;
    }

    public String getSourceId() {
        return sourceId;
    }

    public SymbolLayer withProperties(PropertyValue<?>... properties) {
        setProperties(properties);
        return this;
    }

    public void setFilter(Expression filter) {
        this.filter = filter;
    }

    /**
     * The filter set on the layer, or null when every feature is drawn.
     */
    public Expression getFilter() {
        return filter;
    }
}
