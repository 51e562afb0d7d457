/*
 * Builds the lights screen as a vertical list of row widgets, one for each light property that the
 * connected machine data reports. onCreateView inflates the layout and sets up the top-bar
 * presenter. onConfigChanged then adds rows in screen order, unless configApplied is already set,
 * choosing each row's kind from which property names exist, the property's type and the two
 * version flags lis112 and lis104. Every row goes into the shared rows list, which onPause,
 * onResume and onStateChanged pass to the base-class helpers to pause, resume and update the rows;
 * onDestroyView empties it. Three inner row classes send stepped values, save/restore categories
 * or press/release commands through machHandler.setValue, showing the activity's progress
 * indicator until the callback answers.
 */
package app.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.misarex.app.MachApp;
import com.misarex.app.ui.activity.MainActivity;
import com.misarex.app.ui.uiviews.CardTitleView;
import com.misarex.app.ui.uiviews.UpperBarIconsPresenter;
import com.misarex.app.ui.uiviews.valuerows.MotorhomeChartRow;
import com.misarex.app.ui.uiviews.valuerows.ValueGroup;

import app.device3.Motorhome;
import app.device3.PropertyValue;

import app.utils.DeviceUtils;

import machine.data.CategoricalProperty;
import machine.data.DeviceValue;
import machine.data.IntegerRangeProperty;
import machine.data.MachineData;

import app.callback2.Callback;

import analytics.AppConstants;

import app.ui.handler.ValueChangeListener;

import misarex.com.machremote.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * LightsFragment is a fragment that shows all of the light values of the motorhome
 */
public class LightsFragment extends MachFragment {

    /**
     * Parent that every row view is inflated against; it is set in onCreateView, so no row can be
     * built before that has run.
     */
    private LinearLayout lightsLayout;
    private UpperBarIconsPresenter cardPresenter;
    /**
     * Every row built by onConfigChanged, in screen order; the lifecycle overrides hand this same
     * list to the base-class helpers.
     */
    private final List<ValueGroup> rows = new ArrayList<>();
    private MachApp app;
    /**
     * Listener of the air-condition row, shared between onConfigChanged and
     * AirConditionRow.sendValue; it is only assigned when AIR_CONDITION_LIGHT_VALUE exists.
     */
    private ValueChangeListener airConditionListener;
    /**
     * Set by a cast in onCreateView; row constructors and the send helpers use it for the progress
     * indicator.
     */
    MainActivity mainActivity;

    /**
     * Row and Button creation
     */

    private View createRowView() {
        // Each row gets a fresh view from ValueGroup.inflateValueGroup with lightsLayout as its
        // parent.
        return ValueGroup.inflateValueGroup(getLayoutInflater(), lightsLayout);
    }

    /**
     * Adds a slider row for a brightness value, or nothing when the property is absent. Rows
     * without an icon hide the icon slot and reset the main row instead. Only an
     * IntegerRangeProperty gets the property's own seekbar step and a "%" suffix; any other value
     * type keeps the row's defaults.
     */
    private void addValueRow(MachineData machineData, String dpName, int strId,
                             Integer iconAttrId) {
        if (!machineData.hasValue(dpName)) {
            return;
        }
        ValueGroup lightGroup = new MotorhomeChartRow(mainActivity, app, createRowView(),
                getString(strId), dpName, machHandler);

        if(iconAttrId != null) lightGroup.setImageDrawable(iconAttrId);
        else {
            lightGroup.setIconVisibility(View.GONE);
            lightGroup.resetMainRow();
        }
        lightGroup.setSeparator(false);

        lightGroup.setSeekbarDegrees(false);
        lightGroup.onConfigChanged(machineData);
        lightGroup.applySemiBold();

        DeviceValue deviceValue = machineData.getValue(dpName);
        if (deviceValue instanceof IntegerRangeProperty) {
            lightGroup.setSeekbarStep(((IntegerRangeProperty) deviceValue).getStep());
            lightGroup.setSeekbarSuffixText("%");
        }
        rows.add(lightGroup);
    }

