/*
 * Forwards edits from a value row to a Motorhome and keeps the row consistent with the result.
 * onValueChanged sends a changed value, disabling the row and showing the indicator. On success
 * the value is stored as currentValue; on failure currentValue is written back into the row.
 * Writes into the row from code go through applyValue, which raises ignoreEvents so that any
 * change event the row raises meanwhile is only recorded and not sent.
 */
package app.ui.handler;

import android.util.Log;

import com.misarex.app.ui.activity.MainActivity;
import com.misarex.app.ui.uiviews.valuerows.SingleValueRow;
import com.misarex.app.ui.uiviews.valuerows.ValueGroup;

import app.analytics.ContentAnalytics;
import app.callback2.Callback;
import app.device3.Motorhome;
import app.device3.PropertyValue;

public class ValueChangeListener implements ValueGroup.ValueChangeListener {

    private final String valueId;
    private final MainActivity activity;
    private final SingleValueRow row;
    private final Motorhome client;

    /**
     * Last accepted value; it is the rollback target for revertValue and revertToPrevious.
     */
    private PropertyValue currentValue;
    private boolean busy;
    /**
     * ignoreEvents turns incoming events into plain currentValue updates, while ignoreChanges
     * rejects real changes without recording them.
     */
    private boolean ignoreEvents;
    private boolean ignoreChanges;

    public ValueChangeListener(String valueId, MainActivity activity, ValueGroup group) {
        this(valueId, activity, group.getMainRow(), group.getMotorhome());
    }

    public ValueChangeListener(String valueId, MainActivity activity, ValueGroup group,
                               Motorhome client) {
        this(valueId, activity, group.getMainRow(), client);
    }

    public ValueChangeListener(String valueId, MainActivity activity, SingleValueRow row,
                               Motorhome client) {
        this.valueId = valueId;
        this.activity = activity;
        this.row = row;
        this.client = client;
        this.currentValue = row.getValue();
        this.busy = false;
        this.ignoreEvents = false;
        this.ignoreChanges = false;
    }

    @Override
    public void onValueChanged(String valueId, PropertyValue value) {
        Log.i("MachValueChangeListener",
                this.valueId + ": setting on Motorhome: valueId " + valueId + " -> " + value);

        // Branch order matters. Equal values, and events arriving while ignoreEvents is set, only
        // refresh currentValue. ignoreChanges is checked only for real changes and leaves
        // currentValue as it was.
        if (!value.equals(currentValue) && !ignoreEvents) {

            if (ignoreChanges) {
                Log.e("MachValueChangeListener",
                        "Ignoring change for " + valueId + " to value " + value);
                return;
            }

            disableWhileBusy();
            activity.showProgressIndicator();

            // currentValue is not changed before this call, so onError still has the previous
            // value to revert to.
            client.setValue(valueId, value, new Callback<Void>() {
                @Override
                public void onSuccess(Void ignored) {
                    Log.i("MachValueChangeListener", ValueChangeListener.this.valueId + ": " + valueId
                            + " successfully set to: " + value.toString());

                    ContentAnalytics.logSelectContent(valueId, String.valueOf(value.toString()));

                    postValue(value);
                    activity.hideProgressIndicator();
                }

                @Override
                public void onError(Throwable throwable) {
                    Log.e("MachValueChangeListener", ValueChangeListener.this.valueId
                            + ": Exception while setting "
                            + valueId + ", setting previous value!", throwable);

                    // Pushes the unchanged currentValue back into the row and enables it again
                    // through applyValue.
                    revertValue();
                    activity.hideProgressIndicator();
                }
            });
        } else {
            Log.d("MachValueChangeListener", "ignoring");
            currentValue = value;
        }
    }

    public PropertyValue getCurrentValue() {
        return currentValue;
    }

    public void disableWhileBusy() {
        busy = true;
        row.setEnabled(false);
    }

    public boolean isBusy() {
        return busy;
    }

    /**
     * Events raised while row.setValue runs see ignoreEvents true and are only recorded. The row
     * is enabled again only after the flag is lowered.
     */
    private void applyValue(PropertyValue value) {
        setIgnoreEvents(true);
        row.setValue(value);
        setIgnoreEvents(false);
        row.setEnabled(true);
        busy = false;
    }

    public void applyValueChange(PropertyValue value) {
        Log.d("MachValueChangeListener", "setting value of " + valueId + " to " + value);
        setCurrentValue(value);
        // A null value is stored but not applied, so the row stays as it is, including disabled
        // and busy if a send was in flight.
        if (value != null) {
            activity.runOnUiThread(() -> applyValue(value));
        }
    }

    public void revertValue() {
        String value = currentValue != null ? currentValue.toString() : "NULL";
        Log.w("MachValueChangeListener", "reverting " + valueId + " to " + value);
        applyValueChange(currentValue);
    }

    /**
     * Success path: the row already shows this value, so only the stored value, the enabled flag
     * and busy change.
     */
    private void storeValue(PropertyValue value) {
        currentValue = value;
        row.setEnabled(true);
        busy = false;
    }

    public void postValue(PropertyValue value) {
        activity.runOnUiThread(() -> storeValue(value));
    }

    public void setIgnoreChanges(boolean ignoreChanges) {
        this.ignoreChanges = ignoreChanges;
    }

    public void setIgnoreEvents(boolean ignoreEvents) {
        Log.v("MachValueChangeListener", valueId + ": will ignore events: " + ignoreEvents);
        this.ignoreEvents = ignoreEvents;
    }

    /**
     * Same effect as revertValue: it writes the stored currentValue back into the row.
     */
    public void revertToPrevious() {
        Log.d("MachValueChangeListener",
                "setting " + valueId + " to previous val " + (currentValue != null ? currentValue.toString() : "NULL"));
        applyValueChange(currentValue);
    }

    public void setCurrentValue(PropertyValue value) {
        Log.d("MachValueChangeListener", valueId + ": setting previous value to: " + value);
        currentValue = value;
    }
}
