/*
 * An immutable value type: every field is final and set once in the constructor. PoiServer builds
 * these from the server's JSON.
 */
package com.misarex.app.poi;

/**
 * A place on the POI map: a camp, a service station or a dealer.
 */
public class Poi {

    /**
     * Lowercased names form the types query parameter, and the JSON "type" text is matched back by
     * upper-casing it, so "camp" maps to CAMP.
     */
    public enum Type {
        CAMP, SERVICE, DEALER
    }

    private final long id;
    private final double latitude;
    private final double longitude;
    private final String name;
    private final Type type;

    public Poi(long id, double latitude, double longitude, String name, Type type) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.name = name;
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }
}
