package app.poi;

import app.callback2.Callback;

import org.json.JSONObject;

public class PredictionHandler {
    private final boolean withBounds;

    public PredictionHandler(boolean withBounds) {
        this.withBounds = withBounds;
    }

    /**
     * Results are fixed offsets from now; errors, including a missing "method", go to onError.
     */
    public void handle(JSONObject request, Callback<JSONObject> callback) {
        try {
            String method = request.getString("method");
            switch (method) {
                case "getPrediction":
                    long currentTime = System.currentTimeMillis();
                    JSONObject result = new JSONObject();
                    // 172800000 ms is 48 hours, so prediction, median and mean all fall two days
                    // ahead.
                    result.put("prediction", currentTime + 172_800_000);
                    if (withBounds) {
                        // The bounds are 1 hour (3600000 ms) and 72 hours (259200000 ms) ahead.
                        result.put("lowerBound", currentTime + 3_600_000);
                        result.put("median", currentTime + 172_800_000);
                        result.put("mean", currentTime + 172_800_000);
                        result.put("upperBound", currentTime + 259_200_000);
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
