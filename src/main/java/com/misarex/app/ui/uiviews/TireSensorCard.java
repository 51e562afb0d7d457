/*
 * Shows one tire sensor as a card with pressure, temperature, battery state and the time of the
 * last reading, or an unlinked placeholder. Each value setter stores its value and calls refresh,
 * which redraws text and tints from the stored readings, the limits and the unit preferences read
 * at construction. Out-of-range values get the alert color. setLinked switches between two modes:
 * the data view with a gesture listener (double tap for details, long press for the remove
 * action), and the placeholder with a click listener for the link action. setPositionLeft mirrors
 * the text alignment and background gradient for cards on either side.
 */
package com.misarex.app.ui.uiviews;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.device3.Motorhome;
import app.dialogs.ForgetTireSensorDialog;
import app.dialogs.TireSensorInfoDialog;
import app.dialogs.TireSensorLinkDialog;
import app.ui.fragments.TireSensorsSettingsFragment;
import app.utils.UnitConverter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import misarex.com.machremote.R;

public class TireSensorCard extends LinearLayout
{
	ImageView wifiIcon;
	TextView lastUpdatedText;
	ImageView pressureIcon;
	TextView pressureText;
	ImageView batteryIcon;
	ImageView temperatureIcon;
	TextView temperatureText;
	ImageView unlinkedIcon;

	LinearLayout dataLayout;
	LinearLayout dataTextLayout;
	LinearLayout unlinkedLayout;

	/**
	 * The default click and long-click actions only log; setClickAction and setRemoveAction
	 * replace them. The click listener is read when setLinked runs, so a click action set later
	 * takes effect only at the next setLinked(false).
	 */
	private View.OnClickListener clickListener = v -> onClick(v);
	private View.OnLongClickListener longClickListener = (v) -> onLongClick(v);
	/**
	 * Attached only while linked. It returns true for every event, so the view's own long-click
	 * handling never runs; long presses reach the remove action only through the gesture detector
	 * below.
	 */
	private final View.OnTouchListener touchListener = new View.OnTouchListener() {
		private final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				showDetails(activity,
						tireSensorAddress,
						TireSensorCard.this.pressure,
						TireSensorCard.this.temperature,
						TireSensorCard.this.lastUpdated);

				return super.onDoubleTap(e);
			}

