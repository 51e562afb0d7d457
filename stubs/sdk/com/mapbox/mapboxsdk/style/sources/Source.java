/*
 * A base class that holds only an id.
 */
package com.mapbox.mapboxsdk.style.sources;

/**
 * Stand-in for the Mapbox Maps SDK's Source (the SDK is not served by any package registry): a
 * data source of a style, found by its id.
 */
public abstract class Source {

    private final String id;

    protected Source(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
