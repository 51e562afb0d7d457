package com.mapbox.mapboxsdk.maps;

import android.graphics.drawable.Drawable;

import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Mapbox Maps SDK's Style (the SDK is not served by any package registry): the
 * sources and layers of a loaded map style, by id.
 */
public class Style {

    private final Map<String, Source> sources = new HashMap<>();
    private final Map<String, Layer> layers = new LinkedHashMap<>();

    /** The stand-in draws nothing, so the symbols' images are not kept. */
    public void addImage(String name, Drawable image) {
    }

    public void addSource(Source source) {
        // In this stub a source or layer with a taken id replaces the old one, while the SDK
        // throws CannotAddSourceException or CannotAddLayerException.
        sources.put(source.getId(), source);
    }

    public Source getSource(String id) {
        return sources.get(id);
    }

    public void addLayer(Layer layer) {
        layers.put(layer.getId(), layer);
    }

    public Layer getLayer(String id) {
        return layers.get(id);
    }

    /**
     * Called once the style has loaded, on the main thread.
     */
    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }
}
