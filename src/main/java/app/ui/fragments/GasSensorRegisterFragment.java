/*
 * Lets the user pick a gas sensor that the machine has detected, register it in a primary or
 * backup slot, and see which addresses already fill those slots. State changes reach
 * onStateChanged. It adds each non-empty DETECTED_GAS_SENSOR address to the adapter's list and
 * shows the REGISTERED_GAS_SENSOR and REGISTERED_GAS_SENSOR_BACKUP values with their forget
 * buttons, posting view updates with runOnUiThread. The adapter's checkboxes enable the register
 * button only while exactly one row is checked, and RegisterClickListener reads that row back
 * through the adapter field. The scan button empties the list and asks the machine to start
 * scanning.
 */
package app.ui.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.misarex.app.ui.activity.MainActivity;
import com.misarex.app.ui.uiviews.CardTitleView;
import com.misarex.app.ui.uiviews.UiMessages;

import app.callback2.Callback;
import app.device.state.DeviceStateValue;
import app.device3.PropertyValue;
import app.dialogs.ForgetGasSensorDialog;
import machine.data.MachineData;

import misarex.com.machremote.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GasSensorRegisterFragment extends MachFragment {
    /**
     * RegisterCallback also uses this tag, so log lines about registration share it with this
     * screen.
     */
    static String TAG = "GasSensorRegisterFragment";


    private Button scanButton;
    private Button registerButton;
    private TextView primaryRegisteredText;
    private Button forgetPrimaryButton;
    private TextView secondaryRegisteredText;
    private Button forgetSecondaryButton;
    private RelativeLayout calibratePrimaryContainer;
    private Button calibratePrimaryButton;
    private ImageView calibratePrimaryInfoIcon;

    private TextView detectedSensorsText;
    /**
     * Package-private so that RegisterClickListener can read the checked sensors and refresh the
     * list after registering.
     */
    GasSensorAdapter adapter;

    private RelativeLayout calibrateSecondaryContainer;
    private Button calibrateSecondaryButton;
    private ImageView calibrateSecondaryInfoIcon;
    /**
     * Set in onCreateView and used for runOnUiThread, toasts and dialogs; RegisterClickListener
     * also passes it to RegisterGasSensorDialog.
     */
    MainActivity activity;

    /**
     * Posted to the UI thread so it can be called from state callbacks as well as from click
     * handlers. It puts back the "no sensors detected" heading and empties the adapter, which then
     * notifies the list itself.
     */
    private void clearDetectedSensors() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                detectedSensorsText.setText(R.string.no_gas_sensors_detected_text);
                adapter.clearSensors();
            }
        });
    }

    /**
     * Touches the button directly without runOnUiThread. Its callers here, onPause and
     * RegisterClickListener.onClick, run on the UI thread.
     */
    final void disableRegisterButton() {
        registerButton.setAlpha(0.5f);
        registerButton.setEnabled(false);
    }

    /**
     * Writes an empty string to DETECTED_GAS_SENSOR, so a later state change carrying that key
     * takes the clear branch of onStateChanged instead of adding an old address. The result is
     * only logged.
     */
    private void forgetDetectedSensors() {
        machHandler.setValue("DETECTED_GAS_SENSOR", new PropertyValue(""), new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.d(TAG, "Detected gas sensors successfully forgotten.");
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "Error forgetting detected gas sensors!", e);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_gas_sensor_register, container, false);

        CardTitleView ctv = view.findViewById(R.id.register_gas_sensor_ctv);
        ctv.setIconVisibility(View.GONE);
        ctv.resetTitleMargin();
        activity = (MainActivity) getActivity();

        primaryRegisteredText = view.findViewById(R.id.valueGroupGasSensorRegistered);
        secondaryRegisteredText = view.findViewById(R.id.valueGroupGasBackupSensorRegistered);
        detectedSensorsText = view.findViewById(R.id.detected_gas_sensors_textview);
        detectedSensorsText.setText(R.string.no_gas_sensors_detected_text);
        scanButton = view.findViewById(R.id.gas_sensor_scan_button);
        registerButton = view.findViewById(R.id.gas_sensor_register_button);
        // The register button starts disabled at half alpha, the same look disableRegisterButton
        // gives. Only toggleSensor turns it back on.
        registerButton.setEnabled(false);
        registerButton.setAlpha(0.5f);
        forgetPrimaryButton = view.findViewById(R.id.forgetGasSensorButton);
        forgetSecondaryButton = view.findViewById(R.id.forgetGasBackupSensorButton);
        calibratePrimaryContainer = view.findViewById(R.id.calibratePrimarySensor);
        calibratePrimaryButton = view.findViewById(R.id.calibrate_primary_sensor_button);
        calibratePrimaryInfoIcon = view.findViewById(R.id.calibrate_primary_sensor_info_iv);
        calibrateSecondaryContainer = view.findViewById(R.id.calibrateSecondarySensor);
        calibrateSecondaryButton = view.findViewById(R.id.calibrate_secondary_sensor_button);
        calibrateSecondaryInfoIcon = view.findViewById(R.id.calibrate_secondary_sensor_info_iv);
        // Both forget buttons stay hidden until onStateChanged reports a non-empty address for
        // their slot.
        forgetPrimaryButton.setVisibility(View.GONE);
        forgetSecondaryButton.setVisibility(View.GONE);

        adapter = new GasSensorAdapter();
        ListView listView = view.findViewById(R.id.gas_sensor_register_fragment_listview);
        listView.setAdapter(adapter);

        // The remote detected value is reset first and then the local list is emptied, so the
        // screen opens with no detected sensors.
        forgetDetectedSensors();

        clearDetectedSensors();

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        disableRegisterButton();
        uncheckAllSensors();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Replays the whole current state with no error, so the registered texts and forget
        // buttons are filled in without waiting for a change. It is skipped while machHandler is
        // null.
        if (machHandler != null) {
            onStateChanged(null, machHandler.getState2());
        }
        // Listeners are set again on every resume, and each call replaces the previous listener on
        // the same button.
        setupClickListeners();
    }

    @Override
    public void onStateChanged(Throwable error, Map<String, PropertyValue> changes) {
        // Only keys present in the map are handled, so a map without any of the three keys changes
        // nothing. The map itself must not be null.
        if (changes.containsKey("DETECTED_GAS_SENSOR")) {
            String address = changes.get("DETECTED_GAS_SENSOR").asString();
            // An empty value means the machine has no detection, so the list is cleared. Any other
            // value is added unless the list already holds that address. For example, "" clears
            // the list, and the same address arriving twice yields one row.
            if (!"".equals(address)) {
                addSensorAddress(address);
            } else {
                clearDetectedSensors();
            }

        }

        if (changes.containsKey("REGISTERED_GAS_SENSOR")) {
            // Read into a local before posting, so the runnable uses the value from this change.
            String registeredSensor = changes.get("REGISTERED_GAS_SENSOR").asString();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A non-empty value such as an address is shown with its forget button. An
                    // empty value shows the "no registered gas sensor" text and hides the button.
                    if (!registeredSensor.isEmpty()) {
                        primaryRegisteredText.setText(registeredSensor);
                        forgetPrimaryButton.setVisibility(View.VISIBLE);
                    } else {
                        primaryRegisteredText.setText(R.string.no_registered_gas_sensor);
                        forgetPrimaryButton.setVisibility(View.GONE);
                    }
                }
            });
        }

        if (changes.containsKey("REGISTERED_GAS_SENSOR_BACKUP")) {
           String registeredBackupSensor = changes.get("REGISTERED_GAS_SENSOR_BACKUP").asString();
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (!registeredBackupSensor.isEmpty()) {
                        secondaryRegisteredText.setText(registeredBackupSensor);
                        forgetSecondaryButton.setVisibility(View.VISIBLE);
                    } else {
                        secondaryRegisteredText.setText(R.string.no_registered_gas_sensor);
                        forgetSecondaryButton.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Wires both forget buttons, the scan button and the register button. It needs the views found
     * in onCreateView, so it must run after that.
     */
    private void setupClickListeners() {
        forgetPrimaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The slot's text is reset only when the dialog reports that the sensor was
                // forgotten, so cancelling the dialog or a failed write leaves the screen
                // unchanged.
                ForgetGasSensorDialog.ForgetCallback callback = new ForgetGasSensorDialog.ForgetCallback() {
                    @Override
                    public void onForgotten() {
                        Log.d(TAG, "Primary gas sensor successfully forgotten.");
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                primaryRegisteredText.setText(R.string.no_registered_gas_sensor);
                                forgetPrimaryButton.setVisibility(View.GONE);
                            }
                        });
                    }
                };

                // The dialog receives the key of the slot to clear: REGISTERED_GAS_SENSOR here,
                // REGISTERED_GAS_SENSOR_BACKUP for the backup button.
                new ForgetGasSensorDialog(activity, machHandler, "REGISTERED_GAS_SENSOR", callback).show();
            }
        });

        forgetSecondaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ForgetGasSensorDialog.ForgetCallback callback = new ForgetGasSensorDialog.ForgetCallback() {
                    @Override
                    public void onForgotten() {
                        Log.d(TAG, "Secondary gas sensor successfully forgotten.");
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                secondaryRegisteredText.setText(R.string.no_registered_gas_sensor);
                                forgetSecondaryButton.setVisibility(View.GONE);
                            }
                        });

                    }
                };

                new ForgetGasSensorDialog(activity, machHandler, "REGISTERED_GAS_SENSOR_BACKUP", callback).show();
            }
        });

        scanButton.setOnClickListener(new View.OnClickListener() {
            private void showScanStartedToast() {
                UiMessages.showToast(activity, R.string.gas_sensor_scan_started_press_sync, Toast.LENGTH_LONG);
            }

            @Override
            public void onClick(View v) {
                // The local list is emptied before anything is sent. The two writes are chained:
                // GAS_SENSOR_SCAN_STATE is set to START only after DETECTED_GAS_SENSOR has been
                // reset to empty, so a failed reset means no scan is started.
                clearDetectedSensors();
                activity.runOnUiThread(this::showScanStartedToast);
                machHandler.setValue("DETECTED_GAS_SENSOR", new PropertyValue(""), new Callback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        Log.d(TAG, "Detected gas sensor successfully reset to empty string.");

                        machHandler.setValue("GAS_SENSOR_SCAN_STATE", new PropertyValue(DeviceStateValue.START.value), new Callback<Void>() {
                            @Override
                            public void onSuccess(Void result) {
                                Log.d(TAG, "Gas sensor scanner successfully started.");
                            }

                            @Override
                            public void onError(Throwable e) {
                                Log.e(TAG, "Error starting scanner for gas sensors!", e);
                            }
                        });
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "Error reseting value of detected gas sensor!", e);
                    }
                });
            }
        });
        // A new RegisterClickListener is created on each resume and holds this fragment to reach
        // the adapter, the activity and machHandler.
        registerButton.setOnClickListener(new RegisterClickListener(this));
    }



    /**
     * Machine configuration does not affect this screen.
     */
    @Override
    public void onConfigChanged(MachineData config) {

    }


    /**
     * One detected address plus its checkbox state. The checked flag is changed by toggleSensor,
     * uncheckAllSensors and RegisterClickListener, and getView reads it to draw the row.
     */
    class GasSensorItem {
        private String address;
        private boolean checked;
        private int position;

        private boolean isChecked() {
            return checked;
        }

        final void setChecked(boolean checked) {
            this.checked = checked;
        }

        private GasSensorItem(String address, boolean checked) {
            this.address = address;
            this.checked = checked;
        }

        private void setPosition(int position) {
            this.position = position;
        }

        public String getAddress() {
            return address;
        }
    }

    /**
     * The adapter is null if the view was never created. Only sensors that are currently checked
     * are visited, and the list is then redrawn so the checkboxes show the cleared state.
     */
    private void uncheckAllSensors() {
        GasSensorAdapter adapter = this.adapter;
        if (adapter != null) {
            Iterator iterator = adapter.getCheckedSensors().iterator();

            while (iterator.hasNext()) {
                GasSensorItem sensor = (GasSensorItem) iterator.next();
                sensor.setChecked(false);
            }

            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs on the UI thread because it touches the adapter and the heading text. The heading
     * switches to "sensors detected" even when addSensor skipped a duplicate.
     */
    private void addDetectedSensor(final GasSensorItem sensorItem) {
        adapter.addSensor(sensorItem);
        adapter.notifyDataSetChanged();
        detectedSensorsText.setText(R.string.gas_sensors_detected_text);
    }


    /**
     * Null and empty addresses are ignored. A new item always starts unchecked, so a fresh
     * detection never enables the register button by itself.
     */
    private void addSensorAddress(final String address) {
        if (address != null && !address.isEmpty()) {
            GasSensorItem sensor = new GasSensorItem(address, false);
            activity.runOnUiThread(() -> addDetectedSensor(sensor));
        }
    }

    /**
     * Backs the detected-sensor ListView. The sensors list is changed only on the UI thread,
     * through posted runnables or click handlers.
     */
    class GasSensorAdapter extends BaseAdapter {
      private List<GasSensorItem> sensors = new ArrayList<>();

        // Adds the sensor unless one with the same address is already listed
        private void addSensor(GasSensorItem newSensor) {
            // The add happens only when the iterator runs out without meeting an equal address. A
            // match ends the loop without adding. With [A, B], adding B stops at B and changes
            // nothing, while adding C reaches the end and appends it.
            Iterator iterator = sensors.iterator();

            GasSensorItem sensorItem;
            do {
                if (!iterator.hasNext()) {
                    sensors.add(newSensor);
                    adapter.notifyDataSetChanged();
                    return;
                }

                sensorItem = (GasSensorItem) iterator.next();
            } while (!sensorItem.getAddress().equals(newSensor.getAddress()));
        }

        /**
         * Returns a new list in display order, so callers can iterate it without affecting the
         * adapter's own list.
         */
        final List<GasSensorItem> getCheckedSensors() {
            List<GasSensorItem> checkedSensors = new ArrayList();
            Iterator iterator = getSensors().iterator();

            while (iterator.hasNext()) {
                GasSensorItem sensorItem = (GasSensorItem) iterator.next();
                if (sensorItem.isChecked()) {
                    checkedSensors.add(sensorItem);
                }
            }

            return checkedSensors;
        }

        private List<GasSensorItem> getSensors() {
            return this.sensors;
        }

        /**
         * True only when exactly one item is checked. Zero or two or more checked items give
         * false.
         */
        private boolean isSingleChecked(List<GasSensorItem> sensors) {
            int numberChecked = 0;
            Iterator iterator = sensors.iterator();

            while (iterator.hasNext()) {
                GasSensorItem sensorItem = (GasSensorItem) iterator.next();
                if (sensorItem.isChecked()) {
                    ++numberChecked;
                }
            }

            return numberChecked == 1;
        }

        /**
         * Flips the item at this position and then recounts across all items. For example, with A
         * checked, tapping B leaves two checked and disables the button, and tapping A again
         * leaves only B checked and enables it.
         */
        private void toggleSensor(int position, View v) {
            boolean isChecked = !this.sensors.get(position).isChecked();
            this.sensors.get(position).setChecked(isChecked);
            boolean enableRegisterButton = this.isSingleChecked(this.sensors);
            if (enableRegisterButton) {
                registerButton.setEnabled(true);
                registerButton.setAlpha(1.0F);
            } else {
                registerButton.setEnabled(false);
                registerButton.setAlpha(0.5F);
            }

        }

        private void clearSensors() {
            sensors.clear();
            adapter.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return sensors.size();
        }

        @Override
        public Object getItem(int position) {
            return sensors.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable across clear and add.
            return position;
        }

        boolean isChecked(int position) {
            return sensors.get(position).checked;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh holder is built on each call, but for a recycled row it is replaced by the
            // one stored in that row's tag.
            ViewHolder holder = new ViewHolder();
            View rowView;
            if (convertView == null) {
                // Inflated with no parent, so the row layout's own layout params from its root are
                // not applied against the list.
                rowView = getLayoutInflater().inflate(R.layout.detected_gas_sensor_row, null);
                holder.addressText = rowView.findViewById(R.id.detected_gas_sensor_address);
                holder.checkBox = (CheckBox) rowView.findViewById(R.id.detected_gas_sensor_checkbox);
                rowView.setTag(holder);
            } else {
                rowView = convertView;
                holder = (ViewHolder) convertView.getTag();
            }
            GasSensorItem sensor = (GasSensorItem) sensors.get(position);
            sensor.setPosition(position);
            holder.checkBox.setChecked(sensor.isChecked());
            holder.addressText.setText(sensor.getAddress());
            holder.checkBox.setTag(position);

            // The listener is set on every bind because a recycled row view would otherwise toggle
            // the position it last showed.
            holder.checkBox.setOnClickListener(v -> this.toggleSensor(position, v));
            holder.checkBox.setChecked(this.isChecked(position));
            return rowView;
        }

    }

    /**
     * Caches a row's checkbox and address text, stored as the row view's tag, so recycled rows
     * skip findViewById.
     */
    private static class ViewHolder {
        CheckBox checkBox;
        TextView addressText;

        private ViewHolder() {
        }
    }
}