			@Override
			public void onLongPress(MotionEvent e) {
				// The field is read at press time, so a later setRemoveAction takes effect without
				// re-attaching anything. The view argument is null, and showForgetDialog ignores
				// it.
				longClickListener.onLongClick(null);
				super.onLongPress(e);
			}
		});

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			gestureDetector.onTouchEvent(event);
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				// No click listener is set while linked, so this call runs no action of this
				// class.
				v.performClick();
			}
			return true;
		}
	};

	/**
	 * alertColor marks readings out of range, stale data and low battery. activeColor is for
	 * normal text and accentColor for normal icons.
	 */
	private int alertColor;
	private int activeColor;
	private int accentColor;

	private Activity activity = null;
	private String tireSensorAddress = null;
	private boolean linked = false;

	/**
	 * The limits are compared with the raw pressure, before it is converted for display, so they
	 * use the same unit as the argument of setPressure.
	 */
	private double pressureLimitLow = 100;
	private double pressureLimitHigh = 640;

	/**
	 * A temperature strictly above this limit is shown in the alert color; the comparison happens
	 * before any Fahrenheit conversion.
	 */
	private int temperatureLimit = 100;

	// -123456 marks a reading that has not been received yet
	private double pressure = -123456;
	private int temperature = -123456;
	private double battery = -123456;
	/**
	 * Milliseconds since the epoch, compared with System.currentTimeMillis. Zero or less means no
	 * reading, and refresh then shows placeholders.
	 */
	private long lastUpdated = 0;

	boolean useBar = true;
	boolean useCelsius = true;

	public TireSensorCard(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs);
	}

	private void bindViews(View view)
	{
		wifiIcon = view.findViewById(R.id.sensor_wifi_icon);
		lastUpdatedText = view.findViewById(R.id.sensor_last_updated_textview);
		pressureIcon = view.findViewById(R.id.sensor_pressure_icon);
		pressureText = view.findViewById(R.id.sensor_pressure_textview);
		batteryIcon = view.findViewById(R.id.sensor_battery_icon);
		temperatureIcon = view.findViewById(R.id.sensor_temperature_icon);
		temperatureText = view.findViewById(R.id.sensor_temperature_textview);
		dataLayout = view.findViewById(R.id.tire_sensor_data_ll);
		dataTextLayout = view.findViewById(R.id.tire_sensor_data_text_ll);
		unlinkedLayout = view.findViewById(R.id.tire_sensor_unlinked_ll);
		unlinkedIcon = view.findViewById(R.id.sensor_unlinked_icon);
	}

	private void init(Context context, AttributeSet attrs)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.tire_sensor_card, this);
		bindViews(view);

		// Units are read once here, so a later change of the preference does not affect an
		// existing card.
		useBar = TireSensorsSettingsFragment.isBarPreferred(context);
		useCelsius = TireSensorsSettingsFragment.isCelsiusPreferred(context);

		alertColor = ContextCompat.getColor(context, R.color.AM_red);
		activeColor = UiMessages.resolveThemeAttr(context, R.attr.color_active_data);
		accentColor = UiMessages.resolveThemeAttr(context, R.attr.colorAccent);

		// An unlinked card shows the placeholder and reacts to clicks until setLinked(true).
		setLinked(false);
		setPositionLeft(true);
	}

	private static void onClick(View v)
	{
		Log.i("TireSensorCard", "Clicked");
	}

	private static boolean onLongClick(View v)
	{
		Log.i("TireSensorCard", "Long press");
		return false;
	}

	private static void onRemoved()
	{
		Log.i("TireSensorCard", "Successfully removed tire sensor");
	}

	private static boolean showForgetDialog(Activity activity, Motorhome modemService, String tireSensorAddress, View view)
	{
		new ForgetTireSensorDialog(activity, modemService, tireSensorAddress, ()->onRemoved()).show();
		// Returning true reports the long click as handled.
		return true;
	}

	private static void showLinkDialog(Activity activity, String tireSensorAddress, TireSensorLinkDialog.TireLinkListener listener, View view)
	{
		new TireSensorLinkDialog(activity, tireSensorAddress, listener).show();
	}

	private void showDetails(Activity activity, String tireSensorAddress, double pressure, int temperature, long lastUpdated)
	{
		// The dialog needs a live activity. Without setActivity, or while the activity is
		// finishing, a double tap does nothing.
		if (activity == null || activity.isFinishing()) return;

		var dialog = new TireSensorInfoDialog(activity, tireSensorAddress, pressure, temperature, lastUpdated);
		dialog.show();
	}

	public void setActivity(Activity activity)
	{
		this.activity = activity;
	}

	public void setBattery(double battery)
	{
		this.battery = battery;
		refresh();
	}

	public void setLastUpdated(long lastUpdated)
	{
		this.lastUpdated = lastUpdated;
		refresh();
	}

	public void setLinked(boolean linked)
	{
		// Unlike the value setters, this does not call refresh, so after linking the data fields
		// keep their old text until the next setter or refresh call.
		this.linked = linked;

		int dataVisibility = linked ? View.VISIBLE : View.GONE;
		int unlinkedVisibility = linked ? View.GONE : View.VISIBLE;
		// Each mode gets exactly one of the two listeners; the other is cleared by passing null.
		var clickListener = linked ? null : this.clickListener;
		var touchListener = linked ? this.touchListener : null;

		dataLayout.setVisibility(dataVisibility);
		unlinkedLayout.setVisibility(unlinkedVisibility);

		setOnTouchListener(touchListener);
		setOnClickListener(clickListener);
	}

	public void setPositionLeft(boolean leftAligned)
	{
		var params = (LinearLayout.LayoutParams) dataTextLayout.getLayoutParams();
		GradientDrawable.Orientation gradientOrientation;

		if(leftAligned) {
			gradientOrientation = GradientDrawable.Orientation.LEFT_RIGHT;
			lastUpdatedText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
			params.gravity = Gravity.START;
		}else {
			gradientOrientation = GradientDrawable.Orientation.RIGHT_LEFT;
			lastUpdatedText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
			params.gravity = Gravity.END;
		}

		dataTextLayout.setLayoutParams(params);

		// mutate gives this card its own drawable state, so changing the orientation does not
		// alter other views that use the same drawable resource.
		var gradientDrawable = (GradientDrawable) ContextCompat.getDrawable(getContext(), R.drawable.tire_sensor_gradient_background);
		if(gradientDrawable != null){
			gradientDrawable.mutate();
			gradientDrawable.setOrientation(gradientOrientation);
			setBackground(gradientDrawable);
		}
	}

	public void setPressure(double pressure)
	{
		this.pressure = pressure;
		refresh();
	}

	public void setPressureLimitHigh(double pressureLimitHigh)
	{
		this.pressureLimitHigh = pressureLimitHigh;
		refresh();
	}

	public void setPressureLimitLow(double pressureLimitLow)
	{
		this.pressureLimitLow = pressureLimitLow;
		refresh();
	}

	public void setTemperature(int temperature)
	{
		this.temperature = temperature;
		refresh();
	}

	public void setTemperatureLimit(int temperatureLimit)
	{
		this.temperatureLimit = temperatureLimit;
		refresh();
	}

	public void setTireSensorAddress(String tireSensorAddress)
	{
		this.tireSensorAddress = tireSensorAddress;
	}

	public void setRemoveAction(Activity activity, Motorhome modemService, String tireSensorAddress){
		longClickListener = (v) -> showForgetDialog(activity, modemService, tireSensorAddress, v);
	}

	public void setClickAction(Activity activity,
	                           String tireSensorAddress,
	                           TireSensorLinkDialog.TireLinkListener listener){
		clickListener = (v) ->
				showLinkDialog(activity, tireSensorAddress, listener, v);
	}

	public void refresh()
	{
		// An unlinked card keeps the placeholder and skips all drawing.
		if (!linked)
		{
			return;
		}

		dataLayout.setVisibility(View.VISIBLE);

		Log.d("TireSensorCard", "Updating UI with pressure: " + pressure +
		                        ", temperature: " + temperature +
		                        ", voltage: " + battery +
		                        ", timestamp: " + lastUpdated);

		// With no timestamp yet, every icon gets the accent tint, values show placeholders and the
		// time text is blanked, whatever readings are stored.
		if (lastUpdated <= 0)
		{
			wifiIcon.setColorFilter(accentColor);
			pressureIcon.setColorFilter(accentColor);
			batteryIcon.setColorFilter(accentColor);
			temperatureIcon.setColorFilter(accentColor);

			if (useBar)
			{
				pressureText.setText(getContext().getString(R.string.pressure_bar_no_value));
			} else
			{
				pressureText.setText(getContext().getString(R.string.pressure_psi_no_value));
			}
			if (useCelsius)
			{
				temperatureText.setText(getContext().getString(R.string.temperature_celsius_no_value));
			} else
			{
				temperatureText.setText(getContext().getString(R.string.temperature_fahrenheit_no_value));
			}

			pressureText.setTextColor(activeColor);
			temperatureText.setTextColor(activeColor);
			lastUpdatedText.setText("");
			return;
		}

		// Age of the reading in milliseconds; a timestamp in the future gives a negative age and
		// is treated as fresh.
		long timeDifference = System.currentTimeMillis() - lastUpdated;

		SimpleDateFormat sdf = null;
		Calendar calendar = Calendar.getInstance();
		int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
		calendar.setTimeInMillis(lastUpdated);
		int lastUpdatedDay = calendar.get(Calendar.DAY_OF_MONTH);

		String dateFormat = "";
		// The day and month are added when the day of month differs or the reading is older than
		// 24 h (86,400,000 ms). The age check covers a reading from the same day of an earlier
		// month. For example, a reading from 23:50 that is seen at 00:10 falls on a different day,
		// so its date is shown.
		if (currentDay != lastUpdatedDay || timeDifference > 24 * 60 * 60 * 1000)
		{
			dateFormat = "dd. MMM ";
		}

		dateFormat += "HH:mm:ss";
		sdf = new SimpleDateFormat(dateFormat, Locale.getDefault());
		lastUpdatedText.setText(sdf.format(calendar.getTime()));

		// A reading older than 30 minutes (1,800,000 ms) tints the wifi icon with the alert color.
		if (timeDifference > 30 * 60 * 1000)
		{
			wifiIcon.setColorFilter(alertColor);
		} else
		{
			wifiIcon.setColorFilter(accentColor);
		}

		// An exact comparison works here because an unset field holds exactly this literal.
		if (pressure == -123456)
		{
			if (useBar)
			{
				pressureText.setText(getContext().getString(R.string.pressure_bar_no_value));
			} else
			{
				pressureText.setText(getContext().getString(R.string.pressure_psi_no_value));
			}

			pressureText.setTextColor(activeColor);
			pressureIcon.setColorFilter(accentColor);
		} else
		{
			if (useBar)
			{
				pressureText.setText(getContext().getString(R.string.formatter_bar, UnitConverter.toRoundedBar(pressure)));
			} else
			{
				// Psi is rounded to a whole number, while bar goes through toRoundedBar.
				pressureText.setText(getContext().getString(R.string.formatter_psi, (int) Math.round(UnitConverter.kPaToPsi(pressure))));
			}

			// Both limits themselves count as normal; with the defaults 100 and 640, 640 is normal
			// and 641 is an alert.
			if (pressure < pressureLimitLow || pressure > pressureLimitHigh)
			{
				pressureText.setTextColor(alertColor);
				pressureIcon.setColorFilter(alertColor);

			} else
			{
				pressureText.setTextColor(activeColor);
				pressureIcon.setColorFilter(accentColor);
			}
		}

		if (temperature == -123456)
		{
			if (useCelsius)
			{
				temperatureText.setText(getContext().getString(R.string.temperature_celsius_no_value));
			} else
			{
				temperatureText.setText(getContext().getString(R.string.temperature_fahrenheit_no_value));
			}

			temperatureText.setTextColor(activeColor);
			temperatureIcon.setColorFilter(accentColor);
		} else
		{
			if (useCelsius)
			{
				temperatureText.setText(getContext().getString(R.string.formatter_celsius_int, temperature));
			} else
			{
				temperatureText.setText(getContext().getString(R.string.formatter_fahrenheit_int, (int) Math.round(UnitConverter.toFahrenheit(temperature))));
			}
			if (temperature > temperatureLimit)
			{
				temperatureText.setTextColor(alertColor);
				temperatureIcon.setColorFilter(alertColor);
			} else
			{
				temperatureText.setTextColor(activeColor);
				temperatureIcon.setColorFilter(accentColor);
			}
		}

		// An unset battery keeps the sentinel, which is below 2.5, so its icon is tinted as an
		// alert once any timestamp exists.
		if (battery < 2.5)
		{
			batteryIcon.setColorFilter(alertColor);
		} else
		{
			batteryIcon.setColorFilter(accentColor);
		}
	}
}
