/*
 * Each factory pairs a style property name with the value it is given.
 */
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.mapboxsdk.style.expressions.Expression;

/**
 * Stand-in for the Mapbox Maps SDK's PropertyFactory (the SDK is not served by any package
 * registry): builds the symbol layer properties under their style-specification names.
 */
public class PropertyFactory {

    private PropertyFactory() {
    }

    public static PropertyValue<String> iconImage(String value) {
        return new PropertyValue<>("icon-image", value);
    }

    public static PropertyValue<Float> iconSize(Float value) {
        return new PropertyValue<>("icon-size", value);
    }

    public static PropertyValue<String> iconAnchor(String value) {
        return new PropertyValue<>("icon-anchor", value);
    }

    public static PropertyValue<Boolean> iconIgnorePlacement(Boolean value) {
        return new PropertyValue<>("icon-ignore-placement", value);
    }

    public static PropertyValue<Expression> iconAllowOverlap(Expression expression) {
        return new PropertyValue<>("icon-allow-overlap", expression);
    }

    /**
     * Here 0xFF112233 becomes "#FF112233", with alpha first, while the Mapbox SDK builds an rgba()
     * string instead.
     */
    public static PropertyValue<String> textColor(int color) {
        return new PropertyValue<>("text-color", String.format("#%08X", color));
    }

    public static PropertyValue<Expression> textField(Expression expression) {
        return new PropertyValue<>("text-field", expression);
    }

    public static PropertyValue<String> textAnchor(String value) {
        return new PropertyValue<>("text-anchor", value);
    }

    public static PropertyValue<Float> textSize(Float value) {
        return new PropertyValue<>("text-size", value);
    }
}
