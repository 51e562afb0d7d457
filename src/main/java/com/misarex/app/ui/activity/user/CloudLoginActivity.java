/*
 * Shows an email/password sign-in form and authenticates it against the cloud service obtained
 * from the application object. A tap on the sign-in button or the keyboard's done action leads to
 * attemptLogin, which validates the input locally and then sends one asynchronous request, guarded
 * by the requestPending flag. The callback either stores the returned credentials and moves to
 * LoadingActivity, or hides the spinner and shows a dialog or toast chosen by the kind of error.
 * The activity also links to registration, password reset and two policy screens. As a cursor
 * loader callback, it fills the email field's suggestions from the device owner's profile emails.
 */
package com.misarex.app.ui.activity.user;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.misarex.app.MachApp;
import com.misarex.app.ui.activity.LoadingActivity;
import com.misarex.app.ui.activity.PolicyActivity;
import com.misarex.app.ui.uiviews.UiMessages;
import com.misarex.lib.misc.utils.misc.exceptions.AuthenticationFailedException;

import app.utils.AndroidUtils;
import app.utils.MainThreadCallback;

import app.dialogs.OkDialog;

import app.account.CloudAccountAuthenticator;
import app.account.Credentials;

import validation.EmailValidator;

import app.pelrevo.PelreVoApi;

import analytics.AppConstants;

import misarex.com.machremote.R;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login screen that offers login via email/password.
 */
