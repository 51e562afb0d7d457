/*
 * Lists detected sensors as checkable rows and manages nine slot labels, each with a clear button,
 * plus one assign button. addSensor adds sensors, skipping duplicate addresses. Checking rows
 * through toggleSensor enables the assign button only while exactly one row is selected.
 * onAssignClick opens RegisterTempSensorDialog for that address, and SensorAssignListener then
 * updates the matching slot label on the UI thread and writes the address into the shared config
 * JSONObject. A slot button opens ForgetTempSensorDialog, and confirming it resets the label and
 * removes the slot's address from config. Writes to config and the swap of the config reference
 * synchronize on the static LOCK.
 */
package devices;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.misarex.app.ui.activity.MainActivity;

import app.chassis.dialog.ForgetTempSensorDialog;
import app.chassis.dialog.RegisterTempSensorDialog;

import java.util.ArrayList;
import java.util.List;

import app.config.ValueConfigs;

import org.json.JSONException;
import org.json.JSONObject;

import sensors.DetectedSensor;
import misarex.com.machremote.R;

public class DetectedSensorAdapter extends BaseAdapter {

    /**
     * Enabled at full opacity only while exactly one row is checked, and dimmed to 0.5 otherwise;
     * addSensor shows it and clearSensors hides it.
     */
    private final Button assignButton;
    private final Button livingButton;
    private final Button bedButton;
    private final Button outdoorButton;
    /**
     * The nine slot buttons each open the forget dialog for their slot; updateSlot shows a button
     * only while its slot holds a non-empty address.
     */
    private final Button wasteButton;
    private final Button room1Button;
    private final Button room2Button;
    private final Button room3Button;
    private final Button room4Button;
    private final Button room5Button;

    /**
     * Shown and hidden together with assignButton by addSensor and clearSensors.
     */
    private final TextView listHeader;
    /**
     * Each slot text shows either the assigned sensor address or that slot's placeholder string
     * resource.
     */
    private final TextView livingText;
    private final TextView bedText;
    private final TextView outdoorText;
    private final TextView wasteText;
    private final TextView room1Text;
    private final TextView room2Text;
    private final TextView room3Text;
    private final TextView room4Text;
    private final TextView room5Text;

    /**
     * Backing rows of the list; positions in this list are the indices used by getView,
     * toggleSensor and getItemId, and addSensor keeps addresses unique.
     */
    private final List<DetectedSensor> sensors = new ArrayList<>();

    private final MainActivity activity;

    /**
     * Holds per-slot keys built as "address_" or "contains_" plus the ValueId's string form;
     * setConfig can replace the whole object.
     */
    JSONObject config = new JSONObject();
    /**
     * Static, so one monitor is shared by every adapter instance; it guards the config writes and
     * setConfig's reference swap.
     */
    final static Object LOCK = new Object();

    public DetectedSensorAdapter(MainActivity activity,
                                 Button assignButton,
                                 Button livingButton,
                                 Button bedButton,
                                 Button outdoorButton,
                                 Button wasteButton,
                                 Button room1Button,
                                 Button room2Button,
                                 Button room3Button,
                                 Button room4Button,
                                 Button room5Button,
                                 TextView listHeader,
                                 TextView livingText,
                                 TextView bedText,
                                 TextView outdoorText,
                                 TextView wasteText,
                                 TextView room1Text,
                                 TextView room2Text,
                                 TextView room3Text,
                                 TextView room4Text,
                                 TextView room5Text) {
        this.activity = activity;

        this.assignButton = assignButton;
        this.livingButton = livingButton;
        this.bedButton = bedButton;
        this.outdoorButton = outdoorButton;
        this.wasteButton = wasteButton;
        this.room1Button = room1Button;
        this.room2Button = room2Button;
        this.room3Button = room3Button;
        this.room4Button = room4Button;
        this.room5Button = room5Button;

        this.listHeader = listHeader;
        this.livingText = livingText;
        this.bedText = bedText;
        this.outdoorText = outdoorText;
        this.wasteText = wasteText;
        this.room1Text = room1Text;
        this.room2Text = room2Text;
        this.room3Text = room3Text;
        this.room4Text = room4Text;
        this.room5Text = room5Text;

        // Calls setOnClickListener on every button field, so all ten buttons passed in must be
        // non-null.
        setClickListeners();
    }

    /**
     * Returns true only for a count of exactly one; for example, zero or two checked sensors both
     * give false.
     */
    private boolean isSingleSelected(List<DetectedSensor> sensors) {
        int count = 0;
        for (DetectedSensor sensor : sensors) {
            if (sensor.isSelected())
                count++;
        }
        return count == 1;
    }

