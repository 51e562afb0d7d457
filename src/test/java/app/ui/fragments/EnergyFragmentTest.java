/*
 * Opens the Energy screen from its dashboard card in demo mode and waits until the living
 * battery's charge and predicted time show what the demo state holds. It then opens the battery's
 * detail screen from the charge row. The helpers open, row, state, waitFor and idle come from
 * DemoScreenTest, and they all work on the activity held in main.
 */
package app.ui.fragments;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import misarex.com.machremote.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EnergyFragmentTest extends DemoScreenTest {

    @Test
    public void energyScreenShowsTheLivingBatteryWithItsEtaAndOpensItsDetails() {
        EnergyFragment energy = open(R.id.card_energy, "Energy");
        assertNotNull(energy);
        View soc = row(energy.getView(), main.getString(R.string.card_battery_living_battery_title), R.id.tv_text_right);
        // The row helper returns the matching row, so the text view inside it is looked up again
        // by the same id.
        TextView eta = row(energy.getView(), main.getString(R.string.card_battery_soc_prediction), R.id.tv_text_right)
                .findViewById(R.id.tv_text_right);
        TextView socText = soc.findViewById(R.id.tv_text_right);

        // the demo controller renews both values every few seconds
        assertTrue(waitFor(() -> socText.getText().toString()
                .startsWith(String.valueOf((int) Double.parseDouble(state("LIVING_BATTERY_SOC"))))));
        // the screen shows the prediction in whole hours
        assertTrue(waitFor(() -> eta.getText().toString().equals(main.getString(R.string.formatter_eta_hours,
                (double) (long) Double.parseDouble(state("LIVING_BATTERY_SOC_P"))))));

        soc.findViewById(R.id.chart_toggle_btn).performClick();
        // The click queues a fragment change, and idle runs it before the fragment manager is
        // asked for the LivingBatteryFragment tag.
        idle();
        LivingBatteryFragment battery = (LivingBatteryFragment) main.getSupportFragmentManager()
                .findFragmentByTag("LivingBatteryFragment");
        assertNotNull(row(battery.getView(), main.getString(R.string.card_battery_living_battery_1_title_two_lines), R.id.tv_text_right));
    }
}