    /**
     * Adds a row only when the value exists and is a CategoricalProperty; a missing name or any
     * other type adds nothing. A property with state gets a chart row that can show it, and one
     * without state gets a press-and-hold MainLightButton.
     */
    private void addButtonRow(MachineData machineData, String dpName, int strId,
                              Integer iconAttrId) {
        if (!machineData.hasValue(dpName)) {
            return;
        }
        DeviceValue deviceValue = machineData.getValue(dpName);
        if (deviceValue instanceof CategoricalProperty) {
            CategoricalProperty property = (CategoricalProperty) deviceValue;
            ValueGroup lightButtonGroup;
            if(property.hasState()){
                lightButtonGroup = new MotorhomeChartRow(mainActivity, app, createRowView(), getString(strId), dpName, machHandler);
            }else {
                lightButtonGroup = new MainLightButton(createRowView(), getString(strId), dpName, machHandler);
            }

            if(iconAttrId != null) lightButtonGroup.setImageDrawable(iconAttrId);
            else {
                lightButtonGroup.setIconVisibility(View.GONE);
                lightButtonGroup.resetMainRow();
            }
            lightButtonGroup.setSeparator(false);
            lightButtonGroup.onConfigChanged(machineData);
            lightButtonGroup.applySemiBold();
            rows.add(lightButtonGroup);
        }
    }

    /**
     * The value under dpName must be a CategoricalProperty, since it is cast without a type check.
     * When the property shows actions, the row becomes a SaveRestoreRow with two buttons;
     * otherwise it becomes a press-and-hold MainLightButton.
     */
    private void addMemoryRow(MachineData machineData, String dpName, int strId,
                              Integer iconAttrId) {
        if (!machineData.hasValue(dpName)) {
            return;
        }

        String rowName = getString(strId);

        CategoricalProperty deviceValue = (CategoricalProperty) machineData.getValue(dpName);
        ValueGroup memoryGroup;
        if(deviceValue.isShowingActions())
            memoryGroup = new SaveRestoreRow(createRowView(), rowName, dpName, machHandler, deviceValue);
        else
            memoryGroup = new MainLightButton(createRowView(), rowName, dpName, machHandler);


        if(iconAttrId != null) memoryGroup.setImageDrawable(iconAttrId);
        else {
            memoryGroup.setIconVisibility(View.GONE);
            memoryGroup.resetMainRow();
        }
        memoryGroup.setSeparator(false);
        memoryGroup.onConfigChanged(machineData);
        memoryGroup.applySemiBold();
        rows.add(memoryGroup);
    }

    /**
     * Unlike the other builders, this one does not check hasValue, so each caller tests for the
     * property first. It also hands the row the motorhome handler and a ValueChangeListener for
     * dpName, and it lets the caller choose whether a separator is drawn.
     */
    private void addLightRow(MachineData machineData, String dpName, int strId,
                             Integer iconAttrId, boolean withSeperator) {

        ValueGroup valueGroup = new MotorhomeChartRow(mainActivity, app,
                createRowView(), getString(strId), dpName, machHandler);

        if(iconAttrId != null) valueGroup.setImageDrawable(iconAttrId);
        valueGroup.setMotorhome(machHandler);
        valueGroup.onConfigChanged(machineData);
        valueGroup.applySemiBold();
        ValueChangeListener valueChangeListener = new ValueChangeListener(dpName, mainActivity, valueGroup, getMachHandler());
        valueGroup.setChangeListener(valueChangeListener);

        valueGroup.setSeparator(withSeperator);
        valueGroup.applySemiBold();
        rows.add(valueGroup);
    }

    /**
     * Posts the runnable to the UI thread only while an activity is attached and not finishing;
     * otherwise the runnable is dropped without being run. Touch handlers and setValue callbacks
     * route their view changes through here.
     */
    final void runOnUiThreadIfAlive(Runnable runnable) {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * Main overrides
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("LightsFragment", "onCreateView");
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_lights, container, false);
        lightsLayout = rootView.findViewById(R.id.fragment_lights_linear_layout);
        // Null when the fragment is not attached, and the cast fails if the host is not a
        // MainActivity.
        mainActivity = (MainActivity) getActivity();
        ((MachApp) getActivity().getApplication()).sendScreenEvent(AppConstants.Screen.SCREEN_LIGHTS.name());
        CardTitleView cardTitleView = rootView.findViewById(R.id.fragment_lights_ctv);
        cardTitleView.setIconVisibility(View.GONE);
        cardTitleView.resetTitleMargin();

