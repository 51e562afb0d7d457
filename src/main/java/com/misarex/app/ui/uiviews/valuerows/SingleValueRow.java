/*
 * Binds one device property to a row of widgets that already exist in a given root view, and
 * renders its current value. setConfig picks the control for the property's type and flags
 * (switch, seekbar, plus/minus buttons, click area, spinner or plain text) and wires its
 * listeners, applyValue writes incoming values and predictions into those controls, and user edits
 * go out through the ValueGroup change listener. updatingValue is raised while the row writes to
 * its own controls, so switch and spinner callbacks ignore those programmatic changes. With charts
 * enabled, a toggle button loads either a history line chart with optional prediction lines, or
 * daily, weekly and monthly pie charts, through the Motorhome service, and view updates are posted
 * back with runOnUiThread.
 */
package com.misarex.app.ui.uiviews.valuerows;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PieChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.SliceValue;
import lecho.lib.hellocharts.model.Viewport;

import android.app.Activity;
import android.content.Context;
import android.graphics.DashPathEffect;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.misarex.app.ui.uiviews.CardTitleView;
import com.misarex.app.ui.uiviews.HomeSeekbarView;
import com.misarex.app.ui.uiviews.UiMessages;

import app.callback2.Callback;
import app.device3.Motorhome;
import app.device3.PropertyValue;
import app.device.state.DeviceStateValue;
import app.stats.DoubleMapLookup;
import machine.data.CategoricalProperty;
import machine.data.DeviceValue;
import machine.data.IntegerRangeProperty;
import machine.data.NumericRangeProperty;
import spinneradapter.SelectionHighlightAdapter;
import util.Pair;
import task.scheduler.AsyncTasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import lecho.lib.hellocharts.view.LineChartView;
import lecho.lib.hellocharts.view.PieChartView;

import org.json.JSONObject;

import misarex.com.machremote.R;

public class SingleValueRow extends LinearLayout {

    /**
     * Key sent with the getPrediction custom request; set only by setPredictionConfig.
     */
    private String predictionKey;
    /**
     * Package-private so PredictionCallback can use it as the value of predicted points when the
     * reply has no predictedValue.
     */
    double fallbackValue;

    /**
     * Turns the prediction into the text shown in parentheses after the value; while it is null no
     * prediction text appears.
     */
    private ValueGroup.PredictionFormatter predictionFormatter;

    public enum DisplayMode {
        NO_VALUE_TITLE,
        TEXT_VALUE,
    }

    protected DisplayMode displayMode = DisplayMode.NO_VALUE_TITLE;
    private View rootView;
    /**
     * Property description that drives the whole row; while it is null, applyValue shows raw text
     * and setEnabled only stores the flag.
     */
    private DeviceValue config;
    /**
     * Non-null means the row has a prediction: it adds the prediction job to the numerical chart
     * and allows the prediction suffix in the value text.
     */
    private DeviceValue predictionConfig;
    /**
     * Must be set before setConfig, which captures it for the categorical chart; it is passed to
     * the statistics request and makes legend values read as durations instead of percentages.
     */
    private boolean showChartTimestamp = false;
    private TextView wakeTimeText;
    private TextView rightText;
    private CardTitleView titleView;
    private Switch rightSwitch;
    private HomeSeekbarView seekbar;
    private Spinner spinner;
    private Button minusButton, plusButton;
    private RelativeLayout buttonClickLayout;
    private ImageView chartToggleButton;
    private ImageView notificationIcon;
    private ImageView iconButton;
    /**
     * Besides hiding the title, it makes the spinner's selected-item text carry the title after a
     * dash, read only while setConfig builds the spinner.
     */
    private boolean titleAsInfo = false;

    /**
     * -1 means no format string; otherwise a string resource that receives the integer or double
     * value as its single argument.
     */
    private int resourceFormatterId = -1;

    /**
     * updatingValue marks writes the row makes itself, so listeners skip them; spinnerTouched
     * records a user touch, so only a selection that follows a touch is reported and setSelection
     * calls from applyValue are not.
     */
    private volatile AtomicBoolean updatingValue = new AtomicBoolean(false), spinnerTouched = new AtomicBoolean(false);
    private ArrayAdapter<String> spinnerAdapter;
    private Motorhome deviceService;
    /**
     * Receives user edits as (property name, new value); switch, spinner and seekbar changes call
     * it without a null check.
     */
    private ValueGroup.ValueChangeListener changeListener;

    private boolean chartsEnabled;
    /**
     * These chart views are looked up only when charts are enabled and stay null otherwise.
     */
    private View chartWrapper;
    private View numericWrapper;
    private View numericLoadingWrapper;
    private LineChartView lineChart;
    private View numericProgress;
    private View numericNoDataText;
    private View categoricalWrapper;
    private View categoricalLoadingWrapper;
    private View categoricalChartWrapper;
    private PieChartView dailyChart;
    private LinearLayout dailyCategoriesContainer;
    private PieChartView weeklyChart;
    private LinearLayout weeklyCategoriesContainer;
    private PieChartView monthlyChart;
    private LinearLayout monthlyCategoriesContainer;
    private ProgressBar categoricalProgress;
    private View categoricalNoDataText;
    /**
     * Used by the next numerical chart draw, and only when both are set.
     */
    private Float viewportMinOverride = null;
    private Float viewportMaxOverride = null;
    /**
     * Null means the toggle button loads the chart on click; 0 makes setConfig draw it right away;
     * any other value keeps it hidden.
     */
    private Integer chartState = null;
    private View.OnClickListener chartButtonListener;
    /**
     * Last value passed to setWakeTimeMins, kept only to skip UI updates when the value repeats.
     */
    private long wakeTimeMinutes;
    /**
     * Set by the first toggle click to start a load and cleared only when a load fails; while it
     * is set, later clicks just show or hide the loaded chart.
     */
    private AtomicBoolean chartLoading;

    /**
     * Last value and prediction shown; setValue and setPrediction each replace one and reuse the
     * other, so both are rendered together.
     */
    private PropertyValue value;
    private PropertyValue prediction;

    /**
     * Kept so setConfig can reapply it after rebuilding the controls, because setEnabled before a
     * config exists only stores this flag.
     */
    private boolean enabledState;

