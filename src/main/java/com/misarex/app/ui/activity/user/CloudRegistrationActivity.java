/*
 * Runs the account sign-up screen: onCreate binds the form fields, three required consent switches
 * and the navigation links, and register validates the input on each tap of the register button.
 * Validation marks every failing field, opens one dialog per missing consent and focuses the last
 * failing field. Only when all checks pass does it show the spinner and call registerToCloud. That
 * sends the data, with the list from calculateAcceptedConsents, through the app's data repository.
 * Its callback then either clears the form and opens the login screen with a success message, or
 * hides the spinner and picks an error dialog.
 */
package com.misarex.app.ui.activity.user;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import analytics.AppConstants;

import com.misarex.app.MachApp;
import com.misarex.app.ui.activity.PolicyActivity;
import com.misarex.app.ui.uiviews.UiMessages;
import com.misarex.lib.misc.utils.misc.exceptions.HttpRequestFailedException;

import app.dialogs.OkDialog;
import app.pelrevo.PelreVoApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.utils.MainThreadCallback;
import app.utils.AndroidUtils;

import org.json.JSONException;
import org.json.JSONObject;

import misarex.com.machremote.R;

import validation.EmailValidator;

/**
 * custom activity user registration form
 */
public class CloudRegistrationActivity extends AppCompatActivity {

  private MachApp app;
  /**
   * Data repository taken from the application object; here it is used only for the registerDevice
   * call.
   */
  private PelreVoApi accountDao;
  private TextView goToLoginBtn;
  /**
   * Built with no looper argument, so it belongs to the thread running field initialisation, the
   * UI thread, and is handed to the registration callback.
   */
  private final Handler mHandler = new Handler();
  private static final String TAG = CloudRegistrationActivity.class.getSimpleName();

  // UI references.
  private  TextView registerPrivacyPolicy;
  private  TextView registerTermsOfUse;
  private EditText emailText, firstnameText,lastnameText, passwordText, repeatedPasswordText;
  /**
   * All three must be checked for register to go ahead; each unchecked one opens its own dialog.
   */
  private Switch adultSwitch,machUseSwitch,policySwitch;

