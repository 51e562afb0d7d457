/*
 * A STRING-typed DeviceValue. Its JSON constructor reads "writable" from the top-level object
 * (default true), not from config as DeviceValue's constructor does.
 */
package machine.data;

import org.json.JSONException;
import org.json.JSONObject;

import app.device3.PropertyValue;

public class StringValue extends DeviceValue {

    public StringValue(String name, boolean writable) {
        super(name, ValueType.STRING, writable);
    }

    public StringValue(JSONObject val) throws JSONException {
        this(val.getString("id"), !val.has("writable") || val.getBoolean("writable"));
    }

    @Override
    public PropertyValue getDescriptor() {
        return new PropertyValue("");
    }

}
