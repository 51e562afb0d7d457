/*
 * Shows the water screen: a title card, an upper bar of icons, and a list of value rows built from
 * the machine configuration. onConfigChanged creates one ValueGroup for each known key that the
 * configuration contains, always in a fixed order. Each row is inflated into the linear layout and
 * stored in valueRows. onStateChanged forwards every state map first to the upper bar and then to
 * all stored rows. onPause and onResume pause and resume the rows, and onResume also pushes the
 * handler's current state. onCreateView must run first, because it sets the container, the upper
 * bar presenter and isBasicPlan, all of which the rows depend on.
 */
package app.ui.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.misarex.app.MachApp;
import com.misarex.app.ui.activity.MainActivity;
import com.misarex.app.ui.uiviews.CardTitleView;
import com.misarex.app.ui.uiviews.UpperBarIconsPresenter;
import com.misarex.app.ui.uiviews.valuerows.ValueGroup;

import codec.RetryPolicy;

import analytics.AppConstants;
import analytics.EtaFormatter;

import app.device3.PropertyValue;

import machine.data.MachineData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import misarex.com.machremote.R;

public class WaterFragment extends MachFragment {
    private static String TAG = WaterFragment.class.getSimpleName();

    private LinearLayout container;
    /**
     * Only onConfigChanged adds to this list, in its key order, and nothing here removes rows.
     * Pause, resume and state updates go to every row in it.
     */
    private List<ValueGroup> valueRows = new ArrayList<>();
    /**
     * Set once in onCreateView and passed as !isBasicPlan to every row. It must be set before
     * onConfigChanged builds rows, or they get the non-basic value. It stays false when no
     * activity is available.
     */
    private boolean isBasicPlan = false;
    /**
     * Created in onCreateView. In both onStateChanged and onConfigChanged it is called before the
     * rows are touched.
     */
    private UpperBarIconsPresenter waterSection;
    private MainActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup rootContainer, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");
        View rootView = inflater.inflate(R.layout.fragment_water, rootContainer, false);
        container = rootView.findViewById(R.id.fragment_water_linear_layout);
        CardTitleView cardTitleView = rootView.findViewById(R.id.fragment_water_ctv);
        // Hides the title card's icon and resets the title margin to match.
        cardTitleView.setIconVisibility(View.GONE);
        cardTitleView.resetTitleMargin();

        this.activity = (MainActivity) getActivity();
        if(this.activity != null) {
            MachApp mainApp = (MachApp) activity.getApplication();
            mainApp.sendScreenEvent(AppConstants.Screen.SCREEN_WATER.name());

            // Only a hardware type equal to RetryPolicy.AccessLevel.BASIC sets the flag. Any other
            // value, or a missing activity, leaves it false.
            if(mainApp.getHardwareType() == RetryPolicy.AccessLevel.BASIC){
                isBasicPlan = true;
            }
        }

