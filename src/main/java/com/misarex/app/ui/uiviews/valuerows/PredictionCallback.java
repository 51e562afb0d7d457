/*
 * Turns a JSON prediction reply into the (epoch-millisecond, value) points that SingleValueRow's
 * numerical chart draws, and passes them to a wrapped callback. onSuccess converts each hour
 * offset into an absolute time from the current clock. Each point's value is predictedValue when
 * present, else the owner's fallbackValue. Any exception, and every onError, goes to the wrapped
 * callback's onError.
 */
package com.misarex.app.ui.uiviews.valuerows;

import android.util.Log;

import app.callback2.Callback;

import util.Pair;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

class PredictionCallback implements Callback<JSONObject> {

    final Callback<List<Pair<Long, Double>>> callback;
    final SingleValueRow owner;

    PredictionCallback(SingleValueRow owner, Callback<List<Pair<Long, Double>>> callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void onSuccess(JSONObject response) {
        try {
            List<Pair<Long, Double>> pointList = new ArrayList<>(3);
            long now = new Date().getTime();
            Log.d("SingleValueRow", "prediction response: " + response.toString());
            double baseValue = this.owner.fallbackValue;

            if (response.has("predictedValue")) {
                baseValue = response.getDouble("predictedValue");
            }

            // Add expected, lower, and upper prediction values to the graph.
            if (response.has("prediction")) {
                double expectedOffset = response.getDouble("prediction");  // hours into the future
                // 3.6E06 is the number of milliseconds in an hour, so an offset of 1.5 becomes now
                // + 5,400,000, truncated to long.
                long expected = (long)(now + expectedOffset * 3.6E06);
                // Points are added only for keys that exist, in expected, lower, upper order;
                // drawNumericalChart reads them by index 0, 1 and 2.
                pointList.add(new Pair<>(expected, baseValue));
            }
            if (response.has("lowerBound")) {
                double lowerOffset = response.getDouble("lowerBound");
                long lower = (long)(now + lowerOffset * 3.6E06);
                pointList.add(new Pair<>(lower, baseValue));
            }
            if (response.has("upperBound")) {
                double upperOffset = response.getDouble("upperBound");
                long upper = (long)(now + upperOffset * 3.6E06);
                pointList.add(new Pair<>(upper, baseValue));
            }

            Log.d("SingleValueRow", "got predictions: " + pointList.toString());
            this.callback.onSuccess(pointList);
        } catch (Throwable error) {
            onError(error);
        }
    }

    @Override
    public void onError(Throwable error) {
        this.callback.onError(error);
    }
}
