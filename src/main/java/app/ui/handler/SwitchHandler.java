/*
 * Writes a switch's on/off state to a Motorhome property when the user toggles it.
 * onCheckedChanged compares the new state with the confirmed checked field. If they differ and no
 * busy count is raised, it sends ON or OFF at once in the ON power regime, or through a dialog
 * otherwise. beginSend disables the switch and sets pending, and SwitchCallback then stores or
 * reverts the state and enables it. A change that matches checked, or arrives while busy, only
 * updates checked, so setChecked calls made from code do not start writes.
 */
package app.ui.handler;

import android.annotation.SuppressLint;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.annotation.NonNull;

import com.misarex.app.ui.activity.MainActivity;

import app.analytics.ContentAnalytics;
import app.device.state.DeviceStateValue;
import app.device.state.PowerMode;
import app.device3.Motorhome;
import app.device3.PropertyValue;
import app.power.PowerRegimeState;

import java.util.Map;

@SuppressLint("UseSwitchCompatOrMaterialCode")
public class SwitchHandler implements CompoundButton.OnCheckedChangeListener {

    /**
     * Guards only busyCount; the other fields are read and written without it.
     */
    protected final Object lock;
    protected final MainActivity activity;
    protected final Motorhome client;
    protected final Switch switchView;
    final String valueId;
    protected final PowerRegimeState queue;

    protected boolean pending;
    protected boolean checked;
    /**
     * Raised by adjustBusy(true) and lowered by adjustBusy(false). The calls must pair up, since
     * any positive count suppresses writes.
     */
    protected int busyCount;

    public SwitchHandler(MainActivity activity,
                         Motorhome client,
                         @NonNull String valueId,
                         @NonNull Switch switchView) {

        this.lock = new Object();
        this.queue = new PowerRegimeState();
        this.valueId = valueId;
        this.activity = activity;
        this.client = client;
        this.switchView = switchView;
        this.pending = false;
        this.checked = switchView.isChecked();
        this.busyCount = 0;
    }

    protected PropertyValue buildValue(boolean checked) {
        String value = (checked)
                ? DeviceStateValue.ON.value
                : DeviceStateValue.OFF.value;

        return new PropertyValue(value);
    }

    public boolean isPending() {
        return pending;
    }

    /**
     * pending stays true from here until enableSwitch clears it after the callback.
     */
    protected void beginSend(PropertyValue value) {
        pending = true;
        switchView.setEnabled(false);
        ContentAnalytics.logSelectContent(valueId, value.toString());
        activity.showProgressIndicator();
    }

    private void sendValue(PropertyValue value, boolean checked) {
        beginSend(value);
        client.setValue(valueId, value, new SwitchCallback(this,value, checked));
    }

    public void onSendFailed() {
        activity.runOnUiThread(this::resetCheckedUi);
    }

    protected void onSendDone() {
        activity.hideProgressIndicator();
        activity.runOnUiThread(this::enableSwitch);
    }

    private void restoreCheckedState() {
        switchView.setChecked(checked);
    }

    private void resetCheckedUi() {
        switchView.setChecked(checked);
    }

    private void enableSwitch() {
        switchView.setEnabled(true);
        pending = false;
    }

    private void setCheckedValue(boolean checked) {
        this.checked = checked;
    }

    public void showCheckedValue(boolean checked) {
        activity.runOnUiThread(() -> setCheckedValue(checked));
    }

    public void onValueUpdate(String id, boolean value) {
        Log.d("MachSwitchHandler", "onValueUpdate for " + id + ": " + value);
        this.checked = value;
    }

    /**
     * true increments and false decrements. Unpaired calls leave the count positive, which blocks
     * writes, or negative, which does not.
     */
    public void adjustBusy(boolean delta) {
        synchronized (lock) {
            if (delta) {
                busyCount++;
            } else {
                busyCount--;
            }
        }
    }

    public void reportError(Throwable residual, Map<String, PropertyValue> map) {
        queue.applyValues(residual, map);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        boolean busy;
        synchronized (lock) {
            busy = busyCount > 0;
        }

        // Example: with checked false and busyCount 0, turning the switch on writes ON. The same
        // toggle with busyCount 1 only sets checked to true and sends nothing.
        if (this.checked != isChecked && !busy) {
            Log.d("MachSwitchHandler", "check changed for " + valueId + ", setting value to " + isChecked);

            PropertyValue value = buildValue(isChecked);
            Runnable action = () -> sendValue(value, isChecked);

            if (queue.regime == PowerMode.ON) {
                action.run();
            } else {
                // The dialog's cancel path sets the switch back to checked. That re-enters this
                // method with an equal value, and the else branch absorbs it.
                queue.showDialog(activity, action, this::restoreCheckedState);
            }
        } else {
            this.checked = isChecked;
        }
    }
}
