package app.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.Spinner;

import app.account.Credentials;

import com.misarex.app.MachApp;
import com.misarex.app.ui.activity.LoadingActivity;
import com.misarex.app.ui.activity.MainActivity;
import com.misarex.app.ui.uiviews.UiMessages;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import misarex.com.machremote.R;
import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    private StandInServer server;
    private MachApp app;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(8480);
        app = SettingsScreens.app();
    }

    @After
    public void tearDown() {
        // the chosen theme is kept in a static cache that outlives the test
        UiMessages.setTheme("theme_adria_dark", app);
        app.invalidateMotorhome2();
        server.stop();
    }

    @Test
    public void themeChangeRestartsThroughTheLoadingScreenWithTheNewTheme() throws Exception {
        MainActivity main = SettingsScreens.openDemo(app, new Credentials("demo", "demo", "user", null));
        Spinner themes = SettingsScreens.row(SettingsScreens.openSettings(main), main.getString(R.string.theme))
                .findViewById(R.id.spinner);
        assertEquals("theme_adria_dark", UiMessages.getThemeName(main));

        // the user touches the spinner and picks the light theme
        themes.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        themes.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();

        Intent restart = SettingsScreens.waitForStart(LoadingActivity.class);
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, restart).setup().get();
        assertEquals(Integer.valueOf(R.style.AMLightTheme), shadowOf(loading).callGetThemeResId());
    }
}
