/*
 * Moves the first light group's dimmer to 40 and checks that both the demo state and the slider
 * end at 40.
 */
package app.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.SeekBar;

import misarex.com.machremote.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LightsFragmentTest extends DemoScreenTest {

    @Test
    public void dimmerMovedOnTheLightsScreenIsAppliedOnTheMotorhome() {
        LightsFragment lights = open(R.id.card_lights, "Lights");
        assertNotNull(lights);

        View dimmer = row(lights.getView(), main.getString(R.string.light_group_1), R.id.seekbar);
        // Slides the row's control to position 40, which the test expects to reach the state as
        // brightness 40.
        slide(dimmer, 40);

        assertTrue(waitFor(() -> "40".equals(state("LIGHT_GROUP_1_BRIGHTNESS"))));
        // The row's seekbar holds an inner SeekBar with its own id, and that inner bar is where
        // the progress is read.
        assertEquals(40, ((SeekBar) dimmer.findViewById(R.id.mach_seekbar_seekbar)).getProgress());
    }
}
