/*
 * Answers the diagnostics result dialog. A yes answer clicks the fragment's finish button on the
 * UI thread, and a no answer does nothing.
 */
package app.ui.vehicleconfig;

import static app.ui.vehicleconfig.VehicleDiagnosticFragment.TAG;

import android.util.Log;

import com.misarex.app.ui.activity.MainActivity;

import app.dialogs.YesNoDialog;

class ConfirmListener implements YesNoDialog.YesNoListener {

    final private DiagnoseCallback diagnoseCallback;

    ConfirmListener(DiagnoseCallback diagnoseCallback) {
        this.diagnoseCallback = diagnoseCallback;
    }

    private void confirmClick() {
        diagnoseCallback.fragment.finishButton.performClick();
    }

    @Override
    public void onResult(boolean status) {
        if (status) {
            MainActivity activity = (MainActivity) diagnoseCallback.fragment.getActivity();
            // Skips the click when the fragment is no longer attached to a live activity, since
            // runOnUiThread needs one.
            if (activity == null || activity.isFinishing()) {
                Log.e(TAG, "Activity is null. Cannot update UI.");
                return;
            }

            activity.runOnUiThread(this::confirmClick);
        }
    }
}
