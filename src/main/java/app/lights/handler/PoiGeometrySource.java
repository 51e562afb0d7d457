/*
 * Bridges the asynchronous PoiManager to the synchronous tile provider. Each call starts one load
 * at the centre of the bounds, blocks on a latch for up to LOAD_TIMEOUT_SECONDS, then turns
 * whatever has arrived into point features filtered to the bounds. The loaded list is shared
 * between the result callback and the calling thread, so both sides touch it only while holding
 * its lock.
 */
package app.lights.handler;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.style.sources.GeometryTileProvider;
import com.misarex.app.poi.Poi;
import com.misarex.app.poi.PoiManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Features of the map's POI layer: the POIs of every type around the centre of the asked area,
 * loaded through the PoiManager, each a point with its "id", "type" (the lowercased type name the
 * layer's icons and filters use) and "name". It waits for the load, so it must not be asked on
 * the thread that delivers PoiManager's results.
 */
public class PoiGeometrySource implements GeometryTileProvider {

    private static final long LOAD_TIMEOUT_SECONDS = 10;

    private final PoiManager poiManager;

    public PoiGeometrySource(PoiManager poiManager) {
        this.poiManager = poiManager;
    }

    /**
     * POIs outside the area are left out; a load that has not answered in time gives no features.
     */
    @Override
    public FeatureCollection getFeaturesForBounds(LatLngBounds bounds, int zoomLevel) {
        // Plain midpoints of the box, for example north 48 and south 46 give latitude 47.
        double latitude = (bounds.getLatNorth() + bounds.getLatSouth()) / 2;
        double longitude = (bounds.getLonEast() + bounds.getLonWest()) / 2;
        List<Poi> loaded = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        // Every Poi.Type is requested; narrowing by type is done by the layer through the type
        // property set below.
        poiManager.loadPois(latitude, longitude, Arrays.asList(Poi.Type.values()), pois -> {
            synchronized (loaded) {
                loaded.addAll(pois);
            }
            done.countDown();
        });
        try {
            // The false that await returns on timeout is ignored, so whatever has arrived by then,
            // possibly nothing, becomes the features.
            done.await(LOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller and goes on with what has loaded so far.
            Thread.currentThread().interrupt();
        }

        List<Feature> features = new ArrayList<>();
        synchronized (loaded) {
            for (Poi poi : loaded) {
                // The load is centred on the box but not clipped to it, so points outside the
                // asked bounds are dropped here.
                if (!bounds.contains(new LatLng(poi.getLatitude(), poi.getLongitude()))) {
                    continue;
                }
                // GeoJSON points take longitude first, the reverse of LatLng's order.
                Feature feature = Feature.fromGeometry(Point.fromLngLat(poi.getLongitude(), poi.getLatitude()));
                feature.addNumberProperty("id", poi.getId());
                feature.addStringProperty("type", poi.getType().toString().toLowerCase(Locale.ROOT));
                feature.addStringProperty("name", poi.getName());
                features.add(feature);
            }
        }
        return FeatureCollection.fromFeatures(features);
    }
}
