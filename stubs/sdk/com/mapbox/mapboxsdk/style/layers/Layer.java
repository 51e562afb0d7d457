/*
 * Stores properties by name in the order they were set; setting a name again replaces its earlier
 * value.
 */
package com.mapbox.mapboxsdk.style.layers;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Mapbox Maps SDK's Layer (the SDK is not served by any package registry): a
 * style layer with its properties by name.
 */
public abstract class Layer {

    private final String id;
    private final Map<String, PropertyValue<?>> properties = new LinkedHashMap<>();

    protected Layer(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setProperties(PropertyValue<?>... values) {
        for (PropertyValue<?> value : values) {
            properties.put(value.name, value);
        }
    }

    /**
     * The property with this style-specification name, or null when it was never set.
     */
    public PropertyValue<?> getProperty(String name) {
        return properties.get(name);
    }
}
