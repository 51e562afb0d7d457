/*
 * Abstract base for a named, typed value that may be writable, built from a JSON object with an
 * "id" and a "config" object holding "type" and optionally "writable". The static create factory
 * reads config.type and returns the matching subclass; subclasses supply getDescriptor. Any parse
 * failure in create reaches the caller as a RuntimeException.
 */
package machine.data;

import java.util.Locale;
import org.json.JSONException;
import org.json.JSONObject;

import app.device3.PropertyValue;

public abstract class DeviceValue {

    public enum ValueType {
        // make sure these match device types so they serialize/deserialize correctly
        INTEGER,
        FLOAT,
        CATEGORICAL,
        STRING
    }

    private final String name;
    private final ValueType valueType;
    private final boolean writable;


    public ValueType getValueType() {
        return this.valueType;
    }

    public String getName() {
        return this.name;
    }

    public boolean isWritable() {
        return this.writable;
    }

    public DeviceValue(String name, ValueType valueType, boolean writable) {
        this.name = name;
        this.valueType = valueType;
        this.writable = writable;
    }

    public DeviceValue(JSONObject val) throws JSONException {
        // The type is upper-cased with Locale.ROOT, so "float" maps to FLOAT whatever the device
        // locale is (a Turkish locale would otherwise turn the "i" in "integer" into a dotted
        // capital). A missing config.writable defaults to true.
        this(val.getString("id"), ValueType.valueOf(val.getJSONObject("config").getString("type").toUpperCase(Locale.ROOT)), val.getJSONObject("config").optBoolean("writable", true));
    }

    public abstract PropertyValue getDescriptor();

    public static DeviceValue create(JSONObject value) {

        try{

            JSONObject config = value.getJSONObject("config");
            String type = config.getString("type");

            // Matching here is exact and case-sensitive, unlike the constructor, so "Integer"
            // falls to default and throws.
            switch (type) {
                case "integer":
                    return new IntegerRangeProperty(value);
                case "float":
                    return new NumericRangeProperty(value);
                case "categorical":
                    return new CategoricalProperty(value);
                case "string":
                    return new StringValue(value);
                default:
                    throw new IllegalArgumentException("Invalid value type: " + type);
            }
        }catch (Throwable t){
            // Wraps the IllegalArgumentException from default, and any JSONException from a
            // missing "config" or "type", so callers see one unchecked type with the real cause
            // attached.
            throw new RuntimeException(t);
        }
    }
}
