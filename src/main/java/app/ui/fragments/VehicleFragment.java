/*
 * Shows the vehicle's fixed specifications from its configuration and links to the levelling and
 * tire pressure screens. onCreateView looks up a text view and a wrapper row for each field.
 * onConfigChanged reads the values on the calling thread and posts updateFields to the UI thread,
 * where a row shows only when its value is present. onResume replays the handler's configuration
 * and state, so the screen refreshes whenever it returns. State changes go only to the upper bar
 * presenter.
 */
package app.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.misarex.app.MachApp;
import analytics.AppConstants;
import app.device3.PropertyValue;
import machine.data.MachineData;
import com.misarex.app.ui.activity.MainActivity;
import com.misarex.app.ui.uiviews.CardTitleView;
import com.misarex.app.ui.uiviews.UpperBarIconsPresenter;

import java.util.Map;

import misarex.com.machremote.R;

public class VehicleFragment extends MachFragment {

	private static final String TAG = "VehicleFragment";
	private MainActivity mainActivity;

	private TextView chassisNumberText;
	private TextView engineModelText;
	private TextView heightText;
	private TextView lengthText;
	private TextView lengthWithHookText;
	private TextView widthText;
	private TextView maxWeightText;
	private TextView maxTowingWeightText;

	/**
	 * Each wrapper is the row holding the matching text view; a row is hidden by setting its
	 * wrapper GONE, not by clearing the text.
	 */
	private View modelWrapper;
	private View chassisWrapper;
	private View chassisNumberWrapper;
	private View engineModelWrapper;
	private View heightWrapper;
	private View lengthWrapper;
	private View lengthWithHookWrapper;
	private View widthWrapper;
	private View maxWeightWrapper;
	private View maxTowingWeightWrapper;
	private View maxPassengersWrapper;
	private View tyrePressFrontWrapper;
	private View tyrePressBackWrapper;
	private View tyrePressWrapper;

	private TextView modelText;
	private TextView chassisText;
	private TextView maxPassengersText;
	private TextView tyrePressFrontText;
	private TextView tyrePressBackText;
	private TextView tyrePressText;

	private UpperBarIconsPresenter cardsController;

	private LinearLayout levellingLayout;
	private View levellingSeparator;

