package stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import stubs.server.StandInServer.Call;
import stubs.server.StandInServer.Reply;

/**
 * Stands in for the POI server. GET pois?lat=&lon=&types=camp,service,dealer[&radius=km] answers
 * with the stored places of those types within the radius (50 km unless given), nearest first:
 * [{"id","latitude","longitude","name","type"}].
 */
public class PoiDirectory implements StandInServer.Service {

    private static final class Poi {
        final long id;
        final double latitude;
        final double longitude;
        final String name;
        final String type;

        Poi(long id, double latitude, double longitude, String name, String type) {
            this.id = id;
            this.latitude = latitude;
            this.longitude = longitude;
            this.name = name;
            this.type = type;
        }
    }

    private final List<Poi> pois = new ArrayList<>();

    public synchronized long add(double latitude, double longitude, String name, String type) {
        long id = pois.size() + 1;
        pois.add(new Poi(id, latitude, longitude, name, type));
        return id;
    }

    public void addSamples() {
        add(46.0569, 14.5058, "Riverside camp", "camp");
        add(46.0712, 14.4921, "Waste water and fresh water station", "service");
        add(46.0405, 14.5297, "Motorhome dealer", "dealer");
    }

    @Override
    public synchronized Reply handle(Call call) throws JSONException {
        if (!call.path.equals("pois")) {
            return Reply.error(404, "no such endpoint: " + call.path);
        }
        double lat = Double.parseDouble(call.query.get("lat"));
        double lon = Double.parseDouble(call.query.get("lon"));
        double radius = call.query.containsKey("radius") ? Double.parseDouble(call.query.get("radius")) : 50;
        List<String> types = Arrays.asList(call.query.getOrDefault("types", "camp,service,dealer").split(","));
        List<Poi> found = new ArrayList<>();
        for (Poi poi : pois) {
            if (types.contains(poi.type) && distanceKm(lat, lon, poi) <= radius) {
                found.add(poi);
            }
        }
        found.sort(Comparator.comparingDouble(poi -> distanceKm(lat, lon, poi)));
        JSONArray result = new JSONArray();
        for (Poi poi : found) {
            result.put(new JSONObject().put("id", poi.id).put("latitude", poi.latitude).put("longitude", poi.longitude)
                    .put("name", poi.name).put("type", poi.type));
        }
        return Reply.json(result);
    }

    private static double distanceKm(double lat, double lon, Poi poi) {
        double dLat = Math.toRadians(poi.latitude - lat);
        double dLon = Math.toRadians(poi.longitude - lon);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(poi.latitude)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }
}
