/*
 * Keeps the symbols it creates. On each map click it compares the tap with every symbol in screen
 * pixels, then offers the hit with the highest sort key to the listeners until one returns true.
 */
package com.mapbox.mapboxsdk.plugins.annotation;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Mapbox annotation plugin's SymbolManager (the plugin needs the Mapbox Maps
 * SDK, which no package registry serves): keeps the symbols of one map and hands a tap on a
 * symbol to its click listeners before the map's later click listeners get it.
 */
public class SymbolManager {

    /** Half the side, in pixels, of the square around a symbol that counts as a hit. */
    private static final float HIT_SLOP_PX = 24f;

    private final MapboxMap mapboxMap;
    private final List<Symbol> symbols = new CopyOnWriteArrayList<>();
    private final List<OnSymbolClickListener> clickListeners = new CopyOnWriteArrayList<>();
    private long nextId = 0;

    /**
     * The view and the style go unused here, while the Mapbox plugin adds its own source and layer
     * to the style.
     */
    public SymbolManager(MapView mapView, MapboxMap mapboxMap, Style style) {
        this.mapboxMap = mapboxMap;
        mapboxMap.addOnMapClickListener(this::onMapClick);
    }

    public synchronized Symbol create(SymbolOptions options) {
        Symbol symbol = options.build(nextId++);
        symbols.add(symbol);
        return symbol;
    }

    public void delete(Symbol symbol) {
        symbols.remove(symbol);
    }

    /**
     * Shows the symbol's changed geometry or data. The stand-in hit-tests the managed symbols as
     * they are, so a change already counts and there is nothing to redraw.
     */
    public void update(Symbol symbol) {
    }

    /** The stand-in draws nothing, so there is no placement to change. */
    public void setIconAllowOverlap(Boolean value) {
    }

    /** The stand-in draws nothing, so there is no placement to change. */
    public void setTextAllowOverlap(Boolean value) {
    }

    /** The stand-in draws nothing, so there is no placement to change. */
    public void setIconIgnorePlacement(Boolean value) {
    }

    public void addClickListener(OnSymbolClickListener listener) {
        clickListeners.add(listener);
    }

    /**
     * The topmost symbol within the hit square goes to the click listeners; the tap is consumed
     * when one of them returns true.
     */
    private boolean onMapClick(LatLng point) {
        PointF tap = mapboxMap.getProjection().toScreenLocation(point);
        List<Symbol> hits = new ArrayList<>();
        for (Symbol symbol : symbols) {
            PointF at = mapboxMap.getProjection().toScreenLocation(symbol.getLatLng());
            if (Math.abs(at.x - tap.x) <= HIT_SLOP_PX && Math.abs(at.y - tap.y) <= HIT_SLOP_PX) {
                hits.add(symbol);
            }
        }
        if (hits.isEmpty()) {
            return false;
        }
        hits.sort(Comparator.comparing(
                (Symbol s) -> s.getSymbolSortKey() == null ? 0f : s.getSymbolSortKey()).reversed());
        for (OnSymbolClickListener listener : clickListeners) {
            if (listener.onAnnotationClick(hits.get(0))) {
                return true;
            }
        }
        return false;
    }
}