    /**
     * Listener for the RegisterTempSensorDialog.
     * Assigns the sensor address to the selected slot and stores it in the config.
     */
    private class SensorAssignListener implements RegisterTempSensorDialog.SensorSelectListener {
        /**
         * Captured when the dialog opens, because onAssignClick deselects the row right after
         * showing the dialog.
         */
        final String address;
        final DetectedSensorAdapter adapter;

        SensorAssignListener(DetectedSensorAdapter adapter, String address) {
            this.adapter = adapter;
            this.address = address;
        }

        /**
         * Posts the label update first, then records the address and drops any "contains_" flag,
         * which undoes what clearSlotUi writes for the same slot.
         */
        @Override
        public void onSensorSelected(ValueConfigs.ValueId id) {
            adapter.assignSlot(id, address);
            synchronized (LOCK) {
                try {
                    JSONObject config = adapter.config;
                    config.put("address_" + id.toString(), address);
                    if (config.has("contains_" + id)) {
                        config.remove("contains_" + id);
                    }
                } catch (JSONException e) {
                    // A JSON failure is only logged, and the label update already posted by
                    // assignSlot still happens, so the label and config can then disagree.
                    Log.e("DetectedTempSensorAdptr", "Error removing or adding property to JSONObject deviceConfig");
                }
            }
        }
    }

    /**
     * The row click changes only the model, so the checkbox is set afterwards from the sensor's
     * new selection to keep the visible box in step.
     */
    private void onRowClicked(final int index, SensorRowHolder view, DetectedSensor sensor, View v) {
        toggleSensor(index);
        view.checkBox.setChecked(sensor.isSelected());
    }

    /**
     * A tap on the CheckBox already flips its own checked state, so only the model is toggled
     * here.
     */
    private void onCheckboxClicked(int index, View v) {
        toggleSensor(index);
    }


    /**
     * id is a string resource id, so setText(int) shows the slot's placeholder; config gets
     * contains set to false and the slot's address key removed.
     */
    private void clearSlotUi(TextView textView, int id, Button button,ValueConfigs.ValueId enumId) {
        textView.setText(id);
        button.setVisibility(View.GONE);
        synchronized (LOCK) {
            try {
                config.put("contains_"+enumId.toString(),false);
                if(config.has("address_"+enumId)) {
                    config.remove("address_" + enumId);
                }
            } catch (JSONException e) {
                Log.e("DetectedTempSensorAdptr", "Error removing or adding property to JSONObject deviceConfig");
            }
        }
    }

    /**
     * Wraps clearSlotUi in runOnUiThread so its view changes run on the UI thread.
     */
    private void postClearSlotUi(TextView textView, int id, Button button,ValueConfigs.ValueId enumId) {
        activity.runOnUiThread(() -> {
            clearSlotUi(textView, id, button, enumId);
        });
    }

    /**
     * Each slot handler passes the same four things: the slot's ValueId, its label, its button and
     * its placeholder resource.
     */
    private void onRoom3Click(View v) {
        showClearSlotDialog(ValueConfigs.ValueId.ROOM_3_MEASURED_TEMPERATURE, room3Text, room3Button,R.string.no_registered_one_wire_room_3_sensor);
    }

    private void onRoom4Click(View v) {
        showClearSlotDialog(ValueConfigs.ValueId.ROOM_4_MEASURED_TEMPERATURE, room4Text, room4Button,R.string.no_registered_one_wire_room_4_sensor);
    }


    private void onRoom5Click(View v) {
        showClearSlotDialog(ValueConfigs.ValueId.ROOM_5_MEASURED_TEMPERATURE, room5Text, room5Button,R.string.no_registered_one_wire_room_5_sensor);
    }

    /**
     * Acts only when exactly one sensor is checked; the row is deselected and assign disabled
     * right after the dialog is shown, so nothing stays selected even if the dialog is dismissed
     * without choosing.
     */
    private void onAssignClick(View v) {
        List<DetectedSensor> sensors = getCheckedSensors();
        if (sensors.size() == 1) {
            DetectedSensor sensor = sensors.get(0);
            String address = sensor.getAddress();
            SensorAssignListener sensorAssignListener = new SensorAssignListener(this, address);
            RegisterTempSensorDialog dialog = new RegisterTempSensorDialog(activity, sensorAssignListener);
            dialog.show();
            sensor.setSelected(false);
            notifyDataSetChanged();
            setAssignEnabled(false);
        }
    }

    private void onLivingClick(View v) {
        showClearSlotDialog(ValueConfigs.ValueId.LIVING_MEASURED_TEMPERATURE, livingText, livingButton,R.string.no_registered_one_wire_living_temp_sensor);
    }

    private void onBedClick(View v) {
        showClearSlotDialog(ValueConfigs.ValueId.ACTUAL_TEMPERATURE_BED_SENSOR, bedText, bedButton,R.string.no_registered_one_wire_bed_temp_sensor);
    }

