/*
 * Runs the forgot-password screen: the user enters an email and taps send, and the screen asks the
 * data repository for a reset token for that lower-cased address. A flag guarded by a lock allows
 * one request at a time; it is set on the tap and cleared when validation fails or when either
 * callback runs. Success shows a dialog naming the email and empties the field, and failure maps
 * the exception to a message dialog. Links lead to registration, to login and to the two legal
 * documents, with login as the navigation target.
 */
package com.misarex.app.ui.activity.user;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import analytics.AppConstants;

import com.misarex.app.MachApp;
import com.misarex.app.ui.activity.PolicyActivity;
import com.misarex.app.ui.uiviews.UiMessages;
import com.misarex.lib.misc.utils.misc.exceptions.HttpRequestFailedException;

import app.dialogs.OkDialog;
import app.callback2.Callback;
import app.pelrevo.PelreVoApi;

import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

import app.utils.AndroidUtils;

import misarex.com.machremote.R;

import validation.EmailValidator;

public class PasswordResetActivity extends AppCompatActivity {

  private AutoCompleteTextView emailField;
  private Button sendRecoveryRequestButton;

  private MachApp app;
  private PelreVoApi accountDao;
  private TextView goToLoginBtn2;
  private TextView goToRegistrationBtn;
  private TextView goToPrivacyPolicy;
  private TextView goToTermsOfUse;
  // guards against sending a new request while one is still pending
  private final Object lock = new Object();
  /**
   * True from an accepted tap until unlockUIInteraction clears it; it is read and written only
   * inside blocks synchronized on lock.
   */
  private boolean activeInteractionLocker = false;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    setTheme(UiMessages.getThemeResId(this));
    super.onCreate(savedInstanceState);
    setContentView(R.layout.password_recovery_activity);

    app = (MachApp) getApplication();
    accountDao = app.getDataRepository();

