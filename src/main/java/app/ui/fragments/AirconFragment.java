/*
 * Builds the air-conditioning screen as a stack of ValueGroup rows, one per property the machine
 * data reports, and keeps those rows in step with device state. onCreateView must run first,
 * because rows are inflated into its layout. onConfigChanged then builds the rows once, and on
 * every call it refreshes the temperature range, the fan-mode categories and the automatic climate
 * range. Each state update goes through onStateChanged into handleDatapoints, which feeds all rows
 * and applies rules across rows: the temperature row hides in FAN mode, fan modes are filtered by
 * the current mode, and automatic climate control hides the mode rows and narrows the temperature
 * range. When AC_WORKING is present, handleWorkingState greys out and blocks the visible controls
 * while it is not ON; once it is ON, it restores them and replays the full state.
 */
package app.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;

import com.misarex.app.MachApp;
import com.misarex.app.ui.activity.MainActivity;
import com.misarex.app.ui.uiviews.CardTitleView;
import com.misarex.app.ui.uiviews.HomeSeekbarView;
import com.misarex.app.ui.uiviews.UiMessages;
import com.misarex.app.ui.uiviews.UpperBarIconsPresenter;
import com.misarex.app.ui.uiviews.valuerows.ValueGroup;

import codec.RetryPolicy;

import analytics.AppConstants;

import app.device.state.DeviceStateValue;
import app.device3.Motorhome;
import app.device3.PropertyValue;
import app.ui.handler.ValueChangeListener;

import machine.data.CategoricalProperty;
import machine.data.IntegerRangeProperty;
import machine.data.MachineData;

import misarex.com.machremote.R;

