/*
 * Builds the inflatable roof screen from ValueGroup rows, one for each roof key that the machine
 * configuration reports, and keeps them supplied with state. onConfigChanged creates the rows in a
 * fixed order and stores them in rows. onStateChanged passes each change to the top-bar presenter
 * and then to every row, while onPause and onResume pause and resume the rows, with onResume also
 * replaying the current state. The emergency stop row adds a tap target that writes stop to
 * ROOF_EMERGENCY_STOP on touch-down and dims its icon until EmergencyStopCallback restores it.
 */
package app.ui.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.misarex.app.MachApp;
import com.misarex.app.ui.activity.MainActivity;
import com.misarex.app.ui.uiviews.CardTitleView;
import com.misarex.app.ui.uiviews.UpperBarIconsPresenter;
import com.misarex.app.ui.uiviews.valuerows.ValueGroup;

import codec.RetryPolicy;
import analytics.AppConstants;
import app.device3.Motorhome;
import app.device3.PropertyValue;
import machine.data.MachineData;

import misarex.com.machremote.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InflatableRoofFragment extends MachFragment {

    /**
     * Package-private so EmergencyStopRow and EmergencyStopCallback can reach the progress
     * indicator and runOnUiThread.
     */
    MainActivity activity;
    private LinearLayout rowsContainer;
    private UpperBarIconsPresenter valueController;
    /**
     * Filled by onConfigChanged and emptied in onDestroyView. It is the list handed to pauseCards,
     * resumeCards and dispatchDataUpdate.
     */
    private final List<ValueGroup> rows = new ArrayList();
    /**
     * Stays false unless the application reports BASIC. Its negation is passed only to the
     * roof-control row; every other row gets false.
     */
    private boolean basicAccount = false;

    /**
     * Each row gets its own inflated value-group view under rowsContainer, which must already be
     * set by onCreateView.
     */
    private View createRow() {
        return ValueGroup.inflateValueGroup(getLayoutInflater(), rowsContainer);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d("OtherDevicesFragment", "onCreateView");
        View content = inflater.inflate(R.layout.fragment_inflatable_roof, container, false);
        rowsContainer = content.findViewById(R.id.fragment_informations_linear_layout);
        CardTitleView titleView = content.findViewById(R.id.fragment_info_ctv);
        titleView.setIconVisibility(View.GONE);
        titleView.resetTitleMargin();

        activity = (MainActivity) getActivity();

        if(activity != null) {
            MachApp app = (MachApp) activity.getApplication();
            app.sendScreenEvent(AppConstants.Screen.SCREEN_INFORMATION.name());
            // The access level is read from the application's hardware type and decides
            // basicAccount before any rows are built.
            if (app.getHardwareType() == RetryPolicy.AccessLevel.BASIC) {
                basicAccount = true;
            }
        }

        // The presenter receives every state and config change before the rows do.
        valueController = new UpperBarIconsPresenter((MachApp) getActivity().getApplication(), content);

        return content;
    }


    @Override
    public void onPause() {
        super.onPause();
        Log.d("OtherDevicesFragment", "onPause");
        pauseCards(rows);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The stored rows hold views from the destroyed layout, so they are dropped here and a new
        // layout starts with an empty list.
        rows.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("OtherDevicesFragment", "onResume");
        // Rows are resumed first, and then the full current state is pushed through onStateChanged
        // with no error so they show values immediately.
        resumeCards(rows);
        if (machHandler != null) {
            onStateChanged(null, machHandler.getState2());
        }
    }

    @Override
    public void onStateChanged(Throwable e, Map<String, PropertyValue> newValues) {
        // The base class, then the top-bar presenter, then every row receive the same map and
        // error.
        super.onStateChanged(e, newValues);
        valueController.onStateChanged(e, newValues);
        dispatchDataUpdate(e, newValues, rows);
    }

    @Override
    public void onConfigChanged(MachineData config) {

        // The presenter gets every configuration, even once the rows already exist.
        valueController.onConfigChanged(config);
        // configApplied comes from MachFragment. Rows are built only while it is false.
        if(!configApplied) {

            // Each row is created only when its key is in the configuration, and rows are appended
            // in this order: control, emergency stop, refill, state, then details.
            if (config.hasValue("ROOF_STATE_VALUE")) {
                ValueGroup roofControl = new ValueGroup(this.createRow(), this.getString(R.string.roof_status), "ROOF_STATE_VALUE", !basicAccount);
                roofControl.setImageDrawable(R.attr.icon_inflatable_roof_control);
                roofControl.setMotorhome(machHandler);
                roofControl.onConfigChanged(config);
                roofControl.applySemiBold();
                rows.add(roofControl);
            }

            if (config.hasValue("ROOF_EMERGENCY_STOP")) {
                ValueGroup emergencyStop = new InflatableRoofFragment.EmergencyStopRow(this.createRow(), this.getString(R.string.emergency_stop), machHandler);
                // The emergency stop row shows an empty right-hand text; its action is the button,
                // not a value.
                emergencyStop.setRightText("");
                emergencyStop.setImageDrawable(R.attr.icon_inflatable_roof);
                emergencyStop.setMotorhome(machHandler);
                emergencyStop.onConfigChanged(config);
                emergencyStop.applySemiBold();
                rows.add(emergencyStop);
            }

            if (config.hasValue("ROOF_STATE_REFILL_VALUE")) {
                ValueGroup refill = new ValueGroup(this.createRow(), this.getString(R.string.refill), "ROOF_STATE_REFILL_VALUE", false);
                refill.setImageDrawable(R.attr.icon_inflatable_roof_status);
                refill.setMotorhome(machHandler);
                refill.onConfigChanged(config);
                refill.applySemiBold();
                rows.add(refill);
            }

            // The pressure and temperature checks sit inside this branch, so without
            // ROOF_STATE_INFO_VALUE none of those rows appear even if their keys exist.
            if (config.hasValue("ROOF_STATE_INFO_VALUE")) {
                ValueGroup state = new ValueGroup(this.createRow(), this.getString(R.string.roof_status), "ROOF_STATE_INFO_VALUE", false);
                state.setImageDrawable(null);
                state.resetMainRow();
                state.setMotorhome(machHandler);
                state.resetMarginBottom();
                state.onConfigChanged(config);
                state.applySemiBold();
                rows.add(state);

                // Detail rows use smaller text and no separator, and they skip applySemiBold().
                if (config.hasValue("ROOF_MEASURED_PRESSURE_1")) {
                    ValueGroup setpoint_pressure_1 = new ValueGroup(this.createRow(), this.getString(R.string.pressure_1), "ROOF_MEASURED_PRESSURE_1", false);
                    setpoint_pressure_1.resetMainRow();
                    setpoint_pressure_1.setImageDrawable(null);
                    // Pressure values are formatted with the millibar string resource, and the
                    // temperature row below uses the celsius one.
                    setpoint_pressure_1.setResourceFormatter(R.string.formatter_millibar);
                    setpoint_pressure_1.setSeparator(false);
                    setpoint_pressure_1.resetMarginBottom();
                    setpoint_pressure_1.setTextSize(14f);
                    setpoint_pressure_1.setMotorhome(machHandler);
                    setpoint_pressure_1.onConfigChanged(config);
                    rows.add(setpoint_pressure_1);
                }

                if (config.hasValue("ROOF_MEASURED_PRESSURE_2")) {
                    ValueGroup measured_pressure_2 = new ValueGroup(this.createRow(), this.getString(R.string.pressure_2), "ROOF_MEASURED_PRESSURE_2", false);
                    measured_pressure_2.resetMainRow();
                    measured_pressure_2.setImageDrawable(null);
                    measured_pressure_2.setResourceFormatter(R.string.formatter_millibar);
                    measured_pressure_2.setSeparator(false);
                    measured_pressure_2.resetMarginBottom();
                    measured_pressure_2.setTextSize(14f);
                    measured_pressure_2.setMotorhome(machHandler);
                    measured_pressure_2.onConfigChanged(config);
                    rows.add(measured_pressure_2);
                }

                if (config.hasValue("ROOF_MEASURED_TEMPERATURE")) {
                    ValueGroup temperature_sensor = new ValueGroup(this.createRow(), this.getString(R.string.temperature), "ROOF_MEASURED_TEMPERATURE", false);
                    temperature_sensor.resetMainRow();
                    temperature_sensor.setImageDrawable(null);
                    temperature_sensor.setSeparator(false);
                    temperature_sensor.resetMarginBottom();
                    temperature_sensor.setResourceFormatter(R.string.formatter_celsius_float);
                    temperature_sensor.setTextSize(14f);
                    temperature_sensor.setMotorhome(machHandler);
                    temperature_sensor.onConfigChanged(config);
                    rows.add(temperature_sensor);
                }

            }
        }

    }

    /**
     * A value-group row for ROOF_EMERGENCY_STOP that also shows a button. Pressing the button
     * sends the stop command, and EmergencyStopCallback undoes the dimming when the write ends.
     */
    @SuppressLint({"ClickableViewAccessibility", "UseCompatLoadingForDrawables"})
    class EmergencyStopRow extends ValueGroup {
        private final RelativeLayout buttonLayout;
        final ImageView buttonIcon;
        final InflatableRoofFragment fragment;

        EmergencyStopRow(View parent, String title, Motorhome machHandler) {
            super(parent, title, "ROOF_EMERGENCY_STOP", false);
            // Exposed so EmergencyStopCallback can reach the fragment's activity.
            fragment = InflatableRoofFragment.this;
            buttonLayout = parent.findViewById(R.id.relative_layout_button_click);
            buttonLayout.setVisibility(View.VISIBLE);
            buttonLayout.setEnabled(true);
            buttonIcon = parent.findViewById(R.id.icon_button_click);
            buttonIcon.setVisibility(View.VISIBLE);
            // The icon drawable is loaded from the fragment's activity, so this row must be built
            // after onCreateView has set activity.
            buttonIcon.setImageDrawable(ContextCompat.getDrawable(InflatableRoofFragment.this.activity, R.drawable.ic_power_off));

            this.setupTouchListener();
        }


        // The pressed background and half alpha mark a pending stop. EmergencyStopCallback
        // restores only the icon alpha, not the background.
        private void showPressedState() {
            buttonLayout.setBackground(this.getActivity().getDrawable(R.drawable.light_button_shape_pressed));
            buttonIcon.setAlpha(0.5F);
        }


        // Sends the stop command as soon as the button is pressed down
        private boolean onTouch(View view, MotionEvent touchEvent) {
            // Only ACTION_DOWN acts, and each new press sends another stop command. Returning true
            // for every event consumes moves and releases too, so the layout's own click handling
            // never runs.
            if (touchEvent.getAction() == MotionEvent.ACTION_DOWN) {
                InflatableRoofFragment.this.activity.runOnUiThread(this::showPressedState);
                InflatableRoofFragment.this.activity.showProgressIndicator();
                // The callback is given this row so it can reach buttonIcon and the fragment's
                // activity when the write finishes.
                InflatableRoofFragment.this.machHandler.setValue("ROOF_EMERGENCY_STOP", new PropertyValue("stop"), new EmergencyStopCallback(this));
            }

            return true;
        }


        private void setupTouchListener() {
            buttonLayout.setOnTouchListener((view, motionEvent) -> this.onTouch(view, motionEvent));
        }

    }
}
