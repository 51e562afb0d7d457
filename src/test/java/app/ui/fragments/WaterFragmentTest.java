/*
 * Opens the demo controller's Water screen, clicks the pump switch, and waits until the motorhome
 * reports WATER_PUMP_VALUE as "on" with the switch still checked.
 */
package app.ui.fragments;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.Switch;

import misarex.com.machremote.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WaterFragmentTest extends DemoScreenTest {

    @Test
    public void waterPumpSwitchedOnTheWaterScreenIsAppliedOnTheMotorhome() {
        WaterFragment water = open(R.id.card_water, "Water");
        assertNotNull(water);

        // The row is found by its title, and its switch by id within that row.
        Switch pump = row(water.getView(), main.getString(R.string.card_water_pump_title), R.id.switch_right)
                .findViewById(R.id.switch_right);
        pump.performClick();

        assertTrue(waitFor(() -> "on".equals(state("WATER_PUMP_VALUE"))));
        assertTrue(pump.isChecked());
    }
}