        // app and cardPresenter are only set here, and only when there is an activity.
        // onStateChanged and onConfigChanged use cardPresenter without a null check, so they rely
        // on this having run first.
        if (mainActivity != null) {
            app = (MachApp) mainActivity.getApplication();
            cardPresenter = new UpperBarIconsPresenter(app, rootView);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops rows whose views belonged to the layout that has just been destroyed.
        rows.clear();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Lets the base class pause every row while the fragment is not visible.
        pauseCards(rows);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rows resume first, then the handler's current state is replayed with a null error, so
        // the rows show the latest values without waiting for the next change.
        resumeCards(rows);
        if (machHandler != null) {
            this.onStateChanged( null, machHandler.getState2());
        }
    }

    @Override
    public void onStateChanged(Throwable t, Map<String, PropertyValue> state) {
        // The base class handles the state first, then the top-bar icons, then every row through
        // dispatchDataUpdate.
        super.onStateChanged(t, state);

        cardPresenter.onStateChanged(t, state);
        dispatchDataUpdate(t, state, rows);
    }

    @Override
    public void onConfigChanged(MachineData machineData) {

        // The top bar is updated on every config change, even when the rows are not rebuilt,
        // because this call and the flag lookups run before the configApplied guard.
        cardPresenter.onConfigChanged(machineData);
        boolean lis112 = DeviceUtils.isLinVersionTwo(machineData, "LORVIREN_LIGHT_SYSTEM_LIS_112");
        boolean lis104 = DeviceUtils.isLinVersionTwo(machineData, "LORVIREN_LIGHT_SYSTEM_LIS_104");
        boolean isLorvirenLight = DeviceUtils.isLorvirenLightSystem(machineData);
        if (configApplied) {
            return;
        }


        // On a version-two system the interior group gets a light row labelled with the
        // main-button string. For example, when lis104 is true and LIGHT_GROUP_INTERNAL_LIGHTS
        // exists, the first row is this one, drawn with a separator.
        if((lis112||lis104) && machineData.hasValue("LIGHT_GROUP_INTERNAL_LIGHTS")){
            addLightRow(machineData, "LIGHT_GROUP_INTERNAL_LIGHTS", R.string.light_system_main_button, R.attr.icon_light_internal, true);
        }
        if (machineData.hasValue("INTERNAL_LIGHT_VALUE")) {
            // INTERNAL_LIGHT_VALUE is skipped when the device list contains the electroblock name
            // checked here or when lis112 is true, so with lis112 the interior lights appear only
            // through the group row above.
            if(machineData.getDevices().contains("LORVIREN_ELECTROBLOCK_EBL227") || lis112){
                //Do Nothing
            }else {
                addLightRow(machineData, "INTERNAL_LIGHT_VALUE", R.string.internal_light, R.attr.icon_light_internal, true);
            }
        }

        // The main button and the switch-off button appear only when neither version flag is set.
        // Both use the same label and icon and differ only in the row class and property name.
        if(!lis112 && !lis104 && machineData.hasValue("LIGHT_SYSTEM_MAIN_BUTTON")){
            ValueGroup lightSystemV1MainButton = new MainLightButton(createRowView(), getString(R.string.light_system_main_button),
                    "LIGHT_SYSTEM_MAIN_BUTTON", machHandler);
            lightSystemV1MainButton.setImageDrawable(R.attr.icon_lights_all);
            lightSystemV1MainButton.onConfigChanged(machineData);
            lightSystemV1MainButton.applySemiBold();
            rows.add(lightSystemV1MainButton);
        }
        if(!lis112 && !lis104 && machineData.hasValue("LIGHT_SYSTEM_SWITCH_OFF_BUTTON")){
            ValueGroup switchOffButton = new SwitchOffButton(createRowView(), getString(R.string.light_system_main_button), machHandler);
            switchOffButton.setImageDrawable(R.attr.icon_lights_all);
            switchOffButton.onConfigChanged(machineData);
            switchOffButton.applySemiBold();
            rows.add(switchOffButton);
        }

        // Brightness rows for groups 1 to 16. Each is added only if its property exists, and none
        // of them has an icon except group 10 on lis112.
        addValueRow(machineData, "LIGHT_GROUP_1_BRIGHTNESS", R.string.light_group_1, null);
        addValueRow(machineData, "LIGHT_GROUP_2_BRIGHTNESS", R.string.light_group_2, null);
        addValueRow(machineData, "LIGHT_GROUP_3_BRIGHTNESS", R.string.light_group_3, null);
        addValueRow(machineData, "LIGHT_GROUP_4_BRIGHTNESS", R.string.light_group_4, null);
        addValueRow(machineData, "LIGHT_GROUP_5_BRIGHTNESS", R.string.light_group_5, null);
        addValueRow(machineData, "LIGHT_GROUP_6_BRIGHTNESS", R.string.light_group_6, null);
        addValueRow(machineData, "LIGHT_GROUP_7_BRIGHTNESS", R.string.light_group_7, null);
        addValueRow(machineData, "LIGHT_GROUP_8_BRIGHTNESS", R.string.light_group_8, null);
        // Group 9 is gated by the device list containing the 104 name, not by the lis104 flag,
        // which comes from a separate version check.
        if(machineData.getDevices().contains("LORVIREN_LIGHT_SYSTEM_LIS_104"))
            addValueRow(machineData, "LIGHT_GROUP_9_BRIGHTNESS", R.string.light_group_9, null);
        // Group 10 is relabelled on lis112. When lis112 is true, it reads external_light with the
        // external icon; when lis112 is false, it reads light_group_10 with no icon.
        addValueRow(machineData, "LIGHT_GROUP_10_BRIGHTNESS", lis112?
                        R.string.external_light : R.string.light_group_10,
                lis112? R.attr.icon_light_external : null);
        addValueRow(machineData, "LIGHT_GROUP_11_BRIGHTNESS", R.string.light_group_11, null);
        addValueRow(machineData, "LIGHT_GROUP_12_BRIGHTNESS", R.string.light_group_12, null);
        addValueRow(machineData, "LIGHT_GROUP_13_BRIGHTNESS", R.string.light_group_13, null);
        addValueRow(machineData, "LIGHT_GROUP_14_BRIGHTNESS", R.string.light_group_14, null);
        addValueRow(machineData, "LIGHT_GROUP_15_BRIGHTNESS", R.string.light_group_15, null);
        addValueRow(machineData, "LIGHT_GROUP_16_BRIGHTNESS", R.string.light_group_16, null);


        // Button rows exist only without either version flag. They cover groups 1 to 8 and 10, so
        // groups 9 and 11 to 16 never get a button here.
        if(!lis112 && !lis104) {
            addButtonRow(machineData, "LIGHT_GROUP_1_BUTTON", R.string.internal_light, R.attr.icon_light_internal);
            // Group 2 has no button row on a Lorviren light system.
            if(!isLorvirenLight)
                addButtonRow(machineData, "LIGHT_GROUP_2_BUTTON", R.string.ambient_light, R.attr.icon_light_ambient);
            addButtonRow(machineData, "LIGHT_GROUP_3_BUTTON", R.string.light_group_3, null);
            addButtonRow(machineData, "LIGHT_GROUP_4_BUTTON", R.string.light_group_4, null);
            addButtonRow(machineData, "LIGHT_GROUP_5_BUTTON", R.string.light_group_5, null);
            addButtonRow(machineData, "LIGHT_GROUP_6_BUTTON", R.string.light_group_6, null);
            addButtonRow(machineData, "LIGHT_GROUP_7_BUTTON", R.string.light_group_7, null);
            addButtonRow(machineData, "LIGHT_GROUP_8_BUTTON", R.string.light_group_8, null);
            addButtonRow(machineData, "LIGHT_GROUP_10_BUTTON", R.string.light_group_10, null);
        }

        // The external light row uses the same flag gate and is the only addLightRow call without
        // a separator.
        if(!lis112 && !lis104) {
            if (machineData.hasValue("EXTERNAL_LIGHT_VALUE")) {
                addLightRow(machineData, "EXTERNAL_LIGHT_VALUE", R.string.external_light, R.attr.icon_light_external, false);
            }
        }

        // Sixteen memory slots, each added only if present. The icons cycle through the four
        // memory icons, so slot 5 reuses icon_memory_1 and slot 10 reuses icon_memory_2.
        addMemoryRow(machineData, "LIGHT_SYSTEM_MEMORY_1", R.string.light_system_memory_1, R.attr.icon_memory_1);
        addMemoryRow(machineData, "LIGHT_SYSTEM_MEMORY_2", R.string.light_system_memory_2, R.attr.icon_memory_2);
        addMemoryRow(machineData, "LIGHT_SYSTEM_MEMORY_3", R.string.light_system_memory_3, R.attr.icon_memory_3);
        addMemoryRow(machineData, "LIGHT_SYSTEM_MEMORY_4", R.string.light_system_memory_4, R.attr.icon_memory_4);

        addMemoryRow(machineData, "LIGHT_SYSTEM_MEMORY_5", R.string.light_system_memory_5, R.attr.icon_memory_1);
        addMemoryRow(machineData, "LIGHT_SYSTEM_MEMORY_6", R.string.light_system_memory_6, R.attr.icon_memory_2);
        addMemoryRow(machineData, "LIGHT_SYSTEM_MEMORY_7", R.string.light_system_memory_7, R.attr.icon_memory_3);
        addMemoryRow(machineData, "LIGHT_SYSTEM_MEMORY_8", R.string.light_system_memory_8, R.attr.icon_memory_4);

        addMemoryRow(machineData, "LIGHT_SYSTEM_MEMORY_9", R.string.light_system_memory_9, R.attr.icon_memory_1);
        addMemoryRow(machineData, "LIGHT_SYSTEM_MEMORY_10", R.string.light_system_memory_10, R.attr.icon_memory_2);
        addMemoryRow(machineData, "LIGHT_SYSTEM_MEMORY_11", R.string.light_system_memory_11, R.attr.icon_memory_3);
        addMemoryRow(machineData, "LIGHT_SYSTEM_MEMORY_12", R.string.light_system_memory_12, R.attr.icon_memory_4);

        addMemoryRow(machineData, "LIGHT_SYSTEM_MEMORY_13", R.string.light_system_memory_13, R.attr.icon_memory_1);
        addMemoryRow(machineData, "LIGHT_SYSTEM_MEMORY_14", R.string.light_system_memory_14, R.attr.icon_memory_2);
        addMemoryRow(machineData, "LIGHT_SYSTEM_MEMORY_15", R.string.light_system_memory_15, R.attr.icon_memory_3);
        addMemoryRow(machineData, "LIGHT_SYSTEM_MEMORY_16", R.string.light_system_memory_16, R.attr.icon_memory_4);

        if (machineData.hasValue("AIR_CONDITION_LIGHT_VALUE")) {
            // bindButtons must run after construction, because the constructor only looks up the
            // plus and minus buttons; without it, taps do nothing.
            AirConditionRow airConditionGroup = new AirConditionRow(createRowView());
            airConditionGroup.bindButtons();
            airConditionGroup.setMotorhome(machHandler);
            airConditionGroup.onConfigChanged(machineData);
            airConditionGroup.applySemiBold();
            // Stored in the field before the row is used, because AirConditionRow.sendValue reads
            // airConditionListener when a button is tapped.
            airConditionListener = new ValueChangeListener("AIR_CONDITION_LIGHT_VALUE", mainActivity, airConditionGroup, getMachHandler());
            // The air-condition value must be an IntegerRangeProperty, since it is cast without a
            // check. Only a property with state gets step 5 and the "%" suffix.
            IntegerRangeProperty rangeProperty = (IntegerRangeProperty) machineData.getValue("AIR_CONDITION_LIGHT_VALUE");
            if(rangeProperty.hasState()) {
                airConditionGroup.setSeekbarDegrees(false);
                airConditionGroup.setSeekbarStep(5);
                airConditionGroup.setSeekbarSuffixText("%");
            }
            // onConfigChanged and applySemiBold run a second time so the row redraws with the
            // listener and seekbar settings in place.
            airConditionGroup.setChangeListener(airConditionListener);
            airConditionGroup.onConfigChanged(machineData);
            airConditionGroup.applySemiBold();
            rows.add(airConditionGroup);
        }
    }

