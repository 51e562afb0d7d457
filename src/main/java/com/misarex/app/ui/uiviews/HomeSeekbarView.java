/*
 * Seek bar for an integer range property, with a value label that follows the thumb. setConfig
 * binds the property, whose index mapping converts between seek-bar positions and property values
 * in both directions. setValue moves the bar from a property value, and the end of a drag reports
 * the new value to the ValueGroup change listener. The shared updating flag marks programmatic
 * updates; while it is set, the progress callback leaves the label alone because setProgress
 * updates the label itself. The label shows "off", degrees, a custom suffix or a plain number, and
 * its position is computed after layout on the label's message queue.
 */
package com.misarex.app.ui.uiviews;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.view.ViewCompat;

import com.misarex.app.ui.uiviews.valuerows.ValueGroup;

import machine.data.IntegerRangeProperty;

import app.device3.PropertyValue;

import java.util.concurrent.atomic.AtomicBoolean;

import misarex.com.machremote.R;

public class HomeSeekbarView extends LinearLayoutCompat {
    private static final String TAG = HomeSeekbarView.class.getSimpleName();
    private TextView valueText;
    private SeekBar seekBar;
    private IntegerRangeProperty config;
    private SeekBar.OnSeekBarChangeListener seekBarListener;
    private SeekBar.OnSeekBarChangeListener userSeekBarListener;
    private ValueGroup.ValueChangeListener changeListener;
    /**
     * True while setValue or setChangeListener runs. The seek bar callbacks check it to skip label
     * updates and change reports.
     */
    private AtomicBoolean updating = new AtomicBoolean(false);
    private boolean degreesMode = true;
    /**
     * Multiplier for the displayed value only; values passed to the change listener are not
     * multiplied.
     */
    private int step = 1;
    private String suffix = null;
    private String degreeSuffix = " \u00b0C";

    public HomeSeekbarView(Context c, AttributeSet attrs) {
        super(c, attrs);
        initView(c);
    }

    // to simulate OFF
    private String formatValue(long value) {
        // The OFF marker returns the short "off" text before any step scaling. Otherwise the value
        // is multiplied by step, and degrees mode takes precedence over a custom suffix. For
        // example, 21 in degrees mode gives "21 °C"; with degrees off, step 5 and suffix "%", 4
        // gives "20%"; with neither, only the number is shown.
        String addon = "";
        if (value == -9007199254740991L) {
            return getContext().getString(R.string.value_generic_off_short);
        }
        if (degreesMode) {
            addon = degreeSuffix;
        } else if (suffix != null) {
            addon = suffix;
        }
        value *= step;
        String s;
        if (degreesMode) {
            s = Long.toString(value);
            return s + addon;
        } else if (suffix != null) {
            s = Long.toString(value);
            return s + addon;
        } else {
            return "" + value;
        }
    }

