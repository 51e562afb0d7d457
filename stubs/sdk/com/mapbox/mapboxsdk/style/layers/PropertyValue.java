/*
 * Pairs a property name with its value.
 */
package com.mapbox.mapboxsdk.style.layers;

/**
 * Stand-in for the Mapbox Maps SDK's PropertyValue (the SDK is not served by any package
 * registry): one named layout or paint property of a layer, a plain value or an Expression.
 */
public class PropertyValue<T> {

    public final String name;
    public final T value;

    public PropertyValue(String name, T value) {
        this.name = name;
        this.value = value;
    }
}