    /**
     * AirConditionRow
     */

    private class AirConditionRow extends ValueGroup {

        /**
         * Wraps the air-condition light value in a row whose plus and minus buttons step it. The
         * row reuses the row layout's button_minus and button_plus views and puts each drawable
         * above the button text; getActivity() must be non-null while the row is built.
         */
        @SuppressLint("UseCompatLoadingForDrawables")
        AirConditionRow(View view) {
            super(view, getString(R.string.aircon_light), "AIR_CONDITION_LIGHT_VALUE", false);
            setImageDrawable(R.attr.icon_ac_light);

            minusButton = view.findViewById(R.id.button_minus);

            Drawable dr = getActivity().getDrawable(R.drawable.ic_ac_button_minus);
            minusButton.setCompoundDrawablesWithIntrinsicBounds(null,dr,null,null);

            plusButton = view.findViewById(R.id.button_plus);
            dr = getActivity().getDrawable(R.drawable.ic_ac_button_plus);
            plusButton.setCompoundDrawablesWithIntrinsicBounds(null,dr,null,null);
        }

        /**
         * Steps the cached value down by one, with -9_007_199_254_740_991 as a floor. For example,
         * 3 sends 2, 1 sends the floor constant, and the floor constant resends itself unchanged.
         */
        private void onMinusClick(View v) {
            PropertyValue send;
            if(currentValue.asLong() == 1L){
                send = new PropertyValue((Long) (-9_007_199_254_740_991L));
            }else if(currentValue.asLong() == -9_007_199_254_740_991L){
                send = currentValue;
            }else{
                send = new PropertyValue((Long) (currentValue.asLong() - 1));
            }
            sendValue("AIR_CONDITION_LIGHT_VALUE", send);
        }
        /**
         * Steps up by one, capped at step. The floor constant jumps straight to 1, 4 sends 5, and
         * 5 resends 5. currentValue only changes on success, so the first plus tap after the row
         * is built always sends 1.
         */
        private void onPlusClick(View v) {
            PropertyValue send;
            if(currentValue.asLong() == -9_007_199_254_740_991L){
                send = new PropertyValue((Integer) 1);
            }else if(currentValue.asLong() == step){
                send = currentValue;
            }else{
                send = new PropertyValue((Long) (currentValue.asLong() + 1));
            }
             sendValue("AIR_CONDITION_LIGHT_VALUE", send);
        }

