package app.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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

        assertTrue(waitFor(() -> "three".equals(state("FRIDGE_ACTUAL_SETTING_VALUE"))));
    }

    @Test
    public void fridgeSwitchIsRefusedWhileTheFridgeIsNotWorking() {
        FridgeFragment fridge = open(R.id.card_fridge, "Fridge");
        String before = state("FRIDGE_VALUE");
        // the controller reports the fridge as not working
        report("FRIDGE_WORKING", "off");

        Switch onOff = row(fridge.getView(), main.getString(R.string.fridge_status), R.id.switch_right)
                .findViewById(R.id.switch_right);
        onOff.performClick();
        idle();

        assertEquals(main.getString(R.string.cannot_operate_fridge), ShadowToast.getTextOfLatestToast());
        assertFalse(onOff.isChecked());
        assertEquals(before, state("FRIDGE_VALUE"));
    }
}
