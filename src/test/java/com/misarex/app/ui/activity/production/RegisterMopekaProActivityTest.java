package com.misarex.app.ui.activity.production;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.TextView;

import app.account.Credentials;

import com.google.zxing.BarcodeFormat;
import com.misarex.app.MachApp;
import com.misarex.app.ui.activity.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import misarex.com.machremote.R;
import stubs.devices.PrintedCode;
import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterMopekaProActivityTest {
    private static final Credentials ADMIN = new Credentials("factory@example.com", "secret", "admin", "admin-1");

    private MachApp app;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        app = (MachApp) RuntimeEnvironment.getApplication();
        server = new StandInServer(8480);
        server.backend.addAccount(ADMIN.getUsername(), ADMIN.getPassword(), "admin");
        app.setCurrentUser(ADMIN);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PrintedCode.installBackCamera();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aSerialNumberWithoutItsTwoPartsIsRefusedBeforeAnythingIsSent() throws Exception {
        RegisterMopekaProActivity scanner = Robolectric.buildActivity(RegisterMopekaProActivity.class).setup().get();
        PrintedCode.surfaceCreated(scanner.findViewById(R.id.camera_surface_view));
        TextView batch = scanner.findViewById(R.id.batch_id_text);
        TextView serial = scanner.findViewById(R.id.serial_number_text);

        // Each code is held only until its field gets any text, so the test does not depend on how
        // the field formats the value.
        new PrintedCode(BarcodeFormat.CODE_128, "MB-2024-11").keepInViewOf(scanner, () -> batch.length() > 0);
        // This serial is refused once confirmed, as the toast checked below shows.
        new PrintedCode(BarcodeFormat.QR_CODE, "MPK1234567").keepInViewOf(scanner, () -> serial.length() > 0);
        Screens.waitUntil("the confirm dialog", () -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.turn_off_dialog_button_yes).performClick();

        // On refusal, both fields are emptied.
        Screens.waitUntil("the fields cleared", () -> batch.length() == 0 && serial.length() == 0);
        assertEquals(app.getString(R.string.wrong_mopeka_serial_number), ShadowToast.getTextOfLatestToast());
        // Nothing reached the server's production list.
        assertTrue(server.backend.productionSensors().isEmpty());
    }
}
