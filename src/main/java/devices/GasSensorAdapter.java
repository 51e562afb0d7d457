/*
 * Lists detected gas sensors as checkable rows and drives registering and forgetting a primary and
 * a secondary sensor slot. Tapping a row flips that sensor's selection flag, and the register
 * button is enabled only while exactly one sensor is selected. A register click passes through
 * RegisterClickListener, ConfirmCallback and RegisterResultCallback, which write the address to
 * the chosen slot through the service and then call showPrimarySensor or showSecondarySensor. Each
 * forget button opens ForgetGasSensorDialog with its slot key and resets its label once the
 * dialog's callback fires. View changes made from callbacks are posted through the activity's
 * runOnUiThread.
 */
package devices;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import app.device3.Motorhome;
import app.dialogs.ForgetGasSensorDialog;

import com.misarex.app.ui.activity.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import sensors.DetectedSensor;

import misarex.com.machremote.R;

public class GasSensorAdapter extends BaseAdapter {
    /**
     * Sensors shown in the list, in the order added; addSensor keeps addresses unique, and each
     * entry's selection flag drives the register button.
     */
    private List<DetectedSensor> sensors = new ArrayList();
    /**
     * Package-visible, like service, so RegisterClickListener and ConfirmCallback can reach the
     * activity for dialogs and the service for writes.
     */
    MainActivity activity;
    Motorhome service;
    private Button registerButton;
    private TextView summaryView;
    private TextView primaryLabel;
    private TextView secondaryLabel;
    private Button primaryForgetButton;
    private Button secondaryForgetButton;
    private ListView listView;

    public GasSensorAdapter(MainActivity activity, Motorhome service, ListView listView, TextView summaryView, Button registerButton, TextView primaryLabel, TextView secondaryLabel, Button primaryForgetButton, Button secondaryForgetButton) {
        this.activity = activity;
        this.service = service;
        this.listView = listView;
        this.registerButton = registerButton;
        this.summaryView = summaryView;
        this.primaryLabel = primaryLabel;
        this.secondaryLabel = secondaryLabel;
        this.secondaryForgetButton = secondaryForgetButton;
        this.primaryForgetButton = primaryForgetButton;
        this.setupListeners();
    }

    /**
     * Posts the enable change through runOnUiThread; RegisterClickListener calls it to disable the
     * button once a registration starts.
     */
    final void postRegisterEnabled(boolean enabled) {
        GasSensorAdapter adapter = this;
        adapter.activity.runOnUiThread(() -> adapter.setRegisterEnabled(enabled));
    }

    /**
     * Builds a new list of the sensors whose flag is set, in list order, or an empty list when
     * none are selected.
     */
    final List<DetectedSensor> getSelectedSensors() {
        ArrayList selected = new ArrayList();
        Iterator iterator = this.getSensors().iterator();

        while (iterator.hasNext()) {
            DetectedSensor sensor = (DetectedSensor) iterator.next();
            if (sensor.isSelected()) {
                selected.add(sensor);
            }
        }

        return selected;
    }

    private List<DetectedSensor> getSensors() {
        return this.sensors;
    }

    // Registration is only possible when exactly one sensor is selected.
    private boolean hasSingleSelection(List<DetectedSensor> list) {
        boolean single = false;
        int count = 0;

        DetectedSensor sensor;
        // The loop's update clause adds one for each selected sensor after each step, so two
        // selected sensors give a count of 2 and the method returns false.
        for (Iterator iterator = list.iterator(); iterator.hasNext(); count += sensor.isSelected() ? 1 : 0) {
            sensor = (DetectedSensor) iterator.next();
        }

        if (count == 1) {
            single = true;
        }

        return single;
    }

    private void setRegisterEnabled(boolean enabled) {
        // A disabled button is drawn at half opacity and an enabled one at full opacity.
        float alpha = enabled ? 1.0F : 0.5F;
        this.registerButton.setEnabled(enabled);
        this.registerButton.setAlpha(alpha);
    }

