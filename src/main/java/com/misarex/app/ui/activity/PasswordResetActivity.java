/*
 * Lets the user request a password reset email. The send button triggers sendResetRequest, which
 * checks and lowercases the typed address, calls ApiClient.sendPasswordRecovery, and shows a
 * success or error dialog from the callback. A lock-guarded requestPending flag allows only one
 * request at a time and is cleared on every path that ends a request. The other links open the
 * registration, login or policy screens through MachApp. Both back controls go through
 * onBackPressed, which returns to the login screen.
 */
package com.misarex.app.ui.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.callback2.Callback;

import com.misarex.app.MachApp;
import com.misarex.app.backend.ApiClient;
import com.misarex.app.ui.activity.user.CloudLoginActivity;
import com.misarex.app.ui.activity.user.CloudRegistrationActivity;
import com.misarex.app.ui.uiviews.UiUtils;
import com.misarex.lib.misc.utils.misc.exceptions.HttpRequestFailedException;

import common.EmailValidator;

import dialog.MessageDialog;

import java.net.UnknownHostException;
import java.util.HashMap;

import javax.net.ssl.SSLHandshakeException;

import network.NetworkUtils;

import policy.PolicyOrigin;
import policy.PolicyType;

import misarex.com.machremote.R;

/**
 * Activity used to send password reset email requests. Requires network connection
 *
 * @see ApiClient#sendPasswordRecovery(String, Callback)
 */

public class PasswordResetActivity extends base.BaseActivity {
    private MachApp app;
    private ApiClient backend;
    private Button sendButton;
    private AutoCompleteTextView emailField;
    private TextView registerLink;
    private TextView privacyPolicyLink;
    private TextView termsLink;
    private TextView loginLink;

    private void openRegister(View view) {
        app.openActivity(this, CloudRegistrationActivity.class);
    }

    private void openLogin(View view) {
        app.openActivity(this, CloudLoginActivity.class);
    }

    private void openPrivacyPolicy(View view) {
        // The double-brace initializer creates an anonymous HashMap subclass holding the policy
        // type and an origin of LOGIN, which app.openPolicy passes on to PolicyActivity;
        // openTermsOfUse below differs only in the type.
        app.openPolicy(this, PolicyActivity.class, new HashMap<String, Object>() {{
            put(PolicyType.TYPE_KEY, PolicyType.PRIVACY_POLICY);
            put(PolicyOrigin.ORIGIN_KEY, PolicyOrigin.LOGIN);
        }});
    }

    private void openTermsOfUse(View view) {
        app.openPolicy(this, PolicyActivity.class, new HashMap<String, Object>() {{
            put(PolicyType.TYPE_KEY, PolicyType.TERMS_OF_USE);
            put(PolicyOrigin.ORIGIN_KEY, PolicyOrigin.LOGIN);
        }});
    }

    private void onBackImageClicked(View view) {
        onBackPressed();
    }

    private void onBackTextClicked(View view) {
        onBackPressed();
    }

    private void showInvalidEmailDialog() {
        new MessageDialog(
                this,
                getString(R.string.activity_login_invalid_email),
                getString(R.string.close)
        ).show();
    }

    /**
     * Guards requestPending, which sendResetRequest sets and clearRequestPending resets after an
     * invalid email, onError or onSuccess.
     */
    private final Object lock = new Object();
    private boolean requestPending = false;

    private void clearRequestPending() {
        synchronized (lock) {
            requestPending = false;
        }
    }

