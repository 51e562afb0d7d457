/*
 * Double-valued device setting parsed from its JSON config. Writability defaults to true when
 * config lacks writable. The range is read from a two-element array only when present, so getRange
 * may return null.
 */
package machine.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.device3.PropertyValue;
import util.Pair;

public class NumericRangeProperty extends DeviceValue {

    private Pair<Double, Double> range;
    private boolean writable2;

    public NumericRangeProperty(JSONObject json) throws JSONException {
        super(json);
        JSONObject parameters = json.getJSONObject("config");
        writable2 = !parameters.has("writable") || parameters.getBoolean("writable");
        if (parameters.has("range")) {
            JSONArray range = parameters.getJSONArray("range");
            this.range = new Pair<Double, Double>(range.getDouble(0), range.getDouble(1));
        }
    }

    @Override
    public PropertyValue getDescriptor() {
        // Falls back to 0.0 when no range was configured, otherwise it uses the lower bound.
        return new PropertyValue(range != null ? range.getFirst() : 0.);
    }

    @Override
    public boolean isWritable() {
        return writable2;
    }

    public Pair<Double, Double> getRange() {
        return range;
    }
}
