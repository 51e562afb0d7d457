/*
 * Shows a screen of read-only sensor readings (temperatures, humidity, CO2, pressure) for the
 * connected machine as a list of ValueGroup rows. onCreateView inflates the layout and records the
 * container, activity, app and plan level. onConfigChanged must run after onCreateView because it
 * builds rows inside that container. It creates one row for each value the machine configuration
 * reports. onStateChanged then feeds live property maps to the rows: living, bed and outside
 * temperatures are formatted here, and every other row is handed to dispatchDataUpdate through the
 * shared rows list.
 */
package app.ui.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.device.state.DeviceStateValue;
import app.device3.PropertyValue;
import com.misarex.app.MachApp;
import com.misarex.app.ui.activity.MainActivity;
import com.misarex.app.ui.uiviews.CardTitleView;
import com.misarex.app.ui.uiviews.UpperBarIconsPresenter;
import com.misarex.app.ui.uiviews.valuerows.ValueGroup;
import codec.RetryPolicy;
import machine.data.MachineData;
import analytics.AppConstants;
import misarex.com.machremote.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InformationsFragment extends MachFragment {

    /**
     * These three rows are kept in their own fields and never added to rows, so pauseCards,
     * resumeCards and dispatchDataUpdate skip them; updateTemperatures fills their text instead.
     */
    private ValueGroup livingTempRow, bedTempRow, outsideTempRow;
    /**
     * Rows driven by the shared dispatchDataUpdate, pauseCards and resumeCards helpers; filled by
     * onConfigChanged and emptied in onDestroyView.
     */
    private final List<ValueGroup> rows = new ArrayList<>();

    /**
     * Last reported readings, kept between calls because a state map may carry only a sensor's
     * working flag or only its value; null until the first value arrives.
     */
    private Integer livingTemp = null, outsideTemp = null, bedTemp = null;
    /**
     * Start as true so a temperature that arrives before any working flag is shown rather than
     * blanked.
     */
    private boolean insideSensorWorking = true, outsideSensorWorking = true;
    private boolean bedSensorWorking = true;

    private LinearLayout linearLayout;
    private MainActivity mainActivity;

    private UpperBarIconsPresenter infoPanel;

    /**
     * Set once in onCreateView; its negation is passed to each ValueGroup constructor except the
     * CO2 alarm row, which always gets false.
     */
    private boolean isBasicPlan = false;
    private MachApp app;

    /**
     * Adds nothing when the configuration lacks viewName, so the screen only lists values this
     * machine reports; otherwise the row is configured the same way as the fixed rows and appended
     * to rows.
     */
    private void addRow(MachineData machineData, String viewName, int name, int imageDrawable, int resourceFormatter, MachApp app) {
        if (!machineData.hasValue(viewName)) {
            return;
        }

        ValueGroup row = new ValueGroup(createRowView(), getString(name), viewName, !isBasicPlan);
        row.setImageDrawable(imageDrawable);
        row.setResourceFormatter(resourceFormatter);
        row.setMotorhome(machHandler);
        row.onConfigChanged(machineData);
        row.applySemiBold();

        // For example "ROOM_1_MEASURED_TEMPERATURE" gives the key
        // "ROOM_1_MEASURED_TEMPERATURE_name", which is used for both the default title and the
        // long-click handler, with the localized name as the fallback label.
        final String customName = viewName + "_name";
        row.applyDefaultTitle(customName, mainActivity);
        row.setLongClickListener(customName, mainActivity, app, getString(name));

        rows.add(row);
    }



    /**
     * Inflates a row into linearLayout, so it relies on onCreateView having already assigned that
     * field.
     */
    private View createRowView(){
        return ValueGroup.inflateValueGroup(getLayoutInflater(), linearLayout);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("OtherDevicesFragment", "onCreateView");

        View view = inflater.inflate(R.layout.fragment_informations, container, false);

        linearLayout = (LinearLayout) view.findViewById(R.id.fragment_informations_linear_layout);

        CardTitleView ctv = (CardTitleView) view.findViewById(R.id.fragment_info_ctv);
        ctv.setIconVisibility(View.GONE);
        ctv.resetTitleMargin();

        // When the activity is null, app stays null and isBasicPlan stays false, so addRow then
        // receives a null app.
        mainActivity = (MainActivity) getActivity();
        if( mainActivity != null ) {
            app = ((MachApp)mainActivity.getApplication());
            app.sendScreenEvent(AppConstants.Screen.SCREEN_INFORMATION.name());

            // Only an exact match on the BASIC level marks the basic plan; any other level leaves
            // it false.
            if (app.getHardwareType() == RetryPolicy.AccessLevel.BASIC) {
                isBasicPlan = true;
            }
        }

        infoPanel = new UpperBarIconsPresenter((MachApp) getActivity().getApplication(), view);

        return view;
    }

    /**
     * Only the living and outside temperature rows unregister their regime listener here; the
     * other rows are paused together through pauseCards.
     */
    @Override
    public void onPause() {
        super.onPause();

        Log.d("OtherDevicesFragment", "onPause");

        if (livingTempRow != null){
            livingTempRow.unregisterRegimeListener();
        }
        if (outsideTempRow != null){
            outsideTempRow.unregisterRegimeListener();
        }

        pauseCards(rows);
    }

    /**
     * Clearing rows stops rows from the destroyed view from being paused, resumed or fed data, and
     * lets the next onConfigChanged pass append fresh rows.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rows.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("OtherDevicesFragment", "onResume");

        // Mirrors onPause: re-registers the same two listeners, then resumes the shared rows.
        if (livingTempRow != null){
            livingTempRow.registerRegimeListener();
        }
        if (outsideTempRow != null){
            outsideTempRow.registerRegimeListener();
        }

        resumeCards(rows);

        // Pushes the handler's current state through onStateChanged straight away, so values
        // appear on resume without waiting for the next change.
        if (machHandler != null){
            onStateChanged(null, machHandler.getState2());
        }
    }

    /**
     * A null temperature shows the empty_sensor_value text. When hideIfNull is set, the row is
     * then hidden in a further UI-thread post. A non-null value such as 21 is formatted with
     * formatter_celsius_int and makes the row visible again.
     */
    private void showTemperature(Integer temperature, ValueGroup row, boolean hideIfNull ){
        if (temperature == null){
            row.setRightText(mainActivity.getString(R.string.empty_sensor_value));
            if (hideIfNull) {
                mainActivity.runOnUiThread(() -> {
                    hideRow(row);
                });
            }
        } else {
            row.setRightText(mainActivity.getString(R.string.formatter_celsius_int, temperature));
            row.setVisible(true);
        }
    }


    /**
     * Returns early when the row is null, which happens when the configuration never reported that
     * temperature. Otherwise it moves the work onto the UI thread, because state updates may
     * arrive on another thread.
     */
    private void postTemperature(final ValueGroup row, final Integer temperature, boolean hideIfNull ){
        if (row == null) return;
        mainActivity.runOnUiThread(() -> {
            showTemperature( temperature, row, hideIfNull );
        });
    }

    private static void hideRow(final ValueGroup row) {
        row.setVisible(false);
    }

    /**
     * Handles three sensors in the same way. If a map holds either the sensor's working flag or
     * its value, the stored fields are updated and the row is redrawn from them. If it holds
     * neither, the row is left untouched.
     */
    private void updateTemperatures( final Map<String, PropertyValue> data ){

        boolean livingTempFound = false;
        if( data.containsKey("INSIDE_TEMP_SENSOR_WORKING"))
        {
            final PropertyValue state = data.get("INSIDE_TEMP_SENSOR_WORKING");
            // Any status other than ON counts as a failed sensor.
            insideSensorWorking = state.asEnumStatus() == DeviceStateValue.ON;
            livingTempFound = true;
        }

        if( data.containsKey("LIVING_MEASURED_TEMPERATURE"))
        {
            final PropertyValue state = data.get("LIVING_MEASURED_TEMPERATURE");
            livingTemp = state.asInteger();
            livingTempFound = true;
        }

        // Example: earlier livingTemp=21, and now a map holds only INSIDE_TEMP_SENSOR_WORKING=ON;
        // the row shows 21. If the flag is not ON, it shows the empty-sensor text but keeps
        // livingTemp for later.
        if( livingTempFound)
        {
            if( insideSensorWorking )
            {
                postTemperature(livingTempRow, livingTemp, false );
            }
            else
            {
                postTemperature(livingTempRow, null, false);
            }
        }

        boolean outsideTempFound = false;
        if( data.containsKey("OUTSIDE_TEMP_SENSOR_WORKING"))
        {
            final PropertyValue state = data.get("OUTSIDE_TEMP_SENSOR_WORKING");
            outsideSensorWorking = state.asEnumStatus() == DeviceStateValue.ON;
            outsideTempFound = true;
        }

        if( data.containsKey("OUTSIDE_MEASURED_TEMPERATURE"))
        {
            final PropertyValue state = data.get("OUTSIDE_MEASURED_TEMPERATURE");
            outsideTemp = state.asInteger();
            outsideTempFound = true;
        }

        if( outsideTempFound )
        {
            if( outsideSensorWorking )
            {
                postTemperature( outsideTempRow, outsideTemp, false );
            } else
            {
                postTemperature(outsideTempRow, null, false );
            }
        }

        boolean bedTempFound = false;
        if( data.containsKey("BED_TEMP_SENSOR_WORKING"))
        {
            final PropertyValue state = data.get("BED_TEMP_SENSOR_WORKING");
            bedSensorWorking = state.asEnumStatus() == DeviceStateValue.ON;
            bedTempFound = true;
        }

        if( data.containsKey("ACTUAL_TEMPERATURE_BED_SENSOR"))
        {
            final PropertyValue state = data.get("ACTUAL_TEMPERATURE_BED_SENSOR");
            bedTemp = state.asInteger();
            bedTempFound = true;
        }

        // Unlike the living and outside rows, the bed row passes hideIfNull=true, so a failed or
        // missing bed reading hides the row instead of showing the empty-sensor text.
        if( bedTempFound )
        {
            if( bedSensorWorking )
            {
                postTemperature( bedTempRow, bedTemp, true );
            } else
            {
                postTemperature(bedTempRow, null, true );
            }
        }
    }

    /**
     * The order is super, then the upper-bar panel, then the three dedicated temperature rows,
     * then the shared rows. A null error with a state map is what onResume sends.
     */
    @Override
    public void onStateChanged(Throwable error, Map<String, PropertyValue> data) {
        super.onStateChanged( error, data );
        infoPanel.onStateChanged(error, data);

        updateTemperatures( data );
        dispatchDataUpdate(error, data, rows );
    }

    /**
     * The upper-bar panel receives every configuration. The rows are only built while
     * configApplied is false, which prevents duplicate rows from being added to the container.
     */
    @Override
    public void onConfigChanged(MachineData data)  {
        infoPanel.onConfigChanged(data);
        if( configApplied ) return;

        if (data.hasValue("LIVING_MEASURED_TEMPERATURE")) {
            // Built inline rather than through addRow, so the row is stored in its field, kept out
            // of rows, and gets no custom-name title or long-click handler.
            livingTempRow = new ValueGroup(createRowView(), getString(R.string.room_temperature), "LIVING_MEASURED_TEMPERATURE", !isBasicPlan);
            livingTempRow.setImageDrawable(R.attr.icon_internal_air_temp);
            livingTempRow.setResourceFormatter(R.string.formatter_celsius_int);
            livingTempRow.setMotorhome(machHandler);
            livingTempRow.onConfigChanged(data);
            livingTempRow.applySemiBold();
        }

        if (data.hasValue("ACTUAL_TEMPERATURE_BED_SENSOR")) {
            bedTempRow = new ValueGroup(createRowView(), getString(R.string.inside_temp_bed_sensor), "ACTUAL_TEMPERATURE_BED_SENSOR", !isBasicPlan);
            bedTempRow.setImageDrawable(R.attr.icon_temperature_bed);
            bedTempRow.setResourceFormatter(R.string.formatter_celsius_int);
            bedTempRow.setMotorhome(machHandler);
            bedTempRow.onConfigChanged(data);
            bedTempRow.applySemiBold();
        }

        if (data.hasValue("OUTSIDE_MEASURED_TEMPERATURE")) {
            outsideTempRow = new ValueGroup(createRowView(), getString(R.string.outside_measured_temperature), "OUTSIDE_MEASURED_TEMPERATURE", !isBasicPlan);
            outsideTempRow.setImageDrawable(R.attr.icon_outside_measured_temperature);
            outsideTempRow.setResourceFormatter(R.string.formatter_celsius_int);
            outsideTempRow.setMotorhome(machHandler);
            outsideTempRow.onConfigChanged(data);
            outsideTempRow.applySemiBold();
        }

        // Each call is skipped when the configuration lacks the key, so rooms and measurements a
        // machine does not report leave no empty rows.
        addRow(data, "ROOM_1_MEASURED_TEMPERATURE", R.string.room_1_temperature, R.attr.icon_internal_air_temp, R.string.formatter_celsius_int, app);
        addRow(data, "ROOM_1_MEASURED_HUMIDITY", R.string.room_1_humidity, R.attr.icon_air_humidity, R.string.formatter_humid_int, app);
        addRow(data, "ROOM_1_CARBON_DIOXIDE_VALUE", R.string.room_1_co2, R.attr.icon_co2, R.string.formatter_co2_int, app);

        addRow(data, "ROOM_2_MEASURED_TEMPERATURE", R.string.room_2_temperature, R.attr.icon_internal_air_temp, R.string.formatter_celsius_int, app);
        addRow(data, "ROOM_2_MEASURED_HUMIDITY", R.string.room_2_humidity, R.attr.icon_air_humidity, R.string.formatter_humid_int, app);
        addRow(data, "ROOM_2_CARBON_DIOXIDE_VALUE", R.string.room_2_co2, R.attr.icon_co2, R.string.formatter_co2_int, app);

        addRow(data, "ROOM_3_MEASURED_TEMPERATURE", R.string.room_3_temperature, R.attr.icon_internal_air_temp, R.string.formatter_celsius_int, app);
        addRow(data, "ROOM_3_MEASURED_HUMIDITY", R.string.room_3_humidity, R.attr.icon_air_humidity, R.string.formatter_humid_int, app);
        addRow(data, "ROOM_3_CARBON_DIOXIDE_VALUE", R.string.room_3_co2, R.attr.icon_co2, R.string.formatter_co2_int, app);

        addRow(data, "ROOM_4_MEASURED_HUMIDITY", R.string.room_4_humidity, R.attr.icon_air_humidity, R.string.formatter_humid_int, app);
        addRow(data, "ROOM_4_MEASURED_TEMPERATURE", R.string.room_4_temperature, R.attr.icon_internal_air_temp, R.string.formatter_celsius_int, app);
        addRow(data, "ROOM_4_CARBON_DIOXIDE_VALUE", R.string.room_4_co2, R.attr.icon_co2, R.string.formatter_co2_int, app);

        addRow(data, "ROOM_5_MEASURED_HUMIDITY", R.string.room_5_humidity, R.attr.icon_air_humidity, R.string.formatter_humid_int, app);
        addRow(data, "ROOM_5_MEASURED_TEMPERATURE", R.string.room_5_temperature, R.attr.icon_internal_air_temp, R.string.formatter_celsius_int, app);
        addRow(data, "ROOM_5_CARBON_DIOXIDE_VALUE", R.string.room_5_co2, R.attr.icon_co2, R.string.formatter_co2_int, app);

        addRow(data, "ROOM_6_MEASURED_TEMPERATURE", R.string.room_6_temperature, R.attr.icon_internal_air_temp, R.string.formatter_celsius_int, app);
        addRow(data, "ROOM_7_MEASURED_TEMPERATURE", R.string.room_7_temperature, R.attr.icon_internal_air_temp, R.string.formatter_celsius_int, app);
        addRow(data, "ROOM_8_MEASURED_TEMPERATURE", R.string.room_8_temperature, R.attr.icon_internal_air_temp, R.string.formatter_celsius_int, app);
        addRow(data, "ROOM_9_MEASURED_TEMPERATURE", R.string.room_9_temperature, R.attr.icon_internal_air_temp, R.string.formatter_celsius_int, app);
        addRow(data, "ROOM_10_MEASURED_TEMPERATURE", R.string.room_10_temperature, R.attr.icon_internal_air_temp, R.string.formatter_celsius_int, app);





        if (data.hasValue("CARBON_DIOXIDE_VALUE")) {
            final ValueGroup row = new ValueGroup(createRowView(), getString(R.string.carbon_dioxide_inside), "CARBON_DIOXIDE_VALUE", !isBasicPlan);
            row.setImageDrawable(R.attr.icon_co2);
            row.setResourceFormatter(R.string.formatter_co2_int);
            row.setMotorhome(machHandler);
            row.onConfigChanged(data);
            row.applySemiBold();
            rows.add(row);
        }

        // The fourth constructor argument is fixed to false here rather than following the plan
        // level, and seekbar degrees are switched off.
        if (data.hasValue("CARBON_DIOXIDE_ALARM_VALUE")) {
            final ValueGroup row = new ValueGroup(createRowView(), getString(R.string.carbon_dioxide_inside_alarm), "CARBON_DIOXIDE_ALARM_VALUE", false);
            row.setImageDrawable(R.attr.icon_co2_alarm);
            row.setResourceFormatter(R.string.formatter_co2_int);
            row.setSeekbarDegrees(false);
            row.setMotorhome(machHandler);
            row.onConfigChanged(data);
            row.applySemiBold();
            rows.add(row);
        }

        if (data.hasValue("MEASURED_PRESSURE")) {
            final ValueGroup row = new ValueGroup(createRowView(), getString(R.string.measured_pressure), "MEASURED_PRESSURE", !isBasicPlan);
            row.setImageDrawable(R.attr.icon_measured_pressure);
            row.setResourceFormatter(R.string.formatter_pressure_int);
            row.setMotorhome(machHandler);
            row.onConfigChanged(data);
            row.applySemiBold();
            rows.add(row);
        }

        if (data.hasValue("LIVING_MEASURED_HUMIDITY")) {
            final ValueGroup row = new ValueGroup(createRowView(), getString(R.string.room_humidity), "LIVING_MEASURED_HUMIDITY", !isBasicPlan);
            row.setImageDrawable(R.attr.icon_inside_humidity);
            row.setResourceFormatter(R.string.formatter_humid_int);
            row.setMotorhome(machHandler);
            row.onConfigChanged(data);
            row.applySemiBold();
            // Fixes the humidity chart scale from 0 to 100.
            row.setChartRange(0f, 100);
            rows.add(row);
        }

        if (data.hasValue("OUTSIDE_MEASURED_HUMIDITY")) {
            final ValueGroup row = new ValueGroup(createRowView(), getString(R.string.outside_measured_humidity), "OUTSIDE_MEASURED_HUMIDITY", !isBasicPlan);
            row.setImageDrawable(R.attr.icon_outside_measured_humidity);
            row.setResourceFormatter(R.string.formatter_humid_int);
            row.setMotorhome(machHandler);
            row.onConfigChanged(data);
            row.applySemiBold();
            row.setChartRange(0f, 100);
            rows.add(row);
        }
    }
}
