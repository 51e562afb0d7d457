/*
 * Finishes a multi-id send from InternalLightsListener when AsyncTasks.collectUntilFalse reports
 * back. On success it shows the requested checked state, on any failure it calls onSendFailed, and
 * either way it ends with onSendDone, which the listener delays by 500 ms.
 */
package app.ui.card;

import android.util.Log;

import com.misarex.lib.misc.utils.misc.exceptions.RequestFailedException;

import app.callback2.Callback;
import app.device3.PropertyValue;

import java.util.Arrays;
import java.util.List;

class ValueListSetCallback implements Callback<List<Void>> {

    final List jobs;
    final PropertyValue value;
    final LightsCard.InternalLightsListener listener;
    final boolean checked;

    ValueListSetCallback(LightsCard.InternalLightsListener listener,
                         List jobs, PropertyValue value, boolean checked) {
        this.listener = listener;
        this.jobs = jobs;
        this.value = value;
        this.checked = checked;
    }

    /**
     * The failure is reported before completion, so onSendDone runs after the listener has
     * recorded it.
     */
    private void onSetFailed(Throwable t) {
        Log.e("InternalLightsLis104ChangeListener", "Exception while setting "
                + Arrays.toString(this.listener.valueStates.keySet()
                .toArray()) + ". Error: " + t.getMessage());
        this.listener.onSendFailed();
        this.listener.onSendDone();
    }

    @Override
    public void onSuccess(List<Void> responses) {
        // Success needs one response per job, e.g. 2 of 2; fewer, such as 1 of 2, become a
        // RequestFailedException with code -1. Two empty lists also count as success.
        if (responses.size() == this.jobs.size()) {
            Log.d("InternalLightsLis104ChangeListener",
                    Arrays.toString(this.listener.valueStates.keySet().toArray())
                            + " successfully set to: "
                            + this.value.getValue());

            this.listener.showCheckedValue(this.checked);
            this.listener.onSendDone();
        } else {
            onSetFailed(new RequestFailedException(-1, "Error setting value "
                    + this.value + " to valueIds " + Arrays.toString(
                    this.listener.valueStates.keySet().toArray())));
        }
    }

    @Override
    public void onError(Throwable t) {
        this.onSetFailed(t);
    }
}