public class CloudLoginActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private AutoCompleteTextView emailField;
    private EditText passwordField;
    private View progressView;
    private View loginContainer;
    private TextView goToRegisterButton;
    private TextView passwordRecoveryLink;
    private TextView privacyPolicyLink;

    private View formView;
    private PelreVoApi cloudService;
    private MachApp app;

    /**
     * Created in onCreate and given to each MainThreadCallback, so it must exist before the first
     * login attempt.
     */
    private Handler handler;
    /**
     * True from the start of attemptLogin until validation fails or the server answers; while set,
     * further taps and keyboard actions are ignored, so only one request is in flight.
     */
    private boolean requestPending;

    private TextView termsOfUseLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so that the inflated
        // layout already uses it.
        setTheme(UiMessages.getThemeResId(this));
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cloud_login);

        // Set up the login form.
        emailField = (AutoCompleteTextView) findViewById(R.id.email_field);
        app = (MachApp)getApplication();
        cloudService = app.getDataRepository();

        loginContainer = findViewById(R.id.activity_login_container);

        goToRegisterButton = (TextView) findViewById(R.id.go_to_register_form_btn);

        passwordRecoveryLink = findViewById(R.id.go_to_password_recovery);

        formView = findViewById(R.id.login_form);
        progressView = findViewById(R.id.login_progress);

        final CloudLoginActivity activity = this;

        passwordField = (EditText) findViewById(R.id.password_field);
        // The lambda returns the handler's result, so the keyboard action counts as consumed only
        // when it started a login.
        passwordField.setOnEditorActionListener((TextView textView, int id, KeyEvent keyEvent) -> activity.onEditorAction(textView, id, keyEvent));

        Button signInButton = (Button) findViewById(R.id.email_sign_in_button);
        signInButton.setOnClickListener(v -> activity.onSignInClicked(v));

        //Add listeners to the back buttons
        ImageView backButton = findViewById(R.id.login_back_btn);
        backButton.setOnClickListener((View v) -> activity.onBackClicked(v));

        TextView backText = findViewById(R.id.login_back_text);
        backText.setOnClickListener((View v) -> activity.onBackTextClicked(v));

        //Add listener to the register button
        goToRegisterButton.setOnClickListener((View v) -> activity.onRegisterClicked(v));

        //Add listener to the password recovery link
        passwordRecoveryLink.setOnClickListener((View v) -> activity.onPasswordResetClicked(v));

        //Add listener to the privacy policy link
        privacyPolicyLink = (TextView)findViewById(R.id.go_to_login_privacy_policy);
        privacyPolicyLink.setOnClickListener((View v) -> activity.onPrivacyPolicyClicked(v));

        //Add listener to the terms of use link
        termsOfUseLink = (TextView)findViewById(R.id.go_to_login_terms_of_use);
        termsOfUseLink.setOnClickListener((View v) -> activity.onTermsOfUseClicked(v));

        UiMessages.showIntentMessages(this);

        handler = new Handler();
        // Starts false so that the first attempt is allowed.
        requestPending = false;
    }

    private void onTermsOfUseClicked(View v) {
        app.sendScreenEvent(AppConstants.Screen.SCREEN_LEGAL_TERMS_OF_USE.name());
        // The extras map picks the terms-of-use document and marks the login screen as the place
        // to come back to.
        app.navigateToWithParams(this, PolicyActivity.class, new TermsOfUseExtras(this));
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, the loading screen is opened explicitly, so back from
        // login always leads there.
        super.onBackPressed();
        this.app.navigateTo(this, LoadingActivity.class);
    }

    /**
     * Shows the progress UI and hides the login form, or the reverse.
     */
    private void showProgress(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Visibility is set at once so the right view shows even before the fade runs; the
        // listener sets it again when the fade ends.
        formView.setVisibility(show ? View.GONE : View.VISIBLE);
        formView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                formView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        progressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void populateEmailSuggestions(List<String> emails) {
        // The suggestion list replaces any earlier adapter; an empty list just gives no
        // suggestions.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(CloudLoginActivity.this, android.R.layout.simple_dropdown_item_1line, emails);

        emailField.setAdapter(adapter);
    }

    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (invalid email, missing fields, etc.), an
     * error dialog is shown and no actual login attempt is made.
     */
    private void attemptLogin() {
        // The flag is set before any check, so a second trigger during validation or during the
        // network call returns here with no effect.
        if (this.requestPending)
            return;
        else
            this.requestPending = true;

        // Store values at the time of the login attempt.
        String rawEmail = emailField.getText().toString();
        String rawPassword = passwordField.getText().toString();

        // Every check runs even after one fails, so focusView ends on the last failing field; if
        // both fields are wrong, the email field gets focus because it is checked later.
        boolean cancel = false;
        View focusView = null;

        // Check for a valid password.
        if (TextUtils.isEmpty(rawPassword)) {
            focusView = passwordField;
            cancel = true;
        }

        // Only the trimmed password is checked and sent; for example "  abcdefgh  " has length 8
        // after trimming and passes, but " abcdefg" shrinks to 7 and fails.
        final String password = rawPassword.trim();

        // An empty password also fails here, since its trimmed length is 0, so cancel is set twice
        // without harm.
        if (!isPasswordValid(password)) {
            focusView = passwordField;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(rawEmail)) {
            focusView = emailField;
            cancel = true;
        }

        final String email = rawEmail.toLowerCase().trim();

        if (!EmailValidator.isValid(email)) {
            focusView = emailField;
            cancel = true;
        }

        // When cancel is true, at least one branch has set focusView, so requestFocus below cannot
        // meet null.
        if (cancel) {
            //If something's wrong with the credentials inserted by the user we inform them.
            if (!this.isFinishing())
                new OkDialog(this, getString(R.string.activity_login_invalid_credentials_msg), getString(R.string.close)).show();

            // The flag is cleared so the user can fix the input and try again.
            this.requestPending = false;
            focusView.requestFocus();
        }
        else {
            showProgress(true);
            // The spinner stays on until onResult or onFailure hides it; both callbacks also clear
            // requestPending.
            this.cloudService.authenticateDefault(email, password, new MainThreadCallback<JSONObject>(this.handler) {

                private void showActivationPending() {
                    new OkDialog(CloudLoginActivity.this, CloudLoginActivity.this.getString(R.string.activity_login_activation_pending), getString(R.string.close)).show();
                }

                private void showInvalidUsername() {
                    new OkDialog(CloudLoginActivity.this, CloudLoginActivity.this.getString(R.string.activity_login_invalid_username), getString(R.string.close)).show();
                }

                private void showInvalidPassword() {
                    new OkDialog(CloudLoginActivity.this, CloudLoginActivity.this.getString(R.string.activity_login_invalid_password), getString(R.string.close)).show();
                }

                private void showUnknownError(final String email) {
                    // The email the user typed is passed as a format argument of the message.
                    new OkDialog(CloudLoginActivity.this, CloudLoginActivity.this.getString(R.string.unknown_login_error, email), getString(R.string.close)).show();
                }

                private void showSslProblem() {
                    new OkDialog(CloudLoginActivity.this, CloudLoginActivity.this.getString(R.string.activity_login_ssl_problem_msg), getString(R.string.close)).show();
                }

                private void showNoNetwork() {
                    new OkDialog(CloudLoginActivity.this, CloudLoginActivity.this.getString(R.string.missing_network_connection), getString(R.string.close)).show();
                }

                private void showOperationFailed(final Throwable error) {
                    // The localized exception message is added after a colon to the generic
                    // failure text.
                    UiMessages.showCustomToast(CloudLoginActivity.this, CloudLoginActivity.this.getString(R.string.message_operation_failed) + ":" + error.getLocalizedMessage());
                }

                @Override
                public void onFailure(final Throwable error) {
                    // The flag and the spinner are reset first, so the form is usable again
                    // whatever message follows.
                    CloudLoginActivity.this.requestPending = false;
                    CloudLoginActivity.this.showProgress(false);

                    // The order of checks is fixed: server rejections by reason first, then TLS
                    // handshake errors, and only for other errors the network state picks between
                    // the no-network dialog and the generic toast.
                    if (error instanceof AuthenticationFailedException) {
                        final AuthenticationFailedException.FailureReason reason = ((AuthenticationFailedException) error).getReason();
                        switch (reason) {
                            case INVALID_USERNAME:
                                CloudLoginActivity.this.runOnUiThread(() -> showInvalidUsername());
                                break;
                            case INVALID_PASSWORD:
                                CloudLoginActivity.this.runOnUiThread(() -> showInvalidPassword());
                                break;
                            case ACTIVATION_PENDING:
                                CloudLoginActivity.this.runOnUiThread(() -> showActivationPending());
                                break;
                            // A reason that is not handled above is logged and shown as an unknown
                            // error that names the email.
                            default:
                                Log.e("CloudLoginActivity", "Invalid authentication error type: " + reason);
                                CloudLoginActivity.this.runOnUiThread(() -> showUnknownError(email));
                                break;
                        }
                    } else if (error instanceof SSLHandshakeException)
                        CloudLoginActivity.this.runOnUiThread(() -> showSslProblem());
                    else {
                        if (!AndroidUtils.isNetworkConnected(CloudLoginActivity.this))
                            CloudLoginActivity.this.runOnUiThread(() -> showNoNetwork());
                        else
                            CloudLoginActivity.this.runOnUiThread(() -> showOperationFailed(error));
                    }
                }

                @Override
                public void onResult(final JSONObject result) {
                    String role = null;
                    String userId = null;

                    // If "role" is missing, neither value is read and both stay null; if only
                    // "userId" is missing, role is kept and userId stays null. In each case login
                    // goes on with those nulls.
                    try {
                        role = result.getString("role");
                        userId = result.getString("userId");
                    }catch (JSONException exc){
                        Log.e("CloudLoginActivity", "Error extracting 'role' from login response "+result);
                    }

                    // The credentials hold the trimmed, lowercased email and the trimmed password,
                    // the same values that passed authentication.
                    Credentials credentials = new Credentials(email, password, role, userId);

                    // The account is stored and made the app's current user before the login event
                    // and the navigation, so the next screen can already read them.
                    CloudAccountAuthenticator.storeAccount2(CloudLoginActivity.this.app, credentials);

                    CloudLoginActivity.this.app.setCurrentUser(credentials);
                    CloudLoginActivity.this.app.sendScreenEvent(AppConstants.Screen.SCREEN_USER_LOGIN.name());

                    CloudLoginActivity.this.requestPending = false;
                    CloudLoginActivity.this.showProgress(false);

                    CloudLoginActivity.this.app.navigateTo(CloudLoginActivity.this, LoadingActivity.class);
                }
            });
        }
    }

    private boolean isPasswordValid(String password) {
        // Valid means at least 8 characters after trimming; length is the only rule.
        return password.length() >= 8;
    }

    private boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        // IME_NULL also covers the hardware enter key, so either that key or the keyboard's done
        // action submits the form.
        if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
            attemptLogin();
            // Returning true consumes the action, so no other handler acts on it.
            return true;
        }
        return false;
    }

    // On clicking the sign in button.
    private void onSignInClicked(View v) {
        attemptLogin();
    }

    private void onBackClicked(View v) {
        // Both the back arrow and the back text go through onBackPressed, so they act like the
        // system back key.
        this.onBackPressed();
    }

    private void onBackTextClicked(View v) {
        this.onBackPressed();
    }

    private void onRegisterClicked(View v) {
        this.app.navigateTo(this, CloudRegistrationActivity.class);
    }

    private void onPasswordResetClicked(View v) {
        this.app.navigateTo(this, PasswordResetActivity.class);
    }

    private void onPrivacyPolicyClicked(View v) {
        app.sendScreenEvent(AppConstants.Screen.SCREEN_LEGAL_PRIVACY_POLICY.name());
        // Same pattern as the terms link: a screen event first, then PolicyActivity with a map
        // that picks the document and the return target.
        app.navigateToWithParams(this, PolicyActivity.class, new PrivacyPolicyExtras(this));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Reads the data rows of the device owner's profile contact, keeps only email rows, and
        // sorts primary addresses first; PROJECTION decides the column order.
        return new CursorLoader(this,
                // Retrieve data rows for the device user's 'profile' contact.
                Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI,
                        ContactsContract.Contacts.Data.CONTENT_DIRECTORY), ProfileEmailQuery.PROJECTION,

                // Select only email addresses.
                ContactsContract.Contacts.Data.MIMETYPE + " = ?", new String[]{ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE},

                // Show primary email addresses first. Note that there won't be
                // a primary email address if the user hasn't specified one.
                ContactsContract.Contacts.Data.IS_PRIMARY + " DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        List<String> emails = new ArrayList<>();
        // On an empty cursor, moveToFirst leaves it past the end, so the loop is skipped and an
        // empty list is set.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // Only the address column is read; IS_PRIMARY matters only for the sort order in the
            // query.
            emails.add(cursor.getString(ProfileEmailQuery.ADDRESS));
            cursor.moveToNext();
        }

        populateEmailSuggestions(emails);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }

    /**
     * Column indexes here must match the order of PROJECTION.
     */
    private interface ProfileEmailQuery {
        String[] PROJECTION = {
                ContactsContract.CommonDataKinds.Email.ADDRESS,
                ContactsContract.CommonDataKinds.Email.IS_PRIMARY,
        };

        /**
         * Index of Email.ADDRESS, the first column of PROJECTION.
         */
        int ADDRESS = 0;
    }
}
