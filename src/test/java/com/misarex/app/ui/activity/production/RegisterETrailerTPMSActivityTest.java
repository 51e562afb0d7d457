package com.misarex.app.ui.activity.production;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.TextView;

import app.account.Credentials;

import com.google.zxing.BarcodeFormat;
import com.misarex.app.MachApp;
import com.misarex.app.ui.activity.Screens;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import misarex.com.machremote.R;
import stubs.devices.PrintedCode;
import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterETrailerTPMSActivityTest {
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
    public void scanningTheSensorPairsLabelsRegistersItInTheProductionDatabase() throws Exception {
        ProductionActivity production = Robolectric.buildActivity(ProductionActivity.class).setup().get();
        production.findViewById(R.id.add_etrailer_tpms).performClick();
        // waitForStart returns the intent that ProductionActivity started, and building the
        // scanner from it carries over any extras that intent holds.
        Intent next = Screens.waitForStart(RegisterETrailerTPMSActivity.class);
        RegisterETrailerTPMSActivity scanner = Robolectric.buildActivity(RegisterETrailerTPMSActivity.class, next).setup().get();
        // The camera surface is created before any label is shown.
        PrintedCode.surfaceCreated(scanner.findViewById(R.id.camera_surface_view));

        // the labels in the order the fields fill: batch, serial number, left and right MAC, left and right QR
        Object[][] labels = {
                {BarcodeFormat.CODE_128, "B2024-07", R.id.batch_id_text},
                {BarcodeFormat.CODE_128, "ET-000731", R.id.serial_number_text},
                {BarcodeFormat.CODE_128, "AC:23:3F:A0:11:01", R.id.left_mac_text},
                {BarcodeFormat.CODE_128, "AC:23:3F:A0:11:02", R.id.right_mac_text},
                {BarcodeFormat.QR_CODE, "ETPMS-L-000731", R.id.left_qr_text},
                {BarcodeFormat.QR_CODE, "ETPMS-R-000731", R.id.right_qr_text}};
        // Each label stays in view only until its field shows exactly that text, so a label is
        // never shown while an earlier field is still waiting. The rows must stay in the same
        // order in which the screen fills its fields.
        for (Object[] label : labels) {
            // label[2] is the id of the field meant to receive label[1], and label[0] is the
            // barcode format it is printed in.
            TextView field = scanner.findViewById((Integer) label[2]);
            new PrintedCode((BarcodeFormat) label[0], (String) label[1])
                    .keepInViewOf(scanner, () -> label[1].equals(field.getText().toString()));
        }
        // After the sixth field fills, the screen asks for confirmation in a dialog.
        Screens.waitUntil("the confirm dialog", () -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.turn_off_dialog_button_yes).performClick();

        // The return to ProductionActivity is awaited before the server list is read.
        Screens.waitForStart(ProductionActivity.class);
        List<JSONObject> sensors = server.backend.productionSensors();
        // There must be exactly one record, holding all six scanned values under their JSON keys
        // and E-Trailer as the manufacturer.
        assertEquals(1, sensors.size());
        JSONObject pair = sensors.get(0);
        assertEquals("E-Trailer", pair.getString("manufacturer"));
        assertEquals("ET-000731", pair.getString("serialNumber"));
        assertEquals("B2024-07", pair.getString("batchId"));
        assertEquals("AC:23:3F:A0:11:01", pair.getString("leftMac"));
        assertEquals("AC:23:3F:A0:11:02", pair.getString("rightMac"));
        assertEquals("ETPMS-L-000731", pair.getString("leftQR"));
        assertEquals("ETPMS-R-000731", pair.getString("rightQR"));
    }
}
