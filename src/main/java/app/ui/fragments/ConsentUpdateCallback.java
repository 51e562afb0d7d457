package app.ui.fragments;

import android.app.Activity;
import android.widget.Toast;

import app.callback2.Callback;
import com.misarex.app.ui.uiviews.UiMessages;

import misarex.com.machremote.R;

/**
 * Reports the consent update result as a toast on the UI thread. Nothing is shown if the
 * fragment's getActivity() returns null when the result arrives.
 */
class ConsentUpdateCallback implements Callback<Boolean> {

    final ConsentSettingsFragment fragment;

    ConsentUpdateCallback(ConsentSettingsFragment fragment) {
        this.fragment = fragment;
    }

    private void showUpdateSuccess() {
        UiMessages.showToast(fragment.getActivity(), R.string.success_consent_update, Toast.LENGTH_SHORT);
    }

    private void showUpdateFailure() {
        UiMessages.showToastResource(fragment.getActivity(), R.string.failed_consent_update);
    }

    @Override
    public void onSuccess(Boolean result) {
        Activity act = fragment.getActivity();

        if (act != null) {
            act.runOnUiThread(ConsentUpdateCallback.this::showUpdateSuccess);
        }
    }

    @Override
    public void onError(Throwable t) {
        Activity act = fragment.getActivity();

        if (act != null) {
            act.runOnUiThread(this::showUpdateFailure);
        }
    }
}
