/*
 * Completes one seek bar write. Both outcomes first hide the activity's progress indicator.
 * Success then commits the sent position through onValueSet, and failure moves the bar back to the
 * last committed position through onError. It reads the handler's package-visible activity and
 * range fields.
 */
package app.ui.handler;

import android.util.Log;

import app.callback2.Callback;

class SeekBarCallback implements Callback<Void> {

    final SeekBarHandler handler;
    final long value;
    final int progress;

    SeekBarCallback(SeekBarHandler handler, long value, int progress) {
        this.handler = handler;
        this.value = value;
        this.progress = progress;
    }

    @Override
    public void onSuccess(Void ignored) {
        if (Log.isLoggable("MachSeekHandler", Log.DEBUG)) {
            Log.d("MachSeekHandler", handler.range.getName() + " successfully set to: " + value);
        }
        handler.activity.hideProgressIndicator();
        handler.onValueSet(progress);
    }

    @Override
    public void onError(Throwable throwable) {
        Log.e("MachSeekHandler",
                "Exception while setting " + handler.range.getName()
                        + ", setting previous value!");
        handler.activity.hideProgressIndicator();
        handler.onError(throwable);
    }
}
