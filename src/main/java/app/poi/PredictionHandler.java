package app.poi;

import app.callback2.Callback;

import org.json.JSONObject;

public class PredictionHandler {
    private final boolean withBounds;

    public PredictionHandler(boolean withBounds) {
        this.withBounds = withBounds;
    }

    /**
     * Results are fixed offsets from now, in hours; errors, including a missing "method", go to
     * onError.
     */
    public void handle(JSONObject request, Callback<JSONObject> callback) {
        try {
            String method = request.getString("method");
            switch (method) {
                case "getPrediction":
                    JSONObject result = new JSONObject();
                    // Offsets are in hours, as the prediction values are: prediction, median and
                    // mean all fall two days ahead.
                    result.put("prediction", 48);
                    if (withBounds) {
                        // The bounds are 1 hour and 72 hours ahead.
                        result.put("lowerBound", 1);
                        result.put("median", 48);
                        result.put("mean", 48);
                        result.put("upperBound", 72);
                    }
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
