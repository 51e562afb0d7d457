/*
 * Holds the given JSONObject reference as-is; getJson returns that same object.
 */
package app.json;

import org.json.JSONObject;

public class JsonResult {
    private final JSONObject json;

    public JsonResult(JSONObject jObj) {
        json = jObj;
    }

    public JSONObject getJson() {
        return json;
    }
}