    private void initView(Context c) {
        LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.seekbar_home, this, true);
        this.valueText = findViewById(R.id.mach_seekbar_text);
        this.seekBar = findViewById(R.id.mach_seekbar_seekbar);
        ViewCompat.setElevation(this.seekBar, 10.0F);
        this.seekBarListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // During setValue the label is skipped here because setProgress updates it right
                // after; the outer listener is still called.
                if (!updating.get()) {
                    updateValueText(progress);
                }
                if (userSeekBarListener != null) {
                    userSeekBarListener.onProgressChanged(seekBar, progress, fromUser);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar sb) {
                if (userSeekBarListener != null) {
                    userSeekBarListener.onStartTrackingTouch(sb);
                }
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (!updating.get() && config != null) {
                    Log.v(TAG, "seek bar for " + config.getName() + " onStopTrackingTouch.");
                    // Only the end of a drag is reported, once, with the position converted back
                    // to a property value. Nothing is reported while updating or before setConfig.
                    long value = config.fromIndex(HomeSeekbarView.this.seekBar.getProgress());
                    if (changeListener != null) {
                        changeListener.onValueChanged(config.getName(), new PropertyValue(value));
                    }
                }
                if (userSeekBarListener != null) {
                    userSeekBarListener.onStopTrackingTouch(seekBar);
                }
            }
        };
        seekBar.setOnSeekBarChangeListener(this.seekBarListener);
        this.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                // Widths are only known after layout, so the label is placed again whenever the
                // width changes. Placing it requests a layout, which calls this listener again.
                if (i2 - i != i6 - i4) {
                    // i2 − i is the new width and i6 − i4 is the old one.
                    updateValueText(HomeSeekbarView.this.seekBar.getProgress());
                }
            }
        });
    }

    private void positionValueText(String value, int progress) {
        this.valueText.setText(value);
        float seekBarLeftMargin = UiMessages.spToPx(4f);
        float seekBarRightMargin = UiMessages.spToPx(4f);
        float seekbarPadding = UiMessages.spToPx(8f);
        // Track width: the seek bar width minus 8sp of padding and 4sp of margin on each side.
        float seekbarWidth = this.seekBar.getWidth() - seekbarPadding - seekbarPadding - seekBarLeftMargin - seekBarRightMargin;
        float textWidth = this.valueText.getWidth();
        float range = progress - 0;
        float max = this.seekBar.getMax() - 0;
        float ratio = range / max;
        // Centres the label over the thumb. Example with 1sp = 1px: a 324px bar gives a 300px
        // track; progress 50 of 100 and a 40px label give an offset of 130 and a left margin of 4
        // + 8 + 130 = 142.
        float seekValueOffset = ratio * seekbarWidth - (textWidth * 0.5f);
        float seekNewLeft = seekBarLeftMargin + seekbarPadding + seekValueOffset;
        // Clamped so the label stays over the bar: at least the left margin, and at most 4 + 16 +
        // 300 − 40 = 280 in the example.
        if (seekNewLeft < seekBarLeftMargin) {
            seekNewLeft = seekBarLeftMargin;
        }
        float seekNewRight = seekBarLeftMargin + seekbarPadding + seekbarPadding + seekbarWidth - textWidth;
        if (seekNewLeft > seekNewRight) {
            seekNewLeft = seekNewRight;
        }

        ViewGroup.MarginLayoutParams valueTextParams = (ViewGroup.MarginLayoutParams)this.valueText.getLayoutParams();
        valueTextParams.setMarginStart((int)seekNewLeft);
        this.valueText.setLayoutParams(valueTextParams);
    }

    private void updateValueText(int progress) {
        if (this.config == null) {
            return;
        }
        long seekDisplayValue = this.config.fromIndex(progress);
        String text = formatValue(seekDisplayValue);
        // Posting waits until the label and the bar have been laid out, so their widths are known;
        // text and progress are captured now.
        this.valueText.post(() -> {
            positionValueText(text, progress);
        });
    }

    public int getProgress() {
        return this.seekBar.getProgress();
    }

    public void setChangeListener(ValueGroup.ValueChangeListener changeListener) {
        this.updating.set(true);
        this.changeListener = changeListener;
        this.updating.set(false);
    }

    public void setConfig(IntegerRangeProperty config) {
        this.config = config;
        // The seek bar range becomes 0 to the property's count, and the internal listener is
        // registered again.
        this.seekBar.setMax(config.getCount());
        this.seekBar.setOnSeekBarChangeListener(this.seekBarListener);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the seek bar is enabled or disabled; this layout's own enabled state is not
        // changed.
        this.seekBar.setEnabled(enabled);
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener seekBarChangeListener) {
        // This listener receives every callback after the view's own handling, including during
        // setValue.
        userSeekBarListener = seekBarChangeListener;
    }

    public void setProgress(int progress) {
        // The seek bar's callback skips the label while updating, so the label is updated here
        // explicitly.
        this.seekBar.setProgress(progress);
        updateValueText(progress);
    }

    public void setSeekbarDegrees(boolean degrees) {
        this.degreesMode = degrees;
    }

    public void setSeekbarStep(int step) {
        this.step = step;
    }

    public void setSeekbarSuffixText(String suffix) {
        this.suffix = suffix;
    }

    public void setValue(PropertyValue propertyValue) {
        Log.i(TAG, "Seekbar setValue(). value: " + propertyValue);
        this.updating.set(true);
        // Without a config, the raw value is used directly as the seek bar position.
        int progress = propertyValue.asInteger();
        if (this.config != null) {
            // The OFF marker maps to position 0.
            if (propertyValue.asLong().longValue() == -9007199254740991L) {
                progress = 0;
            } else {
                Log.i(TAG, "setValue: config is not null and value is not OFF state. Getting seek value " + propertyValue.asInteger());
                // Converts the property value to a seek-bar index, the reverse of the fromIndex
                // call used when a drag ends.
                progress = this.config.toIndex(propertyValue.asInteger());
            }
        }
        Log.v(TAG, "Seekbar converted MACH value: " + propertyValue + ", to: " + progress);
        this.setProgress(progress);
        // Cleared only after setProgress, so the progress callback that setProgress triggers still
        // sees the flag set.
        this.updating.set(false);
    }
}
