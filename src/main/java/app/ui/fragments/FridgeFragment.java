/*
 * Builds the fridge screen from the device configuration and keeps it in step with state updates.
 * onConfigChanged creates one ValueGroup per fridge key found in the config and collects each in
 * rows. onStateChanged passes every state map to the upper bar presenter and to all rows. When the
 * map carries FRIDGE_WORKING, it also dims and blocks the controls while the fridge is not on, or
 * restores them and refreshes from the handler's current state. Switching the fridge value to off
 * from the FRIDGE_VALUE row goes through a yes/no dialog first. onCreateView must run before
 * onConfigChanged, because rows inflate into fridgeLayout and fridgeViews is used there.
 */
package app.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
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
import com.misarex.app.ui.uiviews.UpperBarIconsPresenter;
import com.misarex.app.ui.uiviews.UiMessages;
import com.misarex.app.ui.uiviews.valuerows.ValueGroup;

import app.device3.Motorhome;
import app.device3.PropertyValue;

import machine.data.MachineData;

import app.device.state.DeviceStateValue;

import app.dialogs.YesNoDialog;

import app.ui.handler.ValueChangeListener;

import codec.RetryPolicy;

import analytics.AppConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import misarex.com.machremote.R;

/**
 * Rows are created once per view, since onConfigChanged stops early once configApplied is set, and
 * they are dropped again in onDestroyView.
 */
public class FridgeFragment extends MachFragment {
    private static String TAG = "FridgeFragment";

    /**
     * Set in onCreateView from getActivity(); it is used for toasts, posting to the UI thread and
     * building change listeners.
     */
    private MainActivity mainActivity;
    /**
     * Parent container that every row view is inflated into.
     */
    private LinearLayout fridgeLayout;
    /**
     * Each of these fields stays null until onConfigChanged finds its key, which is why
     * updateWorkingState null-checks every one before using it.
     */
    private ValueGroup valueRow;
    private ValueGroup powerModeRow;
    private ValueGroup setpointRow;
    private ValueGroup freezerSetpointRow;
    private ValueGroup heaterRow;
    private ValueGroup nightModeRow;
    private ValueGroup userModeRow;
    private ValueGroup automaticModeRow;
    private ValueGroup fan1Row;
    private ValueGroup fanTwoRow;
    private ValueGroup iceMakerRow;
    private ValueGroup buzzerRow;
    private UpperBarIconsPresenter fridgeViews;
    /**
     * Every row created by onConfigChanged, in the order its block runs, including the compressor
     * and condenser fan rows that have no field. It drives pause, resume and data dispatch, and is
     * cleared when the view is destroyed.
     */
    private final List<ValueGroup> rows = new ArrayList<>();
    /**
     * True when the application reports BASIC hardware. Most rows then get false as their fourth
     * constructor argument, because they are passed !basicMode.
     */
    private boolean basicMode = false;

    /**
     * Inflates a fresh row layout with fridgeLayout as parent, so fridgeLayout must already be set
     * by onCreateView.
     */
    private View newRowView() {
        return ValueGroup.inflateValueGroup(getLayoutInflater(), fridgeLayout);
    }

