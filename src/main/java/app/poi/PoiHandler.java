/*
 * Answers JSON requests by their "method" field through the callback. Range and radius queries
 * always succeed with an empty "pois" array. getPoi, getCampInfo, any other method and a request
 * without a "method" field all end in onError, because every throw is caught.
 */
package app.poi;

import app.callback2.Callback;

import org.json.JSONArray;
import org.json.JSONObject;

public class PoiHandler {

    public void handle(JSONObject request, Callback<JSONObject> callback) {
        try {
            String method = request.getString("method");
            switch (method) {
                case "getPoi":
                    throw new IllegalArgumentException("Method getPoi not supported!");
                case "getCampInfo":
                    throw new IllegalArgumentException("Method getCampInfo not supported!");
                case "getPOIsInRange":
                case "getPOIsInRadius":
                    JSONObject result = new JSONObject();
                    result.put("pois", new JSONArray());
                    callback.onSuccess(result);
                    break;
                default:
                    throw new IllegalArgumentException("Invalid method: " + method);
            }
        } catch (Throwable e) {
            callback.onError(e);
        }
    }
}
