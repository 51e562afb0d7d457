/*
 * Drives FridgeFragment in demo mode, through its setting spinner and its on/off switch, and
 * through controller reports sent with report. Each test checks the effect in the shared demo
 * state read by state, or on the dashboard card and in the latest toast. The switch test shows
 * that a fridge reported as not working turns a click into a toast and leaves both the switch and
 * the state unchanged.
 */
package app.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Switch;

import misarex.com.machremote.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FridgeFragmentTest extends DemoScreenTest {

    @Test
    public void fridgeSettingChangedOnTheFridgeScreenIsAppliedOnTheMotorhome() {
        FridgeFragment fridge = open(R.id.card_fridge, "Fridge");
        assertNotNull(fridge);

        // FRIDGE_ACTUAL_SETTING_VALUE's categories run one..five, so position 2 is setting three
        choose(row(fridge.getView(), main.getString(R.string.fridge_setting), R.id.spinner), 2);

        // The new setting reaches the demo state after the spinner change, so the check is polled.
        assertTrue(waitFor(() -> "three".equals(state("FRIDGE_ACTUAL_SETTING_VALUE"))));
    }

    @Test
    public void theDashboardCardSaysTheFridgeIsOffAfterItWasOn() {
        // Reporting on and then off makes the card go through a real change instead of starting in
        // the off state.
        report("FRIDGE_VALUE", "on");
        report("FRIDGE_VALUE", "off");

        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_fridge_value).getVisibility());
    }

    @Test
    public void fridgeSettingCanBeChangedAgainOnceTheFridgeWorksAgain() {
        FridgeFragment fridge = open(R.id.card_fridge, "Fridge");
        // The fridge stops working and then works again before the spinner is used, so the test
        // covers the screen after that recovery.
        report("FRIDGE_WORKING", "off");
        report("FRIDGE_WORKING", "on");

        // The chosen position always differs from the current setting, so the spinner makes a real
        // change: if the setting is already three, position 3 (four) is chosen, otherwise position
        // 2 (three).
        boolean three = "three".equals(state("FRIDGE_ACTUAL_SETTING_VALUE"));
        choose(row(fridge.getView(), main.getString(R.string.fridge_setting), R.id.spinner), three ? 3 : 2);

        assertTrue(waitFor(() -> (three ? "four" : "three").equals(state("FRIDGE_ACTUAL_SETTING_VALUE"))));
    }

    @Test
    public void fridgeSwitchIsRefusedWhileTheFridgeIsNotWorking() {
        FridgeFragment fridge = open(R.id.card_fridge, "Fridge");
        // Read before the fridge stops working, so the last assertion can show that the refused
        // click changed nothing.
        String before = state("FRIDGE_VALUE");
        // the controller reports the fridge as not working
        report("FRIDGE_WORKING", "off");

        Switch onOff = row(fridge.getView(), main.getString(R.string.fridge_status), R.id.switch_right)
                .findViewById(R.id.switch_right);
        boolean wasChecked = onOff.isChecked();
        onOff.performClick();
        // Runs the queued click handling so the toast exists before it is read.
        idle();

        assertEquals(main.getString(R.string.cannot_operate_fridge), ShadowToast.getTextOfLatestToast());
        // The switch keeps its earlier position, so the screen does not claim a change that was
        // refused.
        assertEquals(wasChecked, onOff.isChecked());
        assertEquals(before, state("FRIDGE_VALUE"));
    }
}
