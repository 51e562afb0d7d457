/*
 * Simulates a device connection for demo use, answering every request locally from in-memory data.
 * The constructor reads a bundled JSON config, gives each non-writable value id a value supplier
 * chosen by id, and seeds the value map with a first sample plus a few default settings.
 * tryConnect starts a scheduler that resamples every generated value on a fixed period and passes
 * the changes to notifyValueEvents. disconnect cancels that scheduler and stops location updates,
 * and both calls report the state change through updateConnectionState. Location fixes are written
 * into the GPS latitude and longitude sources, while settings, app requests, charts and statistics
 * come from maps, fixed data or the prediction and POI handlers.
 */
package app.mach;

import android.content.Context;
import android.util.Log;

import android.app.Activity;

import connection.ConnectionInfo;
import app.poi.PoiHandler;
import app.poi.PredictionHandler;
import app.callback2.Callback;
import app.callback2.MessageSender;
import config.ConfigList;
import config.ConfigMap;
import app.device4.AbstractDevice;
import events.Listener;
import app.location.LocationController;
import logging2.LogcatLoggerFactory;
import logging3.LoggerFactory;
import app.messages.LoadingMessage;
import app.device3.PropertyValue;
import app.device3.Transport;
import notification.Notification;
import json.JsonParser;
import sampling.BatterySocSource;
import sampling.CyclingSource;
import sampling.ConfigBackedSource;
import sampling.FallbackSource;
import sampling.HugeRandomSource;
import sampling.LargeRandomSource;
import sampling.RandomNearThousandSource;
import sampling.RandomLongSource;
import sampling.RandomNarrowSource;
import sampling.RandomOffsetSource;
import sampling.RandomPercentSource;
import sampling.RandomUnderTwentySource;
import sampling.RandomUnitSource;
import sampling.SecondFallbackSource;
import sampling.TimestampSource;
import sampling.ValueSupplier;
import task.scheduler.Scheduler;
import app.stats.DoubleMapLookup;
import util.Pair;
import app.utils.AndroidUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DemoMachApi extends ConnectionInfo {

    private static final String TAG = "DemoMachAPI";
    /**
     * Guards running and scheduler, so tryConnect and disconnect each switch state only once
     * however often they are called.
     */
    private final Object lock = new Object();
    private final ConfigMap demoConfig;
    /**
     * Current value per id; every read and write synchronizes on this map, and only ids present
     * here are resampled by refreshValues.
     */
    private final Map<String, PropertyValue> values;
    /**
     * Filled only in the constructor; writable ids get no entry, so values written for them
     * through setValues stay until written again.
     */
    private final Map<String, ValueSupplier> valueGenerators;
    /**
     * Seeded in the constructor, then overwritten by sendSystemRequest and setSettings and read by
     * getSettings.
     */
    private final Map<String, Object> settings;
    private final LoggerFactory taskRunner;
    private final PoiHandler poiModel;
    private final PredictionHandler energyModel;
    private final PredictionHandler waterModel;
    private final LocationController locationProvider;
    /**
     * One shared instance, so disconnect removes the same object that startLocation added.
     */
    private final LocationUpdater locationListener = new LocationUpdater();
    /**
     * Non-null only while running is true.
     */
    private Scheduler scheduler = null;
    private boolean running = false;

    public DemoMachApi( final Context context, final MessageSender sender) {
        super();
        try {
            this.locationProvider = new LocationController( context, 30000L);
            this.taskRunner = new LogcatLoggerFactory();
            // Any failure from here on, such as a missing asset or a config entry of an unexpected
            // type, is rethrown wrapped in a RuntimeException, so construction either completes or
            // fails as a whole.
            this.demoConfig = (ConfigMap) new JsonParser().parse( AndroidUtils.readAsset(context, "demo/demoConfig.json"));
            this.values = new HashMap<>();
            this.valueGenerators = new HashMap<>();
            this.settings = new HashMap<>();
            this.poiModel = new PoiHandler();
            this.energyModel = new PredictionHandler(true);
            this.waterModel = new PredictionHandler(false);

            ConfigList valueConfigs = (ConfigList) this.demoConfig.get( "values");
            for (int i = 0; i < valueConfigs.size(); i++) {
                ConfigMap config = (ConfigMap) valueConfigs.get(i);
                String id = (String) config.get("id");
                ConfigMap valueConfig = (ConfigMap) config.get("config");
                // Only values that are not writable get a generator
                if (id != null && valueConfig != null && !AbstractDevice.isWritable(valueConfig)) {
                    ValueSupplier generator;
                    // The chain picks a supplier by exact id; ids matched by no branch fall
                    // through to a ConfigBackedSource built from the entry's own config.
                    if ("CAR_BATTERY_SOC".equals(id) || "ADDITIONAL_LIVING_BATTERY_SOC".equals(id) || "LIVING_BATTERY_SOC".equals(id) ) {
                        generator = new BatterySocSource();
                    } else if ("CAR_BATTERY_CURRENT".equals( id) || "LIVING_BATTERY_CURRENT".equals(id) || "ADDITIONAL_LIVING_BATTERY_CURRENT".equals( id)) {
                        generator = new RandomUnderTwentySource();
                    } else if ("CAR_BATTERY_VOLTAGE".equals(id) || "LIVING_BATTERY_VOLTAGE".equals(id) || "ADDITIONAL_LIVING_BATTERY_VOLTAGE".equals( id)) {
                        generator = new RandomNarrowSource();
                    } else if ("CAR_BATTERY_SOH".equals(id) || "LIVING_BATTERY_SOH".equals(id) || "ADDITIONAL_LIVING_BATTERY_SOH".equals( id)) {
                        generator = new RandomLongSource();
                    } else if ("GAS_BOTTLE_LEVEL".equals(id)) {
                        generator = new CyclingSource(valueConfig );
                    } else if ("CAR_BATTERY_TEMPERATURE".equals(id) || "LIVING_BATTERY_TEMPERATURE".equals(id) || "ADDITIONAL_LIVING_BATTERY_TEMPERATURE".equals( id) || "OUTSIDE_MEASURED_TEMPERATURE".equals(id) || "LIVING_MEASURED_TEMPERATURE".equals(id) || "ACTUAL_TEMPERATURE_BED_SENSOR".equals( id)) {
                        generator = new RandomOffsetSource();
                    } else if ("OUTSIDE_MEASURED_HUMIDITY".equals(id)) {
                        generator = new RandomPercentSource();
                    } else if ("MEASURED_PRESSURE".equals(id)) {
                        generator = new RandomNearThousandSource();
                    } else if ("SYSTEM_CPU".equals(id)) {
                        generator = new RandomUnitSource();
                    } else if ("SYSTEM_JVM_MEM".equals(id)) {
                        generator = new LargeRandomSource();
                    } else if ("SYSTEM_FS_DISK".equals(id)) {
                        generator = new HugeRandomSource();
                    } else if ("GPS_LATITUDE".equals(id)) {
                        generator = new FallbackSource();
                    } else if ("GPS_LONGITUDE".equals(id)) {
                        generator = new SecondFallbackSource();
                    } else if ("FRESH_WATER_LEVEL".equals(id) || "WASTE_WATER_LEVEL".equals( id)) {
                        generator = new CyclingSource(valueConfig );
                    } else if ("GPS_TIME".equals(id) || id.endsWith("_UPDATE_TIME")) {
                        generator = new TimestampSource();
                    } else {
                        generator = new ConfigBackedSource(valueConfig);
                    }
                    // A repeated id in the config replaces the earlier generator.
                    this.valueGenerators.put(id, generator);
                    try {
                        Object value = generator.next().getValue();
                        // Only ids whose first sample is non-null enter values; because
                        // refreshValues walks the keys of values, an id whose first sample is null
                        // or throws is never resampled unless setValues adds it later.
                        if( value != null) {
                            this.values.put(id, new PropertyValue(value));
                        }
                    } catch(Throwable t) {
                        // The generator stays registered even when its first sample fails; only
                        // the id is left out of values.
                        Log.e(TAG, "Error generating random value for valueId:" + id);
                    }
                }
            }

            // Seed defaults so getSettings answers these keys before anything is saved.
            this.settings.put("remoteLogging", true);
            this.settings.put("auxName", "AUX");
            this.settings.put("wifiSsid", "CampervanInternet");
            this.settings.put("wifiPassword", "11111111");
        } catch(Throwable t) {
            throw new RuntimeException(t);
        }
    }

    /**
     * Registers the listener first, then has the controller request permission and fetch a
     * location for the given activity.
     */
    private void startLocation(Activity activity) {
        Log.d(TAG, "initLocation called");
        this.locationProvider.addListener( this.locationListener);
        this.locationProvider.requestPermissionAndFetch(activity);
    }

    /**
     * Runs on the scheduler; draws a new sample for every id in values that has a generator and
     * collects each new value as a change.
     */
    private void refreshValues() {
        Log.d(TAG, "refreshing values");
        final List<Pair<String, PropertyValue>> changes = new ArrayList<>();

        // Holding the map's lock keeps setValues and getAllValues from seeing a half-refreshed
        // map; replacing the value of an existing key is not a structural change, so iterating
        // keySet while putting does not fail.
        synchronized( this.values ) {
            for (final String valueId : this.values.keySet()) {
                ValueSupplier generator = valueGenerators.get(valueId);
                if (generator != null) {
                    try {
                        PropertyValue newValue = new PropertyValue(generator.next().getValue());
                        this.values.put(valueId, newValue);
                        changes.add(new Pair<String, PropertyValue>(valueId, newValue));
                    } catch(Throwable t) {
                        // A failing generator keeps its previous value and is left out of the
                        // changes.
                        Log.e(TAG, "Error generating random value for valueId:" + valueId);
                    }
                }
            }
        }



        // Listeners are notified outside the lock and only when at least one id got a new value.
        if( !changes.isEmpty()) {
            this.notifyValueEvents(changes);
        }
    }

    @Override
    public void sendAppRequest(final String appId, final JSONObject params, final Callback<JSONObject> callback) {
        // Ids are matched by prefix, so any suffix after these names still routes; POI must match
        // exactly, and any other id is reported through callback.onError as an
        // IllegalArgumentException.
        if(appId.startsWith("ElectricityPredictionApp")) {
            this.energyModel.handle( params, callback);
        } else if(appId.startsWith("GasPredictionApp")) {
            this.energyModel.handle( params, callback);
        } else if(appId.startsWith("WaterPredictionApp")) {
            this.waterModel.handle( params, callback);
        } else if("POI".equals(appId)) {
            this.poiModel.handle( params, callback );
        } else {
            callback.onError( new IllegalArgumentException("Unknown App ID: " + appId));
        }
    }

    @Override
    public void sendCustomDeviceRequest(final JSONObject request, final Callback<JSONObject> sink) {
        // Answered at once with an empty object.
        sink.onSuccess(new JSONObject());
    }

    @Override
    public void sendRequest(final JSONObject request, final Callback<JSONObject> sink) {
        sink.onSuccess(new JSONObject());
    }

    @Override
    public void sendSystemRequest(final JSONObject obj, final Callback<JSONObject> sink) {
        try {
            // Every key of the request is copied into settings, replacing older values; keys
            // stored before a JSONException stay stored while the sink receives the error.
            for (Iterator<String> it = obj.keys(); it.hasNext(); ) {
                String key = it.next();
                this.settings.put(key, obj.get(key));
            }

            JSONObject result = new JSONObject();
            result.put("success", true);
            sink.onSuccess(result);
        } catch(JSONException e) {
            sink.onError(e);
        }
    }

    @Override
    public void setValues( final Map<String,PropertyValue> propertyValues, final Callback<Map<String,Boolean>> callback) {
        // Each given value is stored and reported as true, including ids without a generator; ids
        // that do have a generator are overwritten again at the next refresh.
        final Map<String, Boolean> result = new HashMap<>();
        final List<Pair<String, PropertyValue>> changes = new ArrayList<>();
        synchronized( this.values ) {
            for (final Map.Entry<String, PropertyValue> dataPair : propertyValues.entrySet()) {
                final String valueId = dataPair.getKey();
                final PropertyValue value = dataPair.getValue();
                this.values.put(valueId, value);
                result.put(dataPair.getKey(), true);
                changes.add(new Pair<String, PropertyValue>(valueId, value));
            }
        }

        // The caller gets its result before listeners hear about the change.
        callback.onSuccess( result);
        if( !changes.isEmpty()) {
            this.notifyValueEvents(changes);
        }
    }

    @Override
    public void setSettings(final String key, final JSONObject request, final Callback<JSONObject> callback) {
        try {
            boolean success = true;

            // Each case reads all of its fields before storing anything, so a request missing a
            // field throws before any setting changes, and the error goes to callback.onError.
            switch (key) {
                case "remoteLogging": {
                    boolean enabled = request.getBoolean("enable");
                    this.settings.put( key,enabled);
                    break;
                }
                case "auxName": {
                    this.settings.put("auxName", request.getString("name"));
                    break;
                }
                // This key updates two settings, wifiSsid and wifiPassword, which getSettings
                // answers separately.
                case "wifiPassword": {
                    String ssid = request.getString("ssid");
                    String password = request.getString("password");
                    this.settings.put("wifiSsid", ssid);
                    this.settings.put("wifiPassword", password);
                    break;
                }
                // Unknown keys are stored as new string settings and become readable through
                // getSettings.
                default: {
                    String settingValue = request.getString("value");
                    this.settings.put( key, settingValue);
                }
            }

            JSONObject result = new JSONObject();
            result.put("success", success);
            result.put("message", "");
            callback.onSuccess(result);
        } catch(Throwable t) {
            callback.onError(t);
        }
    }

    @Override
    public void tryConnect() {
        Log.d(TAG, "tryConnect");
        boolean notify = false;
        synchronized( this.lock) {
            // Checking running under the lock makes a call while already running a no-op, so at
            // most one scheduler exists at a time.
            if( !this.running) {
                this.scheduler = new Scheduler(this.taskRunner);
                // First refresh after 5000 ms, then one every 5000 ms until disconnect cancels it.
                this.scheduler.scheduleAtFixedRate( () -> this.refreshValues(),5000L, 5000L);
                this.running = true;
                notify = true;
            }
        }

        // Reported after the lock is released, and only by the call that actually started the
        // scheduler.
        if(notify) {
            this.updateConnectionState(null, true);
        }
    }

    @Override
    public void postMessage(final JSONObject request, final Callback<JSONObject> sink) {
        sink.onSuccess(new JSONObject());
    }

    @Override
    public void countNotifications(final Callback<Integer> callback) {
        callback.onSuccess(0);
    }

    @Override
    public void disconnect() {
        boolean notify = false;
        synchronized( this.lock) {
            if( this.running) {
                // After this, no further fixes reach the GPS sources until attachActivity
                // registers the listener again.
                this.scheduler.cancelAll();
                this.scheduler = null;
                this.locationProvider.stopUpdates();
                this.locationProvider.removeListener( this.locationListener);
                this.running = false;
                notify = true;
            }
        }
        if(notify) {
            this.updateConnectionState(null, false);
        }
    }

    @Override
    public void dismissNotifications(Collection<Long> ids, Callback<JSONObject> sink) {
        // Reports an error rather than success, since there are no notifications to dismiss.
        sink.onError((new IllegalArgumentException("Cannot dismiss! There are no notifications in demo mode!")));
    }

    @Override
    public void getAllValues(final Callback<Map<String,PropertyValue>> callback) {
        Map<String,PropertyValue> values;
        synchronized( this.values) {
            // Copying under the lock gives the caller a snapshot that later refreshes and
            // setValues calls do not change.
            values = new HashMap<>(this.values);
        }
        callback.onSuccess(values);
    }

    @Override
    public ConnectionState getConnectionStatus() {
        // Fixed status, returned whether or not the scheduler is running.
        return new ConnectionState(true, "Demo Wifi");
    }

    @Override
    public Transport.ConnectionType getConnectionType() {
        return Transport.ConnectionType.WIFI;
    }

    @Override
    public void getMachConfiguration(final Callback<JSONObject> sink) {
        try {
            // Round-tripping through a JSON string gives each caller its own JSONObject, so
            // changes to it do not reach demoConfig.
            JSONObject result = new JSONObject(this.demoConfig.toJsonString());
            sink.onSuccess(result);
        } catch(Throwable t) {
            sink.onError(t);
        }
    }

    @Override
    public void getMachInfo(long timeout, final Callback<JSONObject> sink) {
        sink.onSuccess(new JSONObject());
    }

    @Override
    public void getMachInfo(Callback<JSONObject> callback) {
        callback.onSuccess(new JSONObject());
    }

    @Override
    public void getMachUserSettings(Callback<JSONObject> callback) {
        callback.onSuccess(new JSONObject());
    }

    @Override
    public void getNotifications(long numberToSkip, long maxResults, Callback<List<Notification>> callback) {
        callback.onSuccess(new ArrayList<>());
    }

    @Override
    public void getSettings(final String key, final Callback<JSONObject> sink) {
        try {
            // Only keys seeded in the constructor or stored by sendSystemRequest or setSettings are
            // valid. Others are reported through sink.onError.
            if(!this.settings.containsKey(key)) {
                throw new IllegalArgumentException("Invalid setting `" + key + "`");
            }
            JSONObject result = new JSONObject();
            result.put("value", this.settings.get(key));
            sink.onSuccess(result);
        } catch(Throwable t) {
            sink.onError(t);
        }
    }

    @Override
    public void getChart(String request_id, Callback<List<Pair<Long,Double>>> callback) {
        // Builds 96 points, newest first, each one hour earlier than the last; the value moves
        // linearly from 30 at i = 0 (now) to 100 at i = 95, e.g. i = 19 gives 19/95*100 + 76/95*30
        // = 20 + 24 = 44.
        long now = System.currentTimeMillis();
        List<Pair<Long,Double>> result = new ArrayList<>(96); // every hour over the last 96 hours
        for( int i = 0; i < 96; i++) {
            // The product is computed in int before widening; at i = 95 it is 342,000,000, which
            // still fits.
            long ts = now - i * 60 * 60 * 1000;
            double value = i / 95.0 * 100.0 + (95 - i) / 95.0 * 30.0;
            Log.d(TAG, "calculated graph value <" + ts + ", " + value + ">");
            result.add( new Pair<>(ts, value));
        }
        callback.onSuccess(result);
    }

    @Override
    public void getDeviceStatistics(String meterId, boolean dynamic, Callback<DoubleMapLookup> callback) {
        HashMap<String, Double> electricity = new HashMap<>();
        HashMap<String, Double> gas = new HashMap<>();
        HashMap<String, Double> water = new HashMap<>();

        // With dynamic false each pair holds shares that sum to 1, e.g. 0.95 + 0.05 for
        // electricity; with dynamic true fixed large amounts are returned instead.
        if( dynamic) {
            electricity.put( "off", 5.4E07);
            electricity.put( "on", 3.24E07);
            gas.put( "off", 2.592E08);
            gas.put( "on", 3.456E08);
            water.put( "off", 4.32E08);
            water.put( "on", 2.2464E09);
        } else {
            electricity.put( "off", 0.95);
            electricity.put( "on", 0.05);
            gas.put( "off", 0.9);
            gas.put( "on", 0.1);
            water.put( "off", 0.85);
            water.put( "on", 0.15);
        }


        DoubleMapLookup result = new DoubleMapLookup(electricity, gas, water);
        callback.onSuccess(result);
    }

    @Override
    public void reboot(Callback<JSONObject> callback) {
        callback.onSuccess(new JSONObject());
    }

    /**
     * Listeners are not stored, so no loading messages ever reach them.
     */
    @Override
    public void addLoadingListener(Listener<LoadingMessage> listener) {

    }

    @Override
    public void removeLoadingListener(Listener<LoadingMessage> listener) {

    }

    @Override
    public void release() {

    }

    @Override
    public boolean isConnected() {
        // Follows the running flag, so it turns true after tryConnect and false after disconnect.
        return this.running;
    }

    @Override
    public void attachActivity(Activity activity) {
        // The superclass is attached first, then location is started for the same activity on
        // every attach.
        super.attachActivity(activity);
        this.startLocation(activity);
    }

    /**
     * Writes each fix into the GPS sources made in the constructor; ids that were writable or
     * absent from the config have no generator and are skipped, and the casts hold because the
     * constructor assigns exactly these types to these two ids.
     */
    private class LocationUpdater implements LocationController.LocationListener {
        @Override
        public void onEvent(final LocationController.Coordinates coordinates) {
            if( valueGenerators.containsKey("GPS_LATITUDE")) {
                FallbackSource source = (FallbackSource) valueGenerators.get( "GPS_LATITUDE");
                if( source != null) {
                    source.setValue(coordinates.getLatitude());
                }
            }
            if( valueGenerators.containsKey("GPS_LONGITUDE")) {
                SecondFallbackSource source = (SecondFallbackSource) valueGenerators.get( "GPS_LONGITUDE");
                if( source != null) {
                    source.setValue(coordinates.getLongitude());
                }
            }
        }
    }
}
