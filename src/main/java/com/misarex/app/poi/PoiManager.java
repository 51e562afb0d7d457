/*
 * Runs each load as a task on one static single-thread executor. All PoiManager instances share
 * that thread, so loads run one at a time in submission order. The callback is called once per
 * load, on that thread.
 */
package com.misarex.app.poi;

import android.util.Log;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Loads the POIs around a place from the POI server on a background thread; the result, empty on
 * failure, goes to the callback on that thread.
 */
public class PoiManager {

    private static final String TAG = "PoiManager";
    /**
     * The executor thread is never shut down here; it lives as long as the process.
     */
    private static final ExecutorService LOADER = Executors.newSingleThreadExecutor();

    private final PoiServer server;

    public PoiManager(PoiServer server) {
        this.server = server;
    }

    public void loadPois(double latitude, double longitude, List<Poi.Type> types, Consumer<List<Poi>> callback) {
        LOADER.execute(() -> {
            List<Poi> pois;
            try {
                pois = server.fetchPois(latitude, longitude, types, languageCode());
            } catch (Exception e) {
                Log.w(TAG, "Loading POIs failed.", e);
                pois = Collections.emptyList();
            }
            callback.accept(pois);
        });
    }

    public String languageCode() {
        // Gives the lowercase language code of the default locale, for example "de" under a German
        // locale, and it is read at the moment each load runs.
        return Locale.getDefault().getLanguage();
    }
}
