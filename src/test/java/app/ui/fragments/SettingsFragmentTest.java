package app.ui.fragments;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.account.Credentials;
import app.device3.Transport;
import app.model.RegisteredDevice;
import codec.RetryPolicy.AccessLevel;

import com.misarex.app.MachApp;
import com.misarex.app.ui.activity.MainActivity;

import misarex.com.machremote.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    private static final RegisteredDevice DEMO_DEVICE = new RegisteredDevice("DEMOMACHID00", "DEMO", "DEMO DEVICE",
            AccessLevel.DEMO, Transport.ConnectionType.BLUETOOTH, "MTIzNDU2Nzg5MDEyMzQ1Ng==");

    private StandInServer server;
    private MachApp app;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(8480);
        app = (MachApp) RuntimeEnvironment.getApplication();
        app.setCurrentUser(new Credentials("demo", "demo", "user", null));
        // a phone always has the sticky battery broadcast MainActivity reads
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        app.switchHardwareType2(AccessLevel.DEMO);
        app.connect2(null, config -> { }, DEMO_DEVICE);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        app.invalidateMotorhome2();
        server.stop();
    }

    @Test
    public void explore() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        shadowOf(Looper.getMainLooper()).idle();
        SettingsFragment settings = (SettingsFragment) main.getSupportFragmentManager().findFragmentByTag("Settings");
        assertNotNull(settings);
        main.switchFragment2("WSettings");
        shadowOf(Looper.getMainLooper()).idle();
        main.switchFragment2("LteDetailsFragment");
        shadowOf(Looper.getMainLooper()).idle();
        main.switchFragment2("UserAccount");
        shadowOf(Looper.getMainLooper()).idle();
        main.switchFragment2("ConsentSettingsFragment");
        shadowOf(Looper.getMainLooper()).idle();
        main.switchFragment2("MachEnergySavingFragment");
        shadowOf(Looper.getMainLooper()).idle();
        main.switchFragment2("BluetoothSettings");
        shadowOf(Looper.getMainLooper()).idle();
        main.switchFragment2("MachFullUpdateFragment");
        shadowOf(Looper.getMainLooper()).idle();
    }
}
