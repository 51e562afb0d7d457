/*
 * Binds one device value to a row of the home screen: a SingleValueRow built from the given view
 * shows the value, an optional prediction chart and controls for changing it. The Motorhome
 * callbacks drive it. onConfigChanged decides visibility and writability through applyConfig.
 * onStateChanged first tracks the power regime, its change and disconnect times and whether this
 * value is pending, then hands the whole map to the ValuesUpdater. Value and prediction updates
 * are posted to a Handler, and edits wired by applyConfig pass through ConfirmingChangeListener,
 * which asks for confirmation when the regime is not ON.
 */
package com.misarex.app.ui.uiviews.valuerows;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;

import com.misarex.app.MachApp;
import com.misarex.app.ui.activity.MainActivity;
import com.misarex.app.ui.uiviews.HomeSeekbarView;
import com.misarex.app.ui.uiviews.UiMessages;

import app.device3.Motorhome;
import app.device3.PropertyValue;

import machine.data.DeviceValue;
import machine.data.MachineData;

import app.device.state.PowerMode;

import app.event.DataEvent;

import app.dialogs.RegimeConfirmDialog;

import app.power2.PowerRegimeDelays;

import events.Listener;

import org.json.JSONObject;

import misarex.com.machremote.R;

import java.util.Map;

/**
 * Visibility, bottom margin and separator changes act on the view passed to the constructor, not
 * on this LinearLayout instance; the row widgets live inside that view.
 */
public class ValueGroup extends LinearLayout implements Motorhome.StateListener, Motorhome.ConfigListener {
    private static final String TAG = ValueGroup.class.getName();
    private MachApp app;

    /**
     * defaultName is the key whose state entry becomes the prediction and whose config becomes the
     * chart config; chartKey and chartScale are passed along with that chart config.
     */
    private final String chartKey;
    private final String defaultName;
    private final double chartScale;

    private View view;
    private SingleValueRow mainRow;
    private String valueId;
    /**
     * The constructor overwrites this with valueId, so it is the key looked up in configs and
     * handed to the change listener.
     */
    private String valueName = "";
    /**
     * Last config given to applyConfig; while it is null or not writable, setValue and
     * setOnlyUiValue only redraw the row.
     */
    private DeviceValue config;
    private DeviceValue overrideConfig;
    private ValuesUpdater valuesUpdater;
    /**
     * Created on the first writable config or replaced by setChangeListener; setValue and
     * setValueSilently dereference it whenever config is writable.
     */
    private ConfirmingChangeListener changeListener;
    private Motorhome motorhome;
    /**
     * Mirrors entries of the motorhome state map; starts as ON with zero timestamps, so edits go
     * straight through until a state update says otherwise.
     */
    private PowerMode powerRegime;
    private boolean wakeEnabled;
    private long disconnectUtc;
    private long regimeChangeUtc;
    /**
     * Kept in a field so unregisterRegimeListener removes the same instance that
     * registerRegimeListener added; a new lambda would not match.
     */
    private Listener<DataEvent> regimeListener;
    /**
     * Created in the constructor with no Looper argument, so it is bound to the looper of the
     * thread that builds the group and runs posted row updates there.
     */
    private final Handler handler;

    /**
     * Receives the full state map after the regime fields are read; the constructor installs a
     * default one when a valueId is given, and setUpdater can replace it.
     */
    public interface ValuesUpdater {
        void onValues(Map<String, PropertyValue> values);
    }

    public interface ValueChangeListener {
        void onValueChanged(String valueId, PropertyValue value);
    }

    public interface PredictionFormatter {
        String format(DeviceValue dv, PropertyValue pv);
    }

    // Asks for confirmation before passing on a change while the power regime is not ON.
    private class ConfirmingChangeListener implements ValueChangeListener {
        /**
         * Performs the actual write; on cancel it is asked to revert the row to its previous
         * value.
         */
        private app.ui.handler.ValueChangeListener delegate;

