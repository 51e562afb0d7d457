package app.storage.dao;

import app.model.PlaceExporter;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * Access to the POIs: Camps_ALL holds the places and Properties their texts.
 *
 * <p>Filters shared by both searches:
 * <ul>
 * <li>resources: amenity column name (wasteWaterDischarge, dogsAllowed, freshWater, electricity)
 * to flag. A true flag keeps only places that have the amenity (value above 0); false and
 * unknown names do not filter.</li>
 * <li>source: 0 or less keeps every source, any other value only places with that source.</li>
 * <li>types: type to flag. Null or empty keeps every type; otherwise only the types flagged
 * true are kept, so a map with no true flag keeps nothing.</li>
 * </ul>
 */
public interface PlaceDao {
    /**
     * Stores the places of an updatePOI request, {"params": {"pois": [place, ...]}}, where each
     * place has the layout PlaceExporter.toJson writes. A place whose id is stored already is
     * replaced together with its texts. Returns the highest place id stored, or null when there
     * are no places. A malformed request throws IllegalArgumentException and stores nothing.
     */
    Integer saveFromJson(JSONObject request);

    /**
     * At most limit places, nearest to (lat, lng) first.
     */
    List<PlaceExporter> findNearby(double lat, double lng, int limit, Map<String, Boolean> resources, int source, Map<String, Boolean> types);

    /**
     * Places inside the box given by its south-west and north-east corners.
     */
    List<PlaceExporter> findInBounds(double swLat, double swLng, double neLat, double neLng, Map<String, Boolean> resources, int source, Map<String, Boolean> types);
}