    private void onOutdoorClick(View v) {
        showClearSlotDialog(ValueConfigs.ValueId.OUTSIDE_MEASURED_TEMPERATURE, outdoorText, outdoorButton,R.string.no_registered_one_wire_outdoor_temp_sensor);
    }

    private void onWasteClick(View v) {
        showClearSlotDialog(ValueConfigs.ValueId.WASTE_WATER_TEMPERATURE, wasteText, wasteButton,R.string.no_registered_one_wire_waste_temp_sensor);
    }

    private void onRoom1Click(View v) {
        showClearSlotDialog(ValueConfigs.ValueId.ROOM_1_MEASURED_TEMPERATURE, room1Text, room1Button,R.string.no_registered_one_wire_room_1_sensor);
    }

    private void onRoom2Click(View v) {
        showClearSlotDialog(ValueConfigs.ValueId.ROOM_2_MEASURED_TEMPERATURE, room2Text, room2Button,R.string.no_registered_one_wire_room_2_sensor);
    }

    /**
     * Updates the label and button of the slot matching the assigned value id.
     *
     * @param assignedValueId slot the sensor was assigned to
     * @param address         address of the assigned sensor
     */
    private void refreshSlotLabels(ValueConfigs.ValueId assignedValueId, String address) {
        // updateSlot ignores every slot whose id differs from assignedValueId, so of these nine
        // calls only the matching slot changes.
        updateSlot(assignedValueId, address, ValueConfigs.ValueId.LIVING_MEASURED_TEMPERATURE, livingText, livingButton,activity.getString(R.string.no_registered_one_wire_living_temp_sensor));
        updateSlot(assignedValueId, address, ValueConfigs.ValueId.ACTUAL_TEMPERATURE_BED_SENSOR, bedText, bedButton,activity.getString(R.string.no_registered_one_wire_bed_temp_sensor));
        updateSlot(assignedValueId, address, ValueConfigs.ValueId.OUTSIDE_MEASURED_TEMPERATURE, outdoorText, outdoorButton,activity.getString(R.string.no_registered_one_wire_outdoor_temp_sensor));
        updateSlot(assignedValueId, address, ValueConfigs.ValueId.WASTE_WATER_TEMPERATURE, wasteText, wasteButton,activity.getString(R.string.no_registered_one_wire_waste_temp_sensor));
        updateSlot(assignedValueId, address, ValueConfigs.ValueId.ROOM_1_MEASURED_TEMPERATURE, room1Text, room1Button,activity.getString(R.string.no_registered_one_wire_room_1_sensor));
        updateSlot(assignedValueId, address, ValueConfigs.ValueId.ROOM_2_MEASURED_TEMPERATURE, room2Text, room2Button,activity.getString(R.string.no_registered_one_wire_room_2_sensor));
        updateSlot(assignedValueId, address, ValueConfigs.ValueId.ROOM_3_MEASURED_TEMPERATURE, room3Text, room3Button,activity.getString(R.string.no_registered_one_wire_room_3_sensor));
        updateSlot(assignedValueId, address, ValueConfigs.ValueId.ROOM_4_MEASURED_TEMPERATURE, room4Text, room4Button,activity.getString(R.string.no_registered_one_wire_room_4_sensor));
        updateSlot(assignedValueId, address, ValueConfigs.ValueId.ROOM_5_MEASURED_TEMPERATURE, room5Text, room5Button,activity.getString(R.string.no_registered_one_wire_room_5_sensor));
    }

    /**
     * The slot is cleared only when the dialog invokes its callback; merely showing the dialog
     * changes nothing.
     */
    private void showClearSlotDialog(ValueConfigs.ValueId enumId, TextView textView, Button button, int strId) {
        ForgetTempSensorDialog dialog= new ForgetTempSensorDialog(activity, () -> {
            postClearSlotUi(textView, strId, button,enumId);
        });
        dialog.show();
    }

    /**
     * Each lambda forwards to the slot's handler, and each handler names that slot's ValueId,
     * label and placeholder.
     */
    private void setClickListeners() {
        assignButton.setOnClickListener(v -> onAssignClick(v));
        livingButton.setOnClickListener(v -> onLivingClick(v));
        bedButton.setOnClickListener(v -> onBedClick(v));
        outdoorButton.setOnClickListener(v -> onOutdoorClick(v));
        wasteButton.setOnClickListener(v -> onWasteClick(v));
        room1Button.setOnClickListener(v -> onRoom1Click(v));
        room2Button.setOnClickListener(v -> onRoom2Click(v));
        room3Button.setOnClickListener(v -> onRoom3Click(v));
        room4Button.setOnClickListener(v -> onRoom4Click(v));
        room5Button.setOnClickListener(v -> onRoom5Click(v));
    }

