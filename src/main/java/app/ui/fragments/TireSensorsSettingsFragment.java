/*
 * Shows and edits tire sensor settings: the pressure and temperature units, notification sound and
 * vibration, pressure limits for each axle and a tire temperature limit. Unit and notification
 * choices are stored as booleans in private SharedPreferences. Each unit click saves the choice
 * and calls refreshSettings, which sets the sliders up for the chosen units, shows one to three
 * axle rows based on vehicle type and model, and reloads the current values through
 * onStateChanged. Slider moves convert display values back to kPa or whole Celsius and send them
 * with machHandler.setValue, while incoming state is converted the other way for display. The
 * usesBarUnits and usesCelsius fields cache the unit preferences, and both directions of
 * conversion read them.
 */
package app.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.google.android.material.slider.LabelFormatter;
import com.misarex.app.MachApp;
import com.misarex.app.ui.activity.MainActivity;
import com.misarex.app.ui.uiviews.CardTitleView;
import com.misarex.app.ui.uiviews.RangeSeekbarView;

import analytics.AppConstants;
import app.device3.PropertyValue;
import app.utils.UnitConverter;
import app.callback2.Callback;
import machine.data.MachineData;
import misarex.com.machremote.R;
import task.scheduler.AsyncTasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressLint("UseSwitchCompatOrMaterialCode")
public class TireSensorsSettingsFragment extends MachFragment {
    /**
     * Both callback classes write their log lines under this tag.
     */
    public static final String TAG = TireSensorsSettingsFragment.class.getSimpleName();

