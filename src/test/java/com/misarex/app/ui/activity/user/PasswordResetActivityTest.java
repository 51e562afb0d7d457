/*
 * Drives the password reset screen under Robolectric against a StandInServer on port 8480: each
 * test types an address, taps send through send(), then checks the dialog, the account's reset
 * token and the email field. setUp builds a fresh server and activity for every test, and tearDown
 * stops the server.
 */
package com.misarex.app.ui.activity.user;

import static com.misarex.app.ui.activity.Screens.waitForDialog;
import static com.misarex.app.ui.activity.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import misarex.com.machremote.R;
import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PasswordResetActivityTest {
    private StandInServer server;
    private PasswordResetActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(8480);
        activity = Robolectric.buildActivity(PasswordResetActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Sets the email field and then clicks send, so the request carries exactly the given text,
     * case included.
     */
    private void send(String email) {
        ((TextView) activity.findViewById(R.id.email_recovery_field)).setText(email);
        activity.findViewById(R.id.email_recovery_send_button).performClick();
    }

    @Test
    public void aResetRequestReportsTheMailSent() throws Exception {
        server.backend.addAccount("anna@example.com", "password1", "user");
        // The address is typed in mixed case, but the dialog below expects the lowercase form, so
        // the lookup and the message use the address in lower case.
        send("Anna@Example.com");

        waitForDialog(R.id.dialog_title, activity.getString(R.string.activity_password_reset_email_sent, "anna@example.com"));
        assertNotNull(server.backend.account("anna@example.com").resetToken);
        // After a successful request the field is emptied; on a refused address it keeps the text.
        assertEquals("", ((TextView) activity.findViewById(R.id.email_recovery_field)).getText().toString());
    }

    @Test
    public void anEmailWithoutAccountIsRefused() throws Exception {
        send("nobody@example.com");

        waitForDialog(R.id.dialog_title, activity.getString(R.string.activity_password_reset_invalid_email));
        assertEquals("nobody@example.com", ((TextView) activity.findViewById(R.id.email_recovery_field)).getText().toString());
    }

    @Test
    public void aReplyAfterTheScreenWasLeftOpensNoDialog() throws Exception {
        server.backend.addAccount("anna@example.com", "password1", "user");
        send("anna@example.com");
        // Leaves the screen with the back button before the server's reply has arrived.
        activity.findViewById(R.id.forgot_password_back_btn).performClick();

        // Reads the activity's private activeInteractionLocker by reflection and waits until it
        // turns false, which marks the request as finished.
        waitUntil("the reply", () -> !ReflectionHelpers.<Boolean>getField(activity, "activeInteractionLocker"));
        // Runs the callbacks posted to the main looper, so a dialog the late reply would open
        // exists before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