  private View mProgressView;
  private View mRegistrationFormView;
  private Button mRegisterButton;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    setTheme(UiMessages.getThemeResId(this));
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_cloud_register);

    // The application object supplies the repository, the analytics screen events and the
    // navigation helpers used throughout the screen.
    app = (MachApp) getApplication();
    accountDao = app.getDataRepository();


    goToLoginBtn = findViewById(R.id.go_to_login_form_btn);
    goToLoginBtn.setOnClickListener(this::gotoLoginFormOnClick);
    emailText = findViewById(R.id.register_form_email);
    firstnameText = findViewById(R.id.register_form_first_name);
    lastnameText = findViewById(R.id.register_form_last_name);
    passwordText = findViewById(R.id.register_form_password);
    repeatedPasswordText = findViewById(R.id.register_form_password_repeat);

    adultSwitch = findViewById(R.id.switch_consent_adult);
    machUseSwitch = findViewById(R.id.switch_consent_mach_use);
    policySwitch = findViewById(R.id.switch_consent_policies);
    // The adult consent starts checked; clearFields unchecks it again after a successful
    // registration.
    adultSwitch.setChecked(true);

    ImageView backBtn = findViewById(R.id.register_back_btn);
    backBtn.setOnClickListener(this::backButtonClicked);
    TextView backTextView = findViewById(R.id.register_back_text);
    backTextView.setOnClickListener(this::backTextViewClicked);

    mRegisterButton = findViewById(R.id.register_form_button);
    mRegisterButton.setOnClickListener(this::register);

    mRegistrationFormView = findViewById(R.id.register_form);
    mProgressView = findViewById(R.id.register_progress);

    registerPrivacyPolicy = findViewById(R.id.go_to_register_privacy_policy);
    registerPrivacyPolicy.setOnClickListener(this::goToRegisterPrivacyPolicy);
    registerTermsOfUse = findViewById(R.id.go_to_register_terms_of_use);
    registerTermsOfUse.setOnClickListener(this::goToRegisterTermsOfUse);

    app.sendScreenEvent(AppConstants.Screen.SCREEN_USER_REGISTRATION.name());
  }

  /**
   * Both legal links send their own screen event, then open PolicyActivity with a map that names
   * the document and sets REGISTER as the navigation target.
   */
  private void goToRegisterTermsOfUse(final View view){
    app.sendScreenEvent(AppConstants.Screen.SCREEN_LEGAL_TERMS_OF_USE.name());
    app.navigateToWithParams(this, PolicyActivity.class, new TermsOfUseRegisterParams());

  }

  private void goToRegisterPrivacyPolicy(final View view){
    app.sendScreenEvent(AppConstants.Screen.SCREEN_LEGAL_PRIVACY_POLICY.name());
    app.navigateToWithParams(this, PolicyActivity.class, new PrivacyPolicyRegisterParams());
  }

  /**
   * Checks run in a fixed order, and each failing one overwrites focusView, so the last failure
   * gets focus: an empty email and an empty last name leave focus on the last name field.
   */
  private void register(final View view) {
    // clear errors left from the previous attempt
    emailText.setError(null);
    firstnameText.setError(null);
    lastnameText.setError(null);
    passwordText.setError(null);
    repeatedPasswordText.setError(null);
    adultSwitch.setError(null);

    // All text is trimmed, the passwords too, so leading or trailing spaces never count toward a
    // password or its length.
    final String email = emailText.getText().toString().trim();
    final String firstname = firstnameText.getText().toString().trim();
    final String lastname = lastnameText.getText().toString().trim();
    final String password = passwordText.getText().toString().trim();
    final String passwordRepeat = repeatedPasswordText.getText().toString().trim();
    final boolean adultConsent = adultSwitch.isChecked();
    final boolean machUseConsent = machUseSwitch.isChecked();
    final boolean policyConsent = policySwitch.isChecked();

    boolean cancel = false;

    View focusView = null;

    // The format is checked only for a non-empty email, so the email field shows at most one
    // error.
    if (TextUtils.isEmpty(email)) {
      emailText.setError(getString(R.string.field_required));
      focusView = emailText;
      cancel = true;
    } else if (!EmailValidator.isValid(email)) {
      emailText.setError(getString(R.string.activity_login_invalid_email));
      focusView = emailText;
      cancel = true;
    }

    if (TextUtils.isEmpty(firstname)) {
      firstnameText.setError(getString(R.string.field_required));
      focusView = firstnameText;
      cancel = true;
    }

    if (TextUtils.isEmpty(lastname)) {
      lastnameText.setError(getString(R.string.field_required));
      focusView = lastnameText;
      cancel = true;
    }

    if (TextUtils.isEmpty(password)) {
      passwordText.setError(getString(R.string.field_required));
      focusView = passwordText;
      cancel = true;
    }

    if (TextUtils.isEmpty(passwordRepeat)) {
      repeatedPasswordText.setError(getString(R.string.field_required));
      focusView = repeatedPasswordText;
      cancel = true;
    }

    // This runs even when both fields are empty: two empty strings are equal and a length of 0 is
    // under 8, so passwordText's required error is replaced by the too-short one and focus ends on
    // passwordText. For abc and abc only the too-short error appears; for two different values
    // only the mismatch error appears and the length is not checked.
    if (!password.equals(passwordRepeat)) {
      repeatedPasswordText.setError(getString(R.string.activity_register_password_not_equal));
      focusView = repeatedPasswordText;
      cancel = true;
    } else if (password.length() < 8) {
      passwordText.setError(getString(R.string.activity_register_password_too_short));
      focusView = passwordText;
      cancel = true;
    }

    // Consent failures set no focusView. The click handler already runs on the UI thread, so
    // runOnUiThread shows the dialog at once, and up to three dialogs can stack.
    if (!adultConsent) {
      runOnUiThread(this::showNotAdultWarning);
      cancel = true;
    }

    if (!machUseConsent) {
      runOnUiThread(this::showMachUseWarning);
      cancel = true;
    }

    if (!policyConsent) {
      runOnUiThread(this::showPolicyWarning);
      cancel = true;
    }

    if (cancel) {
      // There was an error; don't attempt registration and focus the last invalid field
      if (focusView != null) {
        focusView.requestFocus();
      } else {
        Log.e(TAG, "No focus view on cancellation");
      }

      // Leaves the form visible and the spinner hidden after a failed check.
      showProgress(false);

    } else {
      // show a progress spinner, and kick off a background task to
      // perform the user registration attempt.
      showProgress(true);
      // The email is lowercased only here, after validation, so the server receives it in lower
      // case while the field keeps what was typed.
      this.registerToCloud(
          email.toLowerCase(),
          firstname,
          lastname,
          password,
          adultConsent,
          this.calculateAcceptedConsents()
  );
    }
  }

  // policies and app consents are always sent; electronic marketing only when switched on
  private List<String> calculateAcceptedConsents(){
    final List<String> consents = new ArrayList<>();

    consents.add("consent-policies");
    consents.add("consent-app");

    // The marketing switch is looked up on each call instead of being kept in a field. When it is
    // checked the list is consent-policies, consent-app, consent-electronic-marketing in that
    // order; otherwise it holds only the first two.
    final Switch consentElectronicMarketing = (Switch) findViewById(R.id.switch_consent_emarketing);
    boolean checked = consentElectronicMarketing.isChecked();
    if (checked){
      consents.add("consent-electronic-marketing");
    }
    return consents;
  }

  /**
   * Each consent warning is a one-button OkDialog and changes nothing else, so the user can flip
   * the switch and tap register again.
   */
  private void showNotAdultWarning(){
    new OkDialog(
        this,
        getString(R.string.activity_register_not_adult),
        getString(R.string.ok)
    ).show();
  }

  private void showMachUseWarning(){
    new OkDialog(
        this,
        getString(R.string.activity_register_mach_use_unchecked),
        getString(R.string.ok)
    ).show();
  }

  private void showPolicyWarning(){
    new OkDialog(
        this,
        getString(R.string.activity_register_primary_consent_unchecked),
        getString(R.string.ok)
    ).show();
  }

  private void gotoLoginFormOnClick(final View view){
    app.navigateTo(this, CloudLoginActivity.class);
  }

  private void backButtonClicked(final View view){
    onBackPressed();
  }

  private void backTextViewClicked(final View view){
    onBackPressed();
  }

  /**
   * Both back controls on the form route here; after the default back handling the spinner is
   * hidden and the login screen is opened.
   */
  @Override
  public void onBackPressed() {
    super.onBackPressed();
    showProgress(false);
    app.navigateTo(this, CloudLoginActivity.class);
  }



  /**
   * Shows the progress UI and hides the registration form.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
  private void showProgress(final boolean show) {
    // Uses the ViewPropertyAnimator APIs (Honeycomb MR2 and later) to fade
    // the progress spinner and the form in or out.
      int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

      // Visibility is set at once and set again when each fade ends. With show true the form goes
      // to GONE with alpha 0 and the spinner to VISIBLE with alpha 1; with false both are
      // reversed.
      mRegistrationFormView.setVisibility(show ? View.GONE : View.VISIBLE);
      mRegistrationFormView.animate().setDuration(shortAnimTime).alpha(
              show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          mRegistrationFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
      });

      mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
      mProgressView.animate().setDuration(shortAnimTime).alpha(
              show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
      });


  }


  /**
   * Empties every text field and unchecks the adult switch; only the success callback calls it,
   * just before leaving for the login screen.
   */
  private void clearFields() {
    passwordText.setText("");
    emailText.setText("");
    firstnameText.setText("");
    lastnameText.setText("");
    repeatedPasswordText.setText("");
    adultSwitch.setChecked(false);
  }

  /**
   * Adds the UI language code to the validated data and passes it all to registerDevice, with a
   * callback built on mHandler.
   */
  private void registerToCloud(final String email,
                               final String firstname,
                               final String lastname,
                               final String password,
                               final boolean adultConsent,
                               final List<String> acceptedConsents) {
    final String preferredLang = UiMessages.getLanguageCode();

    accountDao.registerDevice(email, firstname, lastname, password, adultConsent, preferredLang, acceptedConsents,
        new MainThreadCallback<Boolean>(mHandler) {
          @Override
          public void onResult(Boolean response) {

            // Any call to onResult counts as success, because the Boolean is never read. The login
            // screen receives the success string id under the showMsgId key.
            CloudRegistrationActivity.this.showProgress(false);
            clearFields();
            final Map<String, Object> params = new HashMap<>();
            params.put("showMsgId", R.string.activity_register_success);
            app.navigateToWithParams(CloudRegistrationActivity.this, CloudLoginActivity.class, params);
          }

          @Override
          public void onFailure(Throwable throwable) {
            // Cases are checked in order and the first match wins. No network shows the offline
            // dialog. An HTTP failure whose detail is JSON with message usernameTakenMsgKey shows
            // the email-taken dialog. Everything else falls through to the generic dialog and an
            // error log.
            showProgress(false);
            if (!AndroidUtils.isNetworkConnected(CloudRegistrationActivity.this)) {
              runOnUiThread(CloudRegistrationActivity.this::showNoInternetOnRegister);
              return;

            } else if (throwable instanceof HttpRequestFailedException) {
              final HttpRequestFailedException ex = (HttpRequestFailedException) throwable;
              JSONObject errorResponse = null;
              try {
                // A detail that is not JSON, or that has no message key, throws JSONException,
                // which is logged before falling through to the generic error.
                errorResponse = new JSONObject(ex.getDetail());
                if ("usernameTakenMsgKey".equals(errorResponse.getString("message"))) {
                  runOnUiThread(CloudRegistrationActivity.this::showUsernameTakenOnRegister);
                  return;
                }
              } catch (JSONException e) {
                Log.d(TAG, "Unknown JSON message on failed registration: " + errorResponse);
              }
            }

            runOnUiThread(CloudRegistrationActivity.this::showGenericError);

            Log.e(TAG, "Registration failed", throwable);

          }
        });
  }

  /**
   * onFailure chooses between the generic, email-taken and offline dialogs; each shows one message
   * with an OK button.
   */
  private void showGenericError() {
    new OkDialog(
        this,
        getString(R.string.activity_register_fail),
        getString(R.string.ok)
    ).show();
  }

  private void showUsernameTakenOnRegister() {
    new OkDialog(
        this,
        getString(R.string.activity_register_email_taken),
        getString(R.string.ok)
    ).show();
  }

  private void showNoInternetOnRegister() {
    new OkDialog(
        this,
        getString(R.string.missing_network_connection),
        getString(R.string.ok)
    ).show();
  }

}