    public static final Set<String> TIRE_WARNING_KEYS = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList("tirePressureTooLow", "tirePressureTooHigh", "tireTemperatureTooHigh")));

    /**
     * All the preferences live in one private file, and each key below holds a boolean.
     */
    private static final String SHARED_PREFERENCES_NAME = "TIRE_SHARED_PREFERENCES";
    private static final String USES_BAR_KEY = "isBarPreferred";
    private static final String USES_CELSIUS_KEY = "isCelsiusPreferred";
    private static final String SOUND_ENABLED_KEY = "isSoundEnabled";
    private static final String VIBRATION_ENABLED_KEY = "isVibrationEnabled";

    /**
     * Device property keys sent with machHandler.setValue and looked up in state maps; the
     * temperature is sent as an int in Celsius and the axle limits as kPa doubles.
     */
    private static final String TIRE_TEMPERATURE_LIMIT_KEY = "TIRE_TEMPERATURE_LIMIT";

    /**
     * Each axle has a low/high pair, and a pair always travels together into createAxleListener
     * and updateAxleSeekbar, so the two thumbs of slider n map to axle n's keys.
     */
    private static final String AXLE_LOW_LIMIT_KEY_1 = "AXLE_1_PRESSURE_LIMIT_LOW";
    private static final String AXLE_HIGH_LIMIT_KEY_1 = "AXLE_1_PRESSURE_LIMIT_HIGH";

    private static final String AXLE_LOW_LIMIT_KEY_2 = "AXLE_2_PRESSURE_LIMIT_LOW";
    private static final String AXLE_HIGH_LIMIT_KEY_2 = "AXLE_2_PRESSURE_LIMIT_HIGH";

    private static final String AXLE_LOW_LIMIT_KEY_3 = "AXLE_3_PRESSURE_LIMIT_LOW";
    private static final String AXLE_HIGH_LIMIT_KEY_3 = "AXLE_3_PRESSURE_LIMIT_HIGH";

    private AppCompatRadioButton celsiusRadioButton;
    private AppCompatRadioButton fahrenheitRadioButton;
    private AppCompatRadioButton barRadioButton;
    private AppCompatRadioButton psiRadioButton;
    private RangeSeekbarView temperatureSeekbarView;
    private RangeSeekbarView axleSeekbarViews1;
    private RangeSeekbarView axleSeekbarViews2;
    private RangeSeekbarView axleSeekbarViews3;
    private LinearLayout axleLinearLayout1;
    private LinearLayout axleLinearLayout2;
    private LinearLayout axleLinearLayout3;
    private View axleSeparator2;
    private View axleSeparator3;
    private Switch soundSwitch;
    private Switch vibrationSwitch;

    /**
     * These cache the unit preferences and are overwritten in refreshSettings; starting at true
     * matches the defaults readPreference returns when nothing is saved.
     */
    private boolean usesBarUnits = true;
    private boolean usesCelsius =true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_tire_sensors_settings, container, false);

        CardTitleView cardTitleView = root.findViewById(R.id.tire_pressure_fragment_ctv);
        cardTitleView.setIconVisibility(View.GONE);
        cardTitleView.resetTitleMargin();

        // Assumes the host activity is MainActivity and the application is MachApp; any other host
        // throws ClassCastException here.
        Application application = ((MainActivity) getActivity()).getApplication();
        ((MachApp) application).sendScreenEvent(AppConstants.Screen.SCREEN_SETTINGS_TPMS_SETTINGS.name());

        // Must run before the listeners below, which dereference the buttons and switches it
        // binds.
        bindViews(root);

        barRadioButton.setOnClickListener(this::onBarSelected);
        psiRadioButton.setOnClickListener(this::onPsiSelected);

        // The temperature views are bound here rather than in bindViews, and they must be set
        // before refreshSettings touches them.
        temperatureSeekbarView = root.findViewById(R.id.temperature_rs);
        celsiusRadioButton = root.findViewById(R.id.temperature_radio_button_celsius);
        fahrenheitRadioButton = root.findViewById(R.id.temperature_radio_button_fahrenheit);
        celsiusRadioButton.setOnClickListener(this::onCelsiusSelected);
        fahrenheitRadioButton.setOnClickListener(this::onFahrenheitSelected);

        vibrationSwitch.setOnClickListener(this::onVibrationToggled);
        soundSwitch.setOnClickListener(this::onSoundToggled);

        // Runs last because it uses every bound view and fills the sliders from the current state.
        refreshSettings();

        return root;
    }

    /**
     * A unit click saves the choice and then refreshes, so ranges, formatters and shown values all
     * switch units at once; the two switch handlers below only save.
     */
    private void onFahrenheitSelected(View v) {
        Context context = getContext();
        if (context != null) {
            savePreference(context, USES_CELSIUS_KEY, false);
            refreshSettings();
        }
    }

    private void onCelsiusSelected(View v) {
        Context context = getContext();
        if (context != null) {
            savePreference(context, USES_CELSIUS_KEY, true);
            refreshSettings();
        }
    }

    private void onVibrationToggled(View v) {
        Context context = getContext();
        if (context != null) {
            // A Switch toggles itself before its click listener runs, so isChecked already holds
            // the new state here.
            savePreference(context, VIBRATION_ENABLED_KEY, vibrationSwitch.isChecked());
        }
    }

    private void onSoundToggled(View v) {
        Context context = getContext();
        if (context != null) {
            savePreference(context, SOUND_ENABLED_KEY, soundSwitch.isChecked());
        }
    }

    private void onPsiSelected(View v) {
        Context context = getContext();
        if (context != null) {
            savePreference(context, USES_BAR_KEY, false);
            refreshSettings();
        }
    }

    private void onBarSelected(View v) {
        Context context = getContext();
        if (context != null) {
            savePreference(context, USES_BAR_KEY, true);
            refreshSettings();
        }
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so
     * the refreshSettings call that follows a unit click reads the new value.
     */
    private static void savePreference(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    private void bindViews(View root) {
        vibrationSwitch = root.findViewById(R.id.tire_notification_vibration_switch);
        soundSwitch = root.findViewById(R.id.tire_notification_sound_switch);

        axleSeekbarViews1 = root.findViewById(R.id.axle_rs_1);
        axleSeekbarViews2 = root.findViewById(R.id.axle_rs_2);
        axleSeekbarViews3 = root.findViewById(R.id.axle_rs_3);
        axleSeparator2 = root.findViewById(R.id.axle_separator_2);
        axleSeparator3 = root.findViewById(R.id.axle_separator_3);
        axleLinearLayout1 = root.findViewById(R.id.axle_ll_1);
        axleLinearLayout2 = root.findViewById(R.id.axle_ll_2);
        axleLinearLayout3 = root.findViewById(R.id.axle_ll_3);
        barRadioButton = root.findViewById(R.id.pressure_units_radio_button_bar);
        psiRadioButton = root.findViewById(R.id.pressure_units_radio_button_psi);
    }

    /**
     * Returns early when the fragment has no Context. Otherwise it re-reads the preferences, sets
     * every slider up for the chosen units and sets axle row visibility. It ends by calling
     * onStateChanged with a null error and the current state, so stored limits are shown in the
     * units just chosen.
     */
    private void refreshSettings() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        usesBarUnits = isBarPreferred(context);
        usesCelsius = isCelsiusPreferred(context);
        vibrationSwitch.setChecked(isVibrationEnabled(context));
        soundSwitch.setChecked(isSoundEnabled(context));

        final LabelFormatter axleFormatter;
        final float axleLimitMin;
        final float axleLimitMax;
        final float axleStepSize;

        // The bar range 1–6.4 in 0.1 steps and the psi range 15–93 in whole steps both span
        // roughly the 100–640 kPa window that toKpaClamped enforces.
        if (usesBarUnits) {
            barRadioButton.setChecked(true);
            axleFormatter = value -> formatBar(value);
            axleLimitMin = 1;
            axleLimitMax = 6.4f;
            axleStepSize = 0.1f;
        } else {
            psiRadioButton.setChecked(true);
            axleFormatter = value -> formatPsi(value);
            axleLimitMin = 15;
            axleLimitMax = 93;
            axleStepSize = 1;
        }

        axleSeekbarViews1.setFormatter(axleFormatter);
        axleSeekbarViews2.setFormatter(axleFormatter);
        axleSeekbarViews3.setFormatter(axleFormatter);

        axleSeekbarViews1.setMin(axleLimitMin);
        axleSeekbarViews1.setMax(axleLimitMax);
        axleSeekbarViews2.setMin(axleLimitMin);
        axleSeekbarViews2.setMax(axleLimitMax);
        axleSeekbarViews3.setMin(axleLimitMin);
        axleSeekbarViews3.setMax(axleLimitMax);

        axleSeekbarViews1.setStepSize(axleStepSize);
        axleSeekbarViews2.setStepSize(axleStepSize);
        axleSeekbarViews3.setStepSize(axleStepSize);

        // Each slider gets a listener bound to its own axle's key pair.
        axleSeekbarViews1.setOnValueChangedListener(createAxleListener(AXLE_LOW_LIMIT_KEY_1, AXLE_HIGH_LIMIT_KEY_1));
        axleSeekbarViews2.setOnValueChangedListener(createAxleListener(AXLE_LOW_LIMIT_KEY_2, AXLE_HIGH_LIMIT_KEY_2));
        axleSeekbarViews3.setOnValueChangedListener(createAxleListener(AXLE_LOW_LIMIT_KEY_3, AXLE_HIGH_LIMIT_KEY_3));

        MachineData machineData = machHandler.getConfig();
        AppConstants.VehicleType type = machineData.getVehicleType();
        String model = machineData.getVehicleModel();

        // A null model keeps 1 axle whatever the type, and a van gets 2. A caravan gets 2 only if
        // its model contains one of the listed substrings, otherwise 1. A motorhome gets 3 if the
        // model contains its listed substring, otherwise 2, and any other type stays at 1.
        // Matching uses contains, so a short entry also matches every longer model name that
        // includes it.
        int visibleAxles = 1;
        if (model != null) {
            if (AppConstants.VehicleType.VAN == type) {
                visibleAxles = 2;
            } else if (AppConstants.VehicleType.CARAVAN == type) {
                visibleAxles = model.contains("ASTELLA") || model.contains("ADORA 673 PK") ||
                        model.contains("ADORA 753 UK") || model.contains("ALPINA 663 HT") ||
                        model.contains("ALPINA 663 UK") || model.contains("ALPINA 7") ||
                        model.contains("ALPINA 9") ? 2 : 1;
            } else if (AppConstants.VehicleType.MOTORHOME == type) {
                visibleAxles = model.contains("SONIC SUPREME 8") ? 3 : 2;
            }
        }

        // Row 2 shows for 2 or 3 axles and row 3 only for 3; for example, visibleAxles 2 gives
        // VISIBLE for row 2 and GONE for row 3.
        int visibility2 = visibleAxles >= 2 ? View.VISIBLE : View.GONE;
        int visibility3 = visibleAxles == 3 ? View.VISIBLE : View.GONE;

        // first layout is always visible
        axleLinearLayout1.setVisibility(View.VISIBLE);

        axleSeparator2.setVisibility(visibility2);
        axleLinearLayout2.setVisibility(visibility2);

        axleSeparator3.setVisibility(visibility3);
        axleLinearLayout3.setVisibility(visibility3);

        final LabelFormatter formatter;
        final float min;
        final float max;

        // 0–100 °C and 32–212 °F cover the same physical span, so switching units keeps the slider
        // covering the same temperatures.
        if (usesCelsius) {
            celsiusRadioButton.setChecked(true);
            formatter = value -> formatCelsius(value);
            min = 0;
            max = 100;
        } else {
            fahrenheitRadioButton.setChecked(true);
            formatter = value -> formatFahrenheit(value);
            min = 32;
            max = 212;
        }

        temperatureSeekbarView.setFormatter(formatter);
        // The temperature slider has one thumb.
        temperatureSeekbarView.setValues(Collections.singletonList(min));
        // The thumb was just reset to the new minimum, so a value left from the other unit can't
        // stay outside the new range until onStateChanged supplies the stored limit. For example,
        // a leftover 20 from Celsius would sit below the Fahrenheit minimum of 32.
        temperatureSeekbarView.setMin(min);
        temperatureSeekbarView.setMax(max);
        temperatureSeekbarView.setStepSize(1);
        temperatureSeekbarView.setOnValueChangedListener(list -> onTemperatureChanged(list));

        // update seek bars with the current values
        onStateChanged(null, machHandler.getState2());
    }

    /**
     * Captures the key pair in a lambda, so one handler serves all three axle sliders.
     */
    private RangeSeekbarView.OnValueChangedListener createAxleListener(String lowKey, String highKey) {
        return list -> onAxleLimitsChanged(lowKey, highKey, list);
    }

    private void onTemperatureChanged(List<Float> values) {
        // The device takes whole degrees Celsius, so a Fahrenheit value is converted before
        // rounding; for example, 212 °F becomes 100.
        int d = usesCelsius ? Math.round(values.get(0)) : Math.round(UnitConverter.toCelsius(values.get(0)));
        // A new callback is made for each change, and it only logs the outcome.
        machHandler.setValue(TIRE_TEMPERATURE_LIMIT_KEY, new PropertyValue(d), new TemperatureLimitCallback(this));
    }

    private void onAxleLimitsChanged(String lowKey, String highKey, List<Float> values) {
        // These fallbacks apply when the slider reports fewer than two values. They are bar
        // figures, but they still pass through toKpaClamped, so the result stays within 100–640
        // kPa.
        float lowDisplayValue = 1;
        if (values.size() > 0) {
            lowDisplayValue = values.get(0);
        }

        float highDisplayValue = 6.4f;
        if (values.size() > 1) {
            highDisplayValue = values.get(1);
        }

        // Uses the cached unit flag, which matches the slider's current range because
        // refreshSettings sets both together.
        double lowValueKPa = toKpaClamped(lowDisplayValue, usesBarUnits);
        double highValueKPa = toKpaClamped(highDisplayValue, usesBarUnits);

        // The low-limit job is listed before the high one; collectInOrder receives them in that
        // order and reports to AxleLimitCallback, whose result type is a list.
        List<AsyncTasks.AsyncJob<Void>> calls = new ArrayList<>();
        calls.add(onSuccess -> uploadLowLimit(lowKey, lowValueKPa, onSuccess));
        calls.add(onSuccess -> uploadHighLimit(highKey, highValueKPa, onSuccess));

        AsyncTasks.collectInOrder(calls, new AxleLimitCallback(this));
    }

    /**
     * Converts a display value to kPa and clamps it to 100–640. For example, 93 psi is about 641
     * kPa and is cut to 640, while 6.4 bar is exactly 640 kPa and passes unchanged.
     */
    private double toKpaClamped(float value, boolean usesBarUnits) {
        double kPaValue;
        if (usesBarUnits) {
            kPaValue = UnitConverter.toHundredths(value);
        } else {
            kPaValue = UnitConverter.psiToKPa(value);
        }

        // limits are in Kpa
        if (kPaValue > 640) {
            kPaValue = 640;
        }

        if (kPaValue < 100) {
            kPaValue = 100;
        }

        return kPaValue;
    }

    private void uploadLowLimit(String lowKey, double kpaValue, Callback<Void> onSuccess) {
        machHandler.setValue(lowKey, new PropertyValue(kpaValue), onSuccess);
    }

    private void uploadHighLimit(String highKey, double kPaValue, Callback<Void> onSuccess) {
        machHandler.setValue(highKey, new PropertyValue(kPaValue), onSuccess);
    }

    /**
     * Serves both live state updates and the reload at the end of refreshSettings. Keys missing
     * from the map leave that slider as it is, and the error argument is never read.
     */
    @Override
    public void onStateChanged(Throwable e, Map<String, PropertyValue> values) {
        if (values.containsKey(TIRE_TEMPERATURE_LIMIT_KEY)) {
            int limit = values.get(TIRE_TEMPERATURE_LIMIT_KEY).asInteger();
            // internally the limit is set to Celsius and we need to convert when displaying
            if (!usesCelsius) {
                // For example, a stored 60 is shown as 140 on the Fahrenheit slider.
                limit = (int) Math.round(UnitConverter.toFahrenheit(limit));
            }

            temperatureSeekbarView.setValues(Collections.singletonList((float) limit));
        }

        updateAxleSeekbar(axleSeekbarViews1, AXLE_LOW_LIMIT_KEY_1, AXLE_HIGH_LIMIT_KEY_1, values);
        updateAxleSeekbar(axleSeekbarViews2, AXLE_LOW_LIMIT_KEY_2, AXLE_HIGH_LIMIT_KEY_2, values);
        updateAxleSeekbar(axleSeekbarViews3, AXLE_LOW_LIMIT_KEY_3, AXLE_HIGH_LIMIT_KEY_3, values);
    }

    /**
     * Updates only when both keys of the pair are present; a map carrying just one of them leaves
     * the slider unchanged.
     */
    private void updateAxleSeekbar(RangeSeekbarView seekbar, String axleLimitKeyLow, String axleLimitKeyHigh, Map<String, PropertyValue> values) {
        if (values.containsKey(axleLimitKeyLow) && values.containsKey(axleLimitKeyHigh)) {
            double lowValueKPa = values.get(axleLimitKeyLow).asDouble();
            double highValueKPa = values.get(axleLimitKeyHigh).asDouble();

            double lowValue = toDisplayPressure(lowValueKPa, usesBarUnits);
            double highValue = toDisplayPressure(highValueKPa, usesBarUnits);

            seekbar.setValues(Arrays.asList((float) lowValue, (float) highValue));
        }
    }

    /**
     * Reverses toKpaClamped and clamps the result to the slider's min and max, so setValues never
     * gets a value out of range; for example, 650 kPa is 6.5 bar and is shown as 6.4.
     */
    private double toDisplayPressure(double kPaValue, boolean usesBarUnits) {
        if (usesBarUnits) {
            double barValue = UnitConverter.toRoundedBar(kPaValue);

            // in Kpa the maximum is actually 640
            if (barValue > 6.4) {
                barValue = 6.4;
            }

            // in Kpa the minimum is actually 100
            if (barValue < 1) {
                barValue = 1;
            }

            return barValue;
        } else {
            double psiValue = UnitConverter.kPaToPsi(kPaValue);

            // in Kpa the maximum is actually 640
            if (psiValue > 93) {
                psiValue = 93;
            }

            // in Kpa the minimum is actually 100
            if (psiValue < 15) {
                psiValue = 15;
            }

            return psiValue;
        }
    }

    /**
     * Axle rows are only recomputed in refreshSettings, so a config change doesn't alter them
     * until a unit is picked or the view is created again.
     */
    @Override
    public void onConfigChanged(MachineData config) {
        // empty
    }

    /**
     * Bar values keep their fraction to match the 0.1 step, while psi and degree formatters round
     * to whole numbers, matching their step of 1.
     */
    private String formatBar(float value) {
        return getString(R.string.formatter_bar, value);
    }

    private String formatPsi(float value) {
        return getString(R.string.formatter_psi, Math.round(value));
    }

    private String formatCelsius(float value) {
        return getString(R.string.formatter_celsius_int, Math.round(value));
    }

    private String formatFahrenheit(float value) {
        return getString(R.string.formatter_fahrenheit_int, Math.round(value));
    }

    // -------------- Storage logic --------------------

    public static boolean isCelsiusPreferred(Context context) {
        // These readers are public and static, so callers need only a Context; with nothing saved
        // they report bar, Celsius, vibration on and sound off.
        return readPreference(context, USES_CELSIUS_KEY, true);
    }

    public static boolean isBarPreferred(Context context) {
        return readPreference(context, USES_BAR_KEY, true);
    }

    public static boolean isVibrationEnabled(Context context) {
        return readPreference(context, VIBRATION_ENABLED_KEY, true);
    }

    public static boolean isSoundEnabled(Context context) {
        return readPreference(context, SOUND_ENABLED_KEY, false);
    }

    /**
     * Reads from the same private file that savePreference writes, returning the given default
     * when the key was never saved.
     */
    private static boolean readPreference(Context context, String key, boolean defaultValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(key, defaultValue);
    }
}
