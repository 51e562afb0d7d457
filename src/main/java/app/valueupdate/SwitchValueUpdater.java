/*
 * Reflects an on/off device property in a Switch. The value counts as enabled only when it matches
 * DeviceStateValue.ON. The SwitchHandler is told every value, and the switch changes only when
 * nothing is pending and its state differs.
 */
package app.valueupdate;

import android.annotation.SuppressLint;
import android.util.Log;
import android.widget.Switch;

import app.device.state.DeviceStateValue;
import app.device3.PropertyValue;
import app.ui.handler.SwitchHandler;

/**
 * Handles UI update for a simple 2-state device control shown as a switch.
 */
@SuppressLint("UseSwitchCompatOrMaterialCode")
public class SwitchValueUpdater implements ValueUpdater {
    protected final Switch switchView;
    private final SwitchHandler guard;

    public SwitchValueUpdater(Switch switchView, SwitchHandler guard) {
        this.switchView = switchView;
        this.guard = guard;
    }

    @Override
    public void onValueChanged(String id, PropertyValue newValue) {
        Log.d("SwitchValueUpdater", "update");
        String rawValue = newValue.asString();
        boolean enabled = DeviceStateValue.ON.matches(rawValue);

        guard.onValueUpdate(id, enabled);

        if (!guard.isPending() && enabled != switchView.isChecked()) {
            Log.d("SwitchValueUpdater", "setting switch value " + id + " to: " + enabled);
            // setChecked is wrapped between adjustBusy(true) and adjustBusy(false), so the handler
            // is marked busy for exactly the programmatic change.
            guard.adjustBusy(true);
            switchView.setChecked(enabled);
            guard.adjustBusy(false);
        }
    }
}
