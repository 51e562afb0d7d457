/*
 * Handles register button clicks for GasSensorAdapter by opening the slot dialog for the single
 * selected sensor and handing that sensor's address to ConfirmCallback.
 */
package devices;

import android.view.View;

import java.util.List;

import sensors.DetectedSensor;

import app.dialogs.RegisterGasSensorDialog;

class RegisterClickListener implements View.OnClickListener {
    final GasSensorAdapter adapter;

    RegisterClickListener(GasSensorAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View view) {
        List selected = this.adapter.getSelectedSensors();
        // Does nothing unless exactly one sensor is selected, the same rule that enables the
        // button.
        if (selected.size() == 1) {
            DetectedSensor sensor = (DetectedSensor) selected.get(0);
            String address = sensor.getAddress();
            ConfirmCallback callback = new ConfirmCallback(this, address);
            RegisterGasSensorDialog dialog = new RegisterGasSensorDialog(this.adapter.activity, callback);
            dialog.show();
            // After the dialog is shown, the sensor is deselected, the rows are redrawn and the
            // button is disabled, leaving the list with no selection.
            sensor.setSelected(false);
            this.adapter.notifyDataSetChanged();
            this.adapter.postRegisterEnabled(false);
        }

    }
}
