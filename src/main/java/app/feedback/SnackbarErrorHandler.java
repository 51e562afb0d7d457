/*
 * Logs a failure under the tag given at construction, then shows it to the user as a long Snackbar
 * on the given view. Logging runs on the calling thread, while the Snackbar is posted to the
 * activity's UI thread.
 */
package app.feedback;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import misarex.com.machremote.R;

public class SnackbarErrorHandler {

    private final View view;
    private final Activity activity;
    private final String tag;

    public SnackbarErrorHandler(Activity activity, View view, String tag) {
        this.view = view;
        this.activity = activity;
        this.tag = tag;
    }

    public void logError(String message, Throwable throwable) {
        Log.e(tag, message, throwable);
        // Snackbar views must be built on the UI thread, so this call works even when logError
        // runs on a background thread.
        activity.runOnUiThread(() -> showError(throwable));
    }

    private void showError(Throwable throwable) {
        // Gives the localized failure text, a colon, then the exception's message; a null message
        // shows as "null" by string concatenation.
        String message = view.getContext().getString(R.string.message_operation_failed) + ": " + throwable.getLocalizedMessage();
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }
}
