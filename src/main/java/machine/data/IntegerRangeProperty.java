/*
 * Integer device setting read from its JSON config, with an optional range, step, writability,
 * hasState and off state. When offState is set, index 0 stands for off and every range value
 * shifts up by one. toIndex, fromIndex and getCount apply that same shift.
 */
package machine.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.device3.PropertyValue;
import util.Pair;

public class IntegerRangeProperty extends DeviceValue {

    private Pair<Integer, Integer> range;
    private Integer step = null;
    private boolean writable3;
    private boolean hasState;
    private boolean offState;

    public IntegerRangeProperty(JSONObject json) throws JSONException {
        super(json);
        JSONObject parameters = json.getJSONObject("config");
        // writable and hasState default to true when absent, offState defaults to false, and step
        // defaults to 1.
        writable3 = !parameters.has("writable") || parameters.getBoolean("writable");
        offState = parameters.has("offState") && parameters.getBoolean("offState");
        if (parameters.has("range")) {
            JSONArray range = parameters.getJSONArray("range");
            this.range = new Pair<Integer, Integer>(range.getInt(0), range.getInt(1));
        }
        hasState = !parameters.has("hasState") || parameters.getBoolean("hasState");
        step = parameters.has("step") ? parameters.getInt("step") : 1;
    }

    @Override
    public PropertyValue getDescriptor() {
        if (offState)
            return new PropertyValue(0);
        // The descriptor is 0 when offState is set. Otherwise it is the range start, or 0 when
        // there is no range.
        return new PropertyValue(range != null ? range.getFirst() : 0);
    }

    @Override
    public boolean isWritable() {
        return writable3;
    }

    public Pair<Integer, Integer> getRange() {
        return range;
    }

    public Integer getStep() {
        return step;
    }

    public boolean isOffState() {
        return offState;
    }

    public boolean hasState() {
        return hasState;
    }

    /**
     * toIndex, getCount and fromIndex all read range, so they need a configured range. Otherwise
     * they throw NullPointerException.
     */
    public int toIndex(int define) {
        int off = offState ? 1 : 0;
        // For example, with range [10,20] and offState, toIndex(10) = 10 - 10 + 1 = 1.
        return define - range.getFirst() + off;
    }

    public int getCount() {
        int off = offState ? 1 : 0;
        // With range [10,20], this gives 20 - 10 = 10, or 11 when offState is set.
        return range.getSecond() - range.getFirst() + off;
    }

    public long fromIndex(int index) {
        // the off state maps to a fixed sentinel value
        if (index == 0 && offState)
            return -9007199254740991L;
        int off = offState ? 1 : 0;
        // This is the inverse of toIndex. With range [10,20] and offState, fromIndex(1) = 1 + 10 -
        // 1 = 10.
        return index + range.getFirst() - off;
    }

    public void setRange(Pair<Integer, Integer> range) {
        this.range = range;
    }
}
