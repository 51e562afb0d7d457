package app.ui.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import app.account.Credentials;
import app.device3.Transport;
import app.model.RegisteredDevice;
import codec.RetryPolicy.AccessLevel;

import com.misarex.app.MachApp;
import com.misarex.app.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ProbeT14Test {
    @Test
    public void probe() throws Exception {
        StandInServer server = new StandInServer(8480);
        MachApp app = (MachApp) RuntimeEnvironment.getApplication();
        app.setCurrentUser(new Credentials("demo", "demo", "user", null));
        app.switchHardwareType2(AccessLevel.DEMO);
        app.invalidateMotorhome2();
        app.connect2(null, d -> {}, new RegisteredDevice("DEMOMACHID00", "DEMO", "DEMO DEVICE",
                AccessLevel.DEMO, Transport.ConnectionType.BLUETOOTH, "MTIzNDU2Nzg5MDEyMzQ1Ng=="));
        app.sendStickyBroadcast(new android.content.Intent(android.content.Intent.ACTION_BATTERY_CHANGED));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String[] tags = {"Lights", "AUX", "FragmentRename", "Fridge", "Heater", "AC", "Water", "Energy",
                "LivingBatteryFragment", "CarBatteryFragment", "InflatableRoofFragment", "Information", "Vehicle",
                "LevellingFragment", "TireSensorsFragment", "TireSensorSettingsFragment", "GasSensorScanDialog"};
        for (String tag : tags) {
            try {
                activity.switchFragment2(tag);
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("PROBE OK " + tag);
            } catch (Throwable t) {
                System.out.println("PROBE FAIL " + tag + " " + t);
                t.printStackTrace(System.out);
            }
        }
        server.stop();
    }
}
