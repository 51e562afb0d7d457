package com.misarex.app.ui.activity;

import static com.misarex.app.ui.activity.Screens.shown;
import static com.misarex.app.ui.activity.Screens.text;
import static com.misarex.app.ui.activity.Screens.waitForDialog;
import static com.misarex.app.ui.activity.Screens.waitForStart;
import static com.misarex.app.ui.activity.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.ToggleButton;

import app.account.CloudAccountAuthenticator;
import app.account.Credentials;
import app.device3.Transport.ConnectionType;
import app.mach.DemoMachApi;
import app.model.RegisteredDevice;
import analytics.AppConstants;
import codec.RetryPolicy.AccessLevel;

import com.misarex.app.MachApp;
import com.misarex.app.database.DatabaseTestSupport;
import com.misarex.app.ui.activity.device.DeviceRegistrationActivity;
import com.misarex.app.ui.activity.production.ProductionActivity;
import com.misarex.app.ui.activity.user.CloudLoginActivity;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import misarex.com.machremote.R;
import stubs.server.CloudBackend;
import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {
    private StandInServer server;
    private DatabaseTestSupport db;
    private MachApp app;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(8480);
        db = new DatabaseTestSupport();
        app = (MachApp) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        app.invalidateMotorhome2();
        server.stop();
        db.close();
    }

    private void store(RegisteredDevice device) throws Exception {
        // Wraps the write in db.run, as every database access in these tests does, storing a
        // one-element list.
        db.run(() -> app.getDatabase().addPages(Collections.singletonList(device)));
    }

    private LoadingActivity launch() {
        // Uses the package's launcher intent and fails unless it names LoadingActivity, so each
        // test starts the screen the way the home launcher would.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoadingActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(LoadingActivity.class, launcher).setup().get();
    }

    /** An account the backend knows, stored on the phone as the login screen stores it. */
    private void logIn(String email, String role) {
        // The backend assigns the user id; storing it with the credentials makes the phone's
        // account match the backend's.
        String userId = server.backend.addAccount(email, "password1", role).userId;
        CloudAccountAuthenticator.storeAccount2(app, new Credentials(email, "password1", role, userId));
    }

    @Test
    public void withoutAnAccountItOffersLoginDemoAndHelp() throws Exception {
        LoadingActivity activity = launch();
        // With no stored account the activity settles on the user_not_registered message, which
        // the test waits for before checking the buttons.
        waitUntil("the not registered message", () -> text(activity, R.id.conn_messages).equals(activity.getString(R.string.user_not_registered)));

        // Only the login, demo and help options are shown; everything that needs an account or a
        // controller stays hidden.
        assertTrue(shown(activity, R.id.layout_login));
        assertTrue(shown(activity, R.id.btn_demo_mode));
        assertTrue(shown(activity, R.id.btn_how_to_use));
        assertFalse(shown(activity, R.id.layout_connectivity));
        assertFalse(shown(activity, R.id.btn_register_device));
        assertFalse(shown(activity, R.id.btn_logout));
        assertFalse(shown(activity, R.id.btn_production));

        activity.findViewById(R.id.btn_login).performClick();
        waitForStart(CloudLoginActivity.class);
    }

    @Test
    public void anAdminAccountIsCheckedWithTheBackendAndGetsProduction() throws Exception {
        // The backend knows the admin, but the phone stores the user id "unknown", so the launch
        // must replace it with the backend's id.
        server.backend.addAccount("admin@example.com", "password1", "admin");
        // stored on the phone with an outdated user id
        CloudAccountAuthenticator.storeAccount2(app, new Credentials("admin@example.com", "password1", "admin", "unknown"));
        LoadingActivity activity = launch();
        // The production button is the admin's; the plain user test below checks it stays hidden
        // for role "user".
        waitUntil("the production button", () -> shown(activity, R.id.btn_production));
        // With no stored device the message asks the user to add one, and the register button is
        // offered.
        waitUntil("the no device message", () -> text(activity, R.id.conn_messages).equals(activity.getString(R.string.no_registered_device_need_to_add_new)));

        assertFalse(shown(activity, R.id.layout_login));
        assertTrue(shown(activity, R.id.btn_register_device));
        assertTrue(shown(activity, R.id.btn_logout));
        // the stored account now carries the backend's user id
        assertEquals(server.backend.account("admin@example.com").userId, CloudAccountAuthenticator.getAccount(app).getUserId());

        activity.findViewById(R.id.btn_production).performClick();
        waitForStart(ProductionActivity.class);
    }

    @Test
    public void aPlainUserGetsNoProductionButtonButCanRegisterAController() throws Exception {
        logIn("user@example.com", "user");
        LoadingActivity activity = launch();
        waitUntil("the no device message", () -> text(activity, R.id.conn_messages).equals(activity.getString(R.string.no_registered_device_need_to_add_new)));
        assertFalse(shown(activity, R.id.btn_production));

        activity.findViewById(R.id.btn_register_device).performClick();
        waitForStart(DeviceRegistrationActivity.class);
    }

    @Test
    public void anAccountTheBackendRejectsIsRemoved() throws Exception {
        logIn("moved@example.com", "user");
        // Changing the password only at the backend makes the stored credentials fail, so launch
        // removes the account and reports authentication failure.
        server.backend.account("moved@example.com").password = "changed-elsewhere";
        LoadingActivity activity = launch();
        waitUntil("the account to be removed", () -> CloudAccountAuthenticator.getAccount(app) == null);
        waitUntil("the authentication failed message", () -> text(activity, R.id.conn_messages).equals(activity.getString(R.string.activity_loading_authentication_failed)));
    }

    @Test
    public void aStoredControllerShowsItsLinkAndTheDetailsDialog() throws Exception {
        logIn("van@example.com", "user");
        // The backend controller is linked to the account, and the stored device repeats its id,
        // address and token.
        server.backend.produce("MACH0001", "FULL", "AA:00:00:00:00:01", "c2VjcmV0MQ==").users.add("van@example.com");
        store(new RegisteredDevice("MACH0001", "AA:00:00:00:00:01", "Van", AccessLevel.FULL, ConnectionType.BLUETOOTH, "c2VjcmV0MQ==", 0L));
        LoadingActivity activity = launch();
        // The Bluetooth toggle is checked because the stored device's link is BLUETOOTH.
        waitUntil("the link toggles", () -> shown(activity, R.id.layout_connectivity) && ((ToggleButton) activity.findViewById(R.id.btn_bluetooth)).isChecked());
        assertTrue(shown(activity, R.id.btn_wifi));
        assertTrue(shown(activity, R.id.btn_lte));
        waitUntil("the details button", () -> shown(activity, R.id.btn_connection_details));
        // No Bluetooth permission is granted in this test, so the connection attempt ends with the
        // bluetooth_permission_ask_denied message.
        waitUntil("the Bluetooth attempt", () -> text(activity, R.id.conn_messages).equals(activity.getString(R.string.bluetooth_permission_ask_denied)));

        activity.findViewById(R.id.btn_connection_details).performClick();
        // For a Bluetooth link the details dialog is titled connecting_with_ble, and its OK button
        // closes it.
        Dialog details = waitForDialog(R.id.dialog_title, activity.getString(R.string.connecting_with_ble));
        details.findViewById(R.id.dialog_ok).performClick();
        assertFalse(details.isShowing());
    }

    @Test
    public void theWifiToggleSwitchesTheStoredController() throws Exception {
        logIn("van@example.com", "user");
        server.backend.produce("MACH0001", "FULL", "AA:00:00:00:00:01", "c2VjcmV0MQ==").users.add("van@example.com");
        store(new RegisteredDevice("MACH0001", "AA:00:00:00:00:01", "Van", AccessLevel.FULL, ConnectionType.BLUETOOTH, "c2VjcmV0MQ==", 0L));
        LoadingActivity activity = launch();
        waitUntil("the link toggles", () -> shown(activity, R.id.layout_connectivity));
        // the user switches once the Bluetooth attempt has failed: a tap while the sequence syncs
        // with the cloud is dropped, as the sync makes it load the controller again
        waitUntil("the Bluetooth attempt", () -> text(activity, R.id.conn_messages).equals(activity.getString(R.string.bluetooth_permission_ask_denied)));

        activity.findViewById(R.id.btn_wifi).performClick();
        // The link toggles are exclusive: checking WiFi unchecks Bluetooth.
        assertTrue(((ToggleButton) activity.findViewById(R.id.btn_wifi)).isChecked());
        assertFalse(((ToggleButton) activity.findViewById(R.id.btn_bluetooth)).isChecked());
        // The wait condition cannot throw checked exceptions, so a database failure is rethrown
        // unchecked and fails the test.
        waitUntil("the stored link to change", () -> {
            try {
                return db.call(() -> app.getDatabase().getFirstPage()).getConnectionProtocol() == ConnectionType.WIFI;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void aBasicControllerWithoutBluetoothPermissionAsksForTheSettingsAndShowsItsPin() throws Exception {
        logIn("basic@example.com", "user");
        // A BASIC controller with a Bluetooth pin at the backend; the stored device below carries
        // the same pin as its pairing key.
        CloudBackend.Device controller = server.backend.produce("BASIC0001", "BASIC", "AA:00:00:00:00:02", "c2VjcmV0Mg==");
        controller.users.add("basic@example.com");
        controller.bluetoothPin = "482913";
        RegisteredDevice device = new RegisteredDevice("BASIC0001", "AA:00:00:00:00:02", "Van", AccessLevel.BASIC,
                ConnectionType.BLUETOOTH, "c2VjcmV0Mg==", 0L);
        device.setPairingKey("482913");
        store(device);
        // the permission was asked for on an earlier start and denied
        app.getSharedPreferences("preference", 0).edit().putBoolean("android.permission.BLUETOOTH_SCAN", false).commit();
        LoadingActivity activity = launch();

        // With the scan permission recorded as denied, the launch asks through the
        // bluetooth_permission_ask_denied_basic dialog.
        Dialog ask = waitForDialog(R.id.yes_no_confirm_dialog_title, activity.getString(R.string.bluetooth_permission_ask_denied_basic));
        // A BASIC controller gets no Bluetooth toggle.
        assertFalse(shown(activity, R.id.btn_bluetooth));
        ask.findViewById(R.id.turn_off_dialog_button_yes).performClick();
        // Answering yes starts the system's application details settings.
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());

        activity.findViewById(R.id.btn_connection_details).performClick();
        // The details dialog shows the stored pairing key formatted into
        // default_mach_bluetooth_pin.
        waitForDialog(R.id.mach_pin, activity.getString(R.string.default_mach_bluetooth_pin, "482913"));
    }

    @Test
    public void logoutAsksThenRemovesTheAccountAndOpensLogin() throws Exception {
        logIn("leaving@example.com", "user");
        LoadingActivity activity = launch();
        waitUntil("the logout button", () -> shown(activity, R.id.btn_logout));

        activity.findViewById(R.id.btn_logout).performClick();
        // Logout first asks for confirmation; only the confirm button removes the account and
        // starts the login screen.
        Dialog confirm = waitForDialog(R.id.dialog_set_value_msg_text, activity.getString(R.string.fragment_settings_user_logout));
        confirm.findViewById(R.id.dialog_set_value_confirm_btn).performClick();

        waitForStart(CloudLoginActivity.class);
        assertNull(CloudAccountAuthenticator.getAccount(app));
    }

    @Test
    public void demoModeOpensTheMainScreenWithoutAnAccount() throws Exception {
        LoadingActivity activity = launch();
        activity.findViewById(R.id.btn_demo_mode).performClick();

        waitForStart(MainActivity.class);
        // Demo mode needs no account: the main screen starts with a DemoMachApi as the
        // controller's API client.
        assertTrue(app.getMotorhome().getApiClient() instanceof DemoMachApi);
    }

    @Test
    public void howToUseOffersTheFaq() throws Exception {
        LoadingActivity activity = launch();
        activity.findViewById(R.id.btn_how_to_use).performClick();
        // The help dialog is found by its FAQ entry, and clicking that entry opens
        // AppConstants.faqUrl with ACTION_VIEW.
        Dialog help = waitForDialog(R.id.dialog_faq, "FAQ");

        help.findViewById(R.id.dialog_faq).performClick();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(AppConstants.faqUrl, browser.getDataString());
    }
}
