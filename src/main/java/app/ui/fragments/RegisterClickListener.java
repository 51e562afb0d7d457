/*
 * Handles the register button: takes the single checked sensor, opens RegisterGasSensorDialog, and
 * writes the address under whichever key the dialog returns.
 */
package app.ui.fragments;

import android.view.View;

import app.device3.PropertyValue;
import app.dialogs.RegisterGasSensorDialog;

import java.util.List;

class RegisterClickListener implements View.OnClickListener {

    final GasSensorRegisterFragment fragment;

    private void registerSensor(final String address, String key) {
        fragment.machHandler.setValue(key, new PropertyValue(address), new RegisterCallback(this, address));
    }

    RegisterClickListener(GasSensorRegisterFragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public void onClick(View v) {
        List<GasSensorRegisterFragment.GasSensorItem> checkedSensors = fragment.adapter.getCheckedSensors();
        // Any count other than exactly one makes the click do nothing.
        if (checkedSensors.size() == 1) {
            final GasSensorRegisterFragment.GasSensorItem checkedSensor = checkedSensors.get(0);
            final String address = checkedSensor.getAddress();

            // The address is captured now, but the write waits until the dialog calls back with
            // the slot key.
            RegisterGasSensorDialog.RegisterListener listener = key -> registerSensor(address, key);
            new RegisterGasSensorDialog(fragment.activity, listener).show();

            // The sensor is unchecked and the button disabled right after show() returns, without
            // waiting for the dialog's choice.
            checkedSensor.setChecked(false);
            fragment.adapter.notifyDataSetChanged();
            fragment.disableRegisterButton();
        }
    }
}
