/*
 * Receives the slot chosen in the register dialog and writes the remembered sensor address to that
 * slot through the adapter's service.
 */
package devices;

import app.device3.PropertyValue;

import app.dialogs.RegisterGasSensorDialog;

class ConfirmCallback implements RegisterGasSensorDialog.RegisterListener {
    final RegisterClickListener outer;
    final String address;

    ConfirmCallback(RegisterClickListener outer, String address) {
        this.outer = outer;
        this.address = address;
    }

    @Override
    public void onRegistered(String slot) {
        // The result callback keeps this object and the slot so it can report which address went
        // to which slot.
        this.outer.adapter.service.setValue(slot, new PropertyValue(this.address), new RegisterResultCallback(this, slot));
    }
}
