/*
 * Receives the outcome of writing a sensor address to a slot and, on success, updates the matching
 * label through GasSensorAdapter.
 */
package devices;

import android.util.Log;

import app.callback2.Callback;

class RegisterResultCallback implements Callback<Void> {
    final ConfirmCallback confirmCallback;
    final String slot;

    RegisterResultCallback(ConfirmCallback confirmCallback, String slot) {
        this.confirmCallback = confirmCallback;
        this.slot = slot;
    }

    @Override
    public void onSuccess(Void result) {
        Log.d("GasSensorAdapter", "Gas sensor with address " + this.confirmCallback.address + " successfully registered as " + this.slot + ".");
        // Only the exact string REGISTERED_GAS_SENSOR updates the primary label; any other slot
        // string updates the secondary one.
        if (this.slot.equals("REGISTERED_GAS_SENSOR")) {
            this.confirmCallback.outer.adapter.showPrimarySensor(this.confirmCallback.address);
        } else {
            this.confirmCallback.outer.adapter.showSecondarySensor(this.confirmCallback.address);
        }

    }

    @Override
    public void onError(Throwable error) {
        // A failure is only logged with the address, slot and exception, and no label changes.
        Log.e("GasSensorAdapter", "Error registering gas sensor with address " + this.confirmCallback.address + " as " + this.slot + "!", error);
    }
}
