/*
 * fetchPois turns its arguments into one GET URL and runs it on this server's own OkHttpClient. It
 * parses the JSON array answer into Poi objects. Every failure is thrown to the caller, and
 * PoiManager turns it into an empty list.
 */
package com.misarex.app.poi;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The POI server: GET {base}/pois?lat=&lon=&types=camp,service,dealer&lang= answers
 * [{"id","latitude","longitude","name","type"}]; without types it answers every type.
 */
public class PoiServer {

    private final String baseUrl;
    private final OkHttpClient client = new OkHttpClient();

    public PoiServer(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * An empty types list sends no types parameter at all, while a null list throws from the loop.
     */
    public List<Poi> fetchPois(double latitude, double longitude, List<Poi.Type> types, String language) throws Exception {
        List<String> typeNames = new ArrayList<>();
        for (Poi.Type type : types) {
            // For example, [CAMP, DEALER] gives "camp,dealer"; Locale.ROOT keeps the lowercasing
            // the same under every default locale.
            typeNames.add(type.name().toLowerCase(Locale.ROOT));
        }
        // HttpUrl.get throws IllegalArgumentException when baseUrl plus "/pois" is not a valid
        // http or https URL. addQueryParameter encodes each value.
        HttpUrl.Builder url = HttpUrl.get(baseUrl + "/pois").newBuilder()
                .addQueryParameter("lat", String.valueOf(latitude))
                .addQueryParameter("lon", String.valueOf(longitude))
                .addQueryParameter("lang", language);
        // no types chosen yet means no filter: the server answers every type
        if (!typeNames.isEmpty()) {
            url.addQueryParameter("types", String.join(",", typeNames));
        }
        // try-with-resources closes the response on every path, including the throw on a non-2xx
        // status.
        try (Response response = client.newCall(new Request.Builder().url(url.build()).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("POI server answered " + response.code());
            }
            // The whole body is read into memory. A missing field or a wrong type in an element
            // makes the getters throw JSONException, which fails the whole fetch.
            JSONArray array = new JSONArray(response.body().string());
            List<Poi> pois = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject poi = array.getJSONObject(i);
                // Poi.Type.valueOf throws IllegalArgumentException for a type name it does not
                // know, so a single unknown type fails the whole fetch.
                pois.add(new Poi(poi.getLong("id"), poi.getDouble("latitude"), poi.getDouble("longitude"),
                        poi.getString("name"), Poi.Type.valueOf(poi.getString("type").toUpperCase(Locale.ROOT))));
            }
            return pois;
        }
    }
}