    /**
     * The caller must make sure FRIDGE_WORKING is in the map, as onStateChanged does. Any status
     * whose value differs from ON's value counts as not working, not only OFF.
     */
    private void updateWorkingState(final Map<String, PropertyValue> state) {
        final boolean working = state.get("FRIDGE_WORKING").asEnumStatus().value.equals(DeviceStateValue.ON.value);
        // All view changes below are posted to the main activity's UI thread.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only rows that exist and are visible now are touched. The four spinner rows are
                // blocked, and the eight switch rows ignore changes and bounce clicks back.
                if (!working) {
                    if (powerModeRow != null && powerModeRow.isVisibleNow()) {
                        blockSpinner(powerModeRow.getSpinner());
                    }
                    if (setpointRow != null && setpointRow.isVisibleNow()) {
                        blockSpinner(setpointRow.getSpinner());
                    }
                    if (freezerSetpointRow != null && freezerSetpointRow.isVisibleNow()) {
                        blockSpinner(freezerSetpointRow.getSpinner());
                    }
                    if (userModeRow != null && userModeRow.isVisibleNow()) {
                        blockSpinner(userModeRow.getSpinner());
                    }
                    if (valueRow != null && valueRow.isVisibleNow()) {
                        disableRow(valueRow);
                    }
                    if (heaterRow != null && heaterRow.isVisibleNow()) {
                        disableRow(heaterRow);
                    }
                    if (automaticModeRow != null && automaticModeRow.isVisibleNow()) {
                        disableRow(automaticModeRow);

                    }
                    if (nightModeRow != null && nightModeRow.isVisibleNow()) {
                        disableRow(nightModeRow);
                    }
                    if (fan1Row != null && fan1Row.isVisibleNow()) {
                        disableRow(fan1Row);
                    }
                    if (fanTwoRow != null && fanTwoRow.isVisibleNow()) {
                        disableRow(fanTwoRow);
                    }
                    if (iceMakerRow != null && iceMakerRow.isVisibleNow()) {
                        disableRow(iceMakerRow);
                    }
                    if (buzzerRow != null && buzzerRow.isVisibleNow()) {
                        disableRow(buzzerRow);
                    }
                } else {
                    // Undoes blockSpinner: full opacity again and the row's own touch listener put
                    // back in place of the blocking one.
                    if (powerModeRow != null && powerModeRow.isVisibleNow()) {
                        powerModeRow.getSpinner().setAlpha(1);
                        powerModeRow.restoreSpinnerTouchListener();
                    }
                    if (setpointRow != null && setpointRow.isVisibleNow()) {
                        setpointRow.getSpinner().setAlpha(1);
                        setpointRow.restoreSpinnerTouchListener();
                    }
                    if (freezerSetpointRow != null && freezerSetpointRow.isVisibleNow()) {
                        freezerSetpointRow.getSpinner().setAlpha(1);
                        freezerSetpointRow.restoreSpinnerTouchListener();
                    }
                    if (userModeRow != null && userModeRow.isVisibleNow()) {
                        userModeRow.getSpinner().setAlpha(1);
                        userModeRow.restoreSpinnerTouchListener();
                    }
                    if (valueRow != null && valueRow.isVisibleNow()) {
                        enableRow(valueRow);
                    }
                    if (heaterRow != null && heaterRow.isVisibleNow()) {
                        enableRow(heaterRow);
                    }
                    if (automaticModeRow != null && automaticModeRow.isVisibleNow()) {
                        enableRow(automaticModeRow);
                    }
                    if (nightModeRow != null && nightModeRow.isVisibleNow()) {
                        enableRow(nightModeRow);
                    }
                    if (fan1Row != null && fan1Row.isVisibleNow()) {
                        enableRow(fan1Row);
                    }
                    if (fanTwoRow != null && fanTwoRow.isVisibleNow()) {
                        enableRow(fanTwoRow);
                    }
                    if (iceMakerRow != null && iceMakerRow.isVisibleNow()) {
                        enableRow(iceMakerRow);
                    }
                    if (buzzerRow != null && buzzerRow.isVisibleNow()) {
                        enableRow(buzzerRow);
                    }
                    // After unblocking, the rows are redrawn from the handler's full current state
                    // with no error. This keeps the re-enabled controls from showing whatever they
                    // held while blocked.
                    final Map<String, PropertyValue> unappliedChanges = machHandler.getState2();
                    refreshViews(null, unappliedChanges);
                }
            }
        });
    }

    /**
     * The view argument is not used; only the switch is flipped back and the user is told the
     * fridge cannot be operated.
     */
    private void onBlockedSwitchClick(Switch aSwitch, View v) {
        UiMessages.showShortToast(mainActivity, R.string.cannot_operate_fridge);
        // The click has already toggled the switch. This toggles it back to what it was before.
        aSwitch.setChecked(!aSwitch.isChecked());
    }

    /**
     * Dims the spinner to a quarter opacity and swaps in a touch listener that returns true for
     * every event, so the spinner never opens.
     */
    private void blockSpinner(final Spinner spinner) {
        spinner.setAlpha(0.25f);
        spinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The toast appears only on ACTION_UP, so a tap gives one message rather than one
                // per down or move event.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    UiMessages.showShortToast(mainActivity, R.string.cannot_operate_fridge);
                }
                return true;
            }
        });
    }

    /**
     * Acts on the row passed in, which shadows the field of the same name. The row ignores
     * changes, its switch is dimmed, and any click is undone by onBlockedSwitchClick.
     */
    private void disableRow(ValueGroup valueRow) {
        valueRow.setIgnoreChange(true);
        final Switch aSwitch = valueRow.getRightSwitch();
        aSwitch.setAlpha(0.25f);
        aSwitch.setOnClickListener(v -> onBlockedSwitchClick(aSwitch, v));
    }

    /**
     * Reverses disableRow: changes are accepted again, the switch is fully opaque, and its click
     * listener is removed.
     */
    private void enableRow(ValueGroup valueRow) {
        valueRow.setIgnoreChange(false);
        final Switch aSwitch = valueRow.getRightSwitch();
        aSwitch.setAlpha(1);
        aSwitch.setOnClickListener(null);
    }

    /**
     * The presenter is updated before the rows, with the same error and map.
     */
    private void refreshViews(Throwable error, final Map<String, PropertyValue> state) {
        fridgeViews.onStateChanged(error, state);
        dispatchDataUpdate(error, state, rows);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // attachToRoot is false, so the fragment framework attaches the returned view itself.
        View v = inflater.inflate(R.layout.fragment_fridge, container, false);
        fridgeLayout = v.findViewById(R.id.fragment_fridge_linear_layout);

        CardTitleView ctv = v.findViewById(R.id.fragment_fridge_ctv);
        // The card title is shown without its icon, with the title margin reset to match.
        ctv.setIconVisibility(View.GONE);
        ctv.resetTitleMargin();

        // The screen event and basic-mode check run only when the fragment is attached to an
        // activity.
        mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            final MachApp application = (MachApp) mainActivity.getApplication();
            application.sendScreenEvent(AppConstants.Screen.SCREEN_FRIDGE.name());
            if (application.getHardwareType() == RetryPolicy.AccessLevel.BASIC) {
                basicMode = true;
            }
        }

        // The presenter wraps the freshly inflated view and reads the application from
        // mainActivity.
        fridgeViews = new UpperBarIconsPresenter((MachApp) mainActivity.getApplication(), v);
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Lets every row pause along with the fragment.
        pauseCards(rows);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Old rows point at destroyed views. Clearing the list makes sure pause, resume and
        // dispatch never reach them, while the row fields keep their last references.
        rows.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rows resume first, then the handler's current state is replayed through onStateChanged
        // so the screen catches up on anything missed while paused. This is skipped when there is
        // no handler yet.
        resumeCards(rows);
        if (machHandler != null) {
            final Map<String, PropertyValue> state = machHandler.getState2();
            onStateChanged(null, state);
        }
    }

    @Override
    public void onStateChanged(final Throwable error, Map<String, PropertyValue> state) {
        // Every update refreshes the views. The blocked or unblocked state changes only when the
        // map includes FRIDGE_WORKING, so updates without that key leave it as it was.
        super.onStateChanged(error, state);
        refreshViews(error, state);
        if (state.containsKey("FRIDGE_WORKING")) {
            updateWorkingState(state);
        }
    }

    @Override
    public void onConfigChanged(MachineData newConfig) {
        // The presenter receives every config, even after the rows are built.
        fridgeViews.onConfigChanged(newConfig);
        // Rows are built only once. Without this guard, a second config would inflate duplicates
        // into fridgeLayout and rows.
        if (configApplied) {
            return;
        }

        // Each block below follows the same steps: inflate a row, set its icon, attach the
        // handler, pass in the config, apply semi-bold text, then add it to rows.
        if (newConfig.hasValue("FRIDGE_VALUE")) {
            valueRow = new ValueGroup(newRowView(), getString(R.string.fridge_status), "FRIDGE_VALUE", !basicMode);
            valueRow.setImageDrawable(R.attr.icon_fridge_value);
            // This is the only row with a confirming listener, so only it asks before switching
            // the fridge off.
            valueRow.setChangeListener(new ConfirmingValueListener("FRIDGE_VALUE", mainActivity, valueRow, machHandler));
            valueRow.setMotorhome(machHandler);
            valueRow.onConfigChanged(newConfig);
            valueRow.applySemiBold();
            rows.add(valueRow);

        }

        if (newConfig.hasValue("FRIDGE_USER_MODE")) {
            userModeRow = new ValueGroup(newRowView(), getString(R.string.fridge_user_mode), "FRIDGE_USER_MODE", !basicMode);
            userModeRow.setImageDrawable(R.attr.icon_refrigerator_user_mode);
            userModeRow.setMotorhome(machHandler);
            userModeRow.onConfigChanged(newConfig);
            userModeRow.applySemiBold();
            rows.add(userModeRow);
        }

        if (newConfig.hasValue("FRIDGE_POWER_MODE")) {
            // Power mode passes false no matter what basicMode is, as do fan 1, fan 2, ice maker
            // and buzzer.
            powerModeRow = new ValueGroup(newRowView(), getString(R.string.fridge_power_mode), "FRIDGE_POWER_MODE", false);
            powerModeRow.setImageDrawable(R.attr.icon_fridge_power_mode);
            powerModeRow.setMotorhome(machHandler);
            powerModeRow.onConfigChanged(newConfig);
            powerModeRow.applySemiBold();
            rows.add(powerModeRow);
        }

        if (newConfig.hasValue("FRIDGE_AUTOMATIC_MODE")) {
            automaticModeRow = new ValueGroup(newRowView(), getString(R.string.fridge_automatic_mode), "FRIDGE_AUTOMATIC_MODE", !basicMode);
            automaticModeRow.setImageDrawable(R.attr.icon_fridge_auto_mode);
            automaticModeRow.setMotorhome(machHandler);
            automaticModeRow.onConfigChanged(newConfig);
            automaticModeRow.applySemiBold();
            rows.add(automaticModeRow);
        }

        if (newConfig.hasValue("FRIDGE_NIGHT_MODE")) {
            nightModeRow = new ValueGroup(newRowView(), getString(R.string.fridge_night_mode), "FRIDGE_NIGHT_MODE", !basicMode);
            nightModeRow.setImageDrawable(R.attr.icon_refrigerator_night_mode);
            nightModeRow.setMotorhome(machHandler);
            nightModeRow.onConfigChanged(newConfig);
            nightModeRow.applySemiBold();
            rows.add(nightModeRow);
        }

        if (newConfig.hasValue("FRIDGE_ACTUAL_SETTING_VALUE")) {
            setpointRow = new ValueGroup(newRowView(), getString(R.string.fridge_setting), "FRIDGE_ACTUAL_SETTING_VALUE", !basicMode);
            setpointRow.setImageDrawable(R.attr.icon_refrigerator_snowflake);
            // Setpoint rows call setSeekbarDegrees(false); the freezer setpoint below does the
            // same.
            setpointRow.setSeekbarDegrees(false);
            setpointRow.setMotorhome(machHandler);
            setpointRow.onConfigChanged(newConfig);
            setpointRow.applySemiBold();
            rows.add(setpointRow);
        }

        if (newConfig.hasValue("FRIDGE_ACTUAL_FREEZER_SETTING_VALUE")) {
            freezerSetpointRow = new ValueGroup(newRowView(), getString(R.string.fridge_freezer_setting), "FRIDGE_ACTUAL_FREEZER_SETTING_VALUE", !basicMode);
            freezerSetpointRow.setImageDrawable(R.attr.icon_refrigerator_icemaker);
            freezerSetpointRow.setSeekbarDegrees(false);
            freezerSetpointRow.setMotorhome(machHandler);
            freezerSetpointRow.onConfigChanged(newConfig);
            freezerSetpointRow.applySemiBold();
            rows.add(freezerSetpointRow);
        }

        if (newConfig.hasValue("FRIDGE_COMPRESSOR_VALUE")) {
            // The compressor row is local only. It still gets data through rows, but
            // updateWorkingState never blocks or unblocks it.
            final ValueGroup compressorRow = new ValueGroup(newRowView(), getString(R.string.fridge_compressor_value), "FRIDGE_COMPRESSOR_VALUE", !basicMode);
            compressorRow.setImageDrawable(R.attr.icon_refrigerator_compressor);
            compressorRow.setMotorhome(machHandler);
            compressorRow.onConfigChanged(newConfig);
            compressorRow.applySemiBold();
            rows.add(compressorRow);
        }

        if (newConfig.hasValue("FRIDGE_CONDENSER_FAN_VALUE")) {
            // Like the compressor row, the condenser fan row has no field, so the working-state
            // handling never reaches it.
            final ValueGroup fanRow = new ValueGroup(newRowView(), getString(R.string.fridge_condenser_fan_value), "FRIDGE_CONDENSER_FAN_VALUE", !basicMode);
            fanRow.setImageDrawable(R.attr.icon_refrigerator_fan);
            fanRow.setMotorhome(machHandler);
            fanRow.onConfigChanged(newConfig);
            fanRow.applySemiBold();
            rows.add(fanRow);
        }

        if (newConfig.hasValue("FRIDGE_FRAME_HEATER_VALUE")) {
            heaterRow = new ValueGroup(newRowView(), getString(R.string.fridge_heater), "FRIDGE_FRAME_HEATER_VALUE", !basicMode);
            heaterRow.setImageDrawable(R.attr.icon_fridge_heater);
            heaterRow.setMotorhome(machHandler);
            heaterRow.onConfigChanged(newConfig);
            heaterRow.applySemiBold();
            rows.add(heaterRow);
        }

        if (newConfig.hasValue("FRIDGE_FAN_1_VALUE")) {
            fan1Row = new ValueGroup(newRowView(), getString(R.string.fridge_fan_1_value), "FRIDGE_FAN_1_VALUE", false);
            fan1Row.setImageDrawable(R.attr.icon_refrigerator_fan_speed);
            fan1Row.setMotorhome(machHandler);
            fan1Row.onConfigChanged(newConfig);
            fan1Row.applySemiBold();
            rows.add(fan1Row);
        }

        if (newConfig.hasValue("FRIDGE_FAN_2_VALUE")) {
            fanTwoRow = new ValueGroup(newRowView(), getString(R.string.fridge_fan_2_value), "FRIDGE_FAN_2_VALUE", false);
            fanTwoRow.setImageDrawable(R.attr.icon_refrigerator_fan_speed);
            fanTwoRow.setMotorhome(machHandler);
            fanTwoRow.onConfigChanged(newConfig);
            fanTwoRow.applySemiBold();
            rows.add(fanTwoRow);
        }

        if (newConfig.hasValue("FRIDGE_ICEMAKER_VALUE")) {
            iceMakerRow = new ValueGroup(newRowView(), getString(R.string.fridge_ice_maker_value), "FRIDGE_ICEMAKER_VALUE", false);
            iceMakerRow.setImageDrawable(R.attr.icon_refrigerator_icemaker);
            iceMakerRow.setMotorhome(machHandler);
            iceMakerRow.onConfigChanged(newConfig);
            iceMakerRow.applySemiBold();
            rows.add(iceMakerRow);
        }

        if (newConfig.hasValue("FRIDGE_BUZZER_VALUE")) {
            buzzerRow = new ValueGroup(newRowView(), getString(R.string.fridge_buzzer), "FRIDGE_BUZZER_VALUE", false);
            buzzerRow.setImageDrawable(R.attr.icon_refrigerator_buzzer);
            buzzerRow.setMotorhome(machHandler);
            buzzerRow.onConfigChanged(newConfig);
            buzzerRow.applySemiBold();
            rows.add(buzzerRow);
        }
    }

    // Asks for confirmation before the fridge is switched off.
    private class ConfirmingValueListener extends ValueChangeListener {
        /**
         * Same arguments as the base listener; the only change is the off confirmation in
         * onValueChanged.
         */
        ConfirmingValueListener(String key, MainActivity activity, ValueGroup row, Motorhome motorhome) {
            super(key, activity, row, motorhome);
        }

        /**
         * Yes sends the value through the base listener. No asks the base listener to put the row
         * back to its previous value, so the row does not show off without it being sent.
         */
        private void applyIfConfirmed(final String key, final PropertyValue value, final boolean confirmed) {
            if (confirmed) {
                super.onValueChanged(key, value);
            } else {
                super.revertToPrevious();
            }
        }

        /**
         * Dismissing the dialog without an answer also reverts, so cancel behaves the same as no.
         */
        private void onDialogCancelled(DialogInterface dialog) {
            super.revertToPrevious();
        }

        private void showConfirmDialog(Activity activity, YesNoDialog.YesNoListener onYesNo) {
            // The dialog shows the fridge confirmation text and reports the answer through
            // onYesNo.
            final Dialog dialog = new YesNoDialog(activity, R.string.fridge_value_confirmation, onYesNo);
            dialog.setOnCancelListener(dialogInterface -> onDialogCancelled(dialogInterface));

            dialog.show();
        }

        @Override
        public void onValueChanged(final String key, PropertyValue value) {
            final Activity activity = FridgeFragment.this.getActivity();
            if (activity != null && value.asEnumStatus().matches(DeviceStateValue.OFF.value)) {
                final YesNoDialog.YesNoListener onYesNo = confirmed -> applyIfConfirmed(key, value, confirmed);
                // The dialog is created and shown on the UI thread, with the key and value
                // captured for the answer callback.
                activity.runOnUiThread(() -> showConfirmDialog(activity, onYesNo));
            } else {
                super.onValueChanged(key, value);
            }
        }
    }
}
