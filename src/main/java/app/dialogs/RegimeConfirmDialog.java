/*
 * A confirmation dialog for switching power regime. It picks a message for each PowerMode and
 * hands it to GenericConfirmDialog. For charging, sleep and hibernation it inserts the delay from
 * PowerRegimeDelays.regimeDelay.
 */
package app.dialogs;

import android.content.Context;

import app.device.state.PowerMode;

import app.power2.PowerRegimeDelays;

import misarex.com.machremote.R;

public class RegimeConfirmDialog extends GenericConfirmDialog {
    public RegimeConfirmDialog(Context context, PowerMode mode, long sleepDelay, long hibernateDelay) {
        super(context, buildMessage(context, mode, sleepDelay, hibernateDelay));
    }

    /**
     * Static because it runs inside the super(...) call, before the instance exists. ON and any
     * unknown mode throw IllegalArgumentException, so callers must not build this dialog for ON. A
     * null mode fails at the switch with NullPointerException.
     */
    private static String buildMessage(Context context, PowerMode mode, long sleepDelay, long hibernateDelay) {
        switch (mode) {
            case ON:
                throw new IllegalArgumentException("Regime ON should not have a confirmation dialog!");
            case CHARGING:
                return context.getString(R.string.dialog_set_value_text_charging, PowerRegimeDelays.regimeDelay(mode, sleepDelay, hibernateDelay));
            case SLEEP:
                return context.getString(R.string.dialog_set_value_text_sleep, PowerRegimeDelays.regimeDelay(mode, sleepDelay, hibernateDelay));
            case HIBERNATION:
                return context.getString(R.string.dialog_set_value_text_hibernate, PowerRegimeDelays.regimeDelay(mode, sleepDelay, hibernateDelay));
            case SHUTDOWN:
                // The shutdown message takes no delay argument.
                return context.getString(R.string.dialog_set_value_text_shutdown);
            default:
                throw new IllegalArgumentException("Invalid regime id: " + mode);
        }
    }
}
