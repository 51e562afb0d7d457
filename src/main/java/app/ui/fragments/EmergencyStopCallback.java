/*
 * Ends an emergency stop write started by EmergencyStopRow. Success and error behave the same:
 * each hides the progress indicator and sets the button icon back to full opacity, undoing the
 * half alpha from the pressed state.
 */
package app.ui.fragments;

import app.callback2.Callback;

class EmergencyStopCallback implements Callback<Void> {

    final InflatableRoofFragment.EmergencyStopRow row;

    EmergencyStopCallback(InflatableRoofFragment.EmergencyStopRow row) {
        this.row = row;
    }
    private void restoreIconOpacity() {
        row.buttonIcon.setAlpha(1.0F);
    }


    @Override
    public void onSuccess(Void result) {
        row.fragment.activity.hideProgressIndicator();
        // The alpha change is posted with runOnUiThread because this callback may run off the UI
        // thread.
        row.fragment.activity.runOnUiThread(this::restoreIconOpacity);
    }

    private void restoreIconOpacityAfterError() {
        row.buttonIcon.setAlpha(1.0F);
    }

    @Override
    public void onError(Throwable e) {
        row.fragment.activity.hideProgressIndicator();
        row.fragment.activity.runOnUiThread(this::restoreIconOpacityAfterError);
    }
}
