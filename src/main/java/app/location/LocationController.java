/*
 * Supplies the phone's position to registered listeners through the fused location provider.
 * requestPermissionAndFetch first makes sure fine-location permission is granted, asking through
 * the activity if needed. fetchPhoneLocation then sends the last known position once and starts
 * periodic updates at the given interval. This object is itself the update callback, so
 * onLocationResult receives those updates and dispatches them as Coordinates, and stopUpdates
 * unregisters it. Each request is skipped silently while permission is missing.
 */
package app.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.misarex.app.ui.activity.PermissionHandler;

import events.EventDispatcher;
import events.Listener;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;

import logging2.LogcatLoggerFactory;

import com.google.android.gms.tasks.OnSuccessListener;

public class LocationController extends LocationCallback {

    private final Context context;

    private final FusedLocationProviderClient locationClient;
    /**
     * Update interval passed to LocationRequest.setInterval, in milliseconds.
     */
    private final long interval;
    /**
     * Both the one-shot fetch and the periodic updates deliver through this dispatcher.
     */
    private final EventDispatcher<Coordinates, LocationListener> listeners;

    public LocationController(Context context, long interval) {
        this.context = context;
        this.locationClient = LocationServices.getFusedLocationProviderClient(context);
        this.interval = interval;
        this.listeners = new EventDispatcher<>(new LogcatLoggerFactory());
    }

    /**
     * Registers this object as the callback, so results arrive in onLocationResult; it is called
     * only from the success handler of the last-location lookup.
     */
    private void requestUpdates() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Log.d("LocationController", "requesting location updates");
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setInterval(interval);
            locationClient.requestLocationUpdates(locationRequest, this, null);
        }
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        Log.i("LocationController", "received location update");
        if (locationResult != null) {
            // Only the newest location of a batch is dispatched.
            Location lastLoc = locationResult.getLastLocation();
            double latitude = lastLoc.getLatitude();
            double longitude = lastLoc.getLongitude();
            listeners.dispatch(new Coordinates(latitude, longitude));
        }
    }

    public void addListener(LocationListener locationListener) {
        listeners.addListener(locationListener);
    }

    /**
     * Without permission nothing is fetched and no periodic updates start. Updates are requested
     * even when the last location is null, so listeners still receive positions later.
     */
    public void fetchPhoneLocation() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Log.d("LocationController", "fetching phone location");
            locationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    if (location != null) {
                        double latitude = location.getLatitude();
                        double longitude = location.getLongitude();
                        listeners.dispatch(new Coordinates(latitude, longitude));
                    } else {
                        Log.w("LocationController", "received NULL location!");
                    }
                    requestUpdates();
                }
            });
        }
    }

    public void removeListener(LocationListener locationListener) {
        listeners.removeListener(locationListener);
    }

    /**
     * The activity must implement PermissionHandler because the result comes back through its
     * listener; anything else throws IllegalArgumentException before any request is made.
     */
    public void requestPermissionAndFetch(Activity activity) {
        if (!(activity instanceof PermissionHandler)) {
            throw new IllegalArgumentException("Expecting PermissionActivity");
        }

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            PermissionHandler permissionHandler = (PermissionHandler) activity;
            // The listener is added before the request is made so the result cannot arrive
            // unheard. It removes itself on the first result, granted or not, so a repeat call
            // adds a fresh listener.
            permissionHandler.addResultListener(new PermissionHandler.PermissionResultListener() {
                @Override
                public void onEvent(PermissionHandler.PermissionResult result) {
                    Log.i("LocationController", "received permission request result");
                    permissionHandler.removeResultListener(this);
                    int requestCode = result.getRequestCode();
                    int[] grantResults = result.getGrantResults();
                    // Request code 0 matches the one passed to requestPermissions below, and only
                    // the first grant entry is checked because a single permission is requested.
                    if (requestCode == 0 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Log.i("LocationController", "Permission granted!");
                        fetchPhoneLocation();
                    } else {
                        Log.w("LocationController", "Permission not granted!");
                    }
                }
            });
            Log.i("LocationController", "fetching permission for location");
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        } else {
            fetchPhoneLocation();
        }
    }

    public void stopUpdates() {
        Log.i("LocationController", "unregistering from location updates");
        // Only periodic updates stop; registered listeners stay in place.
        locationClient.removeLocationUpdates(this);
    }

    /**
     * Immutable latitude and longitude pair in degrees, as taken from Location.
     */
    public static class Coordinates {
        private final double latitude;
        private final double longitude;

        public Coordinates(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }
    }

    /**
     * Types the dispatcher's listeners to Coordinates.
     */
    public interface LocationListener extends Listener<Coordinates> {
    }
}
