package app.model;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds a JSON object for one place from the public place field and the list passed to setTexts;
 * both must be set first, since toJson dereferences them. The four amenity values become booleans.
 * The texts become three parallel arrays, where index i of pname, description and letter all come
 * from the same PlaceText. Any failure is rethrown unchecked.
 */
public class PlaceExporter {

    public PlaceInfo place;
    private List<PlaceText> texts;

    public void setTexts(List<PlaceText> texts) {this.texts = texts;}
    public JSONObject toJson() {
        try {
            JSONObject jsonPlace = new JSONObject();
            jsonPlace.put("id", place.getId());
            jsonPlace.put("name", place.getName());
            jsonPlace.put("latitude", place.getLatitude());
            jsonPlace.put("longitude", place.getLongitude());
            jsonPlace.put("type", place.getType());
            jsonPlace.put("source", place.getSource());
            // Example: null or 0 gives false, while 1 or 2 gives true.
            jsonPlace.put("wasteWaterDischarge", place.getWasteWaterDischarge() != null && place.getWasteWaterDischarge() > 0);
            jsonPlace.put("dogsAllowed", place.getDogsAllowed() != null && place.getDogsAllowed() > 0);
            jsonPlace.put("freshWater", place.getFreshWater() != null && place.getFreshWater() > 0);
            jsonPlace.put("electricity", place.getElectricity() != null && place.getElectricity() > 0);
            jsonPlace.put("country", place.getCountry());
            jsonPlace.put("phone", place.getPhone());
            jsonPlace.put("address", place.getAddress());
            jsonPlace.put("web", place.getWeb());

            JSONArray pname = new JSONArray();
            JSONArray description = new JSONArray();
            JSONArray letter = new JSONArray();

            // An empty list still yields three empty arrays rather than omitting the keys.
            for (PlaceText pt : texts) {
                pname.put(pt.getName());
                description.put(pt.getDescription());
                letter.put(pt.getLetter());
            }

            jsonPlace.put("pname", pname);
            jsonPlace.put("description", description);
            jsonPlace.put("letter", letter);

            return jsonPlace;
        }
        catch (Throwable e) {
            // Wrapping every Throwable, including the checked JSONException, lets toJson declare
            // no exceptions.
            throw new RuntimeException(e);
        }
    }

}
