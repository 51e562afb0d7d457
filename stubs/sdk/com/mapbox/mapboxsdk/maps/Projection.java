package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * Stand-in for the Mapbox Maps SDK's Projection (the SDK is not served by any package registry):
 * converts between coordinates and view pixels with the Web Mercator projection of 512 pixel
 * tiles, the camera target at the centre of the map view.
 */
public class Projection {

    private static final double TILE_SIZE = 512;

    private final MapView mapView;
    private final MapboxMap mapboxMap;

    Projection(MapView mapView, MapboxMap mapboxMap) {
        this.mapView = mapView;
        this.mapboxMap = mapboxMap;
    }

    public PointF toScreenLocation(LatLng location) {
        CameraPosition camera = mapboxMap.getCameraPosition();
        // Bearing, tilt and content padding are not applied in this stub, while the SDK's
        // projection applies them.
        double scale = TILE_SIZE * Math.pow(2, camera.zoom);
        double x = (worldX(location.getLongitude()) - worldX(camera.target.getLongitude())) * scale;
        double y = (worldY(location.getLatitude()) - worldY(camera.target.getLatitude())) * scale;
        return new PointF((float) (x + mapView.getWidth() / 2.0), (float) (y + mapView.getHeight() / 2.0));
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = mapboxMap.getCameraPosition();
        double scale = TILE_SIZE * Math.pow(2, camera.zoom);
        double x = worldX(camera.target.getLongitude()) + (point.x - mapView.getWidth() / 2.0) / scale;
        double y = worldY(camera.target.getLatitude()) + (point.y - mapView.getHeight() / 2.0) / scale;
        double longitude = x * 360.0 - 180.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(latitude, longitude);
    }

    /** Longitude as a fraction of the world width, 0 at 180 W. */
    private static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude as a fraction of the world height, 0 at the top. */
    private static double worldY(double latitude) {
        // Latitudes are not clamped in this stub, so ±90 gives an infinite result, while the SDK
        // clamps them to about ±85.05 degrees.
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
