/*
 * Turns a drag on a seek bar into one property write on a Motorhome. onProgressChanged records the
 * live position, and on release onStopTrackingTouch maps it to a value. That value is sent at once
 * when the power regime is ON, or only after a dialog otherwise. Sending disables the bar and
 * shows an indicator; SeekBarCallback then commits the position, or rolls the bar back to
 * committedProgress, on the UI thread.
 */
package app.ui.handler;

import android.util.Log;
import android.widget.SeekBar;

import com.misarex.app.ui.activity.MainActivity;
import com.misarex.app.ui.uiviews.HomeSeekbarView;

import app.analytics.ContentAnalytics;
import app.device.state.PowerMode;
import app.device3.Motorhome;
import app.device3.PropertyValue;
import app.power.PowerRegimeState;
import machine.data.IntegerRangeProperty;

import java.util.Map;

public class SeekBarHandler implements SeekBar.OnSeekBarChangeListener {

    private final PowerRegimeState regimeState = new PowerRegimeState();
    final MainActivity activity;
    final IntegerRangeProperty range;

    private final Motorhome motorhome;
    private final HomeSeekbarView seekbar;
    /**
     * Bar position that stands for the no-value marker; when null, no position does and every
     * position maps through the range.
     */
    private final Integer noValue;

    /**
     * Last position confirmed by the device or set from code; every rollback returns the bar here.
     * trackingProgress is the position under the finger.
     */
    private int committedProgress;
    private int trackingProgress;
    private boolean tracking;

    public SeekBarHandler(MainActivity activity,
                          Motorhome motorhome,
                          HomeSeekbarView seekbar,
                          IntegerRangeProperty range,
                          Integer noValue) {

        this.activity = activity;
        this.motorhome = motorhome;
        this.seekbar = seekbar;
        this.range = range;
        this.noValue = noValue;
        this.committedProgress = seekbar.getProgress();
        this.trackingProgress = committedProgress;
        this.tracking = false;
    }

    /**
     * Failure path: moves the bar back to the confirmed position and enables it again.
     */
    private void resetProgress() {
        seekbar.setProgress(committedProgress);
        seekbar.setEnabled(true);
        tracking = false;
    }

    /**
     * Success path: the bar already shows the new position, so only the stored state and the
     * enabled flag change.
     */
    private void applyProgress(int progress) {
        seekbar.setEnabled(true);
        committedProgress = progress;
        tracking = false;
    }

    /**
     * The bar stays disabled until SeekBarCallback answers, so no second drag can start another
     * write meanwhile.
     */
    private void sendValue(long value, int progress) {
        seekbar.setEnabled(false);
        PropertyValue realValue = new PropertyValue(value);
        ContentAnalytics.logSelectContent(range.getName(), String.valueOf(value));
        activity.showProgressIndicator();
        motorhome.setValue(range.getName(), realValue, new SeekBarCallback(this, value, progress));
    }

    private void restoreProgress() {
         seekbar.setProgress(committedProgress);
    }

    public boolean isTracking() {
        return tracking;
    }

    protected void onError(Throwable throwable) {
        activity.runOnUiThread(this::resetProgress);
    }

    protected void onValueSet(int progress) {
        activity.runOnUiThread(() -> applyProgress(progress));
    }

    /**
     * Only the stored position changes here; the bar itself moves on a later reset or restore.
     */
    public void syncFromValue(long value) {
        // -9007199254740991L marks "no value"; it maps to the noValue position
        if (value == -9007199254740991L) {
            committedProgress = noValue;
        } else {
            committedProgress = range.toIndex((int) value);
        }
    }

    public void reportError(Throwable residual, Map<String, PropertyValue> map) {
        regimeState.applyValues(residual, map);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (Log.isLoggable("MachSeekHandler", Log.DEBUG)) {
            Log.d("MachSeekHandler", "onProgressChanged to " + progress);
        }

        // Moves made from code count as confirmed and become the rollback target. Moves made by
        // the user only update trackingProgress until release.
        if (!fromUser) {
            this.committedProgress = progress;
        }

        trackingProgress = progress;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (Log.isLoggable("MachSeekHandler", Log.DEBUG)) {
            Log.d("MachSeekHandler", "onStartTrackingTouch");
        }

        tracking = true;
        trackingProgress = seekBar.getProgress();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (Log.isLoggable("MachSeekHandler", Log.DEBUG)) {
            Log.d("MachSeekHandler", "onStopTrackingTouch");
        }

        // Example: position 5 with noValue 5 sends the marker, while position 5 with noValue null
        // sends range.fromIndex(5).
        int progress = trackingProgress;
        long value;
        if (noValue != null && progress == noValue) {
            value = -9007199254740991L;
        } else {
            value = range.fromIndex(progress);
        }

        Runnable action = () -> sendValue(value, progress);
        if (regimeState.regime == PowerMode.ON) {
            action.run();
        } else {
            // Outside the ON regime the dialog decides: one path runs the send, the other returns
            // the bar to committedProgress.
            regimeState.showDialog(activity, action, this::restoreProgress);
        }
    }
}
