/*
 * Drives the Settings user-account screen of a logged-in demo session to delete that account on a
 * server holding the same credentials. setUp registers the account on the server, stores it in the
 * phone's AccountManager and opens the demo dashboard. deleteAccount walks Settings to the
 * UserAccount fragment, taps delete and confirms the dialog. One test expects the account gone on
 * both sides and LoadingActivity started. The other first changes the server-side password so the
 * request is refused, then expects a failure toast with both accounts kept.
 */
package app.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import app.account.CloudAccountAuthenticator;
import app.account.Credentials;

import com.misarex.app.MachApp;
import com.misarex.app.ui.activity.LoadingActivity;
import com.misarex.app.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import misarex.com.machremote.R;
import stubs.server.StandInServer;

/** Deleting the logged-in user's cloud account from Settings, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class AccountFragmentTest {
    /**
     * The same credentials are registered on the server and stored on the phone, so the deletion
     * authenticates unless a test changes the server's password.
     */
    private static final Credentials USER = new Credentials("camper@example.com", "secret", "user", "user-1");

    private StandInServer server;
    private MachApp app;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(8480);
        server.backend.addAccount(USER.getUsername(), USER.getPassword(), "user");
        app = SettingsScreens.app();
        // logged in, as CloudLoginActivity leaves it; the demo controller starts with the stored account
        CloudAccountAuthenticator.storeAccount2(app, USER);
        main = SettingsScreens.openDemo(app, USER);
    }

    @After
    public void tearDown() {
        app.invalidateMotorhome2();
        server.stop();
    }

    private void deleteAccount() {
        View account = SettingsScreens.open(main, SettingsScreens.openSettings(main),
                main.getString(R.string.fragment_settings_user_title), "UserAccount");
        account.findViewById(R.id.delete_account_relative_layout).performClick();
        // Idling the main looper runs the work the click posted, so the confirmation dialog exists
        // before getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.dialog_set_value_confirm_btn).performClick();
    }

    private int storedAccounts() {
        // Only accounts of the app's authenticator type are counted, so 0 after a deletion and 1
        // after a refusal tell the two outcomes apart.
        return AccountManager.get(app).getAccountsByType("com.misarex.machapp").length;
    }

    @Test
    public void deletedAccountIsRemovedOnTheBackendAndThePhoneAndTheLoadingScreenReturns() throws Exception {
        deleteAccount();

        assertNotNull(SettingsScreens.waitForStart(LoadingActivity.class));
        assertNull(server.backend.account(USER.getUsername()));
        assertEquals(0, storedAccounts());
    }

    @Test
    public void refusedDeletionIsReportedAndTheAccountStays() throws Exception {
        // With the server's password changed, the phone's stored credentials no longer match, so
        // the server refuses the deletion.
        server.backend.account(USER.getUsername()).password = "changed elsewhere";

        deleteAccount();

        SettingsScreens.waitUntil("the failure", () -> main.getString(R.string.deleting_account_failed).equals(SettingsScreens.toastText()));
        assertNotNull(server.backend.account(USER.getUsername()));
        assertEquals(1, storedAccounts());
    }
}