    /**
     * Posted through runOnUiThread; the values used, 1.0 when enabled and 0.5 when disabled, match
     * what toggleSensor sets directly.
     */
    private void setAssignEnabled(final boolean enabled) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                float alpha = enabled ? 1.0F : 0.5F;
                assignButton.setEnabled(enabled);
                assignButton.setAlpha(alpha);
            }
        });
    }

    /**
     * Builds a new list on every call, in backing-list order, holding only the sensors whose
     * selected flag is set.
     */
    private List<DetectedSensor> getCheckedSensors() {
        List<DetectedSensor> checked = new ArrayList<>();
        for (DetectedSensor sensor : getSensors()) {
            if (sensor.isSelected())
                checked.add(sensor);
        }
        return checked;
    }

    private List<DetectedSensor> getSensors() {
        return sensors;
    }

    /**
     * For the matching slot, a null or empty address restores the placeholder and hides the
     * button; for example, an address of "" for the bed slot gives the bed placeholder with the
     * button GONE.
     */
    private void updateSlot(ValueConfigs.ValueId assignedValueId, String address, ValueConfigs.ValueId slotId, TextView textView, Button button, String defaultText) {
        if (assignedValueId.equals(slotId)) {
            if (address == null || address.equals("")) {
                textView.setText(defaultText);
                button.setVisibility(View.GONE);
            } else {
                textView.setText(address);
                button.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Flips the selection and then recounts over the whole list; for example, checking a second
     * row while one is already checked gives two selected, so assign is disabled.
     */
    private void toggleSensor(int index) {
        DetectedSensor sensor = sensors.get(index);
        boolean state = !sensor.isSelected();
        sensors.get(index).setSelected(state);
        if (isSingleSelected(sensors)) {
            assignButton.setEnabled(true);
            assignButton.setAlpha(1.0F);
        } else {
            assignButton.setEnabled(false);
            assignButton.setAlpha(0.5F);
        }
    }

    /**
     * Only the reference is swapped under LOCK; later writes by SensorAssignListener and
     * clearSlotUi go into the new object.
     */
    public void setConfig(JSONObject config) {
        synchronized (LOCK) {
            this.config = config;
        }
    }

    /**
     * Called by SensorAssignListener; the label work is posted to the UI thread because it touches
     * views.
     */
    public void assignSlot(ValueConfigs.ValueId assignedValueId, String address) {
        activity.runOnUiThread(() -> {
            refreshSlotLabels(assignedValueId, address);
        });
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
        // The row position doubles as the item id.
        return position;
    }

    @Override
    public View getView(final int index, View view, ViewGroup parent) {
        // A fresh view is inflated with a new holder stored as its tag, while a recycled view
        // brings back its own holder from getTag.
        SensorRowHolder row = new SensorRowHolder();
        if (view == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            view = inflater.inflate(R.layout.detected_sensor_row, null);
            row.addressText = view.findViewById(R.id.detected_sensor_address);
            row.checkBox = view.findViewById(R.id.detected_sensor_checkbox);
            view.setTag(row);
        } else {
            row = (SensorRowHolder) view.getTag();
        }

        DetectedSensor sensor = sensors.get(index);
        // Records the sensor's current position on every bind.
        sensor.setIndex(index);
        row.checkBox.setChecked(sensor.isSelected());
        row.addressText.setText(sensor.getAddress());
        row.checkBox.setTag(index);

        SensorRowHolder finalRow = row;
        // Listeners are rebound on every call so that a recycled row acts on its current index;
        // finalRow exists because row is reassigned and a lambda needs an effectively final
        // variable.
        view.setOnClickListener(v -> onRowClicked(index, finalRow, sensor, v));
        row.checkBox.setOnClickListener(v -> onCheckboxClicked(index, v));

        return view;
    }

    /**
     * Adds a sensor to the list of sensors.
     * If the sensor already exists in the list, then nothing happens.
     */
    public void addSensor(DetectedSensor sensor) {
        // A sensor whose address equals that of one already listed is dropped, without any redraw.
        for (DetectedSensor s : sensors) {
            if (s.getAddress().equals(sensor.getAddress())) {
                return;
            }
        }
        sensors.add(sensor);
        assignButton.setVisibility(View.VISIBLE);
        listHeader.setVisibility(View.VISIBLE);
        notifyDataSetChanged();
    }

    /**
     * Empties only the list and hides its controls; config and the slot labels are left unchanged.
     */
    public void clearSensors() {
        sensors.clear();
        assignButton.setVisibility(View.GONE);
        listHeader.setVisibility(View.GONE);
        notifyDataSetChanged();
    }

    /**
     * Caches the row's child views so a recycled row skips findViewById.
     */
    private static class SensorRowHolder {
        CheckBox checkBox;
        TextView addressText;
    }

    /**
     * Returns the same object the adapter writes into, read without taking LOCK.
     */
    public JSONObject getConfig() {
        return config;
    }
}
