/*
 * Binds an on/off switch to one light device. A user toggle is checked against the power state,
 * then written to the device service. While the write is pending the switch is disabled and
 * listener events are ignored. The callback commits or reverts the state. Updates pushed from
 * outside set the switch without sending a write. `currentValue` holds the last confirmed state,
 * and `ignoreChanges` keeps programmatic changes from being taken as user input.
 */
package app.lights.handler;

import android.annotation.SuppressLint;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.misarex.app.ui.activity.MainActivity;

import app.device.state.PowerMode;
import app.device3.Motorhome;
import app.device3.PropertyValue;
import app.power.PowerRegimeState;
import machine.data.IntegerRangeProperty;

import java.util.Map;

@SuppressLint("UseSwitchCompatOrMaterialCode")
public class SwitchLightHandler implements CompoundButton.OnCheckedChangeListener {
    final String deviceId;
    private final Motorhome deviceService;
    private final Switch toggle;
    private final IntegerRangeProperty valueSource;
    private final MainActivity activity;
    private final PowerRegimeState guard = new PowerRegimeState();
    private boolean currentValue;
    private boolean ignoreChanges;

    public SwitchLightHandler(MainActivity activity, Motorhome deviceService, String deviceId, Switch toggle, IntegerRangeProperty valueSource) {
        this.deviceId = deviceId;
        this.activity = activity;
        this.deviceService = deviceService;
        this.toggle = toggle;
        this.toggle.setOnCheckedChangeListener(this);
        this.valueSource = valueSource;
        this.ignoreChanges = false;
        // The starting confirmed state is read from the switch itself, so the first user toggle is
        // compared against what was already displayed.
        this.currentValue = toggle.isChecked();
    }

    private void sendValue(PropertyValue value, boolean checked) {
        beginRequest();
        deviceService.setValue(deviceId, value, new SetValueCallback(this, value, checked));
    }

    private void restoreToggle() {
        // Runs when the power dialog is declined. Resetting the switch fires the listener again,
        // but the value then equals `currentValue`, so no write is sent.
        toggle.setChecked(currentValue);
    }

    private void restoreToggleOnUi() {
        toggle.setChecked(currentValue);
    }

    private void enableToggle() {
        toggle.setEnabled(true);
        ignoreChanges = false;
    }

    private void setCurrentValue(boolean checked) {
        this.currentValue = checked;
    }

    private void showValue(boolean checked) {
        toggle.setChecked(checked);
        // The flag set in `applyExternalValue` is cleared only after the programmatic `setChecked`
        // has been delivered to the listener.
        ignoreChanges = false;
    }

    protected void beginRequest() {
        ignoreChanges = true;
        toggle.setEnabled(false);
        activity.showProgressIndicator();
    }

    protected void onRequestFailed() {
        // `ignoreChanges` is still true at this point, so reverting the switch does not trigger
        // another write.
        activity.runOnUiThread(this::restoreToggleOnUi);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (ignoreChanges) return;
        // The listener also fires for programmatic changes; this comparison filters out any that
        // just restore the confirmed value.
        if (currentValue != isChecked) {
            Log.d("MachLightsLisLorvirenEblHandler", "check changed for " + deviceId + ", setting value to " + isChecked);
            // the minimum safe integer value marks the light as off
            PropertyValue value = isChecked
                    ? new PropertyValue(valueSource.getRange().getSecond())
                    : new PropertyValue(Long.valueOf(-9007199254740991L));
            Runnable accept = () -> sendValue(value, isChecked);
            // Without the power-on regime, the write is deferred behind a dialog that either sends
            // it or reverts the switch.
            if (guard.regime == PowerMode.ON) accept.run();
            else guard.showDialog(activity, accept, this::restoreToggle);
        }
    }

    protected void endRequest() {
        activity.hideProgressIndicator();
        activity.runOnUiThread(this::enableToggle);
    }

    protected void onRequestSucceeded(boolean checked) {
        activity.runOnUiThread(() -> setCurrentValue(checked));
    }

    public void applyExternalValue(String deviceId, boolean checked) {
        if (currentValue == checked) return;
        Log.d("MachLightsLisLorvirenEblHandler", "Updated value for LIS external light " + deviceId + ": " + checked);
        // `currentValue` is set right away on the calling thread, while the switch itself is
        // updated later on the UI thread with listener events suppressed.
        currentValue = checked;
        ignoreChanges = true;
        activity.runOnUiThread(() -> showValue(checked));
    }

    public void onStateUpdate(Throwable error, Map<String, PropertyValue> values) {
        // Power state is updated before any early return, so messages that do not mention this
        // device still affect later toggle checks.
        guard.applyValues(error, values);

        if (!values.containsKey(deviceId)) {
            return;
        }
        var value = values.get(deviceId);
        if (value == null || value.isNull() || value.asLong() == null) {
            return;
        }
        // Any long other than the off sentinel counts as on, so a value of 0 would also show the
        // switch as checked.
        applyExternalValue(deviceId, value.asLong() != -9007199254740991L);
    }
}
