package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.CustomGeometrySource;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Mapbox Maps SDK's MapboxMap (the SDK is not served by any package registry):
 * the camera, style and listeners of one MapView. Nothing is drawn; rendered features are the
 * features a layer's source gives for the queried area that pass the layer's filter. Camera
 * moves are applied at once and reported to the idle listeners when the animation time is over.
 */
public final class MapboxMap {

    /** Half the side, in pixels, of the square a tap or a feature query looks in. */
    static final float TOUCH_SLOP_PX = 24f;

    private final MapView mapView;
    private final UiSettings uiSettings = new UiSettings();
    private final LocationComponent locationComponent = new LocationComponent();
    private final Projection projection;
    private final List<OnMapClickListener> mapClickListeners = new CopyOnWriteArrayList<>();
    private final List<OnCameraIdleListener> cameraIdleListeners = new CopyOnWriteArrayList<>();
    private CameraPosition cameraPosition =
            new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(0).build();
    private Style style;

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
        this.projection = new Projection(mapView, this);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public LocationComponent getLocationComponent() {
        return locationComponent;
    }

    public Projection getProjection() {
        return projection;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        mapClickListeners.add(listener);
    }

    public void addOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListeners.add(listener);
    }

    /**
     * Moves the camera; the idle listeners hear of it once durationMs have passed.
     */
    public void animateCamera(CameraUpdate update, int durationMs) {
        cameraPosition = update.getCameraPosition(this);
        mapView.postDelayed(this::notifyCameraIdle, durationMs);
    }

    private void notifyCameraIdle() {
        for (OnCameraIdleListener listener : cameraIdleListeners) {
            listener.onCameraIdle();
        }
    }

    /**
     * Starts loading a style; the callback gets it on the main thread, after the previous style
     * has been replaced.
     */
    public void setStyle(String uri, Style.OnStyleLoaded callback) {
        // The uri is ignored and an empty Style is made at once, while the SDK fetches and parses
        // the style document from it before calling back.
        Style loaded = new Style();
        style = loaded;
        mapView.post(() -> callback.onStyleLoaded(loaded));
    }

    /**
     * The features near the pixel drawn by the given layers: those of each layer's source that
     * lie within the touch square and pass the layer's filter at the current zoom.
     */
    public List<Feature> queryRenderedFeatures(PointF coordinates, String... layerIds) {
        List<Feature> found = new ArrayList<>();
        if (style == null) {
            return found;
        }
        LatLng northWest = projection.fromScreenLocation(
                new PointF(coordinates.x - TOUCH_SLOP_PX, coordinates.y - TOUCH_SLOP_PX));
        LatLng southEast = projection.fromScreenLocation(
                new PointF(coordinates.x + TOUCH_SLOP_PX, coordinates.y + TOUCH_SLOP_PX));
        LatLngBounds area = LatLngBounds.from(northWest.getLatitude(), southEast.getLongitude(),
                southEast.getLatitude(), northWest.getLongitude());
        for (String layerId : layerIds) {
            Layer layer = style.getLayer(layerId);
            // Only symbol layers over custom geometry sources are searched in this stub, while the
            // SDK queries every kind of rendered layer and source.
            if (!(layer instanceof SymbolLayer)) {
                continue;
            }
            Source source = style.getSource(((SymbolLayer) layer).getSourceId());
            if (!(source instanceof CustomGeometrySource)) {
                continue;
            }
            Expression filter = ((SymbolLayer) layer).getFilter();
            FeatureCollection features = ((CustomGeometrySource) source)
                    .getFeaturesForBounds(area, (int) cameraPosition.zoom);
            if (features == null || features.features() == null) {
                continue;
            }
            for (Feature feature : features.features()) {
                if (!(feature.geometry() instanceof Point)) {
                    continue;
                }
                Point point = (Point) feature.geometry();
                // A Point matches by its exact position in the square, with no regard to icon or
                // text size, while the SDK hit-tests the symbols' drawn boxes.
                boolean inArea = area.contains(new LatLng(point.latitude(), point.longitude()));
                if (inArea && (filter == null
                        || Boolean.TRUE.equals(filter.evaluate(feature, cameraPosition.zoom)))) {
                    found.add(feature);
                }
            }
        }
        return found;
    }

    /**
     * A tap on the map view: the click listeners are asked in the order they were added until one
     * consumes it.
     */
    void onTap(PointF pixel) {
        LatLng point = projection.fromScreenLocation(pixel);
        for (OnMapClickListener listener : mapClickListeners) {
            if (listener.onMapClick(point)) {
                return;
            }
        }
    }

    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }
}
