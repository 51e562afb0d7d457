/*
 * Lets the user choose which temperature reading a sensor should be registered as, from nine fixed
 * buttons. onCreate loads the layout, styles the prompt text and wires each button to its own
 * handler. Each handler passes one fixed ValueId to the SensorSelectListener and then dismisses
 * the dialog. Back press and outside touches are turned off, so the only other way out is
 * dismissing the dialog from code. The dialog keeps no selection state of its own.
 */
package app.chassis.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import app.config.ValueConfigs.ValueId;

import misarex.com.machremote.R;

/**
 * Each button maps to exactly one ValueId, and the nine handlers differ only in which constant
 * they pass.
 */
public class RegisterTempSensorDialog extends Dialog {

    /**
     * Used as the context for the text appearance set on the prompt.
     */
    private final Activity activity;

    /**
     * Receives the chosen ValueId once per click and is never replaced.
     */
    private final SensorSelectListener listener;

    public RegisterTempSensorDialog(Activity activity, SensorSelectListener listener) {
        super(activity);
        this.activity = activity;
        // Listener to send the registered value out of this dialog
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_temp_sensor_dialog);
        // With the next line this stops back press and outside touches from closing the dialog, so
        // a ValueId is sent only through the listener.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        if (window != null) {
            // A transparent window background leaves only the layout's own drawing visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        TextView tv = (TextView) findViewById(R.id.register_temp_sensor_tv);
        // Styles the prompt text with the semiBoldText style resolved against the activity.
        tv.setTextAppearance(activity, R.style.semiBoldText);
        // Must follow setContentView, since bindButtons finds its buttons in that layout.
        bindButtons();
    }

    /**
     * Any button id missing from the layout would make findViewById return null and the
     * setOnClickListener call below it throw.
     */
    private void bindButtons() {
        Button livingBtn = (Button) findViewById(R.id.register_living_sensor);
        // Set click listener for buttons
        livingBtn.setOnClickListener(this::onLivingSensorClicked);

        Button bedBtn = (Button) findViewById(R.id.register_bed_sensor);
        bedBtn.setOnClickListener(this::onBedSensorClicked);

        Button outdoorBtn = (Button) findViewById(R.id.register_outdoor_sensor);
        outdoorBtn.setOnClickListener(this::onOutdoorSensorClicked);

        Button wasteWaterBtn = (Button) findViewById(R.id.register_waste_water_sensor);
        wasteWaterBtn.setOnClickListener(this::onWasteWaterSensorClicked);
        Button room1Btn = (Button) findViewById(R.id.room_1_button);
        room1Btn.setOnClickListener(this::onRoom1Clicked);

        Button room2Btn = (Button) findViewById(R.id.room_2_button);
        room2Btn.setOnClickListener(this::onRoom2Clicked);

        Button room3Btn = (Button) findViewById(R.id.room_3_button);
        room3Btn.setOnClickListener(this::onRoom3Clicked);

        Button room4Btn = (Button) findViewById(R.id.room_4_button);
        room4Btn.setOnClickListener(this::onRoom4Clicked);

        Button room5Btn = (Button) findViewById(R.id.room_5_button);
        room5Btn.setOnClickListener(this::onRoom5Clicked);
    }

    /**
     * The listener is called before dismiss, so it runs while the dialog is still showing; every
     * handler below keeps this order.
     */
    private void onLivingSensorClicked(View view) {
        this.listener.onSensorSelected(ValueId.LIVING_MEASURED_TEMPERATURE);
        this.dismiss();
    }

    private void onBedSensorClicked(View view) {
        this.listener.onSensorSelected(ValueId.ACTUAL_TEMPERATURE_BED_SENSOR);
        this.dismiss();
    }

    private void onOutdoorSensorClicked(View view) {
        this.listener.onSensorSelected(ValueId.OUTSIDE_MEASURED_TEMPERATURE);
        this.dismiss();
    }

    private void onWasteWaterSensorClicked(View view) {
        this.listener.onSensorSelected(ValueId.WASTE_WATER_TEMPERATURE);
        this.dismiss();
    }

    /**
     * The five room buttons map in order to ROOM_1 through ROOM_5 measured temperature; pressing
     * room 3, for example, sends ROOM_3_MEASURED_TEMPERATURE.
     */
    private void onRoom1Clicked(View view) {
        this.listener.onSensorSelected(ValueId.ROOM_1_MEASURED_TEMPERATURE);
        this.dismiss();
    }

    private void onRoom2Clicked(View view) {
        this.listener.onSensorSelected(ValueId.ROOM_2_MEASURED_TEMPERATURE);
        this.dismiss();
    }

    private void onRoom3Clicked(View view) {
        this.listener.onSensorSelected(ValueId.ROOM_3_MEASURED_TEMPERATURE);
        this.dismiss();
    }

    private void onRoom4Clicked(View view) {
        this.listener.onSensorSelected(ValueId.ROOM_4_MEASURED_TEMPERATURE);
        this.dismiss();
    }

    private void onRoom5Clicked(View view) {
        this.listener.onSensorSelected(ValueId.ROOM_5_MEASURED_TEMPERATURE);
        this.dismiss();
    }


    /**
     * Gets exactly one call per button press, with the ValueId tied to that button.
     */
    public interface SensorSelectListener {
        void onSensorSelected(ValueId valueId);
    }


}
