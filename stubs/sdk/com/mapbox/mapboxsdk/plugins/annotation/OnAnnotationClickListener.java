package com.mapbox.mapboxsdk.plugins.annotation;

/**
 * Stand-in for the Mapbox annotation plugin's OnAnnotationClickListener (the plugin needs the
 * Mapbox Maps SDK, which no package registry serves).
 */
public interface OnAnnotationClickListener<T> {

    /**
     * Returns true when the click is consumed, so the map's own click listeners do not get it.
     */
    boolean onAnnotationClick(T annotation);
}
