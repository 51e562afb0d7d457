package com.misarex.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.account.Credentials;
import app.device3.Motorhome;
import app.device3.PropertyValue;
import app.device3.Transport;
import app.model.RegisteredDevice;
import codec.RetryPolicy.AccessLevel;

import com.misarex.app.MachApp;
import com.misarex.app.ui.uiviews.CircleProgressView;

import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import misarex.com.machremote.R;
import stubs.devices.FullController;
import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String MACH_ID = "MACH00000042";
    /**
     * Shared by all tests, both as the account created on the backend and as the app's current
     * user.
     */
    private static final Credentials USER = new Credentials("camper@example.com", "secret", "user", "user-1");

    private MachApp app;
    private StandInServer server;
    private FullController controller;

    @Before
    public void setUp() throws Exception {
        app = (MachApp) RuntimeEnvironment.getApplication();
        server = new StandInServer(8480);
        // a phone always has the sticky battery broadcast MainActivity reads on resume
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.leaveWifi();
        }
        app.invalidateMotorhome2();
        server.stop();
    }

    /**
     * Polls done up to 200 times, idling the main looper and sleeping 50 ms between tries, which
     * gives about ten seconds at most. A last idle runs pending main-thread work before the
     * assertion, which fails the test if done never held.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /**
     * Pops the next activity start that Robolectric recorded for the app, or null if there is
     * none.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** The demo button on the loading screen, then the main screen it opens. */
    private MainActivity openDemo() {
        // The loading screen is built and set up, then its demo button is clicked. The resulting
        // start of MainActivity is only recorded, so the test builds MainActivity itself from that
        // intent.
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        loading.findViewById(R.id.btn_demo_mode).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    /** A FULL controller reached over the LTE relay, connected as LoadingActivity's last step does. */
    private MainActivity openFullOverLte() throws Exception {
        connectFull(Transport.ConnectionType.LTE);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The FULL controller, online at the relay or with its WiFi on the app's WiFi ports, connected over link. */
    private void connectFull(Transport.ConnectionType link) throws Exception {
        // The backend gets the account and a FULL controller whose user list includes that
        // account.
        server.backend.addAccount(USER.getUsername(), USER.getPassword(), "user");
        server.backend.produce(MACH_ID, "FULL", "C8:2B:96:1A:07:42", "MTIzNDU2Nzg5MDEyMzQ1Ng==").users.add(USER.getUsername());
        controller = new FullController(MACH_ID, "1234567890123456".getBytes("US-ASCII"));
        // An LTE link puts the controller on the server's relay; any other link makes it join WiFi
        // on 8490 and 1883.
        if (link == Transport.ConnectionType.LTE) {
            controller.goOnline(server.relay);
        } else {
            controller.joinWifi(8490, 1883);
        }
        // The app gets the user, is switched to FULL hardware and is told to connect to a
        // RegisteredDevice with the same id, address, token and link; the config callback does
        // nothing.
        app.setCurrentUser(USER);
        app.switchHardwareType2(AccessLevel.FULL);
        app.connect2(null, config -> { }, new RegisteredDevice(MACH_ID, "C8:2B:96:1A:07:42", "MACH",
                AccessLevel.FULL, link, "MTIzNDU2Nzg5MDEyMzQ1Ng=="));
        Motorhome motorhome = app.getMotorhome();
        // Connecting is asynchronous, so this waits until the motorhome has a config and a
        // LIVING_BATTERY_SOC value; the tests read that value right after.
        waitFor(() -> !motorhome.getConfig().isEmpty() && motorhome.getState2().containsKey("LIVING_BATTERY_SOC"));
    }

    @Test
    public void demoModeReachesTheDashboardWithTheDemoControllersValues() throws Exception {
        MainActivity main = openDemo();

        assertEquals(View.VISIBLE, main.findViewById(R.id.demo_mode_view).getVisibility());
        CircleProgressView livingBattery = main.findViewById(R.id.tv_livbat);
        // The dashboard ring must come to show the living battery value that the demo motorhome
        // reports.
        waitFor(() -> livingBattery.getProgress()
                == app.getMotorhome().getState2().get("LIVING_BATTERY_SOC").asInteger());
    }

    @Test
    public void switchingALightsCardSwitchSetsTheValueAndTheCardShowsIt() throws Exception {
        MainActivity main = openDemo();
        Switch internalLight = main.findViewById(R.id.switch_int_light);

        internalLight.performClick();

        // The switch is checked only after it is enabled again and the motorhome's
        // INTERNAL_LIGHT_VALUE reads on.
        waitFor(() -> internalLight.isEnabled()
                && "on".equals(app.getMotorhome().getState2().get("INTERNAL_LIGHT_VALUE").getValue()));
        assertTrue(internalLight.isChecked());
    }

    @Test
    public void notificationsTabListsTheControllersNotificationsAndDismissesThemAll() throws Exception {
        MainActivity main = openFullOverLte();

        // The idle lets the fragment change run before the list view is looked up.
        main.findViewById(R.id.nav_notifications).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = main.findViewById(R.id.notification_fragment_listview);
        // The controller starts with one notification, the battery sensor message, and the button
        // then clears the list to zero.
        waitFor(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(main.getString(R.string.batterySensorNotWorking), ((TextView) row.findViewById(R.id.msg)).getText().toString());

        main.findViewById(R.id.notification_fragment_button).performClick();
        waitFor(() -> list.getAdapter().getCount() == 0);
    }

    @Test
    public void notificationsListedBeforeAPauseStayListedWithThoseThatCameMeanwhile() throws Exception {
        connectFull(Transport.ConnectionType.LTE);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        main.findViewById(R.id.nav_notifications).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = main.findViewById(R.id.notification_fragment_listview);
        waitFor(() -> list.getAdapter().getCount() == 1);

        // A tire pressure arriving while the screen is paused must show after resume, next to the
        // notification already listed.
        screen.pause();
        controller.changeValue("TIRE_1_PRESSURE", 300.0);
        screen.resume();

        waitFor(() -> list.getAdapter().getCount() == 2);
    }

    @Test
    public void aTirePressureBelowItsAxleLimitIsListedAsASentence() throws Exception {
        MainActivity main = openFullOverLte();

        // 300 is below the 350 kPa limit that the sentence names, which adds a second
        // notification. Both rows are checked because their order is not asserted.
        controller.changeValue("TIRE_1_PRESSURE", 300.0);

        main.findViewById(R.id.nav_notifications).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = main.findViewById(R.id.notification_fragment_listview);
        waitFor(() -> list.getAdapter().getCount() == 2);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < 2; i++) {
            texts.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.msg)).getText()).append('\n');
        }
        assertTrue(texts.toString(), texts.toString().contains("Tire 1 pressure is too low: 300 kPa, the lower limit is 350 kPa.\n"));
    }

    @Test
    public void pullToRefreshShowsAValueTheControllerDidNotAnnounce() throws Exception {
        MainActivity main = openFullOverLte();
        CircleProgressView livingBattery = main.findViewById(R.id.tv_livbat);
        // 80 is the living battery value the controller starts with.
        waitFor(() -> livingBattery.getProgress() == 80);

        // The change is not announced, so the ring is expected to show 55 only after the Home
        // fragment's onRefresh runs.
        controller.changeValueUnannounced("LIVING_BATTERY_SOC", 55.0);
        ((SwipeRefreshLayout.OnRefreshListener) main.getSupportFragmentManager().findFragmentByTag("Home")).onRefresh();

        waitFor(() -> livingBattery.getProgress() == 55);
    }

    @Test
    public void sleepRegimeShowsThePowerBannerWithTheLivingBattery() throws Exception {
        MainActivity main = openFullOverLte();
        TextView banner = main.findViewById(R.id.persistent_notification_text);

        controller.changeValue("SYSTEM_POWER_REGIME", "SLEEP");

        waitFor(() -> main.findViewById(R.id.persistent_notification_view).getVisibility() == View.VISIBLE);
        // The banner text includes the 80% living battery value the controller starts with.
        assertEquals("Sleep mode. Living battery at 80%. MACH sleeps in 30 min.", banner.getText().toString());
    }

    @Test
    public void inSleepTheLightsCardsCountdownFollowsTheMinuteTick() throws Exception {
        MainActivity main = openFullOverLte();
        TextView countdown = main.findViewById(R.id.card_int_light_pending_time_text);
        // The regime change is stamped 58 s in the past, so the minute boundary is about 2 s away
        // when the countdown first reads 00:30.
        long changed = System.currentTimeMillis() - 58_000;

        controller.changeValue("PWR_RGM_CHNG_UTC", changed);
        controller.changeValue("SYSTEM_PENDING_VALUE_IDS", new JSONArray().put("INTERNAL_LIGHT_VALUE"));
        controller.changeValue("SYSTEM_POWER_REGIME", "SLEEP");
        waitFor(() -> countdown.isShown() && "00:30".equals(countdown.getText().toString()));
        // the minute turns, and the app's minute timer ticks
        Thread.sleep(Math.max(0, changed + 60_000 - System.currentTimeMillis()));
        // onMinuteTick is called through reflection once the sleep has carried the clock a full
        // minute past the change, which must move 00:30 down to 00:29. Math.max keeps the sleep
        // non-negative if that minute has already passed.
        ReflectionHelpers.callInstanceMethod(app, "onMinuteTick");

        waitFor(() -> "00:29".equals(countdown.getText().toString()));
    }

    @Test
    public void theControllersValueLogReachesTheLogServerOnceTheMainScreenOpensOverWifi() throws Exception {
        connectFull(Transport.ConnectionType.WIFI);
        // The light value is set first, and the first entry at the log server must name
        // INTERNAL_LIGHT_VALUE.
        app.getMotorhome().setValue("INTERNAL_LIGHT_VALUE", new PropertyValue("on"), null);

        // LoadingActivity's last step
        app.navigateTo(Robolectric.buildActivity(LoadingActivity.class).get(), MainActivity.class);

        // The upload is expected once navigateTo has opened MainActivity from the loading
        // activity, within waitFor's ten seconds.
        waitFor(() -> !server.logs.valueLogs(MACH_ID).isEmpty());
        assertEquals("INTERNAL_LIGHT_VALUE", server.logs.valueLogs(MACH_ID).get(0).getString("valueId"));
    }

    @Test
    public void lostConnectionReturnsToTheLoadingScreen() throws Exception {
        MainActivity main = openFullOverLte();
        assertFalse(main.isFinishing());

        // Cutting the relay drops the LTE link. The activity must then finish, and the next
        // recorded start must be LoadingActivity.
        server.relay.cut();

        waitFor(main::isFinishing);
        assertEquals(LoadingActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
