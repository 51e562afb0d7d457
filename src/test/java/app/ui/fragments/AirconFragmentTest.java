/*
 * Drives the air-conditioning screen of the demo app through helpers inherited from
 * DemoScreenTest. It opens a card, finds a row's control by its title, picks a spinner entry or
 * moves a seekbar, then waits until state reports the new value. The tests cover fan mode hiding
 * the temperature row, setting the temperature after AC_WORKING goes off and on again, and the
 * dashboard switch after that same cycle.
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
public class AirconFragmentTest extends DemoScreenTest {

    @Test
    public void fanModeChosenOnTheAirconScreenIsAppliedAndHidesTheTemperature() {
        AirconFragment aircon = open(R.id.card_ac, "AC");
        assertNotNull(aircon);
        String temperatureTitle = main.getString(R.string.card_temperature_aircon_title);
        assertNotNull(row(aircon.getView(), temperatureTitle, R.id.seekbar));

        // AIR_CONDITION_MODE: cool, heat, fan, auto, dry
        choose(row(aircon.getView(), main.getString(R.string.aircon_mode), R.id.spinner), 2);

        // Index 2 in that order is fan; once it is applied, row no longer finds a seekbar under
        // the temperature title.
        assertTrue(waitFor(() -> "fan".equals(state("AIR_CONDITION_MODE"))));
        assertTrue(waitFor(() -> row(aircon.getView(), temperatureTitle, R.id.seekbar) == null));
    }

    @Test
    public void temperatureCanBeSetAgainOnceTheAirconWorksAgain() {
        AirconFragment aircon = open(R.id.card_ac, "AC");
        report("AC_WORKING", "off");
        report("AC_WORKING", "on");

        // AIR_CONDITION_TEMPERATURE runs 16..31
        boolean at20 = "20".equals(state("AIR_CONDITION_TEMPERATURE"));
        // Position 4 gives 16 + 4 = 20 and position 5 gives 21. The test picks whichever differs
        // from the current value, so the assertion can only pass if the slide took effect.
        slide(row(aircon.getView(), main.getString(R.string.card_temperature_aircon_title), R.id.seekbar), at20 ? 5 : 4);

        assertTrue(waitFor(() -> (at20 ? "21" : "20").equals(state("AIR_CONDITION_TEMPERATURE"))));
    }

    @Test
    public void theDashboardSwitchTurnsTheAirconOnOnceItWorksAgain() {
        report("AIR_CONDITION_VALUE", "off");
        report("AC_WORKING", "off");
        report("AC_WORKING", "on");

        ((Switch) main.findViewById(R.id.switch_ac_value)).performClick();

        // The switch is clicked while the value is off, so on shows the click was carried out
        // after the off-on cycle of AC_WORKING.
        assertTrue(waitFor(() -> "on".equals(state("AIR_CONDITION_VALUE"))));
    }
}