    /**
     * Flips the tapped row's flag, redraws the rows, then recomputes the button: selecting a
     * second sensor disables it, and deselecting back to one enables it again.
     */
    private void onSensorRowToggled(int position, View view) {
        boolean selected = !this.sensors.get(position).isSelected();
        this.sensors.get(position).setSelected(selected);
        this.notifyDataSetChanged();
        if (this.hasSingleSelection(this.sensors)) {
            this.registerButton.setEnabled(true);
            this.registerButton.setAlpha(1.0F);
        } else {
            this.registerButton.setEnabled(false);
            this.registerButton.setAlpha(0.5F);
        }

    }

    /**
     * Resets the secondary label to its placeholder text and hides its forget button, the same
     * state showSecondarySensor shows for a null or empty address.
     */
    private void clearSecondarySensor() {
        this.secondaryLabel.setText(R.string.no_secondary_sensor_registered);
        this.secondaryForgetButton.setVisibility(View.GONE);
    }

    private void onSecondarySensorForgotten() {
        Log.d("GasSensorAdapter", "Secondary gas sensor successfully forgotten.");
        GasSensorAdapter adapter = this;
        // Label changes are posted through runOnUiThread so they run on the UI thread, whatever
        // thread the dialog callback arrives on.
        this.activity.runOnUiThread(() -> {
            adapter.clearSecondarySensor();
        });
    }

    private void onSecondaryForgetClicked(View view) {
        GasSensorAdapter adapter = this;
        ForgetGasSensorDialog.ForgetCallback callback = () -> {
            adapter.onSecondarySensorForgotten();
        };
        // The slot key REGISTERED_GAS_SENSOR_BACKUP targets the secondary sensor; the primary
        // forget button uses REGISTERED_GAS_SENSOR.
        ForgetGasSensorDialog dialog = new ForgetGasSensorDialog(this.activity, this.service, "REGISTERED_GAS_SENSOR_BACKUP", callback);
        dialog.show();
    }

    /**
     * Runs from the constructor only after every view field is assigned, because it calls
     * setOnClickListener on the button fields.
     */
    private void setupListeners() {
        this.primaryForgetButton.setOnClickListener(new View.OnClickListener() {
            private void clearPrimarySensor() {
                GasSensorAdapter.this.primaryLabel.setText(R.string.no_primary_sensor_registered);
                GasSensorAdapter.this.primaryForgetButton.setVisibility(View.GONE);
            }

            private void onPrimarySensorForgotten() {
                Log.d("GasSensorAdapter", "Primary gas sensor successfully forgotten.");
                GasSensorAdapter.this.activity.runOnUiThread(() -> {
                    this.clearPrimarySensor();
                });
            }

            @Override
            public void onClick(View view) {
                ForgetGasSensorDialog.ForgetCallback callback = () -> {
                    this.onPrimarySensorForgotten();
                };
                // On success the callback resets the primary label to its placeholder and hides
                // this button on the UI thread.
                ForgetGasSensorDialog dialog = new ForgetGasSensorDialog(GasSensorAdapter.this.activity, GasSensorAdapter.this.service, "REGISTERED_GAS_SENSOR", callback);
                dialog.show();
            }
        });
        GasSensorAdapter adapter = this;
        this.secondaryForgetButton.setOnClickListener((view) -> {
            adapter.onSecondaryForgetClicked(view);
        });
        // Register clicks go through RegisterClickListener, which starts the dialog, write and
        // result chain in this package.
        this.registerButton.setOnClickListener(new RegisterClickListener(this));
    }

