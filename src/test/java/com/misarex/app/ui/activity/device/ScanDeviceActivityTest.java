package com.misarex.app.ui.activity.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.widget.TextView;

import app.account.Credentials;
import app.model.RegisteredDevice;

import com.google.zxing.BarcodeFormat;
import com.misarex.app.MachApp;
import com.misarex.app.database.DatabaseTestSupport;
import com.misarex.app.ui.activity.LoadingActivity;
import com.misarex.app.ui.activity.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import misarex.com.machremote.R;
import stubs.devices.PrintedCode;
import stubs.server.CloudBackend;
import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ScanDeviceActivityTest {
    private static final Credentials USER = new Credentials("camper@example.com", "secret", "user", "user-1");

    private MachApp app;
    private StandInServer server;
    private DatabaseTestSupport db;

    @Before
    public void setUp() throws Exception {
        app = (MachApp) RuntimeEnvironment.getApplication();
        server = new StandInServer(8480);
        db = new DatabaseTestSupport();
        server.backend.addAccount(USER.getUsername(), USER.getPassword(), "user");
        app.setCurrentUser(USER);
        // The permission is granted here, before scan() builds any activity.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PrintedCode.installBackCamera();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        db.close();
    }

    /** Opens the scanner, lets its camera start and holds the code in front of it. */
    private ScanDeviceActivity scan(PrintedCode code) throws Exception {
        ScanDeviceActivity activity = Robolectric.buildActivity(ScanDeviceActivity.class).setup().get();
        PrintedCode.surfaceCreated(activity.findViewById(R.id.camera_surface_view));
        code.showTo(activity);
        return activity;
    }

    private static Dialog waitForDialogContaining(String text) throws InterruptedException {
        // A one-element array lets the lambda hand back the dialog it saw, because a lambda cannot
        // assign a local variable.
        Dialog[] found = {null};
        Screens.waitUntil("a dialog containing " + text, () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Until a dialog has opened, getLatestDialog gives null, so the title lookup is
            // skipped and the poll keeps waiting.
            TextView title = dialog == null ? null : dialog.findViewById(R.id.dialog_title);
            found[0] = dialog;
            // The dialog must still be showing. contains rather than equals lets a caller match a
            // fragment, such as an email inside a longer message.
            return title != null && dialog.isShowing() && title.getText().toString().contains(text);
        });
        // This is the dialog seen on the final, successful poll.
        return found[0];
    }

    /** A controller another user owns, its label reading MX-00 and the number. */
    private CloudBackend.Device ownedController(String number) {
        // For "43" the id becomes MACH00000043 and the address ends in :43, which are the values
        // the label tests look up.
        CloudBackend.Device device = server.backend.produce("MACH000000" + number, "FULL", "C8:2B:96:1A:07:" + number, "c2VjcmV0c2VjcmV0c2VjcmV0");
        device.qr = "MX-00" + number;
        device.owner = "owner@example.com";
        // The owner is also listed as a user, so the scanning user is neither owner nor user and
        // has to ask for access.
        device.users.add(device.owner);
        return device;
    }

    @Test
    public void scanningAControllersQrRegistersItWhenAccessIsGranted() throws Exception {
        scan(new PrintedCode(BarcodeFormat.QR_CODE,
                "{\"machId\":\"mach00000042\",\"type\":\"FULL\",\"address\":\"c8:2b:96:1a:07:42\",\"device\":\"MACH\"}"));

        Dialog granted = waitForDialogContaining(app.getString(R.string.activity_registration_access_granted_isowner_msg));
        // This test produces no record for 42 itself, yet after the scan the server's record names
        // the scanning user as owner.
        assertEquals(USER.getUsername(), server.backend.device("MACH00000042").owner);
        // As the only registered controller, it is the first page.
        RegisteredDevice stored = db.call(() -> app.getDatabase().getFirstPage());
        assertEquals("MACH00000042", stored.getMachId());
        assertEquals("C8:2B:96:1A:07:42", stored.getAddress());

        granted.findViewById(R.id.dialog_ok).performClick();
        // Confirming the granted dialog moves on to LoadingActivity.
        Screens.waitForStart(LoadingActivity.class);
    }

    @Test
    public void scanningAnOwnedControllersLabelShowsItsOwnerWhileAccessIsPending() throws Exception {
        CloudBackend.Device device = ownedController("43");

        // The short label MX-0043 matches the qr field that ownedController set.
        scan(new PrintedCode(BarcodeFormat.QR_CODE, "MX-0043"));

        // The pending dialog is recognised by the owner's email inside its title.
        Dialog pending = waitForDialogContaining("owner@example.com");
        // The request is recorded as pending on the server, and nothing is stored locally.
        assertTrue(device.pending.contains(USER.getUsername()));
        assertNull(db.call(() -> app.getDatabase().getPage("MACH00000043")));

        pending.findViewById(R.id.dialog_ok).performClick();
        // Dismissing the pending dialog returns to DeviceRegistrationActivity.
        Screens.waitForStart(DeviceRegistrationActivity.class);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scanningAControllerWhoseOwnerRefusedShowsTheDeniedMessageWhole() throws Exception {
        // The user is made pending and then refused before the scan, so the scan meets a request
        // that has already been decided.
        ownedController("44").pending.add(USER.getUsername());
        server.backend.decideAccess("MACH00000044", USER.getUsername(), false);

        scan(new PrintedCode(BarcodeFormat.QR_CODE, "MX-0044"));

        TextView message = waitForDialogContaining(app.getString(R.string.activity_registration_access_denied_msg))
                .findViewById(R.id.dialog_title);
        // measured with real fonts, every line of the message fits its view
        Screens.waitUntil("the message laid out", message::isLaidOut);
        // A layout height no greater than the view's height means no line of the message is cut
        // off.
        assertTrue(message.getLayout().getHeight() <= message.getHeight());
        // A refused request stores no page.
        assertNull(db.call(() -> app.getDatabase().getPage("MACH00000044")));
    }

    @Test
    public void aQrCodeOfAnotherDeviceIsNotRegistered() throws Exception {
        // The device field reads TPMS rather than MACH, so the scan must be rejected as a wrong
        // code.
        ScanDeviceActivity activity = scan(new PrintedCode(BarcodeFormat.QR_CODE,
                "{\"machId\":\"TPMS0001\",\"type\":\"FULL\",\"address\":\"AC:23:3F:A0:11:01\",\"device\":\"TPMS\"}"));

        // The refusal shows in the activity's own text view, not in a dialog.
        Screens.waitUntil("the wrong-code message", () -> app.getString(R.string.wrong_qr_scanned)
                .equals(Screens.text(activity, R.id.scan_device_dialog_textview)));
        // The server has no record under the scanned id, so nothing was registered there.
        assertNull(server.backend.device("TPMS0001"));
    }
}