    private void sendResetRequest() {
        // The check and the set happen inside one synchronized block, so a second tap while a
        // request is outstanding gets a waiting toast instead of sending a duplicate request.
        synchronized (lock) {
            if (requestPending) {
                UiUtils.showToast(this, getString(R.string.activity_password_reset_waiting_for_response));
                return;
            } else {
                requestPending = true;
            }
        }
        String email = emailField.getText().toString().trim();
        // An invalid address never reaches the backend, and the flag is cleared so the user can
        // correct it and try again.
        if (!EmailValidator.isValid(email)) {
            runOnUiThread(this::showInvalidEmailDialog);
            clearRequestPending();
            return;
        }
        String normalizedEmail = email.toLowerCase().trim();
        backend.sendPasswordRecovery(normalizedEmail, new Callback<String>() {
            private void showSuccessDialog(String email) {
                // Dialogs are skipped once the activity is finishing, because the response can
                // arrive after the user has left the screen.
                if (isFinishing()) {
                    return;
                }
                new MessageDialog(PasswordResetActivity.this,
                        getString(R.string.activity_password_reset_email_sent, email),
                        getString(R.string.ok)
                ).show();
                // The field is cleared only after a confirmed send, so a failed request keeps the
                // typed address.
                emailField.setText("");
            }

            private void showErrorDialog(String msg) {
                if (isFinishing()) {
                    return;
                }
                new MessageDialog(PasswordResetActivity.this, msg, getString(R.string.close)).show();
            }

            @Override
            public void onError(Throwable th) {
                // Clearing the flag first lets a new request start even when no dialog is shown.
                clearRequestPending();
                Log.e(PasswordResetActivity.class.getSimpleName(), "Error trying to recover password for email: " + normalizedEmail, th);
                String message;
                // Order matters: unknown-host and SSL failures are recognised by type, then a lost
                // connection is checked before HttpRequestFailedException is read as an unknown
                // address, so an HTTP failure while offline reports the missing network.
                if (th instanceof UnknownHostException) {
                    message = getString(R.string.missing_network_connection);
                } else if (th instanceof SSLHandshakeException) {
                    message = getString(R.string.activity_login_ssl_problem_msg);
                } else if (NetworkUtils.isNetworkAvailable(PasswordResetActivity.this) == false) {
                    message = getString(R.string.missing_network_connection);
                } else if (th instanceof HttpRequestFailedException) {
                    message = getString(R.string.activity_password_reset_invalid_email);
                } else {
                    message = getString(R.string.message_operation_failed);
                }
                // The dialog is posted with runOnUiThread so it is built on the UI thread
                // whichever thread delivers the callback.
                runOnUiThread(() -> showErrorDialog(message));
            }

            @Override
            public void onSuccess(String message) {
                clearRequestPending();
                Log.e(PasswordResetActivity.class.getSimpleName(), "Callback received from server after sending password recovery request." +
                        " Response: " + message);
                runOnUiThread(() -> showSuccessDialog(normalizedEmail));
            }
        });
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this activity and the login screen is then opened, so the
        // hardware back key and both back controls lead to CloudLoginActivity.
        super.onBackPressed();
        app.openActivity(this, CloudLoginActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated views use
        // it.
        setTheme(UiUtils.getAppTheme(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_recovery_activity);
        app = (MachApp) getApplication();
        backend = app.getApiClient();
        emailField = findViewById(R.id.email_recovery_field);
        sendButton = findViewById(R.id.email_recovery_send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendResetRequest();
            }
        });
        registerLink = findViewById(R.id.go_to_register_form_btn);
        registerLink.setOnClickListener(view -> openRegister(view));
        loginLink = findViewById(R.id.go_to_login_activity_from_password);
        loginLink.setOnClickListener(view -> openLogin(view));

        privacyPolicyLink = findViewById(R.id.go_to_recovery_privacy_policy);
        privacyPolicyLink.setOnClickListener(view -> openPrivacyPolicy(view));
        termsLink = findViewById(R.id.go_to_recovery_terms_of_use);
        termsLink.setOnClickListener(view -> openTermsOfUse(view));

        ImageView backImage = findViewById(R.id.forgot_password_back_btn);
        backImage.setOnClickListener(view -> onBackImageClicked(view));
        TextView backText = findViewById(R.id.forgot_password_back_text);
        backText.setOnClickListener(view -> onBackTextClicked(view));
        UiUtils.applyWindowSettings(this);
    }
}