        /**
         * The listener is disabled and the progress indicator shown before the request goes out.
         * On success, the listener gets the new value and it becomes currentValue. On error, the
         * listener is reset to the last confirmed currentValue and reverted, so a failed tap
         * leaves the last value that was accepted.
         */
        private void sendValue(String id, PropertyValue value){
            airConditionListener.disableWhileBusy();
            mainActivity.showProgressIndicator();
            machHandler.setValue(id, value, new Callback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    airConditionListener.postValue(value);
                    currentValue = value;
                    mainActivity.hideProgressIndicator();
                }

                @Override
                public void onError(Throwable cause) {
                    Log.e("LightsFragment", "Exception while setting " + id + ", setting previous value!");
                    airConditionListener.setCurrentValue(currentValue);
                    airConditionListener.revertValue();
                    mainActivity.hideProgressIndicator();
                }
            });
        }

        /**
         * Assigned in the constructor and wired to the click handlers in bindButtons.
         */
        Button minusButton;
        Button plusButton;

        /**
         * Upper limit for onPlusClick, not an increment; each tap still changes the value by one.
         */
        private long step = 5L;
        /**
         * Starting value, treated as the floor by both click handlers.
         */
        private PropertyValue currentValue = new PropertyValue(-9_007_199_254_740_991L);
        private void bindButtons(){
            minusButton.setOnClickListener(this::onMinusClick);
            plusButton.setOnClickListener(this::onPlusClick);
        }
    }

    /**
     * MainLightButton
     */

    @SuppressLint({"ClickableViewAccessibility", "UseCompatLoadingForDrawables"})
    private class MainLightButton extends MotorhomeChartRow {

        private final RelativeLayout buttonBackground;
        private final ImageView iconView;

        // Turns a chart row into a press-and-hold button. The row's click area and icon are looked
        // up, LIGHT_SYSTEM_MAIN_BUTTON gets the light-off icon and every other property gets the
        // on/off icon, and then the touch listener is attached.
        MainLightButton(View view, String name, String type, Motorhome handler) {
            super(mainActivity, app, view, name, type, handler);

            buttonBackground = view.findViewById(R.id.relative_layout_button_click);
            iconView = view.findViewById(R.id.icon_button_click);

            if(type.equals("LIGHT_SYSTEM_MAIN_BUTTON"))
                showIcon(R.drawable.ic_light_off);
            else
                showIcon(R.drawable.ic_light_on_off);

            bindTouch(type);

        }
        // ACTION_DOWN sends "press" and ACTION_UP or ACTION_CANCEL sends "release". Other actions
        // send nothing. Returning true consumes the gesture, so the matching
        // ACTION_UP reaches this listener.
        private boolean onTouch(String type, View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // The look changes at once and the command is sent without waiting; release is
                // sent whether or not the press succeeded.
                runOnUiThreadIfAlive(this::showPressed);
                sendCommand(type, new PropertyValue(pressLabel));
            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                runOnUiThreadIfAlive(this::showReleased);
                sendCommand(type, new PropertyValue(releaseLabel));
            }
            return true;
        }

        // The pressed look halves the icon's opacity and swaps in the pressed background;
        // showReleased undoes both.
        private void showPressed(){
            buttonBackground.setBackground(getActivity().getDrawable(R.drawable.light_button_shape_pressed));
            iconView.setAlpha(0.5f);
        }

        private void showReleased(){
            iconView.setAlpha(1f);
            buttonBackground.setBackground(getActivity().getDrawable(R.drawable.light_button_shape_released));
        }

        private void bindTouch(String type){
            buttonBackground.setOnTouchListener((v, event) -> onTouch(type, v, event));
        }

        // Shows and enables the click area and the icon before setting the drawable, so the icon
        // is visible even if the layout hid the click area.
        public void showIcon(Integer id) {
            buttonBackground.setVisibility(View.VISIBLE);
            buttonBackground.setEnabled(true);
            iconView.setVisibility(View.VISIBLE);

            Drawable dr = getActivity().getDrawable(id);
            iconView.setImageDrawable(dr);
        }

        // Only hides the progress indicator on either outcome. A single tap sends press and
        // release, so the indicator is shown and hidden twice.
        private void sendCommand(String type, PropertyValue value){
            mainActivity.showProgressIndicator();
            machHandler.setValue(type, value, new Callback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    mainActivity.hideProgressIndicator();
                }

                @Override
                public void onError(Throwable cause) {
                    mainActivity.hideProgressIndicator();
                }
            });
        }

        // Command values sent as string PropertyValues for the down and up edges of a touch.
        private String pressLabel = "press";
        private String releaseLabel = "release";
    }

    /**
     * SaveRestoreRow
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private class SaveRestoreRow extends MotorhomeChartRow {
        /**
         * Category 0 of the property is sent by the save button and category 1 by the restore
         * button, so the property needs at least two categories. Save uses the row's button_minus
         * view and restore uses button_plus.
         */
        SaveRestoreRow(View view, String name, String type, Motorhome handler, CategoricalProperty property) {
            super(mainActivity, app, view, name, type, handler);
            saveValue = property.getCategory(0);
            restoreValue = property.getCategory(1);

            Button saveButton = view.findViewById(R.id.button_minus);
            Drawable dr = getActivity().getDrawable(R.drawable.ic_save_icon);
            saveButton.setCompoundDrawablesWithIntrinsicBounds(null, dr,null,null);
            saveButton.setOnClickListener(buttonView -> onSaveClick(type, buttonView));

            Button restoreButton = view.findViewById(R.id.button_plus);
            dr = getActivity().getDrawable(R.drawable.ic_restore_icon);
            restoreButton.setCompoundDrawablesWithIntrinsicBounds(null, dr,null,null);
            restoreButton.setOnClickListener(buttonView -> onRestoreClick(type, buttonView));

        }
        private void onSaveClick(String id, View v) {
            sendValue(id, new PropertyValue(saveValue));
        }

        private void onRestoreClick(String id, View v) {
            sendValue(id, new PropertyValue(restoreValue));
        }
        /**
         * Success and error both only hide the indicator, and the error is logged; the row keeps
         * no value, so there is nothing to revert.
         */
        private void sendValue(String id, PropertyValue value){
            mainActivity.showProgressIndicator();
            machHandler.setValue(id, value, new Callback<Void>() {
                @Override
                public void onSuccess(Void result) {

                    mainActivity.hideProgressIndicator();
                }

                @Override
                public void onError(Throwable cause) {
                    Log.e("LightsFragment", "Exception while setting " + id + ", setting previous value!");
                    mainActivity.hideProgressIndicator();
                }
            });
        }
        private final String saveValue;
        private final String restoreValue;
    }

    /**
     * SwitchOffButton
     */
    @SuppressLint({"ClickableViewAccessibility", "UseCompatLoadingForDrawables"})
    class SwitchOffButton extends MotorhomeChartRow {

        final RelativeLayout buttonBackground;
        final ImageView iconView;

        // Row for LIGHT_SYSTEM_SWITCH_OFF_BUTTON with its click area and light-off icon made
        // visible. It is a one-shot button rather than a press-and-hold one.
        SwitchOffButton(View view, String name, Motorhome handler) {
            super(mainActivity, app, view, name, "LIGHT_SYSTEM_SWITCH_OFF_BUTTON", handler);
            buttonBackground = view.findViewById(R.id.relative_layout_button_click);
            buttonBackground.setVisibility(View.VISIBLE);
            buttonBackground.setEnabled(true);
            iconView = view.findViewById(R.id.icon_button_click);
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageDrawable(getActivity().getDrawable(R.drawable.ic_light_off));
            bindTouch();
        }
        private boolean onTouch(View v, MotionEvent event) {
            // Only ACTION_DOWN sends "press"; no release is ever sent. The pressed look stays
            // until the callback answers and then returns to the released look, whether the
            // request succeeded or failed.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                runOnUiThreadIfAlive(this::showPressed);
                mainActivity.showProgressIndicator();
                machHandler.setValue("LIGHT_SYSTEM_SWITCH_OFF_BUTTON", new PropertyValue("press"), new Callback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        mainActivity.hideProgressIndicator();
                        // this::showRestored refers to the anonymous callback's own method, which
                        // still reaches the enclosing row's views.
                        runOnUiThreadIfAlive(this::showRestored);
                    }

                    @Override
                    public void onError(Throwable cause) {
                        mainActivity.hideProgressIndicator();
                        runOnUiThreadIfAlive(this::showRestoredOnError);
                    }

                    private void showRestored() {
                        iconView.setAlpha(1.0f);
                        buttonBackground.setBackground(getActivity().getDrawable(R.drawable.light_button_shape_released));
                    }

                    private void showRestoredOnError() {
                        iconView.setAlpha(1.0f);
                        buttonBackground.setBackground(getActivity().getDrawable(R.drawable.light_button_shape_released));
                    }
                });
            }
            // Every event is consumed, so the rest of the gesture reaches this listener but does
            // nothing beyond the first ACTION_DOWN.
            return true;
        }
        // Same pressed look as MainLightButton: half-opacity icon and pressed background.
        private void showPressed(){
            buttonBackground.setBackground(getActivity().getDrawable(R.drawable.light_button_shape_pressed));
            iconView.setAlpha(0.5f);
        }
        private void bindTouch(){
            // A touch listener is used rather than a click listener, so the command goes out as
            // soon as the finger touches down.
            buttonBackground.setOnTouchListener(this::onTouch);
        }
    }


}
