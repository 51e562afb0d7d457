/*
 * Finishes account deletion once the account API call returns. On success it removes the stored
 * accounts and, on the fragment's executor, clears the database and opens the loading screen. On
 * failure it shows a toast. It keeps the fragment and the activity captured at confirm time, and
 * it reads the fragment's package-private fields, so the fragment must already have run
 * onCreateView.
 */
package app.ui.fragments;

import android.app.Activity;
import android.util.Log;

import app.account.CloudAccountAuthenticator;
import app.callback2.Callback;

import com.misarex.app.ui.activity.LoadingActivity;
import com.misarex.app.ui.activity.MainActivity;
import com.misarex.app.ui.uiviews.UiMessages;

import misarex.com.machremote.R;

class DeleteAccountCallback implements Callback<Boolean> {
    final AccountFragment fragment;
    final Activity activity;

    DeleteAccountCallback(AccountFragment fragment, Activity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    /**
     * Runs on the executor thread. It clears the data before navigating, matching the fragment's
     * logout path.
     */
    private void restartToLoading(Activity activity) {
        fragment.database.clearAll();
        fragment.app.navigateTo(activity, LoadingActivity.class);
    }

    private static void showUnexpectedError(Activity activity) {
        UiMessages.showShortToast(activity, R.string.unexpected_error);
    }

    private static void showDeleteFailed(MainActivity activity) {
        UiMessages.showToastResource(activity, R.string.deleting_account_failed);
    }

    @Override
    public void onSuccess(Boolean ack) {
        // Account removal goes through the fragment's stored activity, while navigation and the
        // error toast use the activity captured in the constructor.
        boolean removed = CloudAccountAuthenticator.removeAccounts(fragment.activity);
        if (removed) {
            fragment.executor.execute(() -> restartToLoading(activity));
        } else {
            activity.runOnUiThread(() -> showUnexpectedError(activity));
        }
    }

    @Override
    public void onError(Throwable t) {
        // Fetches the activity again instead of using the captured one. If the fragment is
        // detached or its activity is finishing, the failure is only logged.
        MainActivity activity = (MainActivity) fragment.getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> showDeleteFailed(activity));
        }
        else {
            Log.e(AccountFragment.TAG, "Activity is null. Cannot update UI.");
        }
    }
}
