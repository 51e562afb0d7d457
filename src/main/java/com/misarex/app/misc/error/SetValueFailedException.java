/*
 * Unchecked error for a property value that could not be set; it records the key and value and
 * reports them in its message.
 */
package com.misarex.app.misc.error;

import app.device3.PropertyValue;

import java.util.HashMap;
import java.util.Map;

public class SetValueFailedException extends RuntimeException {

    private Map<String, PropertyValue> values = new HashMap<>();

    public SetValueFailedException(String key, PropertyValue value){
        this.values.put(key, value);
    }

    @Override
    public String getMessage() {
        // The message is built from the map's toString, e.g. "Failed to set {key=value}".
        return "Failed to set " + this.values.toString();
    }

}