    /**
     * Looks up every child by ID in rootView, whose context must be an Activity because UI work is
     * posted through runOnUiThread on it. Chart views are looked up only when chartsEnabled is
     * true, and the chart init methods check chartWrapper for null before using them.
     */
    public SingleValueRow(View rootView, boolean chartsEnabled) {
        super(rootView.getContext());
        this.rootView = rootView;

        wakeTimeText = rootView.findViewById(R.id.value_group_pending_time_text);
        rightText = rootView.findViewById(R.id.tv_text_right);
        titleView = rootView.findViewById(R.id.value_title);
        rightSwitch = rootView.findViewById(R.id.switch_right);
        seekbar = rootView.findViewById(R.id.seekbar);
        spinner = rootView.findViewById(R.id.spinner);
        minusButton = rootView.findViewById(R.id.button_minus);
        plusButton = rootView.findViewById(R.id.button_plus);
        buttonClickLayout = rootView.findViewById(R.id.relative_layout_button_click);
        chartToggleButton = rootView.findViewById(R.id.chart_toggle_btn);
        notificationIcon = rootView.findViewById(R.id.title_notification_icon);
        iconButton = rootView.findViewById(R.id.icon_button_click);
        this.chartsEnabled = chartsEnabled;
        if (chartsEnabled) {
            this.chartWrapper = rootView.findViewById(R.id.chart_wrapper);
            this.numericWrapper = rootView.findViewById(R.id.chart_numeric_wrapper);
            this.numericLoadingWrapper = rootView.findViewById(R.id.chart_numeric_loading_wrapper);
            this.lineChart = rootView.findViewById(R.id.chart_numeric_chart);
            this.numericProgress = rootView.findViewById(R.id.chart_numeric_progress);
            this.numericNoDataText = rootView.findViewById(R.id.chart_numeric_no_data_text);
            this.categoricalWrapper = rootView.findViewById(R.id.chart_categorical_wrapper);
            this.categoricalLoadingWrapper = rootView.findViewById(R.id.chart_categorical_loading_wrapper);
            this.categoricalChartWrapper = rootView.findViewById(R.id.chart_categorical_chart_wrapper);
            this.dailyChart = rootView.findViewById(R.id.chart_categorical_daily_chart);
            this.dailyCategoriesContainer = rootView.findViewById(R.id.chart_categorical_daily_categories_container);
            this.weeklyChart = rootView.findViewById(R.id.chart_categorical_weekly_chart);
            this.weeklyCategoriesContainer = rootView.findViewById(R.id.chart_categorical_weekly_categories_container);
            this.monthlyChart = rootView.findViewById(R.id.chart_categorical_monthly_chart);
            this.monthlyCategoriesContainer = rootView.findViewById(R.id.chart_categorical_monthly_categories_container);
            this.categoricalProgress = rootView.findViewById(R.id.chart_categorical_progress);
            this.categoricalNoDataText = rootView.findViewById(R.id.chart_categorical_no_data_text);
        }

        wakeTimeMinutes = 0;
        chartLoading = new AtomicBoolean(false);
        enabledState = true;

        // Rows without charts hide the toggle button; the change is posted to the UI thread.
        if (!chartsEnabled) {
            ((Activity)rootView.getContext()).runOnUiThread(this::hideChartToggleOnSetup);
        }
    }

    private void hideChartToggleOnSetup() {
        chartToggleButton.setVisibility(View.GONE);
    }

    private void hideChartToggle() {
        chartToggleButton.setVisibility(View.GONE);
    }

    public void setTitleNotificationListener(View.OnClickListener listener) {
        notificationIcon.setOnClickListener(listener);
    }

    public void setTitleLongClickListener(View.OnLongClickListener listener) {
        titleView.setOnLongClickListener(listener);
    }

    public void setChartButtonListener(View.OnClickListener chartButtonListener) {
        this.chartButtonListener = chartButtonListener;
        this.chartToggleButton.setOnClickListener(chartButtonListener);
    }

    public void setTitle(String title) {
        this.titleView.setText(title);
    }

    @Deprecated
    public void setTitleVisibility(int visibility) {
        this.titleView.setTextVisibility(visibility);
    }

    void setIconVisibility(int visibility) {
        this.titleView.setIconVisibility(visibility);
    }

    /**
     * With a fixed state the toggle is hidden and setConfig shows or hides the chart itself, so
     * call this before setConfig for the state to take effect.
     */
    void setChartState(int state) {
        ((Activity)rootView.getContext()).runOnUiThread(this::hideChartToggle);
        chartState = state;
    }

    public void setChangeListener(ValueGroup.ValueChangeListener changeListener) {
        updatingValue.set(true);
        this.changeListener = changeListener;
        updatingValue.set(false);
    }

    /**
     * Used by the seekbar listener; setChangeListener must have been called before the first
     * seekbar edit.
     */
    private void notifyValueChanged(String key, PropertyValue value) {
        changeListener.onValueChanged(key, value);
    }