        public ConfirmingChangeListener(app.ui.handler.ValueChangeListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onValueChanged(String valueId, PropertyValue value) {
            if (powerRegime == PowerMode.ON) {
                delegate.onValueChanged(valueId, value);
                return;
            }
            // The dialog receives the regime and both timestamps as they are when the change is
            // made.
            final RegimeConfirmDialog dialog = new RegimeConfirmDialog(
                    view.getContext(), powerRegime, disconnectUtc, regimeChangeUtc);
            dialog.setOnConfirmClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    delegate.onValueChanged(valueId, value);
                    dialog.dismiss();
                }
            });
            // Dialog.dismiss() does not fire the cancel listener, so only a real cancel (back or
            // outside touch) reverts the row; a confirmed change stays.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    delegate.revertToPrevious();
                }
            });
            dialog.show();
        }

        public app.ui.handler.ValueChangeListener getListener() {
            return delegate;
        }
    }

    public ValueGroup(View v, String label) {
        this(v, label, null);
    }

    public ValueGroup(View v, String label, String valueId) {
        this(v, label, valueId, true);
    }

    public ValueGroup(View v, String label, String valueId, boolean wake) {
        this(v, label, valueId, wake, null, null);
    }

    /**
     * This overload passes a chartScale of 0.0.
     */
    public ValueGroup(final View v, final String label, final String valueId, boolean wake, final String defaultName, final String chartKey) {
        this(v, label, valueId, wake, defaultName, 0.0, chartKey);
    }

    public ValueGroup(final View v, final String label, final String valueId, boolean wake, final String defaultName, double chartScale, final String chartKey) {
        super(v.getContext());
        Log.i(TAG, "ValueGroup(), id=" + valueId);
        // The view's context must be an Activity whose Application is a MachApp, otherwise these
        // casts throw ClassCastException.
        app = (MachApp) ((Activity)v.getContext()).getApplication();
        handler = new Handler();
        view = v;
        LinearLayout mainRowView = view.findViewById(R.id.mainRow);
        // With wake, the chart wrapper is added to the main row layout before the SingleValueRow
        // is created from it, and the same flag is passed to the row.
        if (wake) {
            LayoutInflater inflater = LayoutInflater.from(view.getContext());
            View chartWrapper = inflater.inflate(R.layout.value_group_chart_wrapper, mainRowView, false);
            mainRowView.addView(chartWrapper);
        }
        mainRow = new SingleValueRow(mainRowView, wake);
        this.valueId = valueId;
        this.valueName = valueId;
        this.defaultName = defaultName;
        this.chartKey = chartKey;
        this.chartScale = chartScale;

        setText(label);
        powerRegime = PowerMode.ON;
        wakeEnabled = false;
        disconnectUtc = 0L;
        regimeChangeUtc = 0L;
        regimeListener = e -> onRegimeChanged(e);

        // With a valueId, the default updater applies the entry keyed by valueId and the
        // prediction keyed by defaultName; without one, the value text is cleared and
        // onStateChanged logs an error on every update until setUpdater is called.
        if (valueId != null) {
            valuesUpdater = new ValuesUpdater() {
                @Override
                public void onValues(Map<String, PropertyValue> values) {
                    applyValueUpdate(valueId, defaultName, values);
                }
            };
        } else {
            setValueText("");
        }
        Log.i(TAG, "ValueGroup end(), id=" + valueId);
    }

    /**
     * Example: with id "A", defaultName "B" and values {A: 5, B: 0}, setValue(5) is posted and the
     * prediction is left unchanged.
     */
    private void applyValueUpdate(String id, String defaultName, Map<String, PropertyValue> values) {
        if (values.containsKey(id)) {
            PropertyValue pv = values.get(id);
            Log.i(TAG, "updating value of " + id + " to " + pv);
            setValue(pv);
        }
        if (defaultName != null && values.containsKey(defaultName)) {
            PropertyValue pv = values.get(defaultName);
            // An explicit null clears the prediction, zero keeps whatever prediction was shown
            // before, and any other number replaces it.
            if (pv.isNull()) {
                setPrediction(null);
            } else if (pv.asLong() != 0) {
                setPrediction(pv);
            }
        }
    }

    /**
     * Events are ignored around the update so the listener does not handle this programmatic
     * change as a user edit. changeListener is non-null here because setOnlyUiValue calls this
     * only for a writable config, and applyConfig creates the listener for every writable config.
     */
    private void setValueSilently(final PropertyValue pv) {
        app.ui.handler.ValueChangeListener listener = changeListener.getListener();
        listener.setIgnoreEvents(true);
        mainRow.setValue(pv);
        listener.setIgnoreEvents(false);
    }

    private void showValue(PropertyValue pv) {
        mainRow.setValue(pv);
    }

    private void showPrediction(final PropertyValue pv) {
        mainRow.setPrediction(pv);
    }

    private void updatePreviousValue(final PropertyValue pv, final app.ui.handler.ValueChangeListener listener) {
        Log.d(TAG, valueName + ": updating previous value");
        // Skips when the row already shows this value or the listener is busy with a change, so a
        // change still being handled is not overwritten in the row.
        if (pv.equals(mainRow.getValue()) || listener.isBusy()) {
            Log.d(TAG, "value is the same or already setting, ignoring");
            return;
        }

        Log.d(TAG, valueName + ": setting value to " + pv);
        listener.setIgnoreEvents(true);
        mainRow.setValue(pv);
        listener.setIgnoreEvents(false);
    }

    private void showValueNoConfig(final PropertyValue pv) {
        mainRow.setValue(pv);
    }

    /**
     * All four fields are stored, but the wake delay is computed only when wake is true; otherwise
     * the row gets 0 minutes.
     */
    private void setPowerRegime(PowerMode regime, boolean wake, long disconnectUtc, long regimeChangeUtc) {
        powerRegime = regime;
        wakeEnabled = wake;
        this.disconnectUtc = disconnectUtc;
        this.regimeChangeUtc = regimeChangeUtc;

        long delayMins = 0L;
        if (wake) {
            delayMins = PowerRegimeDelays.regimeDelay(regime, disconnectUtc, regimeChangeUtc);
        }
        mainRow.setWakeTimeMins(delayMins);
    }

    /**
     * These static helpers accept a null group and do nothing, so callers can pass groups that
     * were never created.
     */
    public static void applyOnlyUiValue(final ValueGroup vg, final PropertyValue pv) {
        if (vg != null) {
            vg.setOnlyUiValue(pv);
        }
    }

    public static void applyRightText(final ValueGroup vg, final String text) {
        if (vg != null) {
            vg.setRightText(text);
        }
    }

    public static void applyVisible(final ValueGroup vg, final boolean visible) {
        if (vg != null) {
            vg.setVisible(visible);
        }
    }

    public static void applyNotificationVisible(final ValueGroup vg, boolean visible) {
        if (vg != null) {
            vg.setNotificationVisible(visible);
        }
    }

    /**
     * Forwards the error and map to onStateChanged, so the regime keys and the updater are
     * processed as for a normal update.
     */
    public static void dispatchValuesFailure(Throwable ex, Map<String, PropertyValue> values, final ValueGroup vg) {
        if (vg != null) {
            vg.onStateChanged(ex, values);
        }
    }

    /**
     * Inflating with attachToRoot false lets the parent supply layout params from the XML
     * attributes; the view is then added explicitly, at the end or at the given index.
     */
    public static View inflateValueGroup(LayoutInflater inflater, LinearLayout parent) {
        View vg = inflater.inflate(R.layout.value_group_fview, parent, false);
        parent.addView(vg);
        return vg;
    }

    public static View inflateValueGroupAt(LayoutInflater inflater, LinearLayout parent, int index) {
        final View vg = inflater.inflate(R.layout.value_group_fview, parent, false);
        parent.addView(vg, index);
        return vg;
    }

    public static View inflateLayout(int layoutId, LayoutInflater inflater, LinearLayout parent) {
        View layout = inflater.inflate(layoutId, parent, false);
        parent.addView(layout);
        return layout;
    }

    /**
     * Stores the chart config and passes it to the row together with chartKey and chartScale.
     */
    private void setChartConfig(DeviceValue config) {
        overrideConfig = config;
        mainRow.setPredictionConfig(chartKey, chartScale, config);
    }

    private void setTitleOnUi(final String title) {
        setText(title);
    }

    /**
     * Returns false when the activity is missing or finishing, so the long click is not consumed.
     * The arguments are stored on the app via setSavedInstanceState before the fragment is
     * switched in.
     */
    private boolean showRenameDialog(MainActivity a, String valueId, String valueName, MachApp app, View v) {
        if (a == null || a.isFinishing()) {
           return false;
        }
        Bundle args = new Bundle();
        args.putString("title", valueId);
        args.putString("current", getTitle());
        args.putString("setting", valueName);
        args.putString("key", "value");
        app.setSavedInstanceState(args);
        a.switchFragment2("FragmentRename");
        return true;
    }

    /**
     * The event itself is not read; re-running setPowerRegime with the stored fields recomputes
     * the wake delay on each notification.
     */
    private void onRegimeChanged(DataEvent e) {
        setPowerRegime(powerRegime, wakeEnabled, disconnectUtc, regimeChangeUtc);
    }

    /**
     * The lambda passes valueName as showRenameDialog's valueId and defaultTitle as its valueName,
     * so the bundle's "title" holds valueName and "setting" holds defaultTitle.
     */
    public void setLongClickListener(final String defaultTitle, final MainActivity activity, final MachApp app, final String valueName) {
        View.OnLongClickListener listener = (View v) -> showRenameDialog(activity, valueName, defaultTitle, app, v);
        mainRow.setOnLongClickListener(listener);
        mainRow.setTitleLongClickListener(listener);
    }

    /**
     * Pair each call with unregisterRegimeListener, since the app keeps a reference to
     * regimeListener and therefore to this group.
     */
    public void registerRegimeListener() {
        app.addMinuteObserver(regimeListener);
    }

    public void unregisterRegimeListener() {
        app.removeMinuteObserver(regimeListener);
    }

    public void resetMarginBottom() {
        setMarginBottom(0);
    }

    public void resetMainRow() {
        mainRow.resetTitleState();
    }

    public void collapseMainRow() {
        mainRow.hideTitle();
    }

    public void setChartRange(final float min, final float max) {
        mainRow.setViewportOverride(min, max);
    }

    public void applyGoldTextStyle() {
        mainRow.setTextAppearance(R.style.goldText);
    }

    public void applySemiBold() {
        mainRow.applySemiBoldTitle();
    }

    public void applyChartTimestamp(final boolean visible) {
        mainRow.setShowChartTimestamp(visible);
    }

    public void applyTimestampMode(boolean visible) {
        mainRow.setNumericWrapperVisible(visible);
    }

    public void setNotificationVisible(boolean visible) {
        mainRow.setNotificationVisible(visible);
    }

    /**
     * Keys are read in a fixed order and each one recomputes the wake delay, using fields already
     * updated by earlier keys. PowerMode.valueOf throws IllegalArgumentException for a name that
     * is not a constant. Wake is true only when the pending-ids value contains this valueId.
     */
    @Override
    public void onStateChanged(Throwable error, Map<String, PropertyValue> state) {
        if (state.containsKey("SYSTEM_POWER_REGIME")) {
            String regimeStr = state.get("SYSTEM_POWER_REGIME").asString();
            PowerMode regime = PowerMode.valueOf(regimeStr);
            setPowerRegime(regime, wakeEnabled, disconnectUtc, regimeChangeUtc);
        }

        if (state.containsKey("PWR_RGM_CHNG_UTC")) {
            long changeUtc = state.get("PWR_RGM_CHNG_UTC").asLong();
            setPowerRegime(powerRegime, wakeEnabled, disconnectUtc, changeUtc);
        }

        if (state.containsKey("MACHEND_DISCONNECT_UTC")) {
            long disconnectUtc = state.get("MACHEND_DISCONNECT_UTC").asLong();
            setPowerRegime(powerRegime, wakeEnabled, disconnectUtc, regimeChangeUtc);
        }

        if (state.containsKey("SYSTEM_PENDING_VALUE_IDS")) {
            boolean wake = state.get("SYSTEM_PENDING_VALUE_IDS").contains(valueId);
            setPowerRegime(powerRegime, wake, disconnectUtc, regimeChangeUtc);
        }

        // The regime fields above are still updated when no updater is set.
        if (valuesUpdater == null) {
            Log.e(TAG, "Calling valuesUpdate with null updater");
            return;
        }

        valuesUpdater.onValues(state);
    }

    public Activity getActivity() {
        return (Activity)view.getContext();
    }

    public SingleValueRow getMainRow() {
        return mainRow;
    }

    public Motorhome getMotorhome() { return motorhome; }

    public Switch getRightSwitch() {
        return mainRow.getRightSwitch();
    }

    public String getRightText() {
        return mainRow.getRightText();
    }

    public HomeSeekbarView getSeekbarView() {
        return mainRow.getSeekbarView();
    }

    public Spinner getSpinner() {
        return mainRow.getSpinner();
    }

    public void restoreSpinnerTouchListener() {
        mainRow.restoreSpinnerTouchListener();
    }

    public void restoreSeekbarChangeListener() {
        mainRow.restoreSeekbarChangeListener();
    }

    public String getTitle() {
        return mainRow.getTitle();
    }

    public PropertyValue getValue() {
        return mainRow.getValue();
    }

    /**
     * When the config lacks valueName the group is hidden. Otherwise the chart config from
     * defaultName is set first, and then the value config is applied.
     */
    @Override
    public void onConfigChanged(MachineData config) {
        if (config.hasValue(valueName)) {
            if (defaultName != null && config.hasValue(defaultName)) {
                setChartConfig(config.getValue(defaultName));
            }
            applyConfig(config.getValue(valueName));
        } else {
            setVisible(false);
        }
    }

    /**
     * The confirming listener is reused across writable configs. On first creation it needs a
     * MainActivity context and receives the motorhome field as it is at this call. A read-only
     * config removes the row's change listener. setVisible(true) re-shows a group that
     * onConfigChanged hid earlier.
     */
    public void applyConfig(DeviceValue config) {
        Log.d(TAG, "applyConfig");
        this.config = config;
        if (config.isWritable()) {
            if (changeListener == null) {
                app.ui.handler.ValueChangeListener listener = new app.ui.handler.ValueChangeListener(valueName, (MainActivity)view.getContext(), mainRow, motorhome);
                changeListener = new ConfirmingChangeListener(listener);
            }
            mainRow.setChangeListener(changeListener);
        } else {
            mainRow.setChangeListener(null);
        }
        setVisible(true);
        mainRow.setConfig(config);
    }

    public void setArrowVisible(int visibility) {
        mainRow.setArrowVisible(visibility);
        mainRow.setArrowIcon(R.attr.icon_goto);
    }

    public void setButtonClickOnClickListenerInner(OnClickListener listener) {
        mainRow.setButtonClickListener(listener);
    }

    /**
     * The row receives the delegate itself, not the confirming wrapper, so edits made through the
     * row skip the regime dialog. The wrapper is still stored for setValue, setValueSilently and
     * setIgnoreChange.
     */
    public void setChangeListener(app.ui.handler.ValueChangeListener listener) {
        mainRow.setChangeListener(listener);
        changeListener = new ConfirmingChangeListener(listener);
    }

    public void setChartButtonListener(OnClickListener listener) {
        mainRow.setChartButtonListener(listener);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mainRow.setEnabled(enabled);
    }

    public void setIconVisibility(int visibility) {
        mainRow.setIconVisibility(visibility);
    }

    /**
     * Does nothing before a change listener exists.
     */
    public void setIgnoreChange(boolean ignore) {
        if (changeListener != null) {
            changeListener.getListener().setIgnoreChanges(ignore);
        }
    }

    public void setImageDrawable(Drawable drawable) {
        mainRow.setTitleIcon(drawable);
    }

    public void setImageDrawable(int drawableId) {
        Drawable drawable = UiMessages.getThemeDrawable(view.getContext(), drawableId);
        setImageDrawable(drawable);
    }

    public void setInfoClickListener(OnClickListener listener) {
        mainRow.setInfoClickListener(listener);
    }

    /**
     * Throws ClassCastException unless the wrapped view's layout params are MarginLayoutParams.
     */
    public void setMarginBottom(int margin) {
        ((ViewGroup.MarginLayoutParams)view.getLayoutParams()).bottomMargin = margin;
    }

    public void setMotorhome(Motorhome motorhome) {
        this.motorhome = motorhome;
        mainRow.setMotorhome(motorhome);
    }

    public void setNotificationBottomMargin(int margin) {
        mainRow.setNotificationBottomMargin(margin);
    }

    /**
     * Any call, even with null, shows the goto arrow; the listener is registered on this
     * LinearLayout, not on the wrapped view.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        mainRow.setArrowVisible(VISIBLE);
        mainRow.setArrowIcon(R.attr.icon_goto);
        super.setOnClickListener(listener);
    }

    /**
     * Unlike setValue, this does not record the current value on the change listener. For writable
     * configs it updates the row silently.
     */
    public void setOnlyUiValue(final PropertyValue pv) {
        Log.d(TAG, "setting UI value of " + valueName + " to `" + pv + "`");
        if (config == null || !config.isWritable()) {
            handler.post(() -> showValue(pv));
            return;
        }

        handler.post(() -> setValueSilently(pv));
    }

    /**
     * Posted like value updates, so a prediction and a value sent in one state update reach the
     * row in posting order.
     */
    public void setPrediction(final PropertyValue pv) {
        handler.post(() -> showPrediction(pv));
    }

    public void setPredictionFormatter(PredictionFormatter formatter) {
        mainRow.setPredictionFormatter(formatter);
    }

    public void setResourceFormatter(int formatterId) {
        mainRow.setResourceFormatter(formatterId);
    }

    public void setRightText(String text) {
        mainRow.setRightText(text);
    }

    public void setRightTextVisibility(int visibility) {
        mainRow.setRightTextVisibility(visibility);
    }

    public void setSeekbarDegrees(boolean degrees) {
        mainRow.setSeekbarDegrees(degrees);
    }

    /**
     * A null step is ignored, so the row keeps its previous step.
     */
    public void setSeekbarStep(Integer step) {
        if (step == null) {
            return;
        }
        mainRow.setSeekbarStep(step);
    }

    public void setSeekbarSuffixText(String suffix) {
        mainRow.setSeekbarSuffixText(suffix);
    }

    public void setSeparator(final boolean visible) {
        // Assumes the wrapped layout contains a view with id separator.
        View separator = view.findViewById(R.id.separator);
        if (!visible) {
            separator.setVisibility(View.GONE);
        } else {
            separator.setVisibility(View.VISIBLE);
        }
    }

    public void setText(String text) {
        mainRow.setTitle(text);
    }

    public void setTextSize(float size) {
        mainRow.setTextSize(size);
    }

    public void setTitleAsInfo(final boolean asInfo) {
        mainRow.setTitleAsInfo(asInfo);
    }

    public void setTitleNotificationListener(View.OnClickListener listener) {
        mainRow.setTitleNotificationListener(listener);
    }

    public void setUpdater(ValuesUpdater updater) {
        this.valuesUpdater = updater;
    }

    /**
     * The listener's current value is set right away on the caller's thread, but the row is
     * updated later by the posted updatePreviousValue. That step skips the redraw when the row
     * already shows the value or the listener is busy.
     */
    public void setValue(final PropertyValue value) {
        Log.d(TAG, "setting value of " + valueName + " to `" + value + "`");
        if (config == null || !config.isWritable()) {
            handler.post(() -> showValueNoConfig(value));
            return;
        }
        app.ui.handler.ValueChangeListener listener = changeListener.getListener();
        listener.setCurrentValue(value);
        handler.post(() -> updatePreviousValue(value, listener));
    }

    public void setValueText(String valueText) {
        mainRow.setValueText(valueText);
    }

    /**
     * Only VISIBLE counts as visible, so an INVISIBLE view passed false becomes GONE.
     */
    public void setVisible(boolean visible) {
        if (visible == isVisibleNow()) {
            return;
        }

        view.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Needs setMotorhome to have been called. It reads the "value" string of the named setting; a
     * getString failure is logged, and the title is posted to the UI thread only while the
     * activity is not finishing.
     */
    public void applyDefaultTitle(final String defaultName, final Activity a) {
        Motorhome motorhome = getMotorhome();
        if (motorhome == null) {
            return;
        }

        JSONObject object = motorhome.getSettingJson(defaultName);
        if (object == null || !object.has("value")) {
            return;
        }

        try {
            final String title = object.getString("value");
            if (a != null && !a.isFinishing()) {
                a.runOnUiThread(() -> setTitleOnUi(title));
            }
        } catch (Exception e) {
            Log.e(TAG, "Error modifying title of value group with default name " + defaultName, e);
        }
    }

    public void applyMainRowState(final int state) {
        mainRow.setChartState(state);
    }

    /**
     * Checks the wrapped view, not this LinearLayout.
     */
    public boolean isVisibleNow() {
        return view.getVisibility() == VISIBLE;
    }
}
