/*
 * Keeps the top status bar in step with vehicle state: mains supply, inside and outside
 * temperature, and connection and LTE status. State changes arrive as maps from property names to
 * values. They are posted to a handler and then applied key by key to the popup widgets built in
 * the constructor. The last temperatures and the sensor-working flags are kept between updates, so
 * a sensor that recovers shows its last reading again. Config changes pass the machine data to the
 * connection icons and record the vehicle type.
 */
package com.misarex.app.ui.uiviews;

import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.misarex.app.MachApp;

import analytics.AppConstants;
import connection.ConnectionInfo;
import app.device3.Motorhome;
import app.device3.PropertyValue;
import machine.data.MachineData;
import app.ui.popup.LteStatusPopup;
import app.ui.popup.StatusPopup;
import app.ui.popup.ValuePopup;
import app.device.state.DeviceStateValue;
import app.device.state.PowerMode;

import java.util.Map;

import misarex.com.machremote.R;

public class UpperBarIconsPresenter implements Motorhome.StateListener, Motorhome.ConfigListener
{

	private final View barView;
	private final StatusPopup mainsIcon;
	private final ValuePopup insideTemperatureIcon;
	private final ValuePopup outdoorTemperatureIcon;
	private final LteStatusPopup connectionIcons;
	private final Handler handler;


	/**
	 * The last readings received, kept so that a later sensor-working update can show them again;
	 * null shows the empty placeholder.
	 */
	private Integer livingTemperature = null;
	private Integer outsideTemperature = null;
	/**
	 * Sensors count as working until an update says otherwise, so readings that arrive first are
	 * shown.
	 */
	private boolean insideSensorWorking = true;
	private boolean outsideSensorWorking = true;
	private AppConstants.VehicleType vehicleType = AppConstants.VehicleType.MOTORHOME;

	public UpperBarIconsPresenter(MachApp activity, View rootView)
	{
		barView = rootView.findViewById(R.id.upper_bar_icons);
		var context = rootView.getContext();

		LinearLayout pressureIconLayout = rootView.findViewById(R.id.upper_bar_icon0);
		outdoorTemperatureIcon = new ValuePopup(activity, pressureIconLayout, barView.findViewById(R.id.upper_bar_icon0), R.string.outdoor_temperature, UiMessages.getThemeDrawable(context, R.attr.icon_outside_measured_temperature_small));

		LinearLayout insideTemperatureIconLayout = rootView.findViewById(R.id.upper_bar_inside_temp);
		insideTemperatureIcon = new ValuePopup(activity, insideTemperatureIconLayout, barView.findViewById(R.id.upper_bar_inside_temp), R.string.indoor_temperature, UiMessages.getThemeDrawable(context, R.attr.icon_internal_air_temp_small));

		LinearLayout mainsIconLayout = rootView.findViewById(R.id.upper_bar_mains);
		mainsIcon = new StatusPopup(activity, mainsIconLayout, barView.findViewById(R.id.upper_bar_mains), UiMessages.getThemeDrawable(context, R.attr.icon_mains_supply_small));

		LinearLayout connectionLayout = rootView.findViewById(R.id.connection_group);
		connectionIcons = new LteStatusPopup(activity, rootView, connectionLayout);

		// Created without a looper, so it binds to the looper of the constructing thread, and
		// every posted update runs there. Construct this on the UI thread, because those updates
		// change views.
		handler = new Handler();
	}

