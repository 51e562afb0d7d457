/*
 * Wraps a Material RangeSlider, inflated from a layout, together with two text labels for the ends
 * of the range. The slider starts at 0..1 with thumbs at both ends. setMin and setMax then move a
 * range bound and its end thumb together, and relabel that end through the current formatter. One
 * value listener at a time receives the thumb values when a touch ends, and a logging listener is
 * installed by default.
 */
package com.misarex.app.ui.uiviews;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.slider.LabelFormatter;
import com.google.android.material.slider.RangeSlider;

import java.util.List;

import misarex.com.machremote.R;

public class RangeSeekbarView extends LinearLayout
{
	TextView minLabel, maxLabel;
	RangeSlider slider;

	/**
	 * The default formatter prints the raw float. It is used for the end labels and, after
	 * setFormatter, for the slider's own labels as well.
	 */
	LabelFormatter formatter = String::valueOf;
	OnValueChangedListener valueChangedListener = null;

	public RangeSeekbarView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		inflateLayout(context, attrs);
	}

	private void inflateLayout(Context context, AttributeSet attrs)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.seekbar_range, this, true);
		bindViews();
	}

	private static void logValues(List<Float> values){
		Log.i("RangeSeekbarView", "Values set to: " + values);
	}

	private void bindViews()
	{
		minLabel = findViewById(R.id.seekbar_range_min_tv);
		maxLabel = findViewById(R.id.seekbar_range_max_tv);
		slider = findViewById(R.id.seekbar_range_rs);

		// Starts on a 0..1 range with two values at 0 and 1, until setMin, setMax or setValues
		// replace them.
		slider.setValueFrom(0.0f);
		slider.setValueTo(1.0f);
		slider.setValues(0.0f, 1.0f);

		// This runs during construction, so values are logged until a caller passes its own
		// listener.
		setOnValueChangedListener((values) -> logValues(values));
	}

	public void setFormatter(LabelFormatter formatter){
		this.formatter = formatter;

		slider.setLabelFormatter(formatter);
		// The ends are labelled with formatted 0 and 1, not the current bounds, so call this
		// before setMin and setMax if the bounds should be relabelled.
		minLabel.setText(formatter.getFormattedValue(0));
		maxLabel.setText(formatter.getFormattedValue(1));
	}

	public void setMax(float max){
		maxLabel.setText(formatter.getFormattedValue(max));
		List<Float> oldValues = slider.getValues();
		// Keeps every value except the last and appends max, so only the upper thumb moves; with
		// values [2, 8], setMax(10) gives [2, 10].
		List<Float> newValues = oldValues.subList(0, oldValues.size() -1 );
		newValues.add(max);
		slider.setValues(newValues);
		slider.setValueTo(max);
	}

	public void setMin(float min){
		minLabel.setText(formatter.getFormattedValue(min));
		List<Float> oldValues = slider.getValues();
		// Drops the first value and inserts min at the front, so only the lower thumb moves; with
		// values [2, 8], setMin(0) gives [0, 8].
		List<Float> newValues = oldValues.subList(1, oldValues.size());
		newValues.add(0, min);
		slider.setValues(newValues);
		slider.setValueFrom(min);
	}

	public interface OnValueChangedListener{
		void onValuesChanged(List<Float> values);
	}

	public void setOnValueChangedListener(OnValueChangedListener listener){
		valueChangedListener = listener;

		// Clearing first leaves a single touch listener, so a new listener replaces the previous
		// one, including the default logger.
		slider.clearOnSliderTouchListeners();
		slider.addOnSliderTouchListener(new RangeSlider.OnSliderTouchListener() {

			@Override
			public void onStartTrackingTouch(@NonNull RangeSlider slider) { }

			@Override
			public void onStopTrackingTouch(@NonNull RangeSlider slider) {
				// Values reach the listener only when a touch stops; a touch start does nothing.
				var values = slider.getValues();
				listener.onValuesChanged(values);
			}
		});
	}

	public void setStepSize(float stepSize)
	{
		slider.setStepSize(stepSize);
	}

	public void setValues(List<Float> values)
	{
		// Values go straight to the slider; the end labels and bounds stay as they are.
		slider.setValues(values);
	}
}
