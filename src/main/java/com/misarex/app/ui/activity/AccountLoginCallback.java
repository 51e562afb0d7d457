/*
 * Handles the backend login reply for step 2 of the loading screen's connection sequence and
 * reports a Pair whose first value tells the sequence whether to go on. A successful login marks
 * the backend reachable and the credentials valid. If the role or user id in the reply differs
 * from the stored account, the account is re-stored. A rejected login removes the stored accounts
 * and reports false. Any other error still reports true, so the sequence can continue without the
 * backend.
 */
package com.misarex.app.ui.activity;

import android.util.Log;
import android.view.View;

import com.misarex.lib.misc.utils.misc.exceptions.AuthenticationFailedException;

import app.account.CloudAccountAuthenticator;

import app.callback2.Callback;

import org.json.JSONObject;

import analytics.AppConstants;

import app.account.Credentials;

import misarex.com.machremote.R;

import util.Pair;

class AccountLoginCallback implements Callback<JSONObject> {
	final LoadingActivity owner;
	final String username;
	final String password;
	final Callback callback;

	AccountLoginCallback(LoadingActivity owner, String username, String password, Callback callback) {
		this.owner = owner;
		this.username = username;
		this.password = password;
		this.callback = callback;
	}

	private void showProductionButton() {
		this.owner.productionButton.setVisibility(View.VISIBLE);
	}

	@Override
	public void onSuccess(JSONObject obj) {
		Log.i(LoadingActivity.TAG, "ConnSeq 2: true");

		// This checks the role of the account loaded before this reply, so a role changed by this
		// reply only shows the button on a later check.
		if ("admin".equals(this.owner.account.getRole())) {

			if (this.owner.isFinishing()) {
				return;
			}

			// runOnUiThread makes sure the view is changed on the UI thread, whichever thread
			// delivers the reply.
			this.owner.runOnUiThread(this::showProductionButton);
		}

		// update the stored account if the role or the user id changed
		try {
			final String role = obj.getString("role");
			final String userId = obj.getString("userId");

			// The comparison ignores case, and a null stored value counts as changed. For example,
			// stored "User" and reply "user" keep the account, while a stored null user id forces
			// a rewrite.
			if (this.owner.account.getUserId() == null || !this.owner.account.getUserId().equalsIgnoreCase(userId) ||
					this.owner.account.getRole() == null || !this.owner.account.getRole().equalsIgnoreCase(role)) {
				Credentials newAccount = new Credentials(
						this.username,
						this.password,
						role,
						userId);

				Log.d(LoadingActivity.TAG, "Clearing account...");
				// The old accounts are removed before the new one is stored, so only the refreshed
				// credentials remain.
				CloudAccountAuthenticator.removeAccounts(this.owner);
				Log.d(LoadingActivity.TAG, "Storing updated account with role and userId.");
				CloudAccountAuthenticator.storeAccount2(this.owner.machApp, newAccount);
				this.owner.account = newAccount;
			}
		} catch (Throwable e) {
			// A reply without "role" or "userId" makes getString throw; this is only logged, and
			// the login still counts as successful.
			Log.e(LoadingActivity.TAG, "Error extracting 'role' or 'userId' from login response " + obj, e);
		}

		this.owner.backendReachable = true;
		this.owner.credentialsValid = true;
		this.owner.machApp.sendScreenEvent(AppConstants.Screen.SCREEN_LOADING.name());
		this.callback.onSuccess(new Pair<>(true, null));
	}

	@Override
	public void onError(Throwable error) {

		// Reporting false stops this run. Because the stored accounts are removed, step 1 of the
		// next run finds no account and shows the login prompt instead.
		if (error instanceof AuthenticationFailedException) {
			this.owner.backendReachable = true;
			this.owner.credentialsValid = true;

			Log.w(LoadingActivity.TAG, "ConnSeq 2: The users' credentials have changed! Clearing and restarting the connection sequence!");

			this.owner.postMessage(this.owner.getString(R.string.activity_loading_authentication_failed));

			boolean deleted = CloudAccountAuthenticator.removeAccounts(this.owner);

			Log.i(LoadingActivity.TAG, "ConnSeq 2: deleted the users' account: " + deleted);

			this.callback.onSuccess(new Pair<>(false, null));
			return;
		}

		// Other errors leave credentialsValid unchanged, so the next run retries the login.
		// Setting backendReachable to false makes steps 3, 5, 7, 8, 9 and 10 skip their backend
		// calls.
		this.owner.backendReachable = false;

		Log.i(LoadingActivity.TAG, "ConnSeq 2: cannot reach backend, assuming credentials are still valid");
		Log.i(LoadingActivity.TAG, "ConnSeq 2: true");
		this.callback.onSuccess(new Pair<>(true, null));
	}
}
