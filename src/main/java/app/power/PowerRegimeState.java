/*
 * Keeps the last known power regime and two UTC timestamps, which applyValues updates from device
 * property events. showDialog hands a snapshot of them to a confirmation dialog.
 */
package app.power;

import android.app.Activity;

import app.device.state.PowerMode;
import app.device3.PropertyValue;
import app.dialogs.RegimeConfirmDialog;

import java.util.Map;

public class PowerRegimeState {

    /**
     * Stays ON until an event carries SYSTEM_POWER_REGIME.
     */
    public PowerMode regime = PowerMode.ON;
    long disconnectUtc = 0;
    long regimeChangeUtc = 0;

    public PowerRegimeState() {
    }

    public void showDialog(Activity activity, Runnable confirm, Runnable cancel) {
        // The dialog receives copies of the current values, so later applyValues calls do not
        // change a dialog that is already open.
        RegimeConfirmDialog dialog = new RegimeConfirmDialog(activity, regime, disconnectUtc, regimeChangeUtc);
        // Confirm runs the callback before dismissing; cancel only runs its callback.
        dialog.setOnConfirmClickListener(n -> {
            confirm.run();
            dialog.dismiss();
        });
        dialog.setOnCancelListener(n -> cancel.run());
        dialog.show();
    }

    public void applyValues(Throwable throwable, Map<String, PropertyValue> eventValues) {
        if (eventValues.containsKey("SYSTEM_POWER_REGIME")) {
            PropertyValue regimeV = eventValues.get("SYSTEM_POWER_REGIME");
            if (regimeV != null && regimeV.asString() != null) {
                // valueOf throws IllegalArgumentException for a string that names no PowerMode
                // constant, and then neither timestamp below is applied.
                regime = PowerMode.valueOf(regimeV.asString());
            }
        }

        // A key that is absent or carries null keeps the previous value, so a partial event
        // updates only its own fields.
        if (eventValues.containsKey("PWR_RGM_CHNG_UTC")) {
            PropertyValue utcV = eventValues.get("PWR_RGM_CHNG_UTC");
            if (utcV != null && utcV.asLong() != null)
                regimeChangeUtc = utcV.asLong();
        }

        if (eventValues.containsKey("MACHEND_DISCONNECT_UTC")) {
            PropertyValue utcV = eventValues.get("MACHEND_DISCONNECT_UTC");
            if (utcV != null && utcV.asLong() != null)
                disconnectUtc = utcV.asLong();
        }
    }
}
