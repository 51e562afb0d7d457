/*
 * Each test starts on the LTE details screen of a FullController that LTE_SIM_VALUE reports as
 * waiting for its PIN, reached through StandInServer over LTE. setUp must make the SIM state
 * visible in the app before the settings screen is opened, so the screen opens already asking for
 * the PIN. Tests type a PIN through enterPin and then read the controller's LTE_SIM_PIN_VALUE
 * through value, or change the SIM state on the controller and watch the PIN fields.
 */
package app.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.account.Credentials;
import app.device3.PropertyValue;

import com.misarex.app.MachApp;
import com.misarex.app.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import misarex.com.machremote.R;
import stubs.devices.FullController;
import stubs.server.StandInServer;

/**
 * The LTE details screen of a FULL controller with an LTE modem, reached over the LTE relay: the
 * FULL controller is the kind that has the modem and stores the SIM PIN the phone writes.
 */
@RunWith(RobolectricTestRunner.class)
public class LteDetailsFragmentTest {
    /**
     * The same username and password are also added as an account on the server in setUp, so the
     * login in openFullOverLte succeeds.
     */
    private static final Credentials USER = new Credentials("camper@example.com", "secret", "user", "user-1");

    private StandInServer server;
    private MachApp app;
    private MainActivity main;
    private FullController controller;
    private View lte;

    @Before
    public void setUp() throws Exception {
        // Port 8480 is the same one the other screen tests use, so tearDown must stop the server
        // before the next test binds it.
        server = new StandInServer(8480);
        server.backend.addAccount(USER.getUsername(), USER.getPassword(), "user");
        app = SettingsScreens.app();
        controller = new FullController(SettingsScreens.MACH_ID, "1234567890123456".getBytes("US-ASCII"));
        main = SettingsScreens.openFullOverLte(app, server, controller, USER);
        // the SIM asks for its PIN
        controller.changeValue("LTE_SIM_VALUE", "SIM_PIN");
        // Waits until the app's own state reflects the controller's change, because the screen
        // reads that state when it opens.
        SettingsScreens.waitUntil("the SIM state", () -> "SIM_PIN".equals(value("LTE_SIM_VALUE")));

        View settings = SettingsScreens.openSettings(main);
        View lteRow = SettingsScreens.row(settings, main.getString(R.string.lte));
        lteRow.findViewById(R.id.chart_toggle_btn).performClick();
        // Runs the fragment change the click queued, so the tag lookup on the next line finds
        // LteDetailsFragment.
        shadowOf(Looper.getMainLooper()).idle();
        lte = main.getSupportFragmentManager().findFragmentByTag("LteDetailsFragment").getView();
    }

    @After
    public void tearDown() {
        // Drops the app's motorhome before the server it talks to is stopped.
        app.invalidateMotorhome2();
        server.stop();
    }

    /**
     * Returns null when the app's state has no entry for the id, which is how a PIN that was never
     * sent shows up.
     */
    private String value(String id) {
        PropertyValue value = app.getMotorhome().getState2().get(id);
        return value == null ? null : value.asString();
    }

    /**
     * Types the PIN into the screen, confirms so a dialog repeats it, checks that echo, and
     * presses the dialog's send button. The dialog is returned so a test can see whether it
     * closed.
     */
    private Dialog enterPin(String pin) {
        ((TextView) lte.findViewById(R.id.lte_details_insert_code_pin)).setText(pin);
        lte.findViewById(R.id.lte_details_insert_code_confirm_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(pin, ((TextView) dialog.findViewById(R.id.pin_input_dialog_text_view)).getText().toString());
        dialog.findViewById(R.id.lte_sim_pin_input_dialog_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void simPinDialogSendsThePinToTheController() throws Exception {
        // The PIN entry must be shown because setUp left the SIM waiting for its PIN.
        assertEquals(View.VISIBLE, lte.findViewById(R.id.lte_details_insert_code_pin_layout).getVisibility());

        Dialog dialog = enterPin("4321");

        assertFalse(dialog.isShowing());
        SettingsScreens.waitUntil("the PIN on the controller", () -> "4321".equals(value("LTE_SIM_PIN_VALUE")));
    }

    @Test
    public void thePinEntryShowsAgainWhenAReadySimAsksForItsPinAgain() throws Exception {
        View pinEntry = lte.findViewById(R.id.lte_pin_puk_fields_container);
        controller.changeValue("LTE_SIM_VALUE", "SIM_READY");
        // A ready SIM hides the fields first, so the later VISIBLE really shows them coming back.
        SettingsScreens.waitUntil("the ready SIM", () -> pinEntry.getVisibility() == View.GONE);

        controller.changeValue("LTE_SIM_VALUE", "SIM_PIN");

        SettingsScreens.waitUntil("the PIN entry", () -> pinEntry.getVisibility() == View.VISIBLE);
    }

    @Test
    public void pinOfWrongLengthIsExplainedAndNotSent() throws Exception {
        // Three digits is a wrong length: the dialog stays open, the toast explains the rule, and
        // the controller never gets a PIN.
        Dialog dialog = enterPin("123");

        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.ltePinPukDigitsExplanation), SettingsScreens.toastText());
        assertNull(value("LTE_SIM_PIN_VALUE"));
    }
}
