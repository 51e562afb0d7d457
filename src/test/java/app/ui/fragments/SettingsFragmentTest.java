/*
 * Drives the settings screens of a FullController reached over BLE, LTE or WiFi by a producer
 * account, then checks each effect where it lands. Results are checked on the controller through
 * the app's own API with ask, in the app's state, on StandInServer's stored device config, or by a
 * restart through LoadingActivity, after which SettingsScreens.connect reads the controller again.
 * setUp creates the server, app and controller but connects nothing. Each test picks the link
 * through an open helper, and tearDown undoes WiFi, the theme, the motorhome and the server in
 * that order.
 */
package app.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import app.account.Credentials;
import app.callback2.Callback;
import app.config.ReleaseChannel;

import com.misarex.app.MachApp;
import com.misarex.app.ui.activity.LoadingActivity;
import com.misarex.app.ui.activity.MainActivity;
import com.misarex.app.ui.activity.Screens;
import com.misarex.app.ui.uiviews.UiMessages;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import misarex.com.machremote.R;
import stubs.devices.FullController;
import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    /**
     * The producer role is given both here and to the server account, because producer accounts
     * see the configurator, diagnostics and tester rows the tests use.
     */
    private static final Credentials PRODUCER = new Credentials("factory@example.com", "secret", "producer", "producer-1");

    private StandInServer server;
    private MachApp app;
    private FullController controller;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(8480);
        app = SettingsScreens.app();
        // Built for the same MACH_ID the SettingsScreens helpers use, and not connected until an
        // open helper runs.
        controller = new FullController(SettingsScreens.MACH_ID, "1234567890123456".getBytes("US-ASCII"));
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, also those that never joined WiFi.
        controller.leaveWifi();
        // the chosen theme is kept in a static cache that outlives the test
        UiMessages.setTheme("theme_adria_dark", app);
        app.invalidateMotorhome2();
        server.stop();
    }

    /** The main screen over BLE, for a producer (who sees the configurator, diagnostics and tester rows). */
    private MainActivity openFull() throws Exception {
        // The account is added here and not in setUp, because the LTE and WiFi tests add it
        // themselves before their own open call.
        server.backend.addAccount(PRODUCER.getUsername(), PRODUCER.getPassword(), "producer");
        return SettingsScreens.openFullOverBle(app, server, controller, PRODUCER);
    }

    /** What the controller answers, asked through the app's own API. */
    private JSONObject ask(Consumer<Callback<JSONObject>> request) throws Exception {
        // Turns the callback into a future: success completes it with the result and an error
        // completes it exceptionally, so get rethrows the error. get only runs once waitUntil sees
        // the future done, so it does not block.
        CompletableFuture<JSONObject> answer = new CompletableFuture<>();
        request.accept(new Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                answer.complete(result);
            }

            @Override
            public void onError(Throwable error) {
                answer.completeExceptionally(error);
            }
        });
        SettingsScreens.waitUntil("the controller's answer", answer::isDone);
        return answer.get();
    }

    private static void clickYes() {
        // Presses yes on the newest dialog, which the callers expect to be the confirmation their
        // row just opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.turn_off_dialog_button_yes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void auxRenameIsKeptByTheController() throws Exception {
        MainActivity main = openFull();
        View rename = SettingsScreens.open(main, SettingsScreens.openSettings(main), main.getString(R.string.aux_rename_title), "FragmentRename");

        ((TextView) rename.findViewById(R.id.rename_input_field)).setText("Awning light");
        rename.findViewById(R.id.rename_confirm).performClick();

        // The success toast comes first, and only then is the name read back from the controller's
        // auxName setting.
        SettingsScreens.waitUntil("the rename", () -> main.getString(R.string.successfully_renamed).equals(SettingsScreens.toastText()));
        assertEquals("Awning light", ask(cb -> app.getMotorhome().getApiClient().getSettings("auxName", cb)).getString("value"));
    }

    @Test
    public void theLevellingCalibrationIsStoredOnTheController() throws Exception {
        MainActivity main = openFull();
        // Switches straight to the levelling screen by tag, without going through the vehicle tab.
        main.switchFragment2("LevellingFragment");
        shadowOf(Looper.getMainLooper()).idle();

        main.findViewById(R.id.notification_levelling_calibrate_accelerometer_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirms the calibration dialog the button opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_set_value_confirm_btn).performClick();

        SettingsScreens.waitUntil("the stored calibration", () -> main.getString(R.string.storing_acc_calibration_succeeded_message).equals(SettingsScreens.toastText()));
        // The stored value is compared as text with the calibration the controller is expected to
        // hold.
        assertEquals("0.1,-0.2,0.98", ask(cb -> app.getMotorhome().getApiClient().getSettings("accelerometerCalibration", cb)).getString("value"));
    }

    @Test
    public void rebootAndSleepAreAnsweredByTheController() throws Exception {
        MainActivity main = openFull();
        View settings = SettingsScreens.openSettings(main);
        // The boot time before the reboot, which the wait below compares against.
        long booted = ask(cb -> app.getMotorhome().fetchNotification(30000L, cb)).getLong("bootTime");
        // A short pause so the boot time after the reboot can be strictly greater, which the >
        // check below needs.
        Thread.sleep(5);

        SettingsScreens.row(settings, main.getString(R.string.reboot_mach_title)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        clickYes();
        SettingsScreens.waitUntil("the reboot", () -> {
            try {
                // ask throws checked exceptions, which the lambda cannot pass on, so they are
                // rethrown as AssertionError and end the wait.
                return ask(cb -> app.getMotorhome().fetchNotification(30000L, cb)).getLong("bootTime") > booted;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        SettingsScreens.row(settings, main.getString(R.string.fragment_settings_sleep_mode_title)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_set_value_confirm_btn).performClick();
        // Asleep is seen through the app's SYSTEM_POWER_REGIME state, read from the same settings
        // screen after the reboot.
        SettingsScreens.waitUntil("the controller asleep", () -> "SLEEP".equals(app.getMotorhome().getState2().get("SYSTEM_POWER_REGIME").asString()));
    }

    @Test
    public void sleepOverLteReachesTheControllerThroughTheRelayAndKeepsTheLink() throws Exception {
        server.backend.addAccount(PRODUCER.getUsername(), PRODUCER.getPassword(), "producer");
        MainActivity main = SettingsScreens.openFullOverLte(app, server, controller, PRODUCER);

        SettingsScreens.row(SettingsScreens.openSettings(main), main.getString(R.string.fragment_settings_sleep_mode_title)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_set_value_confirm_btn).performClick();

        SettingsScreens.waitUntil("the controller asleep", () -> "SLEEP".equals(app.getMotorhome().getState2().get("SYSTEM_POWER_REGIME").asString()));
        // a controller that has just gone to sleep stays reachable through the relay
        Thread.sleep(500);
        assertTrue(app.getMotorhome().getApiClient().isConnected());
    }

    @Test
    public void joiningTheAlphaTestsChangesTheControllersReleaseTypeAndReloads() throws Exception {
        MainActivity main = openFull();

        SettingsScreens.row(SettingsScreens.openSettings(main), main.getString(R.string.become_tester)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        clickYes();

        // Joining the tests restarts through LoadingActivity, and connect then reads the release
        // type the controller now reports.
        SettingsScreens.waitForStart(LoadingActivity.class);
        assertEquals(ReleaseChannel.ALPHA, SettingsScreens.connect(app).getReleaseType());
    }

    @Test
    public void wifiSettingsAreStoredOnTheControllerOverWifi() throws Exception {
        server.backend.addAccount(PRODUCER.getUsername(), PRODUCER.getPassword(), "producer");
        MainActivity main = SettingsScreens.openFullOverWifi(app, server, controller, PRODUCER);
        // Opens the WSettings fragment from its row and returns its view.
        View wifi = SettingsScreens.open(main, SettingsScreens.openSettings(main), main.getString(R.string.wifi_settings), "WSettings");

        ((TextView) wifi.findViewById(R.id.et_wifi_settings_ssid)).setText("Van Net");
        ((TextView) wifi.findViewById(R.id.et_wifi_settings_pw1)).setText("secret-pass");
        ((TextView) wifi.findViewById(R.id.et_wifi_settings_pw2)).setText("secret-pass");
        wifi.findViewById(R.id.wifi_settings_confirm).performClick();

        // The write reaches the controller asynchronously, so the SSID is polled and the password
        // is read only after the SSID has arrived.
        SettingsScreens.waitUntil("the new SSID on the controller", () -> {
            try {
                return "Van Net".equals(ask(cb -> app.getMotorhome().getApiClient().getSettings("wifiSsid", cb)).getString("value"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals("secret-pass", ask(cb -> app.getMotorhome().getApiClient().getSettings("wifiPassword", cb)).getString("value"));
    }

    /** The main screen over WiFi, with update 1.17.0 published for the controller at 1.16.16. */
    private MainActivity openFullWithAnUpdate() throws Exception {
        // Publishes version 1.17.0 on the PRODUCTION channel with one file, app.bin, given as
        // base64 content.
        server.updates.publishFull("PRODUCTION", "1.17.0", Collections.singletonMap("app.bin", "QVBQLTEuMTcuMA=="));
        server.backend.addAccount(PRODUCER.getUsername(), PRODUCER.getPassword(), "producer");
        MainActivity main = SettingsScreens.openFullOverWifi(app, server, controller, PRODUCER);
        // the version LoadingActivity stored for the controller
        Thread store = new Thread(() -> app.getDatabase().upsertAlias(SettingsScreens.MACH_ID, "1.16.16", ReleaseChannel.PRODUCTION, null));
        store.start();
        store.join();
        return main;
    }

    /**
     * Opens the update fragment through its settings row, giving a fresh view on every call.
     */
    private View openUpdate(MainActivity main) {
        return SettingsScreens.open(main, SettingsScreens.openSettings(main), main.getString(R.string.card_mach_update_title), "MachFullUpdateFragment");
    }

    @Test
    public void aDownloadedUpdateIsOfferedForInstallWhenItsScreenOpensAgain() throws Exception {
        MainActivity main = openFullWithAnUpdate();
        View update = openUpdate(main);
        SettingsScreens.waitUntil("the update offered", () -> update.findViewById(R.id.download_layout).isShown());
        update.findViewById(R.id.download_button).performClick();
        // The success dialog is closed, so the screen is opened again with the download already
        // done.
        Screens.waitForDialog(R.id.dialog_title, main.getString(R.string.download_update_successful)).dismiss();

        View again = openUpdate(main);

        SettingsScreens.waitUntil("the install offered", () -> again.findViewById(R.id.install_layout).isShown());
        // Once the download exists, only the install part is offered.
        assertFalse(again.findViewById(R.id.download_layout).isShown());
    }

    @Test
    public void anUpdateFromSettingsOverWifiEndsWithTheControllerAtTheNewVersion() throws Exception {
        MainActivity main = openFullWithAnUpdate();
        View update = openUpdate(main);

        SettingsScreens.waitUntil("the update offered", () -> update.findViewById(R.id.download_layout).isShown());
        // nothing to install before the download
        assertFalse(update.findViewById(R.id.install_layout).isShown());
        update.findViewById(R.id.download_button).performClick();
        Screens.waitForDialog(R.id.dialog_title, main.getString(R.string.download_update_successful));
        // Install is pressed on the same view, after the download dialog reported success.
        update.findViewById(R.id.install_button).performClick();

        // closing the dialog starts the app again from Loading, which reads the controller anew
        Screens.waitForDialog(R.id.dialog_title, main.getString(R.string.transfer_completed_explanation)).findViewById(R.id.dialog_ok).performClick();
        SettingsScreens.waitForStart(LoadingActivity.class);
        // The controller read after the restart must report the published version.
        assertEquals("1.17.0", SettingsScreens.connect(app).getVersion());
    }

    @Test
    public void theConfiguratorsScanAndFinishAreStoredOnTheController() throws Exception {
        MainActivity main = openFull();
        View configurator = SettingsScreens.open(main, SettingsScreens.openSettings(main), main.getString(R.string.mach_configurator), "VehicleConfigurationFragment");

        configurator.findViewById(R.id.devices_scan_button).performClick();
        // Finish only appears once the scan is done, so its visibility is the sign that the scan
        // ended.
        SettingsScreens.waitUntil("the scan", () -> configurator.findViewById(R.id.finish_device_configuration).isShown());
        configurator.findViewById(R.id.finish_device_configuration).performClick();

        SettingsScreens.waitForStart(LoadingActivity.class);
        // The model is read from the vehicle config the server keeps for the device, so the finish
        // step must have stored it there.
        assertEquals("Camper 690", server.backend.device(SettingsScreens.MACH_ID).machConfig.getJSONObject("system").getJSONObject("vehicle").getString("model"));
        assertTrue(SettingsScreens.connect(app).getDevices().contains("CALRILIX_HEATER"));
    }

    @Test
    public void diagnosticsShowTheNewlyFoundHeaterAndStoreTheConfirmedList() throws Exception {
        MainActivity main = openFull();
        View diagnostics = SettingsScreens.open(main, SettingsScreens.openSettings(main), main.getString(R.string.diagnostics), "VehicleDiagnosticConfigurationFragment");
        // Gives the diagnostics screen time before its button is pressed.
        Thread.sleep(1500);

        diagnostics.findViewById(R.id.devices_diagnostic_button).performClick();
        // The expected title is the full result text, with one line per finding and then a prompt
        // naming the finish button, so any difference in findings fails the wait.
        Dialog result = Screens.waitForDialog(R.id.yes_no_confirm_dialog_title, main.getString(R.string.diagnostics_result) + "\n"
                + main.getString(R.string.updated_vehicle_config) + "\n" + main.getString(R.string.new_heater_detected) + "\n\n"
                + main.getString(R.string.press_named_button_to_confirm, main.getString(R.string.finish)));
        result.findViewById(R.id.turn_off_dialog_button_yes).performClick();

        SettingsScreens.waitForStart(LoadingActivity.class);
        assertTrue(SettingsScreens.connect(app).getDevices().contains("CALRILIX_HEATER"));
    }

    @Test
    public void themeChangeRestartsThroughTheLoadingScreenWithTheNewTheme() throws Exception {
        // Demo credentials with no id: the theme test needs no controller or account.
        MainActivity main = SettingsScreens.openDemo(app, new Credentials("demo", "demo", "user", null));
        Spinner themes = SettingsScreens.row(SettingsScreens.openSettings(main), main.getString(R.string.theme))
                .findViewById(R.id.spinner);
        // The dark theme is where the test starts, and tearDown sets the same theme back.
        assertEquals("theme_adria_dark", UiMessages.getThemeName(main));

        // the user touches the spinner and picks the light theme
        themes.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Position 1 is the light theme; the touch before it makes the change count as the user's.
        themes.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();

        // waitForStart gives back the restart intent, and the loading screen is built from it to
        // read the theme it starts with.
        Intent restart = SettingsScreens.waitForStart(LoadingActivity.class);
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, restart).setup().get();
        // The restarted loading screen must use the light style resource.
        assertEquals(Integer.valueOf(R.style.AMLightTheme), shadowOf(loading).callGetThemeResId());
    }
}