    /**
     * Shows and wires the controls for the property's type, sets up the chart, then reapplies the
     * stored enabled state. If the root view has neither the chart toggle nor the right text, only
     * the config is stored and nothing else changes.
     */
    public void setConfig(DeviceValue config) {
        this.config = config;

        if (chartToggleButton == null && rightText == null) {
            return;
        }

        // Raised for the whole setup so listeners attached below do not report setup changes as
        // user edits; cleared at the end.
        updatingValue.set(true);

        DeviceValue.ValueType valueType = config.getValueType();
        // The descriptor is the current value until applyValue replaces it, so setPrediction right
        // after setConfig has a value to render.
        value = config.getDescriptor();

        if (!chartsEnabled) {
            ((Activity)rootView.getContext()).runOnUiThread(this::hideChartToggleOnUi);
        }

        // A writable integer with a range gets plus/minus buttons when it has no state, else a
        // seekbar reporting through notifyValueChanged; without a range or when read-only, the
        // layout's own visibilities stay.
        if (valueType == DeviceValue.ValueType.INTEGER) {
            IntegerRangeProperty integerRangeProperty = (IntegerRangeProperty) config;
            if (integerRangeProperty.getRange() != null) {
                rightSwitch.setVisibility(View.GONE);
                if (config.isWritable()) {
                    rightText.setVisibility(View.GONE);
                    if (!integerRangeProperty.hasState()) {
                        seekbar.setVisibility(View.GONE);
                        plusButton.setVisibility(View.VISIBLE);
                        minusButton.setVisibility(View.VISIBLE);
                    } else {
                        plusButton.setVisibility(View.GONE);
                        minusButton.setVisibility(View.GONE);
                        seekbar.setVisibility(View.VISIBLE);
                        seekbar.setConfig(integerRangeProperty);
                        seekbar.setChangeListener((key, value) -> notifyValueChanged(key, value));
                    }
                }
            }
            // Integer properties get a chart whether or not they have a range.
            if (chartsEnabled) {
                initNumericalChart(integerRangeProperty);
            }
        } else if (config.getValueType() == DeviceValue.ValueType.CATEGORICAL) {
            CategoricalProperty cp = (CategoricalProperty) config;
            // Single categorical values are text only, shown unless actions are shown, and they
            // turn charts off, so the chart setup at the end of this branch is skipped.
            if (cp.isSingle()) {
                rightText.setVisibility(cp.isShowingActions() ? View.GONE : View.VISIBLE);
                chartsEnabled = false;
                rightSwitch.setVisibility(View.GONE);
            } else if (cp.isSupported()) {
                if (config.isWritable()) {
                    rightText.setVisibility(View.GONE);
                    rightSwitch.setVisibility(View.VISIBLE);
                    rightSwitch.setOnCheckedChangeListener((view, on) -> onSwitchChanged(config, view, on));
                } else {
                    rightText.setVisibility(View.VISIBLE);
                    rightSwitch.setVisibility(View.GONE);
                }
            } else if (cp.getCategories().size() == 2 && !cp.hasState()) {
                rightSwitch.setVisibility(View.GONE);
                rightText.setVisibility(View.GONE);
                if (cp.isShowingActions()) {
                    minusButton.setVisibility(View.VISIBLE);
                    plusButton.setVisibility(View.VISIBLE);
                } else {
                    buttonClickLayout.setVisibility(View.VISIBLE);
                    chartsEnabled = false;
                }
            } else if (cp.isWritable()) {
                rightSwitch.setVisibility(View.GONE);
                rightText.setVisibility(View.GONE);
                spinner.setVisibility(View.VISIBLE);
                String titleActionSpinner = titleAsInfo ? " - " + titleView.getText() : "";
                spinnerAdapter = new SelectionHighlightAdapter<>(rootView.getContext(), R.layout.spinner_item_main, titleActionSpinner);
                spinnerAdapter.setDropDownViewResource(R.layout.spinner_item_popup);
                spinnerAdapter.addAll(UiMessages.resolveStrings(rootView.getContext(), cp.getCategories()));
                spinner.setAdapter(spinnerAdapter);
                // The touch listener marks user interaction; onItemSelected reports only when that
                // mark is set and the row is not writing its own value, and clears the mark so the
                // next programmatic selection is ignored.
                spinner.setOnTouchListener(this::onSpinnerTouch);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (!updatingValue.get() && spinnerTouched.get()) {
                            spinnerTouched.set(false);
                            if (changeListener == null) {
                                Log.e("SingleValueRow", "Check on Resume, setMotorhome call. Listener = null for: " + SingleValueRow.this.config.getName());
                            }
                            String selected = cp.getCategory(position);
                            changeListener.onValueChanged(SingleValueRow.this.config.getName(), new PropertyValue(selected));
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        throw new IllegalStateException("Should not be able to select nothing from the Spinner!");
                    }
                });
            } else {
                rightText.setVisibility(View.VISIBLE);
            }
            if (chartsEnabled) {
                initCategoricalChart(showChartTimestamp);
            }
        }

        // Reapplies the stored enabled state now that the controls for this type are chosen.
        setEnabled(enabledState);
        updatingValue.set(false);
    }

    /**
     * Ignored while the row sets the switch itself (applyValue calls setChecked), so only user
     * toggles are sent: opened/closed for an open/closed pair, else the on/off form of the boolean.
     */
    private void onSwitchChanged(DeviceValue config, CompoundButton compoundButton, boolean onOff) {
        if (!updatingValue.get()) {
            String parsedValue = ((CategoricalProperty) config).isClosedOpenPair()
                    ? (onOff ? DeviceStateValue.OPENED : DeviceStateValue.CLOSED).value : DeviceStateValue.fromBoolean(onOff).value;
            changeListener.onValueChanged(config.getName(), new PropertyValue(parsedValue));
        }
    }

    /**
     * Returns false so the spinner still handles the touch and opens its drop-down.
     */
    private boolean onSpinnerTouch(View view, MotionEvent motionEvent) {
        spinnerTouched.set(true);
        return false;
    }

    /**
     * Puts back the spinner's own touch listener after a screen replaced it to block the spinner.
     */
    public void restoreSpinnerTouchListener() {
        spinner.setOnTouchListener(this::onSpinnerTouch);
    }

    /**
     * Points the seekbar back at notifyValueChanged, as setConfig does, after other code has
     * replaced its listener.
     */
    public void restoreSeekbarChangeListener() {
        seekbar.setChangeListener((key, value) -> notifyValueChanged(key, value));
    }

    public Switch getRightSwitch() {
        return rightSwitch;
    }

    public String getRightText() {
        return rightText.getText().toString();
    }

    public HomeSeekbarView getSeekbarView() {
        return seekbar;
    }

    public Spinner getSpinner() {
        return spinner;
    }

    public String getTitle() {
        return titleView.getText();
    }

    public PropertyValue getValue() {
        return value;
    }

    /**
     * Only a changed value triggers a UI update; the stored value starts at 0, so an initial 0
     * changes nothing.
     */
    public void setWakeTimeMins(long wakeTimeMins) {
        boolean change = wakeTimeMins != wakeTimeMinutes;
        wakeTimeMinutes = wakeTimeMins;
        if (!change) return;
        ((Activity)rootView.getContext()).runOnUiThread(() -> updateWakeTime(wakeTimeMins));
    }

    void hideTitle() {
        titleView.setVisibility(View.GONE);
    }

    void resetTitleState() {
        titleView.resetTitleMargin();
    }

    /**
     * Zero or negative hides the text; otherwise it shows the duration formatted by UiMessages.
     */
    private void updateWakeTime(long minutes) {
        if (minutes <= 0) {
            wakeTimeText.setVisibility(GONE);
        } else {
            wakeTimeText.setText(UiMessages.formatDuration(minutes));
            wakeTimeText.setVisibility(VISIBLE);
        }
    }

    /**
     * Stored for the next numerical chart draw, where the two values replace the bottom and top of
     * the maximum viewport.
     */
    public void setViewportOverride(float minY, float maxY) {
        viewportMaxOverride = maxY;
        viewportMinOverride = minY;
    }

    /**
     * A non-null predictionConfig turns the prediction on; key names the custom request and
     * fallbackValue feeds PredictionCallback. Call before the chart is drawn so the prediction job
     * is included.
     */
    public void setPredictionConfig(String key, double fallbackValue, DeviceValue predictionConfig) {
        this.predictionKey = key;
        this.fallbackValue = fallbackValue;
        this.predictionConfig = predictionConfig;
    }

    private void showEmptyValue() {
        rightText.setText(R.string.empty_sensor_value);
    }

    private boolean hasPrediction() {
        return this.predictionConfig != null;
    }

    /**
     * Renders value and prediction for the configured type under updatingValue, so setChecked and
     * setSelection do not come back as user changes. Without a config the value is shown as raw
     * text. Most text branches go through appendPrediction; single categorical text, spinner
     * selection and read-only category text show no prediction.
     */
    private void applyValue(PropertyValue value, PropertyValue prediction) {
        updatingValue.set(true);
        this.value = value;
        this.prediction = prediction;
        if (config == null) {
            if (value.isNull()) {
                showEmptyValue();
            } else {
                rightText.setText(appendPrediction(value.asString()));
            }
        } else if (config.getValueType().equals(DeviceValue.ValueType.INTEGER)) {
            if (value.isNull()) {
                showEmptyValue();
            } else {
                String parsedValue = "";
                // A format resource takes precedence and receives the value as an integer
                // argument.
                if (resourceFormatterId != -1) {
                    parsedValue = rootView.getContext().getString(resourceFormatterId, value.asInteger());
                } else {
                    String valString = value.asString();
                    // Text containing any letter is shown unchanged and skips the numeric check
                    // below.
                    if (valString.matches(".*[a-zA-Z]+.*")) {
                        parsedValue = valString;
                    } else {
                        // -(2^53 - 1) is shown as "off"
                        parsedValue = value.asLong() == -9007199254740991L ? rootView.getContext().getString(R.string.off) : value.asString();
                    }
                }
                rightText.setText(appendPrediction(parsedValue));
                // The seekbar is moved only when setConfig made it visible.
                if (seekbar.getVisibility() == VISIBLE) {
                    seekbar.setValue(value);
                }
            }
        } else if (config.getValueType().equals(DeviceValue.ValueType.FLOAT)) {
            if (value.isNull()) {
                showEmptyValue();
            } else {
                String parsedValue = "";
                if (resourceFormatterId != -1) {
                    parsedValue = rootView.getContext().getString(resourceFormatterId, value.asDouble());
                } else {
                    parsedValue = value.asString();
                }
                rightText.setText(appendPrediction(parsedValue));
            }
        } else if (config.getValueType() == DeviceValue.ValueType.CATEGORICAL) {
            CategoricalProperty categoricalProperty = (CategoricalProperty) config;
            // Checked in this order: single text, empty/full/not-available values, supported
            // switch pairs, stateless categories, then spinner or text.
            if (categoricalProperty.isSingle() && !categoricalProperty.isShowingActions()) {
                if (value.isNull()) {
                    showEmptyValue();
                } else {
                    String categoryText = value.asString();
                    String parsedValue = UiMessages.resolveString(rootView.getContext(), categoryText);
                    rightText.setText(parsedValue);
                }
            } else if (categoricalProperty.isEmptyFullNotAvailable()) {
                String categoryText = value.asString();
                String parsedValue = UiMessages.resolveString(rootView.getContext(), "value_" + categoryText);
                rightText.setText(appendPrediction(parsedValue));
                rightSwitch.setChecked(false);
            } else if (categoricalProperty.isSupported()) {
                String categoryText = value.asString();
                boolean isOpen;
                String text;
                // The switch is on for OPENED in an open/closed pair and for ON otherwise; the
                // text comes from the matching string resource.
                if (categoricalProperty.isClosedOpenPair()) {
                    isOpen = DeviceStateValue.OPENED.matches(categoryText);
                    text = rootView.getContext().getString(isOpen ? R.string.value_opened : R.string.value_closed);
                } else {
                    isOpen = DeviceStateValue.ON.matches(categoryText);
                    text = rootView.getContext().getString(isOpen ?  R.string.card_energy_mains_value_on : R.string.card_energy_mains_value_off);
                }
                rightText.setText(appendPrediction(text));
                rightSwitch.setChecked(isOpen);
            } else if (!categoricalProperty.hasState()) {
                rightText.setEnabled(false);
            } else if (!value.isNull()) {
                if (categoricalProperty.isWritable()) {
                    try {
                        // indexOf uses the same order as the spinner adapter; any failure is
                        // logged and the selection stays unchanged.
                        int categoryPosition = categoricalProperty.indexOf(value.asString());
                        spinner.setSelection(categoryPosition);
                    } catch (Throwable t) {
                        Log.e("SingleValueRow", "Error extracting category for " + value.asString());
                    }
                } else {
                    String categoryText = value.asString();
                    String parsedValue = UiMessages.resolveString(rootView.getContext(), categoryText);
                    rightText.setText(parsedValue);
                }
            }
        } else {
            if (value.isNull()) {
                showEmptyValue();
            } else {
                String stringValue = value.asString();
                rightText.setText(appendPrediction(stringValue));
            }
        }
        updatingValue.set(false);
    }

    public void setNumericWrapperVisible(boolean visible) {
        this.numericWrapper.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setNotificationVisible(boolean visible) {
        // Raised in Z so the icon draws above neighbouring views.
        this.notificationIcon.setTranslationZ(100);
        this.notificationIcon.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setValue(String value) {
        Log.i("SingleValueRow", "setValue(String value): " + value);
        setValue(new PropertyValue(value));
        Log.i("SingleValueRow", "setValue(String value) end");
    }

    /**
     * A null value is ignored, and the previous text stays; the current prediction is reused.
     */
    public void setValue(PropertyValue value) {
        Log.i("SingleValueRow", "setValue(MachDeviceValue value): " + value);
        if (value == null) {
            return;
        }
        applyValue(value, prediction);
        Log.i("SingleValueRow", "setValue(MachDeviceValue value) end");
    }

    /**
     * Writes the text directly, with no formatting, prediction suffix or updatingValue; the next
     * applyValue overwrites it.
     */
    public void setValueText(String text) {
        rightText.setText(text);
    }

    public void setTextSize(float textSize) {
        titleView.setTextSize(textSize);
        rightText.setTextSize(textSize);
        wakeTimeText.setTextSize(textSize);
    }

    /**
     * Re-renders the stored value with the new prediction, so value must already be non-null, as
     * setConfig leaves it.
     */
    public void setPrediction(PropertyValue prediction) {
        applyValue(value, prediction);
    }

    private void hideChartToggleOnUi() {
        chartToggleButton.setVisibility(View.GONE);
    }

    /**
     * Shows the chart area and toggle, then picks one of three modes: an external
     * chartButtonListener takes the clicks; otherwise a chartState of 0 draws at once and any
     * other state hides the chart; with no state the toggle loads the chart on its first click.
     */
    private void initNumericalChart(IntegerRangeProperty config) {
        if (chartWrapper == null) {
            Log.e("SingleValueRow", "initNumericalChart called when chartWrapper is NULL.");
            return;
        }

        chartWrapper.setVisibility(VISIBLE);
        this.chartToggleButton.setVisibility(View.VISIBLE);

        if (chartButtonListener != null && chartsEnabled) {
            this.chartToggleButton.setOnClickListener(chartButtonListener);
        } else {
            if (chartState != null) {
                if (chartState == 0) {
                    numericWrapper.setVisibility(VISIBLE);
                    drawNumericalChart(config);
                } else {
                    numericWrapper.setVisibility(View.GONE);
                }
            } else {
                this.chartToggleButton.setOnClickListener(view -> onNumericToggleClicked(config, view));
            }
        }
    }

    /**
     * Formats one x-axis tick; buildTimeAxisSpec picks the implementation for the time span.
     */
    private interface DateLabelFormatter {
        String format(Date date);
    }

    private static String formatTimeLabel(Context context, Date date) {
        return DateUtils.formatDateTime(context, date.getTime(),
                DateUtils.FORMAT_SHOW_TIME);
    }

    /**
     * Week and month labels use the same flags: abbreviated month and day, without the year.
     */
    private static String formatWeekLabel(Context context, Date date) {
        return DateUtils.formatDateTime(context, date.getTime(),
                DateUtils.FORMAT_NO_YEAR
                        | DateUtils.FORMAT_ABBREV_MONTH
                        | DateUtils.FORMAT_SHOW_DATE);
    }

    private static String formatMonthLabel(Context context, Date date) {
        return DateUtils.formatDateTime(context, date.getTime(),
                DateUtils.FORMAT_NO_YEAR
                        | DateUtils.FORMAT_ABBREV_MONTH
                        | DateUtils.FORMAT_SHOW_DATE);
    }

    /**
     * Picks the tick count and formatter from whole days spanned: 1 day or less gives 5
     * time-of-day ticks; 2 to 6 days give one tick per day; 7 to 11 days give half as many,
     * rounded down; 12 or more give 4 ticks for an even count and 5 for an odd one. Example: 9
     * days gives (int) 4.5 = 4 date ticks.
     */
    private static Pair<Integer, DateLabelFormatter> buildTimeAxisSpec(Context context,
                                                                       int daysDiff) {
        final int numAxisLabels;
        final DateLabelFormatter labelFormatter;
        if (daysDiff <= 1) {
            numAxisLabels = 5;
            labelFormatter = (Date date) -> formatTimeLabel(context, date);
        } else if (daysDiff <= 6) {
            numAxisLabels = daysDiff;
            labelFormatter = (Date date) -> formatWeekLabel(context, date);
        } else if (daysDiff < 12) {
            numAxisLabels = (int) (daysDiff / 2.0);
            labelFormatter = (Date date) -> formatMonthLabel(context, date);
        } else {
            numAxisLabels = (daysDiff % 2 == 0) ? 4 : 5;
            labelFormatter = (Date date) -> formatMonthLabel(context, date);
        }
        return new Pair<>(numAxisLabels, labelFormatter);
    }

    /**
     * Sends a getPrediction custom request under predictionKey; PredictionCallback turns the reply
     * into points for the given callback. Exceptions while building or sending are passed to
     * callback.onError instead of being thrown.
     */
    private void fetchPredictions(Callback callback)  {
        try {
            JSONObject predictionCmd = new JSONObject();
            predictionCmd.put("method", "getPrediction");

            String deviceName = predictionConfig.getName();
            String key = this.predictionKey;
            Log.d("SingleValueRow", "fetching predictions for " + deviceName);
            this.deviceService.handleCustomRequest(key, predictionCmd, new PredictionCallback(this, callback));
        } catch (Throwable error) {
            callback.onError(error);
        }
    }

    /**
     * Requests this property's history; drawNumericalChart reads the result as a list of
     * (epoch-millisecond, value) pairs.
     */
    private void fetchHistory(Callback callback) {
        this.deviceService.fetchChart(this.config.getName(), callback);
    }

    /**
     * Runs the history job and, when a prediction is configured, the prediction job through
     * AsyncTasks.collectAll, then builds the line chart from the results. Chart data is built in
     * the callback and only the view changes are posted to the UI thread.
     */
    private void drawNumericalChart(IntegerRangeProperty config) {
        Log.d("SingleValueRow", "drawing the numerical chart");

        Activity activity = (Activity)(rootView.getContext());
        // Job order sets result order: history at index 0, predictions at index 1.
        List fetch = new ArrayList<>();
        fetch.add((AsyncTasks.AsyncJob<Object>) this::fetchHistory);
        if (hasPrediction()) fetch.add((AsyncTasks.AsyncJob<Object>) this::fetchPredictions);

        AsyncTasks.collectAll(fetch, new Callback<List<List<Pair<Long, Double>>>>() {
            @Override
            public void onSuccess(List<List<Pair<Long, Double>>> data) {
                try {
                    List<Pair<Long, Double>> primarySeries = data.get(0);
                    // Fewer than two history points cannot form a line, so the no-data text
                    // replaces the progress bar and predictions are not drawn.
                    if (primarySeries.size() < 2) {
                        activity.runOnUiThread(() -> {
                            numericProgress.setVisibility(View.GONE);
                            numericNoDataText.setVisibility(View.VISIBLE);
                        });
                        return;
                    }

                    List<Line> lines = new ArrayList<>();

                    // Extract values to plot
                    Context context = rootView.getContext();
                    // maxXVal and lastPoint follow the latest history point, which every
                    // prediction line starts from.
                    long maxXVal = Long.MIN_VALUE;
                    long minXVal = Long.MAX_VALUE;
                    double maxYVal = Double.MIN_VALUE;
                    double minYVal = Double.MAX_VALUE;
                    Pair<Long, Double> lastPoint = null;
                    List<PointValue> pointList = new ArrayList<>(primarySeries.size());
                    for (Pair<Long, Double> pair : primarySeries) {
                        long xVal = pair.getFirst();
                        double yVal = pair.getSecond();
                        if (xVal < minXVal) {
                            minXVal = xVal;
                        }
                        if (xVal > maxXVal) {
                            maxXVal = xVal;
                            lastPoint = pair;
                        }
                        if (yVal > maxYVal) {
                            maxYVal = yVal;
                        }
                        if (yVal < minYVal) {
                            minYVal = yVal;
                        }
                        PointValue point = new PointValue(xVal, (float)yVal);
                        pointList.add(point);
                    }

                    int primaryColor = UiMessages.resolveThemeAttr(context, R.attr.chart_color_line_history);
                    Line primarySeriesLine = new Line(pointList);
                    primarySeriesLine.setColor(primaryColor);
                    primarySeriesLine.setHasPoints(false);
                    primarySeriesLine.setHasLabels(false);
                    primarySeriesLine.setCubic(true);
                    primarySeriesLine.setStrokeWidth(2);
                    lines.add(primarySeriesLine);

                    // Prediction entries are used by position: 0 draws a solid expected line, 1
                    // and 2 draw dashed bound lines, each from the last history point. Their
                    // values widen the Y range, and the expected and upper points move the X end
                    // forward so the axis covers them; the lower point does not.
                    if (data.size() > 1) {
                        // Add prediction to plot
                        List<Pair<Long, Double>> predictions = data.get(1);
                        if (predictions.size() >= 1) {
                            Pair<Long, Double> prediction = predictions.get(0);
                            double value = prediction.getSecond();
                            if (value > maxYVal) {
                                maxYVal = value;
                            }
                            if (value < minYVal) {
                                minYVal = value;
                            }
                            final List<PointValue> expectedLinePoints = Arrays.asList(
                                    new PointValue(lastPoint.getFirst().floatValue(), lastPoint.getSecond().floatValue()),
                                    new PointValue(prediction.getFirst().floatValue(), prediction.getSecond().floatValue())
                            );
                            int expectedColor = UiMessages.resolveThemeAttr(context, R.attr.chart_color_line_prediction_expected);
                            Line expectedLine = new Line(expectedLinePoints);
                            expectedLine.setColor(expectedColor);
                            expectedLine.setHasPoints(false);
                            expectedLine.setHasLabels(false);
                            expectedLine.setCubic(true);
                            lines.add(expectedLine);
                            maxXVal = prediction.getFirst();
                        }
                        if (predictions.size() >= 2) {
                            Pair<Long, Double> prediction = predictions.get(1);
                            double value = prediction.getSecond();
                            if (value > maxYVal) {
                                maxYVal = value;
                            }
                            if (value < minYVal) {
                                minYVal = value;
                            }
                            List<PointValue> lowerLinePoints = Arrays.asList(
                                    new PointValue(lastPoint.getFirst().floatValue(), lastPoint.getSecond().floatValue()),
                                    new PointValue(prediction.getFirst().floatValue(), prediction.getSecond().floatValue())
                            );
                            int lowerBoundColor = UiMessages.resolveThemeAttr(context, R.attr.chart_color_line_prediction_lower_bound);
                            Line lowerLine = new Line(lowerLinePoints);
                            lowerLine.setColor(lowerBoundColor);
                            lowerLine.setHasPoints(false);
                            lowerLine.setHasLabels(false);
                            // Dashes of 30 px drawn and 30 px skipped.
                            lowerLine.setPathEffect(new DashPathEffect(new float[]{30, 30}, 0));
                            lowerLine.setStrokeWidth(2);
                            lines.add(lowerLine);
                        }
                        if (predictions.size() >= 3) {
                            Pair<Long, Double> prediction = predictions.get(2);
                            double value = prediction.getSecond();
                            if (value > maxYVal) {
                                maxYVal = value;
                            }
                            if (value < minYVal) {
                                minYVal = value;
                            }
                            final List<PointValue> upperLinePoints = Arrays.asList(
                                    new PointValue(lastPoint.getFirst().floatValue(), lastPoint.getSecond().floatValue()),
                                    new PointValue(prediction.getFirst().floatValue(), prediction.getSecond().floatValue())
                            );
                            int upperBoundColor = UiMessages.resolveThemeAttr(context, R.attr.chart_color_line_prediction_upper_bound);
                            Line upperLine = new Line(upperLinePoints);
                            upperLine.setColor(upperBoundColor);
                            upperLine.setHasPoints(false);
                            upperLine.setHasLabels(false);
                            upperLine.setPathEffect(new DashPathEffect(new float[]{30, 30}, 0));
                            upperLine.setStrokeWidth(2);
                            lines.add(upperLine);
                            maxXVal = prediction.getFirst();
                        }
                    }
                    // Copied into final locals for use in the UI-thread lambda.
                    final double drawnMaxY = maxYVal;
                    final double drawnMinY = minYVal;

                    // Background and axes
                    double diffMillis = maxXVal - minXVal;
                    Date firstDate = new Date(minXVal);
                    Date lastDate = new Date(maxXVal);
                    // Whole days between the first and last time, truncated by TimeUnit.convert,
                    // so a 30-hour span counts as 1 day.
                    Pair<Integer, DateLabelFormatter> labels = buildTimeAxisSpec(
                            context, (int)TimeUnit.DAYS.convert(
                                    lastDate.getTime() - firstDate.getTime(), TimeUnit.MILLISECONDS)
                    );
                    final int numLabels = labels.getFirst();
                    final double interval = diffMillis / (numLabels + 1);
                    final DateLabelFormatter labelFormatter = labels.getSecond();

                    List<Float> xLabelVals = new ArrayList<>(numLabels);
                    List<String> xLabelText = new ArrayList<>(numLabels);
                    for (int i = 0; i < numLabels; i++) {
                        float timeVal = (float)(minXVal + interval * (i + 1));
                        Date date = new Date((long)timeVal);
                        xLabelVals.add(timeVal);
                        xLabelText.add(labelFormatter.format(date));
                    }

                    Axis xAxis = Axis.generateAxisFromCollection(xLabelVals, xLabelText);
                    xAxis.setHasLines(true);
                    Axis yAxis = new Axis();
                    yAxis.setHasLines(true);

                    LineChartData chartData = new LineChartData();
                    chartData.setAxisXBottom(xAxis);
                    chartData.setAxisYLeft(yAxis);
                    chartData.setLines(lines);
                    chartData.setBaseValue(config.getRange() != null ? config.getRange().getFirst() : 0f);

                    // Render chart data and emplace.
                    activity.runOnUiThread(() -> {
                        lineChart.setLineChartData(chartData);

                        // Calculate viewport top/bottom offset with padding.
                        Viewport start = new Viewport(lineChart.getMaximumViewport());

                        // The overrides replace only bottom and top of the maximum viewport, and only
                        // when both are set.
                        if (viewportMinOverride != null && viewportMaxOverride != null) {
                            start.bottom = viewportMinOverride;
                            start.top = viewportMaxOverride;
                        }

                        lineChart.setMaximumViewport(start);

                        // Padding is based on the drawn data span, replaced by the property's
                        // declared range when it has one, then by the viewport height, and by 100
                        // if still zero.
                        float rangeY = (drawnMaxY != Float.MIN_VALUE) && (drawnMinY != Float.MAX_VALUE)
                                ? (float)(drawnMaxY - drawnMinY)
                                : 0;
                        if (SingleValueRow.this.config.getValueType() == DeviceValue.ValueType.INTEGER) {
                            IntegerRangeProperty integerRangeProperty = (IntegerRangeProperty) SingleValueRow.this.config;
                            if (integerRangeProperty.getRange() != null) {
                                rangeY = integerRangeProperty.getRange().getSecond() - integerRangeProperty.getRange().getFirst();
                            }
                        }
                        if (SingleValueRow.this.config.getValueType() == DeviceValue.ValueType.FLOAT) {
                            NumericRangeProperty floatRangeProperty = (NumericRangeProperty) SingleValueRow.this.config;
                            if (floatRangeProperty.getRange() != null) {
                                Pair<Double, Double> range = floatRangeProperty.getRange();
                                rangeY = (float) (range.getSecond() - range.getFirst());
                            }
                        }
                        if (rangeY == 0) {
                            rangeY = (start.top - start.bottom);
                            if (rangeY == 0) {
                                rangeY = 100;
                            }
                        }
                        // Asymmetric padding: top is raised by 10% of rangeY and bottom lowered by 5%.
                        // Example: a range of 0..40 gives 40, so top grows by 4 and bottom drops by 2.
                        start.top += rangeY * 0.10f;
                        start.bottom -= rangeY * 0.05f;
                        lineChart.setCurrentViewport(start);
                        // The loading view is hidden and the chart shown only after the viewport
                        // is set.
                        numericLoadingWrapper.setVisibility(GONE);
                        lineChart.setVisibility(VISIBLE);
                    });
                } catch (Throwable t) {
                    // Errors while building the chart go to the same handler as fetch failures.
                    onError(t);
                }
            }

            // Clears chartLoading so the next toggle click loads again, hides the chart area and
            // puts back the show icon.
            @Override
            public void onError(Throwable throwable) {
                chartLoading.set(false);
                ((Activity) rootView.getContext()).runOnUiThread(() -> {
                    numericWrapper.setVisibility(View.GONE);
                    Drawable icon = UiMessages.getThemeDrawable(rootView.getContext(), R.attr.icon_chart_show);
                    chartToggleButton.setImageDrawable(icon);
                });
            }
        });
    }

    /**
     * Same three modes as initNumericalChart, for the pie-chart area; showTimestamp is captured
     * here, so later setShowChartTimestamp calls do not change this wiring.
     */
    private void initCategoricalChart(boolean showTimestamp) {
        if (chartWrapper == null) {
            Log.e("SingleValueRow", "initCategoricalChart called when chartWrapper is NULL.");
            return;
        }

        chartWrapper.setVisibility(VISIBLE);
        this.chartToggleButton.setVisibility(View.VISIBLE);

        if (chartButtonListener != null && chartsEnabled) {
            this.chartToggleButton.setOnClickListener(chartButtonListener);
        } else {
            if (chartState != null) {
                if (chartState == 0) {
                    categoricalWrapper.setVisibility(VISIBLE);
                    drawCategoricalChart(showTimestamp);
                } else {
                    categoricalWrapper.setVisibility(View.GONE);
                }
            } else {
                this.chartToggleButton.setOnClickListener(view -> onCategoricalToggleClicked(showTimestamp, view));
            }
        }
    }

    /**
     * Fetches category statistics for the property and renders three pie charts, daily, weekly and
     * monthly, each with a text legend. Pie data is prepared in the callback and view changes are
     * posted to the UI thread.
     */
    private void drawCategoricalChart(boolean showTimestamp) {
        Log.d("SingleValueRow", "drawing categorical chart");

        Activity activity = (Activity)(rootView.getContext());
        deviceService.fetchStatistics(config.getName(), showTimestamp, new Callback<DoubleMapLookup>() {

            private void showCategoricalError() {
                categoricalWrapper.setVisibility(View.GONE);
                Drawable icon = UiMessages.getThemeDrawable(rootView.getContext(), R.attr.icon_chart_show);
                chartToggleButton.setImageDrawable(icon);
            }

            private void showCategoricalChart() {
                categoricalLoadingWrapper.setVisibility(View.GONE);
                categoricalChartWrapper.setVisibility(View.VISIBLE);
            }

            private void showCategoricalEmpty() {
                categoricalProgress.setVisibility(View.GONE);
                categoricalNoDataText.setVisibility(View.VISIBLE);
            }

            // Maps each category to a display name through a "chart_categorical_value_" resource,
            // or a placeholder when there is none. It sorts the categories and adds one slice for
            // each non-zero value. It then lists every category, zeros included, as a text line
            // under the chart.
            private void renderCategoricalChart(Map<String, Double> data,
                                                PieChartView chartView,
                                                LinearLayout categoryListLayout,
                                                boolean showTime) {
                Context appContext = rootView.getContext();
                final List<String> orderedCategories = new ArrayList<>(data.keySet());
                final List<SliceValue> dataList = new ArrayList<>();
                final Map<String, String> categoryToDisplay = new HashMap<>();
                for (String category : orderedCategories) {
                    String displayString = UiMessages.resolveString(appContext, "chart_categorical_value_" + category);
                    displayString = displayString != null ? displayString : appContext.getString(R.string.empty_string_placeholder);
                    categoryToDisplay.put(category, displayString);
                }

                // HashMap keys come in no set order; this sorts by value in whole percent,
                // descending, with ties broken by lower-cased display name. Example: 0.423 and
                // 0.427 both floor to 42, so their names decide.
                Collections.sort(orderedCategories, new Comparator<String>() {
                    @Override
                    public int compare(String c1, String c2) {
                        double v1 = Math.floor(data.get(c1) * 100);
                        double v2 = Math.floor(data.get(c2) * 100);

                        if (v1 < v2) {
                            return 1;
                        } else if (v2 < v1) {
                            return -1;
                        } else {
                            String s1 = categoryToDisplay.get(c1);
                            String s2 = categoryToDisplay.get(c2);
                            return s1.toLowerCase().compareTo(s2.toLowerCase());
                        }
                    }
                });

                for (int i = 0; i < orderedCategories.size(); ++i) {
                    String category = orderedCategories.get(i);
                    double value = ((double)data.get(category));
                    final int valueColor;
                    // Colour comes from the 1-based rank before zero values are dropped, so
                    // skipping a zero slice does not shift the colours of later slices.
                    final int i1 = i + 1;
                    if (i1 % 2 == 0) {  // 2, 4, 6, etc
                        valueColor = UiMessages.resolveThemeAttrByName(appContext, "chart_categorical_category_color1");
                    } else if (i1 % 3 == 0) {  // 3, 9, 15, etc
                        valueColor = UiMessages.resolveThemeAttrByName(appContext, "chart_categorical_category_color2");
                    } else {  // 1, 5, 7, 11, etc
                        valueColor = UiMessages.resolveThemeAttrByName(appContext, "chart_categorical_category_color0");
                    }
                    if (value == 0) {
                        continue;
                    }

                    SliceValue slice = new SliceValue((float) value, valueColor);
                    // Slice labels are empty; names and values appear in the text lines added
                    // below the chart.
                    slice.setLabel("");
                    dataList.add(slice);
                }

                PieChartData renderData = new PieChartData(dataList);
                renderData.setHasCenterCircle(true);
                renderData.setHasLabelsOutside(false);
                renderData.setHasLabels(true);
                renderData.setValueLabelBackgroundEnabled(false);
                renderData.setValueLabelTextSize(12);

                ((Activity)appContext).runOnUiThread(() -> {
                    chartView.setPieChartData(renderData);
                    for (int i = 0; i < orderedCategories.size(); ++i) {
                        String category = orderedCategories.get(i);
                        String text = formatValueLabel(showTime, appContext, data.get(category), categoryToDisplay.get(category));
                        TextView valueText = new TextView(appContext);
                        valueText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        valueText.setText(text);
                        valueText.setTextColor(UiMessages.resolveThemeAttr(appContext, R.attr.chart_color_text));
                        categoryListLayout.addView(valueText);
                    }
                });
            }

            // With showTime the value is milliseconds, shown in days above 24 h, hours above 1 h,
            // else minutes, each rounded; otherwise it is a fraction shown as a rounded
            // percentage. Example: 5,400,000 ms is above one hour, and 1.5 rounds to 2 h; 0.256
            // becomes 26.
            private String formatValueLabel(boolean showTime, Context context, double value, String displayString) {
                String valueText = "";
                if (showTime) {
                    if (value > (24 * 60 * 60 * 1000)) {
                        valueText = String.format(
                                Locale.getDefault(),
                                "%s: %d d",
                                displayString,
                                Math.round(value / (24 * 60 * 60 * 1000))
                        );
                    } else if (value > (60 * 60 * 1000)) {
                        valueText = String.format(
                                Locale.getDefault(),
                                "%s: %d h",
                                displayString,
                                Math.round(value / (60 * 60 * 1000))
                        );
                    } else {
                        valueText = String.format(
                                Locale.getDefault(),
                                "%s: %d min",
                                displayString,
                                Math.round(value / 60000.0)
                        );
                    }
                } else {
                    valueText = String.format(
                            Locale.getDefault(),
                            "%s: %s",
                            displayString,
                            context.getString(R.string.formatter_percentage, Math.round(value * 100))
                    );
                }
                return valueText;
            }

            // Builds day, week and month maps from the primary, secondary and tertiary lookups for
            // each configured category. Only the daily total decides emptiness: when daily values
            // sum to 0 the no-data text is shown and nothing is rendered, even if weekly or
            // monthly values exist.
            @Override
            public void onSuccess(DoubleMapLookup response) {
                try {
                    CategoricalProperty config = (CategoricalProperty) SingleValueRow.this.config;
                    List<String> categories = config.getCategories();
                    Map<String, Double> day = new HashMap<>();
                    Map<String, Double> weekly = new HashMap<>();
                    Map<String, Double> monthly = new HashMap<>();
                    double totalValue = 0;
                    for (String category : categories) {
                        double tVal = response.getPrimaryValue(category);
                        double dVal = response.getSecondaryValue(category);
                        double mVal = response.getTertiaryValue(category);

                        day.put(category, tVal);
                        weekly.put(category, dVal);
                        monthly.put(category, mVal);

                        totalValue += tVal;
                    }
                    if (totalValue == 0) {
                        activity.runOnUiThread(this::showCategoricalEmpty);
                        return;
                    }
                    renderCategoricalChart(day, dailyChart, dailyCategoriesContainer, showTimestamp);
                    renderCategoricalChart(weekly, weeklyChart, weeklyCategoriesContainer, showTimestamp);
                    renderCategoricalChart(monthly, monthlyChart, monthlyCategoriesContainer, showTimestamp);

                    activity.runOnUiThread(this::showCategoricalChart);
                } catch (Throwable t) {
                    onError(t);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Clears chartLoading so a later click loads again.
                chartLoading.set(false);
                ((Activity) rootView.getContext()).runOnUiThread(this::showCategoricalError);
            }
        });
    }

    /**
     * Returns " (formatted)" only when a prediction is configured, a prediction value exists, a
     * formatter is set and its output is non-empty; otherwise null, which appendPrediction treats
     * as no suffix. Example: "12" with formatter output "14" shows "12 (14)".
     */
    private String getPredictionStr() {
        String predictionStr = null;
        if (hasPrediction() && prediction != null && predictionFormatter != null) {
            String formatted = predictionFormatter.format(predictionConfig, prediction);
            if (!formatted.isEmpty()) {
                predictionStr = " (" + formatted + ")";
            }
        }
        return predictionStr;
    }

    private String appendPrediction(String base) {
        String pred = getPredictionStr();
        return base + (pred == null ? "" : pred);
    }

    /**
     * Must be set before setConfig, which captures it for the categorical chart.
     */
    public void setShowChartTimestamp(boolean show) {
        this.showChartTimestamp = show;
    }

    public void setTextAppearance(int textAppearance) {
        this.titleView.setTextAppearance(textAppearance);
    }

    void applySemiBoldTitle() {
        titleView.setTextAppearance(R.style.semiBoldText);
    }

    @Deprecated
    public void setTitleIconVisibility(int visibility) {
        this.titleView.setIconVisibility(visibility);
    }

    public void setInfoClickListener(View.OnClickListener listener) {
        this.titleView.setInfoClickListener(listener);
    }

    public void setArrowVisible(int visibility) {
        this.titleView.setArrowVisible(visibility);
    }

    @Deprecated
    public void setTitleIcon(Drawable icon) {
        this.titleView.setTitleIcon(icon);
    }

    public void setTitleIcon(int iconRes) {
        this.titleView.setTitleIcon(iconRes);
    }

    public void setArrowIcon(int arrow) {
        this.titleView.setArrowIcon(arrow);
    }

    /**
     * The icon's layout params must be LinearLayout params; dp is converted to pixels.
     */
    public void setNotificationBottomMargin(int dp) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) notificationIcon.getLayoutParams();
        lp.bottomMargin = (int) UiMessages.dpToPx(dp);
        notificationIcon.setLayoutParams(lp);
    }

    /**
     * One listener for both the icon button and the click area that setConfig shows for stateless
     * two-category properties.
     */
    public void setButtonClickListener(OnClickListener l) {
        iconButton.setOnClickListener(l);
        buttonClickLayout.setOnClickListener(l);
    }

    public void setRightTextVisibility(int visibility) {
        rightText.setVisibility(visibility);
    }

    /**
     * Stores the flag and, once a config exists, enables or disables the control for the type,
     * dimming it to 25% opacity when disabled. Float and string rows are left as they are, and any
     * other type throws.
     */
    @Override
    public void setEnabled(boolean enabled) {
        this.enabledState = enabled;

        if (config == null) {
            return;
        }

        DeviceValue.ValueType valueType = config.getValueType();

        float alpha = enabled ? 1f : 0.25f;
        switch (valueType) {
            case CATEGORICAL:
                // Picks the control from the state, support, action and writable flags; the
                // plus/minus buttons here change only enablement, not opacity.
                CategoricalProperty categoricalProperty = (CategoricalProperty) config;
                if (categoricalProperty.hasState() && categoricalProperty.isSupported()) {
                    rightSwitch.setEnabled(enabled);
                    rightSwitch.setAlpha(alpha);
                } else if (!categoricalProperty.hasState() && categoricalProperty.isSupported() && categoricalProperty.isShowingActions() && categoricalProperty.isWritable()) {
                    minusButton.setEnabled(enabled);
                    plusButton.setEnabled(enabled);
                } else if (!categoricalProperty.hasState() && categoricalProperty.isWritable()) {
                    buttonClickLayout.setEnabled(enabled);
                    buttonClickLayout.setAlpha(alpha);
                } else if (categoricalProperty.isWritable()) {
                    spinner.setEnabled(enabled);
                    spinner.setAlpha(alpha);
                } else {
                    rightText.setEnabled(enabled);
                }
                break;
            case FLOAT:
            case STRING:
                break;
            case INTEGER:
                IntegerRangeProperty rangeProperty = (IntegerRangeProperty) config;
                if (!rangeProperty.hasState()) {
                    minusButton.setEnabled(enabled);
                    minusButton.setAlpha(alpha);
                    plusButton.setEnabled(enabled);
                    plusButton.setAlpha(alpha);
                } else {
                    // Only a visible seekbar is changed, since setConfig shows it only for
                    // writable ranged properties with state.
                    if (seekbar.getVisibility() == VISIBLE) {
                        seekbar.setEnabled(enabled);
                        seekbar.setAlpha(alpha);
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("Invalid value type: " + valueType);
        }
    }

    /**
     * The first click (chartLoading false) sets the flag, shows the progress and chart area, and
     * starts loading. Later clicks only flip the area's visibility and switch the icon between
     * show and hide. A failed load clears the flag, so the next click loads again.
     */
    private void onCategoricalToggleClicked(boolean showTimestamp, View v) {
        Log.d("SingleValueRow", "show categorical chart clicked");
        if (chartLoading.getAndSet(true)) {
            Log.d("SingleValueRow", "showing categorical chart");
            boolean wasVisible = categoricalWrapper.getVisibility() != View.GONE;
            categoricalWrapper.setVisibility(wasVisible ? View.GONE : View.VISIBLE);
            Drawable icon = UiMessages.getThemeDrawable(
                    rootView.getContext(), wasVisible
                            ? R.attr.icon_chart_show
                            : R.attr.icon_chart_hide
            );
            this.chartToggleButton.setImageDrawable(icon);
        } else {
            this.categoricalProgress.setVisibility(View.VISIBLE);
            this.categoricalNoDataText.setVisibility(View.GONE);
            this.categoricalWrapper.setVisibility(View.VISIBLE);
            Drawable icon = UiMessages.getThemeDrawable(this.rootView.getContext(), R.attr.icon_chart_hide);
            this.chartToggleButton.setImageDrawable(icon);
            drawCategoricalChart(showTimestamp);
        }
    }

    /**
     * Same flow as onCategoricalToggleClicked, for the line chart.
     */
    private void onNumericToggleClicked(IntegerRangeProperty config, View v) {
        Log.d("SingleValueRow", "showing numerical chart") ;
        if (chartLoading.getAndSet(true)) {
            Log.d("SingleValueRow", "showing the numerical chart");
            boolean wasVisible = numericWrapper.getVisibility() != View.GONE;
            numericWrapper.setVisibility(wasVisible ? View.GONE : View.VISIBLE);
            Drawable icon = UiMessages.getThemeDrawable(
                    rootView.getContext(), wasVisible
                            ? R.attr.icon_chart_show
                            : R.attr.icon_chart_hide
            );
            this.chartToggleButton.setImageDrawable(icon);
        } else {
            this.numericProgress.setVisibility(View.VISIBLE);
            this.numericNoDataText.setVisibility(View.GONE);
            this.numericWrapper.setVisibility(View.VISIBLE);
            Drawable icon = UiMessages.getThemeDrawable(this.rootView.getContext(), R.attr.icon_chart_hide);
            this.chartToggleButton.setImageDrawable(icon);
            drawNumericalChart(config);
        }
    }

    /**
     * Service for history, prediction and statistics requests; it must be set before any chart
     * loads.
     */
    public void setMotorhome(Motorhome device) {
        this.deviceService = device;
    }

    /**
     * A format string resource taking one numeric argument, used by applyValue for integer and
     * float values; -1 restores plain text.
     */
    public void setResourceFormatter(int resourceId) {
        this.resourceFormatterId = resourceId;
    }

    public void setRightText(String value) {
        rightText.setText(value);
    }

    public void setPredictionFormatter(ValueGroup.PredictionFormatter formatter) {
        this.predictionFormatter = formatter;
    }

    public void setSeekbarDegrees(boolean seekbarDegrees) {
        this.seekbar.setSeekbarDegrees(seekbarDegrees);
    }

    public void setSeekbarSuffixText(String suffixText) {
        this.seekbar.setSeekbarSuffixText(suffixText);
    }

    public void setSeekbarStep(int step) {
        this.seekbar.setSeekbarStep(step);
    }

    /**
     * Call before setConfig so the spinner picks up the title suffix.
     */
    public void setTitleAsInfo(boolean titleAsInfo) {
        this.titleAsInfo = titleAsInfo;

        if (titleAsInfo) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
        }
    }

}
