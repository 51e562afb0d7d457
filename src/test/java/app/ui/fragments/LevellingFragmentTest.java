/*
 * Feeds accelerometer values to the levelling screen and checks that it shows the pitch and roll
 * they describe.
 */
package app.ui.fragments;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import misarex.com.machremote.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LevellingFragmentTest extends DemoScreenTest {

    @Test
    public void levellingTurnsTheAccelerationsIntoPitchAndRoll() {
        VehicleFragment vehicle = open(R.id.nav_vehicle, "Vehicle");
        assertNotNull(vehicle);
        // The levelling screen is opened from the vehicle screen, which is why Vehicle is opened
        // first.
        LevellingFragment levelling = open(R.id.levelling_linear_layout, "LevellingFragment");
        TextView pitch = levelling.getView().findViewById(R.id.text_view_levelling_pitch);
        TextView roll = levelling.getView().findViewById(R.id.text_view_levelling_roll);

        // (x, y, z) = (1, -2, 2): pitch is atan(2 / sqrt(1 + 4)) = 41.8 degrees, roll atan(1 / sqrt(4 + 4)) = 19.5;
        // the accelerometer keeps reporting that tilt and the smoothed screen settles on it
        assertTrue(waitFor(() -> {
            // The three readings are sent again on every poll, so each round of waitFor both feeds
            // the screen and checks it.
            report("ACCELERATION_X", 1.0);
            report("ACCELERATION_Y", -2.0);
            report("ACCELERATION_Z", 2.0);
            // The expected text goes through the same degrees formatter as the screen, so only the
            // values can differ, not the format.
            return pitch.getText().toString().equals(main.getString(R.string.formatter_degrees, 41.8))
                    && roll.getText().toString().equals(main.getString(R.string.formatter_degrees, 19.5));
        }));
    }
}