    /**
     * Posts the update to the UI thread, so RegisterResultCallback can call it from its result
     * callback. A non-empty address is shown with its forget button; null or empty shows the
     * placeholder and hides the button.
     */
    public void showPrimarySensor(String address) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (address != null && !address.equals("")) {
                    GasSensorAdapter.this.primaryLabel.setText(address);
                    GasSensorAdapter.this.primaryForgetButton.setVisibility(View.VISIBLE);
                } else {
                    GasSensorAdapter.this.primaryLabel.setText(R.string.no_primary_sensor_registered);
                    GasSensorAdapter.this.primaryForgetButton.setVisibility(View.GONE);
                }

            }
        });
    }

    /**
     * Mirrors showPrimarySensor for the secondary label and forget button; RegisterResultCallback
     * calls it for every slot other than REGISTERED_GAS_SENSOR.
     */
    public void showSecondarySensor(String address) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (address != null && !address.equals("")) {
                    GasSensorAdapter.this.secondaryLabel.setText(address);
                    GasSensorAdapter.this.secondaryForgetButton.setVisibility(View.VISIBLE);
                } else {
                    GasSensorAdapter.this.secondaryLabel.setText(R.string.no_secondary_sensor_registered);
                    GasSensorAdapter.this.secondaryForgetButton.setVisibility(View.GONE);
                }

            }
        });
    }

    @Override
    public int getCount() {
        return this.sensors.size();
    }

    @Override
    public Object getItem(int position) {
        return this.sensors.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, not values tied to a particular sensor.
        return (long) position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        GasSensorAdapter.ViewHolder holder = new GasSensorAdapter.ViewHolder();
        // A new row is inflated and its views are cached in a ViewHolder stored as the tag; a
        // recycled row takes the holder from its tag instead.
        if (view == null) {
            view = this.activity.getLayoutInflater().inflate(R.layout.detected_sensor_row, (ViewGroup) null);
            holder.addressView = (TextView) view.findViewById(R.id.detected_sensor_address);
            holder.checkBox = (CheckBox) view.findViewById(R.id.detected_sensor_checkbox);
            view.setTag(holder);
        } else {
            holder = (GasSensorAdapter.ViewHolder) view.getTag();
        }

        DetectedSensor sensor = this.sensors.get(position);
        // Records the row's current position on the sensor each time the row is bound.
        sensor.setIndex(position);
        holder.checkBox.setChecked(sensor.isSelected());
        holder.addressView.setText(sensor.getAddress());
        holder.checkBox.setTag(position);
        GasSensorAdapter adapter = this;
        // The listener is replaced on every bind because the captured position must match the
        // sensor now shown in a possibly recycled row; a tap anywhere on the row toggles its
        // selection.
        view.setOnClickListener((clicked) -> {
            adapter.onSensorRowToggled(position, clicked);
        });
        holder.checkBox.setChecked(this.isSensorSelected(position));
        return view;
    }

    // Adds the sensor unless one with the same address is already listed.
    public void addSensor(DetectedSensor sensor) {
        // Scans for a matching address, and only reaching the end appends the sensor and shows the
        // register button and summary. Example: with A and B listed, adding B stops at B and
        // returns unchanged, while adding C appends it.
        Iterator iterator = this.sensors.iterator();

        DetectedSensor existing;
        do {
            if (!iterator.hasNext()) {
                this.sensors.add(sensor);
                this.registerButton.setVisibility(View.VISIBLE);
                this.summaryView.setVisibility(View.VISIBLE);
                this.notifyDataSetChanged();
                return;
            }

            existing = (DetectedSensor) iterator.next();
        } while (!existing.getAddress().equals(sensor.getAddress()));

    }

    /**
     * Empties the list and hides the register button and summary, undoing what addSensor shows.
     */
    public void clearSensors() {
        this.sensors.clear();
        this.registerButton.setVisibility(View.GONE);
        this.summaryView.setVisibility(View.GONE);
        this.notifyDataSetChanged();
    }

    boolean isSensorSelected(int position) {
        return this.sensors.get(position).isSelected();
    }

    /**
     * Holds the row's checkbox and address view so findViewById runs only when a row is inflated.
     */
    private static class ViewHolder {
        CheckBox checkBox;
        TextView addressView;

        private ViewHolder() {
        }
    }
}
