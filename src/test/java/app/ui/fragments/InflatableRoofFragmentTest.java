/*
 * Opens the inflatable roof screen, flips its switch and waits until the demo state reports the
 * roof as opened.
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
public class InflatableRoofFragmentTest extends DemoScreenTest {

    @Test
    public void roofOpenedOnTheRoofScreenIsAppliedOnTheMotorhome() {
        InflatableRoofFragment roof = open(R.id.card_inflatable_roof_layout, "InflatableRoofFragment");
        assertNotNull(roof);

        Switch control = row(roof.getView(), main.getString(R.string.roof_status), R.id.switch_right)
                .findViewById(R.id.switch_right);
        control.performClick();

        assertTrue(waitFor(() -> "opened".equals(state("ROOF_STATE_VALUE"))));
        // Checked only after the state says opened, so the switch is expected to still show that
        // state after the round trip.
        assertTrue(control.isChecked());
    }
}
