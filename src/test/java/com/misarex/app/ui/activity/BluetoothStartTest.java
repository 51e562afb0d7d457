package com.misarex.app.ui.activity;

import static com.misarex.app.ui.activity.Screens.allowBluetooth;
import static com.misarex.app.ui.activity.Screens.waitWithClock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import app.account.CloudAccountAuthenticator;
import app.account.Credentials;
import app.device3.Transport.ConnectionType;
import app.model.RegisteredDevice;
import app.utils.AndroidUtils;
import codec.RetryPolicy.AccessLevel;

import com.misarex.app.MachApp;
import com.misarex.app.database.DatabaseTestSupport;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import misarex.com.machremote.R;
import stubs.devices.FullController;
import stubs.server.StandInServer;

/** LoadingActivity starting a FULL controller stored with the Bluetooth link, on a phone that never paired with it. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothStartTest {
    private static final String MACH_ID = "MACH00000042";
    private static final String ADDRESS = "C8:2B:96:1A:07:42";
    private static final String SHARED_SECRET = "MTOnGNG1Uzq4FQBfObA3Jr==";

    private StandInServer server;
    private DatabaseTestSupport db;
    private MachApp app;
    private FullController controller;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(8480);
        db = new DatabaseTestSupport();
        app = (MachApp) RuntimeEnvironment.getApplication();
        // The battery broadcast carries no extras; the sticky intent only has to exist for the
        // screens that read it.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        allowBluetooth(app);

        String userId = server.backend.addAccount("van@example.com", "password1", "user").userId;
        CloudAccountAuthenticator.storeAccount2(app, new Credentials("van@example.com", "password1", "user", userId));
        // The produced controller lists the account's email among its users, which ties it to the
        // stored credentials.
        server.backend.produce(MACH_ID, "FULL", ADDRESS, SHARED_SECRET).users.add("van@example.com");
        db.run(() -> app.getDatabase().addPages(Collections.singletonList(new RegisteredDevice(MACH_ID, ADDRESS, "Van",
                AccessLevel.FULL, ConnectionType.BLUETOOTH, SHARED_SECRET, 0L))));
        // Only the controller object is created here; each test decides whether it advertises,
        // goes online, or both.
        controller = new FullController(MACH_ID, "1234567890123456".getBytes("US-ASCII"));
    }

    @After
    public void tearDown() throws Exception {
        app.invalidateMotorhome2();
        server.stop();
        db.close();
    }

    private boolean started(Class<?> activity) {
        // Started intents are consumed in order until one for the wanted class appears, and the
        // others are discarded, so a later call only sees newer starts.
        Intent next = shadowOf(app).getNextStartedActivity();
        while (next != null && !activity.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(app).getNextStartedActivity();
        }
        return next != null;
    }

    @Test
    public void anUnpairedPhonePairsAndReachesTheMainScreen() throws Exception {
        controller.advertise(ADDRESS);
        Robolectric.buildActivity(LoadingActivity.class).setup();

        waitWithClock("the main screen", () -> started(MainActivity.class));
        // The adapter now reports the controller as bonded, which shows the start paired with it.
        assertTrue(AndroidUtils.isDeviceBonded(BluetoothAdapter.getDefaultAdapter(), ADDRESS));
        assertEquals(ConnectionType.BLUETOOTH, app.getMotorhome().getApiClient().getConnectionType());
    }

    @Test
    public void tappingLteWhileBluetoothConnectsConnectsOverLte() throws Exception {
        // Going online through the server's relay gives the controller an LTE path alongside its
        // Bluetooth advertisement.
        controller.goOnline(server.relay);
        controller.advertise(ADDRESS);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Marking the address as bonded skips pairing, so the app goes straight to a Bluetooth
        // connection attempt.
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(ADDRESS)));
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // A non-null motorhome shows the Bluetooth attempt has begun, so the LTE tap lands while
        // it is still connecting.
        waitWithClock("the Bluetooth attempt", () -> app.getMotorhome() != null);

        loading.findViewById(R.id.btn_lte).performClick();

        waitWithClock("the main screen", () -> started(MainActivity.class));
        assertEquals(ConnectionType.LTE, app.getMotorhome().getApiClient().getConnectionType());
    }
}
