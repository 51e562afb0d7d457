/*
 * Adapts the result of one setValue call to the job callback used by collectUntilFalse.
 */
package app.ui.card;

import android.util.Log;

import app.callback2.Callback;
import util.Pair;

class ValueSetCallback implements Callback<Void> {

    final Callback callback;
    final String valueId;
    final LightsCard.InternalLightsListener listener;

    ValueSetCallback(LightsCard.InternalLightsListener listener, String valueId, Callback callback) {
        this.listener = listener;
        this.valueId = valueId;
        this.callback = callback;
    }

    @Override
    public void onSuccess(Void response) {
        Log.d("InternalLightsLis104ChangeListener",
                "Setting value for " + this.valueId + " succeeded");

        this.callback.onSuccess(new Pair<>(true, null));
    }

    /**
     * A failure is passed on through onSuccess as a Pair whose first element is false, not through
     * onError, so it travels as data in the job result.
     */
    @Override
    public void onError(Throwable t) {
        Log.d("InternalLightsLis104ChangeListener",
                "Setting value for " + this.valueId + " failed");
        this.callback.onSuccess(new Pair<>(false, null));
    }
}
