/*
 * Checks the consent settings screen of a logged-in user whose controller is a FullController
 * reached over the LTE relay. setUp gives the server account two consents, opens Settings through
 * to ConsentSettingsFragment, and waits until the policy and app-use switches show them, so each
 * test starts from the loaded state. One test toggles electronic marketing and saves, expecting
 * the server to gain that consent. The other first changes the server's password so the save is
 * refused. It then expects the failure toast, the switch left on and the server's consents
 * unchanged.
 */
package app.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Switch;

import app.account.Credentials;

import com.misarex.app.MachApp;
import com.misarex.app.ui.activity.MainActivity;

import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import misarex.com.machremote.R;
import stubs.devices.FullController;
import stubs.server.CloudBackend;
import stubs.server.StandInServer;

/**
 * Consent settings of a logged-in user against the stand-in backend; the controller is a FULL one
 * over the LTE relay, since in DEMO the screen shows every consent granted and sends nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsentSettingsFragmentTest {
    /**
     * The phone logs in with these credentials and the server account is created from them, so
     * they match until a test changes the server's password.
     */
    private static final Credentials USER = new Credentials("camper@example.com", "secret", "user", "user-1");

    private StandInServer server;
    private CloudBackend.Account account;
    private MachApp app;
    private MainActivity main;
    private View consents;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(8480);
        account = server.backend.addAccount(USER.getUsername(), USER.getPassword(), "user");
        account.consents.addAll(List.of("consent-policies", "consent-app"));
        app = SettingsScreens.app();
        FullController controller = new FullController(SettingsScreens.MACH_ID, "1234567890123456".getBytes("US-ASCII"));
        main = SettingsScreens.openFullOverLte(app, server, controller, USER);
        consents = SettingsScreens.open(main, SettingsScreens.openSettings(main),
                main.getString(R.string.consent_settings), "ConsentSettingsFragment");
        // Each test starts only after both switches show the server's two consents, so later
        // checks compare against the loaded state.
        SettingsScreens.waitUntil("the stored consents", () -> checked(R.id.switch_consent_policies) && checked(R.id.switch_consent_mach_use));
    }

    @After
    public void tearDown() {
        app.invalidateMotorhome2();
        server.stop();
    }

    private boolean checked(int id) {
        return ((Switch) consents.findViewById(id)).isChecked();
    }

    private void toggleMarketingAndSave() {
        // The click toggles electronic marketing first, and the confirm button then saves the
        // screen's switches.
        consents.findViewById(R.id.switch_consent_emarketing).performClick();
        consents.findViewById(R.id.consent_confirm_update_button).performClick();
    }

    @Test
    public void consentsLoadFromTheBackendAndAChangedToggleIsSavedThere() throws Exception {
        assertFalse(checked(R.id.switch_consent_emarketing));

        toggleMarketingAndSave();

        SettingsScreens.waitUntil("the saved consents", () -> main.getString(R.string.success_consent_update).equals(SettingsScreens.toastText()));
        // Set.copyOf compares contents without order: the two starting consents plus
        // consent-electronic-marketing from the toggled switch.
        assertEquals(Set.of("consent-policies", "consent-app", "consent-electronic-marketing"), Set.copyOf(account.consents));
    }

    @Test
    public void refusedSaveIsReportedAndTheBackendKeepsTheConsents() throws Exception {
        // the password was changed on another phone meanwhile
        account.password = "changed elsewhere";

        toggleMarketingAndSave();

        SettingsScreens.waitUntil("the failure", () -> main.getString(R.string.failed_consent_update).equals(SettingsScreens.toastText()));
        // After the refusal the switch still shows the user's change, while the server keeps only
        // the original two consents.
        assertTrue(checked(R.id.switch_consent_emarketing));
        assertEquals(Set.of("consent-policies", "consent-app"), Set.copyOf(account.consents));
    }
}