import util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AirconFragment extends MachFragment {
    private static String TAG = AirconFragment.class.getSimpleName();
    private LinearLayout rootLayout;
    private UpperBarIconsPresenter viewHelper;
    private ValueGroup airconValueRow;
    private ValueGroup accRow;
    private ValueGroup temperatureRow;
    private ValueGroup modeRow;
    private ValueGroup fanModeRow;
    private ValueGroup sleepModeRow;

    /**
     * Holds every row built in onConfigChanged, in build order; pause, resume and data dispatch
     * all iterate it. It is cleared in onDestroyView so that rows bound to a destroyed view stop
     * receiving calls.
     */
    private List<ValueGroup> rows = new ArrayList<>();
    private MainActivity mainActivity;

    /**
     * These are the temperature bounds applied while automatic climate control is ON; they are 18
     * and 25 until onConfigChanged reads AUTOMATIC_CLIMATE_CONTROL_RANGE. Because they are static,
     * a range read by one instance is seen by every later instance.
     */
    private static int accMinTemp = 18;
    private static int accMaxTemp = 25;
    /**
     * True when AUTOMATIC_CLIMATE_CONTROL_SETTING is ON; while it is true, the mode and fan-mode
     * rows stay hidden.
     */
    private boolean automaticClimateOn = false;
    /**
     * These are mutable config objects taken from the machine data: handleDatapoints rewrites the
     * temperature range on each automatic-climate change, and updateFanModes replaces the fan-mode
     * categories with the filtered list.
     */
    private IntegerRangeProperty temperatureRangeConfig = null;
    private CategoricalProperty fanModeConfig = null;
    /**
     * The full, unfiltered categories array from the fan-mode config, kept apart from
     * fanModeConfig so the list can be filtered again for each new mode; while it is null, no
     * filtering runs.
     */
    private JSONArray fanModeCategories = null;
    /**
     * The latest reported temperature, applied to the row again after its visibility or range is
     * rebound.
     */
    private PropertyValue lastTemperature;
    /**
     * True when the hardware type is BASIC; every row is constructed with the negation of this
     * flag as its last argument.
     */
    private boolean basicMode = false;
    /**
     * Set from md.hasAirConditionTemperature(); when it is true, the ACC row is not built, the ACC
     * range is not read and AUTOMATIC_CLIMATE_CONTROL_SETTING updates are ignored.
     */
    private boolean automaticClimateHidden = false;
    /**
     * The last mode seen from the device, the mode listener or a revert; it is used to filter fan
     * modes again when automatic climate control turns off.
     */
    private PropertyValue currentMode = null;

    /**
     * Inflates into rootLayout, so this is only valid after onCreateView has assigned that layout.
     */
    private View createRowView() {
        return ValueGroup.inflateValueGroup(getLayoutInflater(), rootLayout);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        {
            Log.d(TAG, "onCreateView");
            View view = inflater.inflate(R.layout.fragment_aircon, container, false);
            rootLayout = (LinearLayout) view.findViewById(R.id.fragment_aircon_linear_layout);
            CardTitleView ctv = (CardTitleView) view.findViewById(R.id.fragment_ac_ctv);
            ctv.setIconVisibility(View.GONE);
            ctv.resetTitleMargin();

            // The screen event and the basic-mode check run only when an activity is attached;
            // otherwise basicMode stays false.
            mainActivity = (MainActivity) getActivity();
            if(mainActivity != null) {
                MachApp machApp = (MachApp) mainActivity.getApplication();
                machApp.sendScreenEvent(AppConstants.Screen.SCREEN_AIR_CONDITION.name());
                RetryPolicy.AccessLevel accessLevel =machApp.getHardwareType();
                if(accessLevel == RetryPolicy.AccessLevel.BASIC){
                    basicMode = true;
                }
            }

            viewHelper = new UpperBarIconsPresenter((MachApp)getActivity().getApplication(), view);

            return view;
        }
    }

    /**
     * Pushes the filtered categories in fanModeConfig into the fan-mode row; updateFanModes posts
     * this call to the UI thread.
     */
    private void bindFanModeConfig() {
        fanModeRow.applyConfig(fanModeConfig);
    }

    /**
     * The fan row shows only when automatic climate is off and the mode is neither AUTO nor DRY.
     * For example, COOL with ACC off shows it, while DRY hides it whatever the ACC setting.
     */
    private void updateFanModeVisibility(PropertyValue mode) {
        boolean isVisible = !(automaticClimateOn) && mode.asEnumStatus() != DeviceStateValue.AUTO && mode.asEnumStatus() != DeviceStateValue.DRY;
        fanModeRow.setVisible(isVisible);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
        pauseCards(rows);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rows.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // Replays the whole current state, because rows may have missed updates while paused;
        // handleWorkingState also runs when that state contains AC_WORKING.
        resumeCards(rows);
        if(machHandler != null){
            onStateChanged(null, machHandler.getState2());
        }
    }

    @Override
    public void onStateChanged(Throwable error, Map<String, PropertyValue> changedValues) {

        // Rows are updated first, and only then does handleWorkingState grey out or restore
        // controls on those refreshed rows. changedValues must not be null, since both steps call
        // containsKey on it.
        super.onStateChanged(error, changedValues);
        handleDatapoints(error, changedValues);

        if (changedValues.containsKey("AC_WORKING")) {
            handleWorkingState(changedValues);
        }
    }

    private void showCannotOperate(Switch innerSwitch, View v) {
        UiMessages.showShortToast(mainActivity, R.string.cannot_operate_ac);
        // The click has already toggled the switch. This toggles it back to what it was before.
        innerSwitch.setChecked(!innerSwitch.isChecked());
    }

    /**
     * Must run on the UI thread; updateTemperatureOnUi posts it there.
     */
    private void setTemperatureVisibility(boolean visible){
        temperatureRow.setVisible(visible);
        if(lastTemperature != null){
            temperatureRow.setValue(lastTemperature);
        }
    }

    /**
     * Called on the UI thread after temperatureRangeConfig.setRange, so the row takes the new
     * bounds and then shows the last value again.
     */
    private void bindTemperatureRange() {
        temperatureRow.applyConfig(temperatureRangeConfig);
        if(lastTemperature != null){
            temperatureRow.setValue(lastTemperature);
        }
    }

    /**
     * Blocks a spinner by consuming every touch, so it cannot open. The toast appears on ACTION_UP
     * only, which gives one toast per tap rather than one per move event. The row's
     * restoreSpinnerTouchListener undoes this.
     */
    private void disableSpinner(final Spinner spinner) {
        spinner.setAlpha(0.25f);
        spinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    UiMessages.showShortToast(mainActivity, R.string.cannot_operate_ac);
                }
                return true; // the listener has consumed the event
            }
        });
    }

    /**
     * setIgnoreChange keeps the row from sending the toggle. The click listener shows the toast
     * and toggles the switch back.
     */
    private void disableRightSwitch(final ValueGroup valueGroup) {
        valueGroup.setIgnoreChange(true);
        final Switch innerSwitch = valueGroup.getRightSwitch();
        innerSwitch.setAlpha(0.25f);
        innerSwitch.setOnClickListener(v -> showCannotOperate(innerSwitch, v));
    }

    /**
     * Reverses disableRightSwitch: the row sends toggles again, the switch becomes fully opaque
     * and the blocking click listener is removed.
     */
    private void enableRightSwitch(ValueGroup vg) {
        vg.setIgnoreChange(false);
        View sw = vg.getRightSwitch();
        sw.setAlpha(1f);
        sw.setOnClickListener(null);
    }

    /**
     * Does nothing when the temperature row was never built or the fragment is detached; otherwise
     * it posts the visibility change to the UI thread.
     */
    private void updateTemperatureOnUi(boolean visible) {
        if(temperatureRow == null){
            return;
        }
        final Activity activity = getActivity();
        if(activity != null){
            activity.runOnUiThread(() -> setTemperatureVisibility(visible));
        }
    }

    private void handleDatapoints(Throwable error, Map<String, PropertyValue> changedValues) {
        viewHelper.onStateChanged(error, changedValues);
        dispatchDataUpdate(error, changedValues, rows);

        if(changedValues.containsKey("AIR_CONDITION_TEMPERATURE")){
            lastTemperature = changedValues.get("AIR_CONDITION_TEMPERATURE");
        }

        // A mode change hides the temperature row in FAN mode and shows it otherwise. Fan modes
        // are filtered again only once both the fan-mode config and its categories array are
        // loaded.
        if(changedValues.containsKey("AIR_CONDITION_MODE")){
            currentMode = changedValues.get("AIR_CONDITION_MODE");
            boolean fanSelected = currentMode.asEnumStatus().matches(DeviceStateValue.FAN.value);
            updateTemperatureOnUi(!fanSelected);
            if(fanModeCategories != null && fanModeConfig != null) {
                updateFanModes(currentMode);
            }
        }

        // The fan-mode row also gets this value directly, on top of dispatchDataUpdate. If the
        // reported mode is not among the currently visible categories, the entry is first replaced
        // with fanModeConfig.getDescriptor(). That replacement writes into the caller's map, so
        // later readers of changedValues see the substitute.
        if(changedValues.containsKey("AIR_CONDITION_FAN_MODE") && fanModeRow != null){
            PropertyValue fanModeValue = changedValues.get("AIR_CONDITION_FAN_MODE");
            if(fanModeConfig != null && !fanModeConfig.getCategories().contains(fanModeValue.asEnumStatus().value)){
                changedValues.put("AIR_CONDITION_FAN_MODE", fanModeConfig.getDescriptor());
                fanModeRow.onStateChanged(error, changedValues);
            } else {
                fanModeRow.onStateChanged(error, changedValues);
            }
        }

        // Skipped when automaticClimateHidden is set, in which case automaticClimateOn keeps its
        // last value.
        if(!automaticClimateHidden && changedValues.containsKey("AUTOMATIC_CLIMATE_CONTROL_SETTING")){
            automaticClimateOn = changedValues.get("AUTOMATIC_CLIMATE_CONTROL_SETTING").asEnumStatus().equals(DeviceStateValue.ON);

            // Row visibility is changed on the UI thread, and only when both rows exist. Turning
            // ACC on hides both rows. Turning it off shows the mode row and filters fan modes
            // again for the current mode, which in turn schedules the fan row's visibility.
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(fanModeRow == null || modeRow == null){
                        return;
                    }
                    if(automaticClimateOn){
                        fanModeRow.setVisible(false);
                        modeRow.setVisible(false);
                    } else {
                        if(currentMode != null) {
                            updateFanModes(currentMode);
                        }

                        modeRow.setVisible(true);
                    }
                }
            });


            // The range is written into the shared config object: with ACC on it uses
            // accMinTemp..accMaxTemp (18..25 by default), and with ACC off it uses the fixed
            // 16..31. The row is rebound on the UI thread afterwards.
            if(temperatureRangeConfig != null && temperatureRow != null) {
                Pair<Integer, Integer> range;
                if (automaticClimateOn) {
                    range = new Pair<>(accMinTemp, accMaxTemp);
                } else {
                    range = new Pair<>(16, 31);
                }
                temperatureRangeConfig.setRange(range);
                mainActivity.runOnUiThread(() -> bindTemperatureRange());
            }
        }
    }

    /**
     * AC_WORKING is read from this update. ACC_WORKING is read from this update as well, or else
     * from the full state. If ACC_WORKING is absent from both, accOn is null.
     */
    private void handleWorkingState(Map<String, PropertyValue> changedValues) {
        final String acWorkingValues = changedValues.get("AC_WORKING").asEnumStatus().value;
        final boolean acOn = acWorkingValues.equals(DeviceStateValue.ON.value);
        Map<String, PropertyValue> valueSet;
        if (!changedValues.containsKey("ACC_WORKING")) {
            valueSet = machHandler.getState2();
        } else {
            valueSet = changedValues;
        }

        final Boolean accOn;
        if(valueSet.containsKey("ACC_WORKING")){
            String accOnString = valueSet.get("ACC_WORKING").asEnumStatus().value;
            accOn = accOnString.equals(DeviceStateValue.ON.value);
        } else {
            accOn = null;
        }
        // Only rows that exist and are visible at this moment are changed, so a row hidden now
        // keeps whatever enabled state it had before.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!acOn){
                    if(airconValueRow != null && airconValueRow.isVisibleNow()){
                        disableRightSwitch(airconValueRow);
                    }
                    if(accRow != null && accRow.isVisibleNow()){
                        disableRightSwitch(accRow);
                    }
                    if(temperatureRow != null && temperatureRow.isVisibleNow()){
                        // The seekbar's listener is replaced with one that only shows the toast,
                        // so drags send nothing; restoreSeekbarChangeListener puts the row's own
                        // listener back.
                        HomeSeekbarView sb = temperatureRow.getSeekbarView();
                        sb.setAlpha(0.25f);
                        sb.setChangeListener(new ValueGroup.ValueChangeListener() {
                            @Override
                            public void onValueChanged(String key, PropertyValue value) {
                                UiMessages.showShortToast(mainActivity, R.string.cannot_operate_ac);
                            }
                        });
                    }
                    if(modeRow != null && modeRow.isVisibleNow()){
                        disableSpinner(modeRow.getSpinner());
                    }
                    if(fanModeRow != null && fanModeRow.isVisibleNow()){
                        disableSpinner(fanModeRow.getSpinner());
                    }
                    if(sleepModeRow != null && sleepModeRow.isVisibleNow()){
                        disableRightSwitch(sleepModeRow);
                    }
                } else {
                    if(airconValueRow != null && airconValueRow.isVisibleNow()){
                        enableRightSwitch(airconValueRow);
                    }
                    if(accRow != null && accRow.isVisibleNow()){
                        // Only an explicit OFF disables the ACC switch; a null accOn, meaning
                        // ACC_WORKING was not reported, leaves it enabled.
                        if(accOn != null && !accOn){
                            // disable if acc not working
                            disableRightSwitch(accRow);
                        } else {
                            enableRightSwitch(accRow);
                        }
                    }
                    if(temperatureRow != null && temperatureRow.isVisibleNow()){
                        temperatureRow.getSeekbarView().setAlpha(1f);
                        temperatureRow.restoreSeekbarChangeListener();
                    }
                    if(modeRow != null && modeRow.isVisibleNow()){
                        modeRow.getSpinner().setAlpha(1f);
                        modeRow.restoreSpinnerTouchListener();
                    }
                    if(fanModeRow != null && fanModeRow.isVisibleNow()){
                        fanModeRow.getSpinner().setAlpha(1f);
                        fanModeRow.restoreSpinnerTouchListener();
                    }
                    if(sleepModeRow != null && sleepModeRow.isVisibleNow()){
                        enableRightSwitch(sleepModeRow);
                    }

                    // Replays the full state so the re-enabled rows catch up. handleDatapoints
                    // never calls handleWorkingState, so this does not loop back here.
                    Map<String, PropertyValue> valueSet = machHandler.getState2();
                    handleDatapoints(null, valueSet);
                }
            }
        });
    }

    /**
     * Builds the fan modes allowed for this mode from fanModeCategories. An entry without
     * isBlockedBy is kept once. An entry blocked by AIR_CONDITION_MODE that has a keys array is
     * dropped when mode.toString() is among the keys and kept otherwise. Any other isBlockedBy
     * entry is dropped. Example: categories [LOW, HIGH blocked by keys [DRY]] give [LOW] for DRY
     * and [LOW, HIGH] for COOL.
     */
    private void updateFanModes(PropertyValue mode) {
        currentMode = mode;
        if(fanModeRow == null){
            return;
        }
        try {
            List<String> visibleFanModes = new ArrayList<>();
            for (int i = 0; i < fanModeCategories.length(); i++) {
                JSONObject fanModeJson = (JSONObject) fanModeCategories.get(i);
                String value = (String) fanModeJson.get("id");
                if(fanModeJson.has("isBlockedBy")){
                    JSONObject blockedBy = fanModeJson.getJSONObject("isBlockedBy");
                    Object valueKey = blockedBy.get("valueId");
                    if(valueKey.equals("AIR_CONDITION_MODE")){
                        if(blockedBy.has("keys")){
                            JSONArray blockedCategories = blockedBy.getJSONArray("keys");
                            List<String> categories = new ArrayList<>();
                            for(int j=0; j<blockedCategories.length(); j++){
                                categories.add((String) blockedCategories.get(j));
                            }
                            if(categories.contains(mode.toString())){
                                continue;
                            }
                            visibleFanModes.add(value);
                        }
                    }
                } else if(!visibleFanModes.contains(value)) {
                    visibleFanModes.add(value);
                }
            }
            // When the filtered list equals the current categories, rebinding is skipped and only
            // visibility is refreshed.
            if(visibleFanModes.equals(fanModeConfig.getCategories())){
                scheduleFanVisibility(mode);
                return;
            }

            // setCategories rewrites the shared config before the row is rebound on the UI thread.
            fanModeConfig.setCategories(visibleFanModes);
            mainActivity.runOnUiThread(() -> bindFanModeConfig());
            scheduleFanVisibility(mode);
        } catch (JSONException e) {
            Log.e(TAG, "Error extracting JSONObject from fanModeCategories "+fanModeCategories.toString(), e);
        }
    }

    private void scheduleFanVisibility(PropertyValue mode) {
        if(fanModeRow == null){
            return;
        }
        mainActivity.runOnUiThread(() -> updateFanModeVisibility(mode));
    }

    /**
     * Listener for the mode row. After the base handling, it applies the same temperature
     * visibility and fan-mode filtering as the AIR_CONDITION_MODE branch of handleDatapoints,
     * using the value just chosen.
     */
    private class ModeChangeListenerImpl extends ValueChangeListener {

        ModeChangeListenerImpl(String ur, MainActivity ma, ValueGroup vg, Motorhome cp) {
            super(ur, ma, vg, cp);
        }

        @Override
        public void onValueChanged(String key, PropertyValue value) {
            super.onValueChanged(key, value);
            currentMode = value;
            boolean fanSelected = value.asEnumStatus().matches(DeviceStateValue.FAN.value);
            updateTemperatureOnUi(!fanSelected);
            if(fanModeCategories != null && fanModeConfig != null) {
                updateFanModes(value);
            }
        }

        /**
         * getCurrentValue is read before super.revertValue runs; temperature visibility and fan
         * modes then follow that value.
         */
        @Override
        public void revertValue() {
            PropertyValue oldValue = getCurrentValue();
            currentMode = oldValue;
            boolean fanSelected = oldValue.asEnumStatus().matches(DeviceStateValue.FAN.value);
            super.revertValue();
            updateTemperatureOnUi(!fanSelected);
            if(fanModeCategories != null && fanModeConfig != null) {
                updateFanModes(oldValue);
            }
        }
    }

    /**
     * Rows are built only while configApplied is false, whereas the property configs and the ACC
     * range below are refreshed on every call. Rows are added to the list in the order of these
     * blocks.
     */
    @Override
    public void onConfigChanged(MachineData md) {
        automaticClimateHidden = md.hasAirConditionTemperature();
        if (!configApplied) {
            if (md.hasValue("AIR_CONDITION_VALUE")) {
                airconValueRow = new ValueGroup(createRowView(), getString(R.string.card_title_ac), "AIR_CONDITION_VALUE", !basicMode);
                airconValueRow.setImageDrawable(R.attr.icon_aircon_value);
                airconValueRow.setMotorhome(machHandler);
                airconValueRow.onConfigChanged(md);
                airconValueRow.applySemiBold();
                rows.add(airconValueRow);
            }

            if (!automaticClimateHidden && md.hasValue("AUTOMATIC_CLIMATE_CONTROL_SETTING")) {
                accRow = new ValueGroup(createRowView(), getString(R.string.acc), "AUTOMATIC_CLIMATE_CONTROL_SETTING", !basicMode);
                accRow.setImageDrawable(R.attr.icon_acc_alde);
                accRow.setMotorhome(machHandler);
                accRow.onConfigChanged(md);
                accRow.applySemiBold();
                rows.add(accRow);
            }

            if (md.hasValue("AIR_CONDITION_TEMPERATURE")) {
                temperatureRow = new ValueGroup(createRowView(), getString(R.string.card_temperature_aircon_title), "AIR_CONDITION_TEMPERATURE", !basicMode);
                temperatureRow.setImageDrawable(R.attr.icon_ac_temperature);
                temperatureRow.setResourceFormatter(R.string.formatter_celsius_int);
                temperatureRow.setMotorhome(machHandler);
                temperatureRow.onConfigChanged(md);
                temperatureRow.applySemiBold();
                rows.add(temperatureRow);
            }

            if (md.hasValue("AIR_CONDITION_MODE")) {
                modeRow = new ValueGroup(createRowView(), getString(R.string.aircon_mode), "AIR_CONDITION_MODE", !basicMode);
                modeRow.setImageDrawable(R.attr.icon_ac_mode);
                // Only the mode row gets a custom listener, which drives temperature visibility
                // and fan-mode filtering from the user's changes.
                modeRow.setChangeListener(new ModeChangeListenerImpl("AIR_CONDITION_MODE", mainActivity, modeRow, machHandler));
                modeRow.setMotorhome(machHandler);
                modeRow.onConfigChanged(md);
                modeRow.applySemiBold();
                rows.add(modeRow);
            }

            if (md.hasValue("AIR_CONDITION_FAN_MODE")) {
                fanModeRow = new ValueGroup(createRowView(), getString(R.string.aircon_fan_mode), "AIR_CONDITION_FAN_MODE", !basicMode);
                fanModeRow.setImageDrawable(R.attr.icon_ac_fan_mode);
                fanModeRow.setMotorhome(machHandler);
                fanModeRow.onConfigChanged(md);
                fanModeRow.applySemiBold();
                rows.add(fanModeRow);
            }

            if (md.hasValue("AIR_CONDITION_SLEEP_MODE")) {
                sleepModeRow = new ValueGroup(createRowView(), getString(R.string.aircon_sleep_mode), "AIR_CONDITION_SLEEP_MODE", !basicMode);
                sleepModeRow.setImageDrawable(R.attr.icon_ac_sleep_mode);
                sleepModeRow.setMotorhome(machHandler);
                sleepModeRow.onConfigChanged(md);
                sleepModeRow.applySemiBold();
                rows.add(sleepModeRow);
            }

            // The compressor row is kept only in rows, so handleWorkingState never greys it out.
            if (md.hasValue("AIR_CONDITION_COMPRESSOR_VALUE")) {
                ValueGroup vg = new ValueGroup(createRowView(), getString(R.string.aircon_compressor), "AIR_CONDITION_COMPRESSOR_VALUE", !basicMode);
                vg.setImageDrawable(R.attr.icon_aircon_value);
                vg.setMotorhome(machHandler);
                vg.onConfigChanged(md);
                vg.applySemiBold();
                rows.add(vg);
            }

        }

        if(md.hasValue("AIR_CONDITION_TEMPERATURE")){
            // handleDatapoints later calls setRange on this same object.
            temperatureRangeConfig = (IntegerRangeProperty) md.getValue("AIR_CONDITION_TEMPERATURE");
        }

        if(md.hasValue("AIR_CONDITION_MODE")){
            // If the categories array cannot be read, fanModeCategories keeps its previous value;
            // while it is null, updateFanModes is never called.
            fanModeConfig = (CategoricalProperty) md.getValue("AIR_CONDITION_FAN_MODE");
            JSONObject config = fanModeConfig.getConfig();
            try {
                fanModeCategories = config.getJSONArray("categories");

            } catch (JSONException e) {
                Log.e(TAG, "Error extracting JSONArray from AC config!", e);
            }
        }

        // Stores the ACC range in the static bounds used when automatic climate control is on.
        if(!automaticClimateHidden &&  md.hasValue("AUTOMATIC_CLIMATE_CONTROL_RANGE")){
            Pair<Integer, Integer> range = ((IntegerRangeProperty) md.getValue("AUTOMATIC_CLIMATE_CONTROL_RANGE")).getRange();
            accMinTemp = range.getFirst();
            accMaxTemp = range.getSecond();
        }

    }
}
