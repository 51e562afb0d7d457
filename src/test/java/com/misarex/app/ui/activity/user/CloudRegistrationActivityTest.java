package com.misarex.app.ui.activity.user;

import static com.misarex.app.ui.activity.Screens.waitForDialog;
import static com.misarex.app.ui.activity.Screens.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import misarex.com.machremote.R;
import stubs.server.CloudBackend;
import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CloudRegistrationActivityTest {
    private StandInServer server;
    private CloudRegistrationActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(8480);
        activity = Robolectric.buildActivity(CloudRegistrationActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private CharSequence error(int id) {
        // This is the message the form set on that field, or null when the field passed.
        return ((TextView) activity.findViewById(id)).getError();
    }

    private void fillIn(String email) {
        type(R.id.register_form_email, email);
        type(R.id.register_form_first_name, "Cara");
        type(R.id.register_form_last_name, "Novak");
        type(R.id.register_form_password, "password1");
        type(R.id.register_form_password_repeat, "password1");
        ((CompoundButton) activity.findViewById(R.id.switch_consent_mach_use)).setChecked(true);
        ((CompoundButton) activity.findViewById(R.id.switch_consent_policies)).setChecked(true);
    }

    @Test
    public void registrationCreatesTheAccountAndOpensLoginWithTheMessage() throws Exception {
        // The mixed-case email is stored in lower case, as the lower-case account lookup below
        // shows.
        fillIn("Cara@Example.com");
        ((CompoundButton) activity.findViewById(R.id.switch_consent_emarketing)).setChecked(true);
        activity.findViewById(R.id.register_form_button).performClick();

        Intent login = waitForStart(CloudLoginActivity.class);
        // The login screen receives the success string's id under showMsgId, and 0 is the fallback
        // when the extra is missing.
        assertEquals(R.string.activity_register_success, login.getIntExtra("showMsgId", 0));
        CloudBackend.Account account = server.backend.account("cara@example.com");
        assertEquals("password1", account.password);
        assertEquals("Novak", account.lastName);
        // toArray lets a consents collection of any kind compare as an ordered list, so the stored
        // order must be policies, app, electronic marketing.
        assertEquals(Arrays.asList("consent-policies", "consent-app", "consent-electronic-marketing"),
                Arrays.asList(account.consents.toArray()));
    }

    @Test
    public void theFieldsAndConsentsAreChecked() throws Exception {
        // A single press has to report all of these: an email without an @, empty names, a repeat
        // that does not match and no consents.
        type(R.id.register_form_email, "cara.example.com");
        type(R.id.register_form_password, "password1");
        type(R.id.register_form_password_repeat, "password2");
        activity.findViewById(R.id.register_form_button).performClick();

        assertEquals(activity.getString(R.string.activity_login_invalid_email), error(R.id.register_form_email));
        assertEquals(activity.getString(R.string.field_required), error(R.id.register_form_first_name));
        assertEquals(activity.getString(R.string.field_required), error(R.id.register_form_last_name));
        assertEquals(activity.getString(R.string.activity_register_password_not_equal), error(R.id.register_form_password_repeat));
        // each consent left off gets its own dialog
        waitForDialog(R.id.dialog_title, activity.getString(R.string.activity_register_primary_consent_unchecked))
                .findViewById(R.id.dialog_ok).performClick();
        // The second consent dialog appears only after the first one is dismissed.
        waitForDialog(R.id.dialog_title, activity.getString(R.string.activity_register_mach_use_unchecked));

        type(R.id.register_form_password_repeat, "password1");
        // With both fields equal at five characters, the only password error left is the length.
        type(R.id.register_form_password, "short");
        type(R.id.register_form_password_repeat, "short");
        activity.findViewById(R.id.register_form_button).performClick();
        assertEquals(activity.getString(R.string.activity_register_password_too_short), error(R.id.register_form_password));
        // No account was created under the typed email.
        assertNull(server.backend.account("cara.example.com"));
    }

    @Test
    public void aTakenEmailIsReported() throws Exception {
        // The email already belongs to an account with a different password, and that password
        // must survive.
        server.backend.addAccount("cara@example.com", "password0", "user");
        fillIn("cara@example.com");
        activity.findViewById(R.id.register_form_button).performClick();

        waitForDialog(R.id.dialog_title, activity.getString(R.string.activity_register_email_taken));
        // After the refusal, the form is still shown.
        assertTrue(activity.findViewById(R.id.register_form).isShown());
        // The unchanged password shows the existing account was not overwritten.
        assertEquals("password0", server.backend.account("cara@example.com").password);
    }
}
