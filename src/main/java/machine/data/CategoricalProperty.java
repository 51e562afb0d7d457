/*
 * Device value whose states are an ordered list of category ids. It is built either directly or
 * from JSON, where config.categories holds objects each carrying an id. Order matters:
 * getDescriptor uses the first category, and indexOf maps ids to positions. isSupported accepts
 * only two- or three-entry lists whose first two entries form an on/off or closed/opened pair, or
 * the exact triple empty, full, not-available.
 */
package machine.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.device.state.DeviceStateValue;
import app.device3.PropertyValue;

public class CategoricalProperty extends DeviceValue {

    private JSONObject config;
    private List<String> categories;
    private boolean showActions;
    private boolean hasState;

    public static CategoricalProperty categorical(String value, List<String> categories) {
        // Builds a writable CATEGORICAL value with state. In this case config stays null and
        // showActions stays false.
        return new CategoricalProperty(value, ValueType.CATEGORICAL, true, categories, true);
    }

    public CategoricalProperty(String name, ValueType function, boolean writable, List<String> categories, boolean hasState) {
        super(name, function, writable);
        this.categories = categories;
        this.hasState = hasState;
    }

    public CategoricalProperty(JSONObject json) throws JSONException {
        super(json);
        // config is required here, since getJSONObject throws JSONException when it is absent.
        // Each category entry must have a string id.
        config = json.getJSONObject("config");
        JSONArray mCats = config.getJSONArray("categories");
        categories = new ArrayList<>(mCats.length());
        for (int ii = 0; ii < mCats.length(); ii++) {
            JSONObject mCat = mCats.getJSONObject(ii);
            categories.add(mCat.getString("id"));
        }
        // hasState defaults to true when the key is absent, while showActions defaults to false.
        hasState = !config.has("hasState") || config.getBoolean("hasState");
        showActions = config.has("showActions") && config.getBoolean("showActions");
    }

    private boolean isOnOffPair() {
        // This needs at least two categories, otherwise get throws IndexOutOfBoundsException. Both
        // orders, OFF then ON and ON then OFF, count as a pair.
        String category0 = categories.get(0);
        String category1 = categories.get(1);
        return DeviceStateValue.OFF.matches(category0) && DeviceStateValue.ON.matches(category1)
                || DeviceStateValue.ON.matches(category0) && DeviceStateValue.OFF.matches(category1);
    }

    @Override
    public PropertyValue getDescriptor() {
        // The descriptor is the first category id, so ["off","on"] gives "off".
        return new PropertyValue(getCategory(0));
    }

    public String getCategory(int ii) {
        return categories.get(ii);
    }

    public List<String> getCategories() {
        return categories;
    }

    public int indexOf(String categoryId) {
        for (int ii = 0; ii < categories.size(); ii++) {
            if (categories.get(ii).equals(categoryId)) return ii;
        }
        // An unknown id throws instead of returning -1. Matching uses exact String.equals, so case
        // matters.
        throw new IllegalArgumentException("Invalid categoryId `" + categoryId + "` for value " + getName());
    }

    public JSONObject getConfig() {
        return config;
    }

    public boolean isSingle() {
        return categories.size() == 1;
    }

    public boolean hasState() {
        return hasState;
    }

    public boolean isSupported()    {
        // The size check runs first, so the pair checks, which read indexes 0 and 1, never see a
        // shorter list. A three-entry list passes when its first two entries form an on/off or
        // closed/opened pair, whatever the third entry is.
        if (categories.size() != 2 && categories.size() != 3)
            return false;

        if (isOnOffPair()) return true;

        if (isClosedOpenPair()) return true;

        if (isEmptyFullNotAvailable()) return true;

        return false;
    }


    /**
     * This is public and reads indexes 0 and 1 without a size check, so callers outside
     * isSupported must ensure there are at least two categories.
     */
    public boolean isClosedOpenPair() {
        String category0 = categories.get(0);
        String category1 = categories.get(1);
        return DeviceStateValue.CLOSED.matches(category0) && DeviceStateValue.OPENED.matches(category1)
                || DeviceStateValue.OPENED.matches(category0) && DeviceStateValue.CLOSED.matches(category1);
    }

    public boolean isEmptyFullNotAvailable() {
        // Unlike the pair checks, this is order-sensitive: it requires exactly EMPTY, FULL and
        // NOT_AVAILABLE in that order.
        return categories.size() == 3 &&
                DeviceStateValue.EMPTY.matches(categories.get(0)) &&
                DeviceStateValue.FULL.matches(categories.get(1)) &&
                DeviceStateValue.NOT_AVAILABLE.matches(categories.get(2));
    }

    public boolean isShowingActions() {
        return showActions;
    }

    /**
     * Replaces the list by reference without checking its size.
     */
    public void setCategories(List<String> categories) {
        this.categories = categories;
    }
}