	private void applyValues(Map<String, PropertyValue> propNameAndValueMap)
	{
		// Keys are handled independently and in this order; a missing key leaves its widget as it
		// is.
		if (propNameAndValueMap.containsKey("MAINS_SUPPLY_VALUE"))
		{
			PropertyValue mainsSupply = propNameAndValueMap.get("MAINS_SUPPLY_VALUE");
			updateMains(mainsSupply);
		}
		if (propNameAndValueMap.containsKey("MACH_CONNECTION"))
		{
			PropertyValue propertyValue = propNameAndValueMap.get("MACH_CONNECTION");
			// A null property gives null, which setConnection ignores, so the previous connection
			// state stays on screen.
			Object o = propertyValue.isNull() ? null : propertyValue.getValue();
			setConnection((ConnectionInfo.ConnectionState) o);
		}
		// The flag is handled before the reading, so a map that carries both shows or hides the
		// new reading according to the new flag. For example, working OFF together with a reading
		// of 21 stores 21 but shows the empty value.
		if (propNameAndValueMap.containsKey("INSIDE_TEMP_SENSOR_WORKING"))
		{
			insideSensorWorking = propNameAndValueMap.get("INSIDE_TEMP_SENSOR_WORKING").asEnumStatus() == DeviceStateValue.ON;
			if (!insideSensorWorking)
			{
				setInsideTemperature(null);
			} else
			{
				setInsideTemperature(livingTemperature);
			}
		}
		if (propNameAndValueMap.containsKey("LIVING_MEASURED_TEMPERATURE"))
		{
			livingTemperature = propNameAndValueMap.get("LIVING_MEASURED_TEMPERATURE").asInteger();
			if (insideSensorWorking)
			{
				setInsideTemperature(livingTemperature);
			} else
			{
				setInsideTemperature(null);
			}
		}
		if (propNameAndValueMap.containsKey("OUTSIDE_TEMP_SENSOR_WORKING"))
		{
			outsideSensorWorking = propNameAndValueMap.get("OUTSIDE_TEMP_SENSOR_WORKING").asEnumStatus() == DeviceStateValue.ON;
			if (!outsideSensorWorking)
			{
				setOutsideTemperature(null);
			} else
			{
				setOutsideTemperature(outsideTemperature);
			}
		}
		if (propNameAndValueMap.containsKey("OUTSIDE_MEASURED_TEMPERATURE"))
		{
			// The reading is stored even while the sensor is off, so it can be shown once the
			// sensor works again.
			outsideTemperature = propNameAndValueMap.get("OUTSIDE_MEASURED_TEMPERATURE").asInteger();
			if (outsideSensorWorking)
			{
				setOutsideTemperature(outsideTemperature);
			} else
			{
				setOutsideTemperature(null);
			}
		}

		if(propNameAndValueMap.containsKey("LTE_VALUE")){
			Log.i("UpperBarIcons","received LTE status update");
			var lteState = propNameAndValueMap.get("LTE_VALUE");
			connectionIcons.setLteStatus(lteState);
		}

		if(propNameAndValueMap.containsKey("LTE_SIGNAL_STRENGTH")){
			Log.i("UpperBarIcons","received LTE signal strength update");
			var signalStrength = propNameAndValueMap.get("LTE_SIGNAL_STRENGTH");
			connectionIcons.setSignal(signalStrength.asInteger());
		}

		if(propNameAndValueMap.containsKey("SYSTEM_POWER_REGIME")){
			var powerModeName = propNameAndValueMap.get("SYSTEM_POWER_REGIME").asString();
			// valueOf needs the exact constant name; any other name throws
			// IllegalArgumentException.
			PowerMode mode = PowerMode.valueOf(powerModeName);
			connectionIcons.setLteState(mode);
		}

	}

	private void setInsideTemperature(@Nullable Integer lastTemp)
	{
		if (lastTemp == null)
		{
			insideTemperatureIcon.setLabelResource(R.string.empty_sensor_value);
		} else
		{
			// Temperatures are always shown as whole degrees Celsius.
			insideTemperatureIcon.setText(barView.getContext().getString(R.string.formatter_celsius_int, lastTemp));
		}
	}

	private void updateMains(PropertyValue mainsValue)
	{
		var status = mainsValue.asString();

		// Any status that ON does not match shows the off text and the disabled value.
		boolean mainsOn = DeviceStateValue.ON.matches(status);

		Resources res = barView.getResources();
		String s = mainsOn ? res.getText(R.string.status_icon_mains_supply_value_on).toString() : res.getText(R.string.status_icon_mains_supply_value_off).toString();

		mainsIcon.setText(s);

		String value = mainsOn ? res.getString(R.string.power_status) : res.getString(R.string.power_status_disabled);
		mainsIcon.setValue(value);
	}

	private void setOutsideTemperature(@Nullable Integer lastTemp)
	{
		if (lastTemp == null)
		{
			outdoorTemperatureIcon.setLabelResource(R.string.empty_sensor_value);
		} else
		{
			String formattedTemp = barView.getContext().getString(R.string.formatter_celsius_int, lastTemp);
			outdoorTemperatureIcon.setText(formattedTemp);
		}
	}

	public void onStart()
	{

	}

	@Override
	public void onStateChanged(@Nullable Throwable error, Map<String, PropertyValue> propNameAndValueMap)
	{
		Log.d("UpperBarIcons", "valuesUpdate()");
		// The map is read later on the handler's thread, so the caller must not change it after
		// this call.
		handler.post(() -> applyValues(propNameAndValueMap));
		Log.d("UpperBarIcons", "valuesUpdate() end");
	}


	public void onStop()
	{
	}


	public void setConnection(ConnectionInfo.ConnectionState connectionState){
		if(connectionState == null) return;
		connectionIcons.setConnection(connectionState);
	}

	@Override
	public void onConfigChanged(MachineData config)
	{
		if(connectionIcons != null){
			connectionIcons.setVehicleMode(config);
		}

		vehicleType = config.getVehicleType();
	}
}
