package com.misarex.app.ui.activity.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.text.Layout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.account.Credentials;
import app.device3.Transport;
import app.model.RegisteredDevice;
import codec.RetryPolicy.AccessLevel;

import com.misarex.app.MachApp;
import com.misarex.app.database.DatabaseTestSupport;
import com.misarex.app.ui.activity.Screens;

import java.util.Arrays;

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
import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceRegistrationActivityTest {
    /**
     * The signed-in account: its username is added to the server's accounts and to each
     * controller's user list, and the remove test checks that it is taken off the trailer's list.
     */
    private static final Credentials USER = new Credentials("camper@example.com", "secret", "user", "user-1");
    /**
     * The same secret is given to the server records and to the local pages, so both sides
     * describe each controller alike.
     */
    private static final String SECRET = "MTOnGNG1Uzq4FQBfObA3Jr==";

    private MachApp app;
    private StandInServer server;
    private DatabaseTestSupport db;
    private DeviceRegistrationActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        app = (MachApp) RuntimeEnvironment.getApplication();
        server = new StandInServer(8480);
        db = new DatabaseTestSupport();
        server.backend.addAccount(USER.getUsername(), USER.getPassword(), "user");
        // The current user is set before the activity is built at the end of setUp, so the screen
        // opens as this user.
        app.setCurrentUser(USER);
        // two controllers the user registered earlier; the first one added is the primary
        for (String[] mach : new String[][]{{"MACH00000001", "Camper"}, {"MACH00000002", "Trailer"}}) {
            // The address ends in the id's last character: MACH00000001 gets C8:2B:96:1A:07:01 and
            // MACH00000002 gets ...:02. device() builds the address the same way, which keeps
            // server and database records in step.
            server.backend.produce(mach[0], "FULL", "C8:2B:96:1A:07:0" + mach[0].charAt(11), SECRET).users.add(USER.getUsername());
        }
        // Both pages go in through a single addPages call in Camper, Trailer order, and
        // getFirstPage later reads that order back.
        db.run(() -> app.getDatabase().addPages(Arrays.asList(
                device("MACH00000001", "Camper"), device("MACH00000002", "Trailer"))));

        activity = Robolectric.buildActivity(DeviceRegistrationActivity.class).setup().get();
        list = activity.findViewById(R.id.registered_devices_listview);
        // The list fills asynchronously, so no test starts until both rows are attached.
        Screens.waitUntil("the registered controllers", () -> list.getChildCount() == 2);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        db.close();
    }

    /**
     * Builds the local page for one controller: the given id and name, the address taken from the
     * id's last character as in setUp, full access, Bluetooth and the shared secret.
     */
    private static RegisteredDevice device(String machId, String name) {
        return new RegisteredDevice(machId, "C8:2B:96:1A:07:0" + machId.charAt(11), name, AccessLevel.FULL,
                Transport.ConnectionType.BLUETOOTH, SECRET);
    }

    /** The list row that shows the given name, or null. */
    private View row(String name) {
        // Only rows attached to the ListView are searched, which covers every entry here because
        // the list holds at most two controllers.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // contentEquals compares the name with the TextView's CharSequence without first
            // turning it into a String.
            if (name.contentEquals(((TextView) row.findViewById(R.id.select_devices_row_name)).getText())) {
                return row;
            }
        }
        // Callers use this null to tell that no row shows the name yet.
        return null;
    }

    @Test
    public void setPrimaryMakesTheSelectedControllerThePrimaryOne() throws Exception {
        // Selecting the Trailer row first makes the set-primary button act on that controller.
        row("Trailer").performClick();
        activity.findViewById(R.id.button_set_device_as_primary).performClick();

        // Polls until getFirstPage returns the trailer, that is, until the stored order puts it
        // first.
        Screens.waitUntil("the trailer as primary", () -> {
            try {
                return "MACH00000002".equals(db.call(() -> app.getDatabase().getFirstPage()).getMachId());
            } catch (Exception e) {
                // A failed database read ends the wait with an unchecked exception instead of
                // counting as false.
                throw new IllegalStateException(e);
            }
        });
        // Once the selected controller is primary, its set-primary button is expected to be
        // disabled.
        assertFalse(activity.findViewById(R.id.button_set_device_as_primary).isEnabled());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void renameGivesThePrimaryControllerTheNewName() throws Exception {
        // the primary controller's row is selected when the list opens
        activity.findViewById(R.id.button_rename_registered_devices).performClick();
        // getLatestDialog gives the dialog that the rename click just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.device_name_input);
        // The name is exactly 20 characters long: 5 + 1 + 5 + 1 + 2 + 1 + 5.
        input.setText("Beach house in Kerry");
        // measured with real fonts, a name of the 20 characters allowed shows whole below its title
        Screens.waitUntil("the dialog laid out", input::isLaidOut);
        TextView title = dialog.findViewById(R.id.name_device_tv);
        assertEquals(app.getString(R.string.name_device_title), title.getText().toString());
        // The title's bottom edge sitting at or above the input's top edge means the two do not
        // overlap.
        assertTrue(title.getBottom() <= input.getTop());
        // getDesiredWidth measures the text on one line with the input's own paint. That width
        // must fit in the view's width less its compound paddings, so the whole name is visible.
        assertTrue(Layout.getDesiredWidth(input.getText(), input.getPaint())
                <= input.getWidth() - input.getCompoundPaddingLeft() - input.getCompoundPaddingRight());
        dialog.findViewById(R.id.name_device_dialog_finish).performClick();

        // Both checks are needed: the row count shows no extra row appeared, and row() finds the
        // renamed entry.
        Screens.waitUntil("the new name in the list", () -> list.getChildCount() == 2 && row("Beach house in Kerry") != null);
        Screens.waitUntil("the new name stored", () -> {
            try {
                // The attribute stored under the primary's id must hold the new name, and the page
                // read below must agree with it.
                return "Beach house in Kerry".equals(db.call(() -> app.getDatabase().getAttribute("MACH00000001")));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertEquals("Beach house in Kerry", db.call(() -> app.getDatabase().getPage("MACH00000001")).getName());
    }

    @Test
    public void removeDropsTheControllerHereAndItsAccessInTheCloud() throws Exception {
        // The trailer is selected so that remove acts on the controller that is not primary.
        row("Trailer").performClick();
        activity.findViewById(R.id.button_remove_registered_devices).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.remove_registered_devices_dialog_yes).performClick();

        // The cloud side is checked first: the server must drop the user from the trailer's user
        // list.
        Screens.waitUntil("the cloud to release the trailer",
                () -> !server.backend.device("MACH00000002").users.contains(USER.getUsername()));
        // The list shrinks to one row, and that row is the Camper.
        Screens.waitUntil("only the camper left", () -> list.getChildCount() == 1 && row("Camper") != null);
        // getPage returns null for the removed controller.
        assertNull(db.call(() -> app.getDatabase().getPage("MACH00000002")));
        // Removing a controller that is not primary leaves the primary unchanged.
        assertEquals("MACH00000001", db.call(() -> app.getDatabase().getFirstPage()).getMachId());
    }
}