	private LinearLayout tireSensorLayout;
	private View tirePressureSeparator;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                          Bundle savedInstanceState) {

		Log.i(TAG, "onCreateView()");
		View rootView = inflater.inflate(R.layout.fragment_vehicle, container,
				false);
		// The title view is shown without its icon and with its margin reset.
		CardTitleView ctv =
				rootView.findViewById(R.id.vehicle_fragment_ctv);
		ctv.setIconVisibility(View.GONE);
		ctv.resetTitleMargin();

		mainActivity = (MainActivity) this.getActivity();
		if (mainActivity != null) {
			MachApp application =
					(MachApp) mainActivity.getApplication();
			// The presenter and the screen event need the application, so both are skipped without
			// an activity.
			if (application != null) {
				cardsController = new UpperBarIconsPresenter(
						(MachApp) getActivity().getApplication(), rootView);
				application.sendScreenEvent(AppConstants.Screen.SCREEN_MAIN_VEHICLE.name());
			}
		}

		// Levelling and tire sensor entries are clickable rows that switch to their own screens;
		// whether they show is decided in onConfigChanged.
		levellingLayout = rootView.findViewById(R.id.levelling_linear_layout);
		levellingSeparator = rootView.findViewById(R.id.levellingSeparator);
		levellingLayout.setOnClickListener(this::onLevellingClick);

		tireSensorLayout = rootView.findViewById(R.id.tire_sensor_linear_layout);
		tirePressureSeparator = rootView.findViewById(R.id.tire_pressure_separator);
		tireSensorLayout.setOnClickListener(this::onTireSensorsClick);

		modelWrapper = rootView.findViewById(R.id.fragment_vehicle_model_wrapper);
		modelText = rootView.findViewById(R.id.fragment_vehicle_model_text);
		chassisWrapper = rootView.findViewById(R.id.fragment_vehicle_chassis_wrapper);
		chassisText = rootView.findViewById(R.id.fragment_vehicle_chassis_text);
		chassisNumberWrapper = rootView.findViewById(R.id.fragment_vehicle_chassis_number_wrapper);
		chassisNumberText = rootView.findViewById(R.id.fragment_vehicle_chassis_number_text);
		engineModelWrapper = rootView.findViewById(R.id.fragment_vehicle_engine_model_wrapper);
		engineModelText = rootView.findViewById(R.id.fragment_vehicle_engine_model_text);
		heightWrapper = rootView.findViewById(R.id.height_wrapper);
		heightText = rootView.findViewById(R.id.vehicle_height_text);
		lengthWrapper = rootView.findViewById(R.id.length_wrapper);
		lengthText = rootView.findViewById(R.id.vehicle_length_text);
		lengthWithHookWrapper = rootView.findViewById(R.id.length_with_hook_wrapper);
		lengthWithHookText = rootView.findViewById(R.id.length_with_hook_text);
		widthWrapper = rootView.findViewById(R.id.width_wrapper);
		widthText = rootView.findViewById(R.id.width_text);
		maxWeightWrapper = rootView.findViewById(R.id.max_weight_wrapper);
		maxWeightText = rootView.findViewById(R.id.max_weight_text);
		maxTowingWeightWrapper = rootView.findViewById(R.id.max_towing_weight_wrapper);
		maxTowingWeightText = rootView.findViewById(R.id.max_towing_weight_text);
		maxPassengersWrapper = rootView.findViewById(R.id.fragment_vehicle_max_passengers_wrapper);
		maxPassengersText = rootView.findViewById(R.id.fragment_vehicle_max_passengers_text);
		tyrePressWrapper = rootView.findViewById(R.id.fragment_vehicle_tyre_press_wrapper);
		tyrePressText = rootView.findViewById(R.id.fragment_vehicle_tyre_press_text);
		tyrePressFrontWrapper = rootView.findViewById(R.id.fragment_vehicle_tyre_press_front_wrapper);
		tyrePressFrontText = rootView.findViewById(R.id.fragment_vehicle_tyre_press_front_text);
		tyrePressBackWrapper = rootView.findViewById(R.id.fragment_vehicle_tyre_press_back_wrapper);
		tyrePressBackText = rootView.findViewById(R.id.fragment_vehicle_tyre_press_back_text);

		Log.i(TAG, "onCreateView() end");
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume()");
		super.onResume();

		if (machHandler == null) {
			Log.e(TAG, "Fix concurrency or state issue. Motorhome obj null at onResume()!");
			return;
		}

		// Configuration first, so rows and presenter are set up before the current values arrive.
		onConfigChanged(machHandler.getConfig());
		onStateChanged(null, machHandler.getState2());

		Log.d(TAG, "onResume() END");
	}

	@Override
	public void onStateChanged(Throwable error, Map<String, PropertyValue> event) {
		cardsController.onStateChanged(error, event);
	}

	@Override
	public void onConfigChanged(MachineData configuration) {

		Log.i(TAG, "onConfigurationChanged()");

		cardsController.onConfigChanged(configuration);

		// Levelling needs all three acceleration axes; if any is missing the entry is left as laid
		// out. The visibility change is posted to the UI thread.
		boolean levellingAvailable =
				configuration.hasValue("ACCELERATION_X") &&
				configuration.hasValue("ACCELERATION_Y") &&
				configuration.hasValue("ACCELERATION_Z");

		if (levellingAvailable) {
			mainActivity.runOnUiThread(this::showLevelling);
		}

		// Either device id in the configuration's device list enables the tire pressure entry.
		boolean hasTirePressureSensor =
				configuration.getDevices().contains("E_PRESSURE_SENSOR") ||
						configuration.getDevices().contains("ETRAILER_TPMS");

		if (hasTirePressureSensor) {
			mainActivity.runOnUiThread(this::showTirePressure);
		}

		// All values are read here, before posting, so the UI-thread update only touches views.
		String model = configuration.getVehicleModel();
		String chassis = configuration.getChassisModel();
		String chassisNumber = configuration.getChassisNumber();
		String engineModel = configuration.getEngineModel();
		Integer maxPassengers = configuration.getMaxPassengers();
		Double tyrePressFront = configuration.getSuggestedTyrePressureFront();
		Double tyrePressBack = configuration.getSuggestedTyrePressureBack();
		Double tyrePress = configuration.getSuggestedTyrePressure();
		// Equipment values are cast to String; a stored value of another type throws
		// ClassCastException here.
		String height = (String)configuration.getEquipmentValue(
				MachineData.VehicleKey.HEIGHT_KEY.code);
		String length = (String)configuration.getEquipmentValue(
				MachineData.VehicleKey.LENGTH_KEY.code);
		String lengthWithHook = (String)configuration.getEquipmentValue(
				MachineData.VehicleKey.LENGTH_WITH_HOOK_KEY.code);
		String width = (String)configuration.getEquipmentValue(
				MachineData.VehicleKey.WIDTH_KEY.code);
		String maxWeight = (String)configuration.getEquipmentValue(
				MachineData.VehicleKey.MAXIMUM_AUTHORIZED_WEIGHT_KG_KEY.code);
		String maxTowingWeight = (String)configuration.getEquipmentValue(
				MachineData.VehicleKey.MAXIMUM_TOWING_WEIGHT_KEY.code);

		// Without an attached activity the fields are not updated at all.
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(() -> updateFields(model, chassis, chassisNumber, engineModel,
					height, length, lengthWithHook, width, maxWeight, maxTowingWeight, maxPassengers,
					tyrePressFront, tyrePressBack, tyrePress));
		}

		Log.i(TAG, "onConfigurationChanged() end");
	}

	private void showLevelling() {
		levellingLayout.setVisibility(View.VISIBLE);
		levellingSeparator.setVisibility(View.VISIBLE);
	}

	private void showTirePressure() {
		tireSensorLayout.setVisibility(View.VISIBLE);
		tirePressureSeparator.setVisibility(View.VISIBLE);
	}

	/**
	 * Text fields hide on null or empty, numeric ones on null; tyre pressures are formatted with
	 * formatter_bar and passengers with formatter_integer.
	 */
	private void updateFields(String model, String chassis, String chassisNumber, String engineModel,
	                          String height, String length, String lengthWithHook, String width,
	                          String maxWeight, String maxTowingWeight, Integer maxPassengers,
	                          Double tyrePressFront, Double tyrePressBack, Double tyrePress) {

		setTextField(model, modelText, modelWrapper);
		setTextField(chassis, chassisText, chassisWrapper);
		setTextField(chassisNumber, chassisNumberText, chassisNumberWrapper);
		setTextField(engineModel, engineModelText, engineModelWrapper);
		setTextField(height, heightText, heightWrapper);
		setTextField(length, lengthText, lengthWrapper);
		setTextField(lengthWithHook, lengthWithHookText, lengthWithHookWrapper);
		setTextField(width, widthText, widthWrapper);
		setTextField(maxWeight, maxWeightText, maxWeightWrapper);
		setTextField(maxTowingWeight, maxTowingWeightText, maxTowingWeightWrapper);
		setNumericField(maxPassengers, R.string.formatter_integer,
				maxPassengersText, maxPassengersWrapper);
		setNumericField(tyrePressFront, R.string.formatter_bar,
				tyrePressFrontText, tyrePressFrontWrapper);
		setNumericField(tyrePressBack, R.string.formatter_bar,
				tyrePressBackText, tyrePressBackWrapper);
		setNumericField(tyrePress, R.string.formatter_bar,
				tyrePressText, tyrePressWrapper);

	}

	private void onLevellingClick(View v) {
		mainActivity.switchFragment2("LevellingFragment");
	}

	private void onTireSensorsClick(View v) {
		mainActivity.switchFragment2("TireSensorsFragment");
	}

	/**
	 * Formats value into the given string resource; for example, maxPassengers 4 fills the
	 * placeholder of formatter_integer. It returns without touching the row once the activity is
	 * gone, since the resources come from it.
	 */
	private void setNumericField(Number value, int format,
	                             TextView textView, View wrapper) {

		boolean newConfig = (value != null);
		// Visibility is only written when it differs from the current state; a row that gets
		// hidden keeps its old text.
		boolean previousConfig = (wrapper.getVisibility() == View.VISIBLE);
		Activity activity = getActivity();

		if (activity == null || activity.isFinishing()) {
			return;
		}

		if (newConfig) {
			textView.setText(activity.getResources().getString(format, value));
		}

		if (newConfig != previousConfig) {
			wrapper.setVisibility(newConfig ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Same rule as setNumericField for text: a null or empty value hides the row, any other value
	 * is shown as is.
	 */
	private void setTextField(String value, TextView textView, View wrapper) {

		boolean newConfig = (value != null) && !value.isEmpty();
		boolean previousConfig = (wrapper.getVisibility() == View.VISIBLE);

		if (newConfig) {
			textView.setText(value);
		}

		if (newConfig != previousConfig) {
			wrapper.setVisibility(newConfig ? View.VISIBLE : View.GONE);
		}
	}
}
