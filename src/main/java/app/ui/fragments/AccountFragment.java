/*
 * Builds the account settings screen, where two clickable rows each open a yes/no confirm dialog.
 * Logout removes the stored accounts and then, on the executor, clears the local database and
 * opens the loading screen. Delete account first calls the account API with the session's username
 * and password and hands the outcome to DeleteAccountCallback, which finishes the same way.
 * onCreateView fills app, executor, accountApi, database and session from the application, so it
 * must run before any click; with no attached activity those fields stay null.
 */
package app.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.account.CloudAccountAuthenticator;
import app.account.Credentials;
import app.dialogs.GenericConfirmDialog;
import app.pelrevo.PelreVoApi;

import com.misarex.app.MachApp;
import com.misarex.app.database.MachRepository;
import com.misarex.app.ui.activity.LoadingActivity;
import com.misarex.app.ui.activity.MainActivity;
import com.misarex.app.ui.uiviews.UiMessages;

import analytics.AppConstants;

import machine.data.MachineData;

import misarex.com.machremote.R;

import task.scheduler.BoundedExecutor;

public class AccountFragment extends MachFragment {

    /**
     * Set in onCreateView by casting getActivity(). DeleteAccountCallback reads this field,
     * together with database, executor and app, through package access.
     */
    MainActivity activity;
    MachRepository database;
    BoundedExecutor executor;
    MachApp app;
    static String TAG =  "AccountFragment";
    private PelreVoApi accountApi;
    private Credentials session;

    /**
     * Called from the executor thread, not the UI thread. It clears the local data first and only
     * then navigates to LoadingActivity.
     */
    private void clearSessionAndRestart(Activity activity) {
        database.clearAll();
        app.navigateTo(activity, LoadingActivity.class);
    }

    private static void showUnexpectedError(Activity activity) {
        UiMessages.showShortToast(activity, R.string.unexpected_error);
    }
    /**
     * Dismisses the dialog before anything else. The clear-and-restart step is queued only when
     * account removal returns true; otherwise an error toast is posted to the UI thread. The view
     * argument is not read.
     */
    private void confirmLogout(GenericConfirmDialog dialog, Activity activity, View view) {
        dialog.dismiss();
        if (CloudAccountAuthenticator.removeAccounts(this.activity)) {
            executor.execute(() -> clearSessionAndRestart(activity));
        }
        else{
            activity.runOnUiThread(() -> showUnexpectedError(activity));
        }
    }
    /**
     * The confirm and cancel button texts are applied after show(). The confirm listener passes
     * this same dialog along so confirmLogout can dismiss it.
     */
    private void showLogoutDialog(Activity activity) {
        GenericConfirmDialog dialog = new GenericConfirmDialog(activity, getString(R.string.fragment_settings_user_logout));
        dialog.setOnConfirmClickListener(v -> confirmLogout(dialog, activity, v));
        dialog.show();
        dialog.setConfirmText(getString(R.string.responseYes));
        dialog.setCancelText(getString(R.string.dialog_set_value_cancel_btn_text));
    }

    /**
     * Returns without doing anything when the fragment is detached or its activity is finishing;
     * otherwise it posts the dialog to the UI thread.
     */
    private void onLogoutClicked(View ignoredView) {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> showLogoutDialog(activity));
        }
    }

    /**
     * The dialog is dismissed before the network request. The callback receives this fragment so
     * it can reach the fragment's package-private fields once the call completes.
     */
    private void confirmDeleteAccount(GenericConfirmDialog dialog, Activity activity, View view) {
        dialog.dismiss();
        accountApi.requestCheck(session.getUsername(), session.getPassword(), 5000L, new DeleteAccountCallback(this, activity));
    }

    private void showDeleteAccountDialog(Activity activity) {
        GenericConfirmDialog dialog = new GenericConfirmDialog(activity, getString(R.string.fragment_settings_user_delete_account_explanation));
        dialog.setOnConfirmClickListener(v -> confirmDeleteAccount(dialog, activity, v));
        dialog.show();
        dialog.setConfirmText(getString(R.string.responseYes));
        dialog.setCancelText(getString(R.string.dialog_set_value_cancel_btn_text));
    }

    private void onDeleteAccountClicked(View ignoredView) {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> showDeleteAccountDialog(activity));
        }
    }

    private void setupListeners(View rootView){

        RelativeLayout logoutTv = rootView.findViewById(R.id.logout_relative_layout);
        logoutTv.setOnClickListener(this::onLogoutClicked);
        RelativeLayout delete = rootView.findViewById(R.id.delete_account_relative_layout);
        delete.setOnClickListener(this::onDeleteAccountClicked);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup rootContainer, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_user_account, rootContainer, false);

        // Assumes the host is a MainActivity; any other host type throws ClassCastException, while
        // a null result passes through the cast.
        activity = (MainActivity) getActivity();

        if(activity != null) {
            app = (MachApp) activity.getApplication();
            app.sendScreenEvent(AppConstants.Screen.SCREEN_SETTINGS_ACCOUNT_SETTINGS.name());

            executor = app.getTaskQueue();
            accountApi = app.getDataRepository();
            database = app.getDatabase();
            session = app.getCurrentUser();

        }
        // Listeners are attached even when no activity was available and the dependencies above
        // stayed null.
        setupListeners(rootView);
        return rootView;
    }

    /**
     * Configuration changes have no effect on this screen.
     */
    @Override
    public void onConfigChanged(MachineData data) {
    }

}
