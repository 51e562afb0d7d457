/*
 * Each test opens the demo controller, then Settings, then the screen tagged "WSettings". It fills
 * in the three fields through enter and reads back what the controller stores through getSettings
 * on the motorhome's API client. Those read-backs, the latest toast and the fragment now shown
 * decide each outcome.
 */
package app.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.account.Credentials;
import app.callback2.Callback;

import com.misarex.app.MachApp;
import com.misarex.app.ui.activity.MainActivity;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import misarex.com.machremote.R;
import stubs.server.StandInServer;

/**
 * The controller WiFi screen against the demo controller, whose own code takes the "wifiPassword"
 * setting (it stores the SSID and the password and answers getSettings from them).
 */
@RunWith(RobolectricTestRunner.class)
public class WifiSettingsFragmentTest {
    private StandInServer server;
    private MachApp app;
    private MainActivity main;
    private View wifi;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(8480);
        // app() sends the battery broadcast before openDemo builds MainActivity, which reads it on
        // resume.
        app = SettingsScreens.app();
        main = SettingsScreens.openDemo(app, new Credentials("demo", "demo", "user", null));
        wifi = SettingsScreens.open(main, SettingsScreens.openSettings(main), main.getString(R.string.wifi_settings), "WSettings");
    }

    @After
    public void tearDown() {
        app.invalidateMotorhome2();
        server.stop();
    }

    private String controllerSetting(String key) throws Exception {
        // Turns the callback into a future and waits at most 5 s for it. An error comes back as an
        // ExecutionException, no answer as a TimeoutException, and a reply without "value" as an
        // empty string.
        CompletableFuture<String> value = new CompletableFuture<>();
        app.getMotorhome().getApiClient().getSettings(key, new Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                value.complete(result.optString("value"));
            }

            @Override
            public void onError(Throwable error) {
                value.completeExceptionally(error);
            }
        });
        return value.get(5, TimeUnit.SECONDS);
    }

    private void enter(String ssid, String password, String repeated) {
        ((TextView) wifi.findViewById(R.id.et_wifi_settings_ssid)).setText(ssid);
        ((TextView) wifi.findViewById(R.id.et_wifi_settings_pw1)).setText(password);
        ((TextView) wifi.findViewById(R.id.et_wifi_settings_pw2)).setText(repeated);
        wifi.findViewById(R.id.wifi_settings_confirm).performClick();
        // Idling runs the work the confirm button posted, such as the toast and the fragment
        // switch, before the caller asserts on them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ssidAndPasswordAreSentToTheControllerAndTheDashboardReturns() throws Exception {
        // The field starts out filled with the SSID the demo controller currently stores.
        assertEquals("CampervanInternet", ((TextView) wifi.findViewById(R.id.et_wifi_settings_ssid)).getText().toString());

        enter("Van Net", "secret-pass", "secret-pass");

        assertEquals("Van Net", controllerSetting("wifiSsid"));
        assertEquals("secret-pass", controllerSetting("wifiPassword"));
        assertEquals(main.getString(R.string.wifi_settings_changing_succeeded), SettingsScreens.toastText());
        // After a successful change the main container shows HomeFragment again.
        assertEquals(HomeFragment.class, main.getSupportFragmentManager().findFragmentById(R.id.fragment).getClass());
    }

    @Test
    public void emptyPasswordIsRefusedOnScreenAndNothingIsSent() throws Exception {
        enter("Van Net", "", "");

        assertEquals(main.getString(R.string.wifi_settings_invalid_password), SettingsScreens.toastText());
        // The SSID is unchanged, which shows the refused entry never reached the controller.
        assertEquals("CampervanInternet", controllerSetting("wifiSsid"));
    }
}