    emailField = (AutoCompleteTextView) findViewById(R.id.email_recovery_field);
    sendRecoveryRequestButton = (Button) findViewById(R.id.email_recovery_send_button);
    sendRecoveryRequestButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        sendRecoverEmailPressed();
      }
    });

    goToRegistrationBtn = findViewById(R.id.go_to_register_form_btn);
    goToRegistrationBtn.setOnClickListener(this::gotoRegisterFormOnClick);
    goToLoginBtn2 = findViewById(R.id.go_to_login_activity_from_password);
    goToLoginBtn2.setOnClickListener(this::gotoLoginFormOnClick);

    goToPrivacyPolicy = findViewById(R.id.go_to_recovery_privacy_policy);
    goToPrivacyPolicy.setOnClickListener(this::goToPasswordResetPrivacyPolicy);
    goToTermsOfUse = findViewById(R.id.go_to_recovery_terms_of_use);
    goToTermsOfUse.setOnClickListener(this::goToPasswordResetTermsOfUse);

    app.sendScreenEvent(AppConstants.Screen.SCREEN_USER_PASSWORD_RESET.name());


    ImageView backBtn = findViewById(R.id.forgot_password_back_btn);
    backBtn.setOnClickListener(this::backButtonClicked);
    TextView backTextView = findViewById(R.id.forgot_password_back_text);
    backTextView.setOnClickListener(this::backTextViewClicked);

    UiMessages.setUpActivity(this);

  }

  private void gotoRegisterFormOnClick(final View view) {
    app.navigateTo(this, CloudRegistrationActivity.class);
  }
  private void gotoLoginFormOnClick(final View view){
    app.navigateTo(this, CloudLoginActivity.class);
  }

  /**
   * Each legal link sends a screen event and opens PolicyActivity with LOGIN as the navigation
   * target.
   */
  private void goToPasswordResetPrivacyPolicy(final View view){
    app.sendScreenEvent(AppConstants.Screen.SCREEN_LEGAL_PRIVACY_POLICY.name());
    app.navigateToWithParams(this, PolicyActivity.class, new PrivacyPolicyResetParams());
  }

  private void goToPasswordResetTermsOfUse(final View view){
    app.sendScreenEvent(AppConstants.Screen.SCREEN_LEGAL_TERMS_OF_USE.name());
    app.navigateToWithParams(this, PolicyActivity.class, new TermsOfUseResetParams());
  }

  private void backButtonClicked(final View view) {
    onBackPressed();
  }

  private void backTextViewClicked(final View view) {
    onBackPressed();
  }

  /**
   * Both back controls end here; after the default back handling the login screen is opened.
   */
  @Override
  public void onBackPressed() {
    super.onBackPressed();
    app.navigateTo(this, CloudLoginActivity.class);
  }

  private void showWrongEmailPopup() {
    new OkDialog(
        this,
        getString(R.string.activity_login_invalid_email),
        getString(R.string.close)
    ).show();
  }

  private void unlockUIInteraction() {
    synchronized (lock) {
      activeInteractionLocker = false;
    }
  }

  /**
   * The flag is tested and set in one synchronized block, so only one of two quick taps gets
   * through and the other gets a waiting toast. Every later exit must clear the flag, and the
   * invalid-email return and both callbacks do.
   */
  private void sendRecoverEmailPressed() {
    synchronized (lock) {
      if (activeInteractionLocker) {
        UiMessages.showToastText(this, getString(R.string.activity_password_reset_waiting_for_response), Toast.LENGTH_SHORT);
        return;
      } else {
        activeInteractionLocker = true;
      }
    }

    final String emailInput = emailField.getText().toString().trim();

    if (!EmailValidator.isValid(emailInput)) {
      runOnUiThread(this::showWrongEmailPopup);
      unlockUIInteraction();
      return;
    }

    // emailInput is already trimmed; lowercasing means the request and the success dialog both use
    // the lower-case address.
    final String cleanEmail = emailInput.toLowerCase().trim();

    accountDao.requestToken(cleanEmail, new Callback<String>() {
      @Override
      public void onSuccess(String response) {
        // The flag is cleared before the dialog is queued, so a new request can start while the
        // dialog is showing.
        unlockUIInteraction();
        Log.e("PasswordResetActivity", "Callback received from server after sending password recovery request. Response: " + response);
        runOnUiThread(() -> showPermissionToEmail(cleanEmail));
      }

      private void showPermissionToEmail(final String email) {
        // Skips the dialog if the activity is already finishing, because the response can arrive
        // after the user has left the screen.
        if (isFinishing()) {
          return;
        }
        new OkDialog(
            PasswordResetActivity.this,
            getString(R.string.activity_password_reset_email_sent, email),
            getString(R.string.ok)
        ).show();
        emailField.setText("");
      }

      @Override
      public void onError(Throwable throwable) {
        unlockUIInteraction();
        Log.e("PasswordResetActivity", "Error trying to recover password for email: " + cleanEmail, throwable);
        String message = null;

        // The first match wins. Connectivity is checked before the HTTP case, so an
        // HttpRequestFailedException while offline shows the network message, not the
        // invalid-email one.
        if (throwable instanceof UnknownHostException) {
          message = getString(R.string.missing_network_connection);
        } else if (throwable instanceof SSLHandshakeException) {
          message = getString(R.string.activity_login_ssl_problem_msg);
        } else if (!AndroidUtils.isNetworkConnected(PasswordResetActivity.this)) {
          message = getString(R.string.missing_network_connection);
        } else if (throwable instanceof HttpRequestFailedException) {
          message = getString(R.string.activity_password_reset_invalid_email);
        } else {
          message = getString(R.string.message_operation_failed);
        }

        final String finalMessage = message;
        runOnUiThread(() -> showErrorMessage(finalMessage));
      }

      private void showErrorMessage(final String message) {
        if (isFinishing()) {
          return;
        }
        new OkDialog(
            PasswordResetActivity.this,
            message,
            getString(R.string.close)
        ).show();
      }
    });
  }

}
