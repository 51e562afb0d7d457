package com.misarex.app.ui.activity.user;

import static com.misarex.app.ui.activity.Screens.waitForDialog;
import static com.misarex.app.ui.activity.Screens.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import app.account.CloudAccountAuthenticator;
import app.account.Credentials;

import com.misarex.app.MachApp;
import com.misarex.app.ui.activity.LoadingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import misarex.com.machremote.R;
import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CloudLoginActivityTest {
    private StandInServer server;
    private MachApp app;
    private CloudLoginActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(8480);
        app = (MachApp) RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(CloudLoginActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Types the email and password and taps "Log in"; returns the dialog that answers. */
    private Dialog logIn(String email, String password, int answer) throws Exception {
        ((TextView) activity.findViewById(R.id.email_field)).setText(email);
        ((TextView) activity.findViewById(R.id.password_field)).setText(password);
        activity.findViewById(R.id.email_sign_in_button).performClick();
        // Waiting on the title text both proves which answer came and returns that dialog.
        // Clicking OK closes it before the next attempt.
        Dialog dialog = waitForDialog(R.id.dialog_title, activity.getString(answer));
        dialog.findViewById(R.id.dialog_ok).performClick();
        return dialog;
    }

    @Test
    public void theRightPasswordStoresTheAccountAndReturnsToLoading() throws Exception {
        String userId = server.backend.addAccount("anna@example.com", "password1", "producer").userId;
        ((TextView) activity.findViewById(R.id.email_field)).setText(" Anna@Example.com ");
        ((TextView) activity.findViewById(R.id.password_field)).setText("password1");
        activity.findViewById(R.id.email_sign_in_button).performClick();

        waitForStart(LoadingActivity.class);
        Credentials stored = CloudAccountAuthenticator.getAccount(app);
        assertEquals("anna@example.com", stored.getUsername());
        assertEquals("password1", stored.getPassword());
        assertEquals("producer", stored.getRole());
        // The role and userId come from the server's account, not from anything typed.
        assertEquals(userId, stored.getUserId());
    }

    @Test
    public void anEmptyOrBadEmailIsRefusedOnScreen() throws Exception {
        // An empty email and one without an @ both get the same invalid-credentials message.
        logIn("", "password1", R.string.activity_login_invalid_credentials_msg);
        logIn("anna.example.com", "password1", R.string.activity_login_invalid_credentials_msg);
        assertNull(CloudAccountAuthenticator.getAccount(app));
        // A null next started activity means that no screen was opened.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theServersRefusalIsShown() throws Exception {
        server.backend.addAccount("anna@example.com", "password1", "user");
        // A wrong password and an unknown email get different messages.
        logIn("anna@example.com", "password2", R.string.activity_login_invalid_password);
        logIn("nobody@example.com", "password1", R.string.activity_login_invalid_username);
        assertNull(CloudAccountAuthenticator.getAccount(app));
    }
}
