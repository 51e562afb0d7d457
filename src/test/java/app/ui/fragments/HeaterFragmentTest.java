/*
 * Drives the heater screen of the demo app with the DemoScreenTest helpers: move the temperature
 * seekbar or click the dashboard switch, then wait until state reports the new value. One test
 * sets the temperature directly, and one sets it after AIR_HEATER_WORKING goes off and back on. A
 * third turns the heater on with the dashboard switch after that cycle.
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
public class HeaterFragmentTest extends DemoScreenTest {

    @Test
    public void heaterTemperatureSetOnTheHeaterScreenIsAppliedOnTheMotorhome() {
        HeaterFragment heater = open(R.id.card_temperature, "Heater");
        assertNotNull(heater);

        // AIR_HEATER_TEMPERATURE runs 5..30, so position 16 is 21 degrees
        slide(row(heater.getView(), main.getString(R.string.card_temperature_heater_title), R.id.seekbar), 16);

        // The wait fails the test if state does not report 21 within the helper's limit.
        assertTrue(waitFor(() -> "21".equals(state("AIR_HEATER_TEMPERATURE"))));
    }

    @Test
    public void heaterTemperatureCanBeSetAgainOnceTheHeaterWorksAgain() {
        HeaterFragment heater = open(R.id.card_temperature, "Heater");
        report("AIR_HEATER_WORKING", "off");
        report("AIR_HEATER_WORKING", "on");

        boolean at21 = "21".equals(state("AIR_HEATER_TEMPERATURE"));
        // Position 17 gives 5 + 17 = 22. The target is chosen to differ from the current value, so
        // the assertion can only pass if the slide took effect.
        slide(row(heater.getView(), main.getString(R.string.card_temperature_heater_title), R.id.seekbar), at21 ? 17 : 16);

        assertTrue(waitFor(() -> (at21 ? "22" : "21").equals(state("AIR_HEATER_TEMPERATURE"))));
    }

    @Test
    public void theDashboardSwitchTurnsTheHeaterOnOnceItWorksAgain() {
        report("AIR_HEATER_VALUE", "off");
        report("AIR_HEATER_WORKING", "off");
        report("AIR_HEATER_WORKING", "on");

        ((Switch) main.findViewById(R.id.switch_heater_value)).performClick();

        // The value is reported off before the click, so on shows the switch acted after the
        // off-on cycle of AIR_HEATER_WORKING.
        assertTrue(waitFor(() -> "on".equals(state("AIR_HEATER_VALUE"))));
    }
}