        waterSection = new UpperBarIconsPresenter((MachApp) getActivity().getApplication(), rootView);
        return rootView;
    }

    /**
     * Inflates through ValueGroup with container as the parent. Each ValueGroup constructor below
     * receives the returned view.
     */
    private View newRowView() {
        View result = ValueGroup.inflateValueGroup(getLayoutInflater(), container);
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses every stored row. With no rows built yet, the list is empty and nothing is
        // paused.
        pauseCards(valueRows);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the rows and then refreshes them. The refresh passes a null error and the
        // handler's current state through the same path as a live update, and it is skipped when
        // machHandler is null.
        resumeCards(valueRows);
        if (machHandler != null) {
            onStateChanged(null, machHandler.getState2()); // Refreshes the rows with the current state
        }
    }
    @Override
    public void onStateChanged(Throwable error, Map<String, PropertyValue> newState) {
        // Order is superclass first, then the upper bar, then the rows. With an empty valueRows,
        // only the first two see the update.
        super.onStateChanged(error, newState);
        waterSection.onStateChanged(error, newState);
        dispatchDataUpdate(error, newState, valueRows);
    }

    @Override
    public void onConfigChanged(MachineData data) {
        // The upper bar gets every configuration, including calls that come after the rows are
        // already built.
        waterSection.onConfigChanged(data);

            // Rows are built only while the inherited configApplied flag is false. The code here
            // never sets that flag, so each call made while it stays false appends another full
            // set of rows.
            if(!configApplied) {

                // Each key is checked on its own. If the configuration holds none of these keys,
                // valueRows stays empty and the card shows no rows.
                if (data.hasValue("WATER_PUMP_VALUE")) {
                    // The fourth argument is !isBasicPlan, so every row on BASIC hardware gets
                    // false and every row on other hardware gets true.
                    ValueGroup valueGroup = new ValueGroup(newRowView(), getString(R.string.card_water_pump_title),
                            "WATER_PUMP_VALUE", !isBasicPlan);
                    valueGroup.setImageDrawable(R.attr.icon_water_pump);
                    // Each row follows the same order: icon, handler, then onConfigChanged with
                    // the same data, and then applySemiBold.
                    valueGroup.setMotorhome(machHandler);
                    valueGroup.onConfigChanged(data);
                    valueGroup.applySemiBold();
                    valueRows.add(valueGroup);
                }
                if (data.hasValue("FRESH_WATER_LEVEL")) {
                    // Besides the level key, the fresh water row takes the prediction key
                    // FRESH_WATER_LEVEL_P and the key that EtaFormatter.waterPredictionKey derives
                    // from it. The formatter is set before onConfigChanged.
                    ValueGroup valueGroup = new ValueGroup(newRowView(), getString(R.string.card_water_fresh_title),
                            "FRESH_WATER_LEVEL", !isBasicPlan, "FRESH_WATER_LEVEL_P", EtaFormatter.waterPredictionKey("FRESH_WATER_LEVEL_P"));
                    valueGroup.setImageDrawable(R.attr.icon_fresh_water);
                    valueGroup.setResourceFormatter(R.string.formatter_percentage);
                    valueGroup.setPredictionFormatter(new EtaFormatter(activity));
                    valueGroup.setMotorhome(machHandler);
                    valueGroup.onConfigChanged(data);
                    valueGroup.applySemiBold();
                    // The chart range is set last, after the row has taken the configuration. It
                    // is fixed at 0 to 100, matching the percentage formatter.
                    valueGroup.setChartRange(0.0F, 100.0F);
                    valueRows.add(valueGroup);
                }
                if (data.hasValue("WASTE_WATER_LEVEL")) {
                    // Matches the fresh water row except for the extra 100.0 argument, which sits
                    // between the prediction key and the derived key.
                    ValueGroup valueGroup = new ValueGroup(newRowView(), getString(R.string.card_water_waste_title),
                            "WASTE_WATER_LEVEL", !isBasicPlan, "WASTE_WATER_LEVEL_P",
                            100.0, EtaFormatter.waterPredictionKey("WASTE_WATER_LEVEL_P"));
                    valueGroup.setImageDrawable(R.attr.icon_waste_water);
                    valueGroup.setResourceFormatter(R.string.formatter_percentage);
                    valueGroup.setPredictionFormatter(new EtaFormatter(activity));
                    valueGroup.setMotorhome(machHandler);
                    valueGroup.onConfigChanged(data);
                    valueGroup.applySemiBold();
                    valueGroup.setChartRange(0.0F, 100.0F);
                    valueRows.add(valueGroup);
                }
                if (data.hasValue("BLACK_WATER_LEVEL")) {
                    // The black water row has no resource formatter, prediction or chart range,
                    // unlike the two level rows above.
                    ValueGroup valueGroup = new ValueGroup(newRowView(),
                            getString(R.string.card_water_toilet_capacity), "BLACK_WATER_LEVEL", !isBasicPlan);
                    valueGroup.setImageDrawable(R.attr.icon_toilet);
                    valueGroup.setMotorhome(machHandler);
                    valueGroup.onConfigChanged(data);
                    valueGroup.applySemiBold();
                    valueRows.add(valueGroup);
                }
                if (data.hasValue("WATER_HEATER_MEASURED_TEMPERATURE")) {
                    ValueGroup valueGroup = new ValueGroup(newRowView(),
                            getString(R.string.card_water_heater_measured_temperature_title),
                            "WATER_HEATER_MEASURED_TEMPERATURE", !isBasicPlan);
                    valueGroup.setImageDrawable(R.attr.icon_water_heater_measured_temperature);
                    valueGroup.setMotorhome(machHandler);
                    // This is the only row formatted with formatter_celsius_int, and the formatter
                    // is set before onConfigChanged, as in the level rows. The
                    // WATER_HEATER_TEMPERATURE row below has no formatter.
                    valueGroup.setResourceFormatter(R.string.formatter_celsius_int);
                    valueGroup.onConfigChanged(data);
                    valueGroup.applySemiBold();
                    valueRows.add(valueGroup);
                }
                if (data.hasValue("WATER_HEATER_TEMPERATURE")) {
                    ValueGroup valueGroup = new ValueGroup(newRowView(),
                            getString(R.string.card_water_heater_temperature_title),
                            "WATER_HEATER_TEMPERATURE", !isBasicPlan);
                    valueGroup.setImageDrawable(R.attr.icon_water_heater);
                    valueGroup.setMotorhome(machHandler);
                    valueGroup.onConfigChanged(data);
                    valueGroup.applySemiBold();
                    valueRows.add(valueGroup);
                }
                if (data.hasValue("ENERGY_SOURCE")) {
                    ValueGroup valueGroup = new ValueGroup(newRowView(),
                            getString(R.string.card_temperature_energy_source_title),
                            "ENERGY_SOURCE", !isBasicPlan);
                    // Both energy-source rows use icon_energy_source and differ only by key and
                    // title.
                    valueGroup.setImageDrawable(R.attr.icon_energy_source);
                    valueGroup.setMotorhome(machHandler);
                    valueGroup.onConfigChanged(data);
                    valueGroup.applySemiBold();
                    valueRows.add(valueGroup);
                }
                if (data.hasValue("WATER_HEATER_ENERGY_SOURCE")) {
                    ValueGroup valueGroup = new ValueGroup(newRowView(),
                            getString(R.string.card_water_heater_energy_source_title),
                            "WATER_HEATER_ENERGY_SOURCE", !isBasicPlan);
                    valueGroup.setImageDrawable(R.attr.icon_energy_source);
                    valueGroup.setMotorhome(machHandler);
                    valueGroup.onConfigChanged(data);
                    valueGroup.applySemiBold();
                    valueRows.add(valueGroup);
                }
            }
    }
}
