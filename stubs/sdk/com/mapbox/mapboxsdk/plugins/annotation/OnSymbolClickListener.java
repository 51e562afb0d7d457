package com.mapbox.mapboxsdk.plugins.annotation;

/**
 * Stand-in for the Mapbox annotation plugin's OnSymbolClickListener (the plugin needs the Mapbox
 * Maps SDK, which no package registry serves).
 */
public interface OnSymbolClickListener extends OnAnnotationClickListener<Symbol> {
}
