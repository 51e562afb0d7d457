package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Stand-in for the Mapbox Maps SDK's MapView (the SDK is not served by any package registry): a
 * view that owns one MapboxMap and passes taps on it to the map. It draws no tiles.
 */
public class MapView extends FrameLayout {

    private final MapboxMap mapboxMap;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mapboxMap = new MapboxMap(this);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    /**
     * The callback gets the map on the main thread, after the caller's current work.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        post(() -> callback.onMapReady(mapboxMap));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch that ends counts as a tap in this stub, even after a drag, while the SDK
        // reports only taps that stay in place.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            mapboxMap.onTap(new PointF(event.getX(), event.getY()));
        }
        return true;
    }
}
