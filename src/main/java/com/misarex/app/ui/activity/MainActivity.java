/*
 * Hosts the app's main screen for a connected motorhome. The bottom navigation, the toolbar and
 * the back key all go through a FragmentBackstackManager, which swaps fragments in the fragment
 * container and trims the back stack by level. State and configuration listeners are attached in
 * onResume and removed in onPause, and they feed power regime, battery charge and connection keys
 * into a persistent banner and into handleConnection. Pubsub, Bluetooth and Wi-Fi disconnects all
 * funnel into handleConnection, which schedules the loading screen unless a reconnect cancels it
 * first. onCreate must find a motorhome before the later lifecycle methods can work with it.
 */
package com.misarex.app.ui.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.misarex.app.MachApp;
import com.misarex.app.ui.uiviews.NotificationView;
import com.misarex.app.ui.uiviews.UiMessages;

import codec.ObservableValue;
import codec.RetryPolicy;
import app.analytics.ContentAnalytics;
import app.callback2.Callback;
import app.config.ValueConfigs;
import analytics.AppConstants;
import app.event.DataEvent;
import app.device3.Motorhome;
import app.device3.PropertyValue;
import app.device3.Transport;
import events.EventDispatcher;
import events.Listener;
import app.event.NotificationEvent;
import app.ui.fragments.AccountFragment;
import app.ui.fragments.AirconFragment;
import app.ui.fragments.AuxFragment;
import app.ui.fragments.BluetoothSettingsFragment;
import app.ui.fragments.CarBatteryFragment;
import app.ui.fragments.ConsentSettingsFragment;
import app.ui.fragments.EnergyFragment;
import app.ui.fragments.EnergySavingFragment;
import app.ui.fragments.FridgeFragment;
import app.ui.fragments.GasSensorRegisterFragment;
import app.ui.fragments.HeaterFragment;
import app.ui.fragments.HomeFragment;
import app.ui.fragments.InflatableRoofFragment;
import app.ui.fragments.InformationsFragment;
import app.ui.fragments.LevellingFragment;
import app.ui.fragments.LightsFragment;
import app.ui.fragments.LivingBatteryFragment;
import app.ui.fragments.LteDetailsFragment;
import app.ui.fragments.MachFragment;
import app.ui.fragments.MachFullUpdateFragment;
import app.ui.fragments.NotificationFragment;
import app.ui.fragments.PoiMapFragment;
import app.ui.fragments.RenameFragment;
import app.ui.fragments.SettingsFragment;
import app.ui.fragments.TireSensorFragment;
import app.ui.fragments.TireSensorsSettingsFragment;
import app.ui.fragments.UserManualChapterFragment;
import app.ui.fragments.UserManualFragment;
import app.ui.fragments.VehicleFragment;
import app.ui.fragments.WaterFragment;
import app.ui.fragments.WifiSettingsFragment;
import app.logging2.LoggerProvider;
import logging2.LogcatLoggerFactory;
import machine.data.MachineData;
import notification.Notification;
import app.power2.PowerRegimeDelays;
import task.scheduler.Cancellable;
import task.scheduler.Scheduler;
import misarex.com.machremote.R;
import app.device.state.DeviceStateValue;
import app.device.state.PowerMode;
import app.ui.vehicleconfig.VehicleConfigurationFragment;
import app.ui.vehicleconfig.VehicleDiagnosticFragment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MainActivity extends AppCompatActivity
        implements BottomNavigationView.OnNavigationItemSelectedListener, PermissionHandler {
    static {
        // Runs once per process, before any instance inflates layouts, so AppCompat can load
        // vector drawables that are referenced from resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
    
    private final static String TAG = "MainActivity";
    
    public boolean launchedWithoutData = false;
    public boolean pendingFinish = false;
    /**
     * When true, a disconnect does not schedule the loading screen, and onResume keeps the
     * activity open even if configuration or state is empty.
     */
    public boolean suppressReconnect = false;
    
    /**
     * Set at the end of onResume and cleared in onPause, so it is non-null only while an instance
     * is resumed and has registered its receiver.
     */
    public static MainActivity activeInstance;
    
    static String getLogTag() {
        return TAG;
    }
    
    /**
     * Keeps a progress spinner in the toolbar visible while at least one task is pending. Callers
     * may come from any thread, so the counter is guarded by this object's monitor and menu
     * changes are posted to the UI thread.
     */
    private static class ProgressMenuController {
        private final Activity activity;
        private final MenuItem menuItem;
        /**
         * Number of tasks that have been started but not finished. Example: two increments and one
         * decrement leave 1, so the spinner stays visible; a second decrement brings it to 0 and
         * hides the spinner.
         */
        private int pendingCount;
        
        public ProgressMenuController(Activity activity, MenuItem menuItem) {
            this.activity = activity;
            this.menuItem = menuItem;
            this.pendingCount = 0;
        }
        
        private void hideProgressItem() {
            menuItem.setVisible(false);
        }
        
        private void showProgressItem() {
            menuItem.setVisible(true);
        }
        
        /**
         * Marks that a progress task has completed, and hides the progress indicator
         * in the menu, if the current number of pending tasks is 0.
         */
        public void decrementAndHide() {
            synchronized (this) {
                pendingCount--;
                // Clamps at zero, so an extra decrement without a matching increment cannot push
                // the count negative and delay a later hide.
                if (pendingCount < 0) {
                    pendingCount = 0;
                }
                // Hiding is posted only when the last pending task finishes.
                if (pendingCount == 0) {
                    activity.runOnUiThread(this::hideProgressItem);
                }
            }
        }
        
        /**
         * Adds a progress task, and shows the progress indicator in the toolbar.
         */
        public void incrementAndShow() {
            synchronized (this) {
                // The item is shown on every increment, even if it is already visible, so showing
                // never depends on the previous count.
                pendingCount++;
                activity.runOnUiThread(this::showProgressItem);
            }
        }
    }
    
    /**
     * Delivers each permission result from onRequestPermissionsResult to every listener registered
     * through addResultListener.
     */
    private final EventDispatcher<PermissionResult, PermissionResultListener> eventBus =
            new EventDispatcher<>(new LogcatLoggerFactory());
    
    /**
     * Null until the first configuration arrives in updateVehicleTab. While it is null, SOC keys
     * in state updates are ignored, and banners that need a charge value are not updated.
     */
    private ObservableValue<Double> livingBatterySoc;
    private NotificationView notificationView;
    private Motorhome machConnection;
    private Scheduler scheduler;
    /**
     * Non-null only while a delayed jump to the loading screen is scheduled. handleConnection uses
     * it both as a flag and as the handle to cancel.
     */
    private Cancellable pendingTask;
    
    private MachApp machApp;
    
    private BroadcastReceiver eventReceiver;
    
    private ProgressMenuController progressController;
    private FragmentBackstackManager backstackManager;
    
    // Top notification view, showing the current power regime.
    private View persistentNotificationView;
    private TextView persistentNotificationText;
    
    // View to display custom notifications.
    private View customNotificationView;
    private TextView customNotificationText;
    
    public LinearLayout certificationLayout;
    
    private BottomNavigationView bottomNavigation;
    
    private Motorhome.StateListener stateChangeListener;
    private Motorhome.ConfigListener systemStateListener;
    private Listener<DataEvent> pubsubConnectionHandler;
    /**
     * Last regime reported under SYSTEM_POWER_REGIME. It starts as ON in onCreate and decides both
     * the banner text and whether a lost MACHEND connection is tolerated.
     */
    private PowerMode powerRegime;
    
    public TextView uptimeText;
    public TextView restartCounterText;
    
    public TextView do1Text;
    public TextView do2Text;
    public TextView lteOperatorText;
    public TextView gnssSatellitesText;
    public TextView pwr2Text;
    public TextView lin1Text;
    public TextView lin2Text;
    public TextView wbusText;
    public TextView canText;
    
    /**
     * Epoch values from state keys, 0 until first reported. Both are passed to PowerRegimeDelays
     * to compute the delay shown in the sleep and hibernation banners.
     */
    private long machendDisconnectUtc;
    private long powerRegimeChangeUtc;
    
    /**
     * Only PUBSUB_CONNECTION state events honour this flag; Bluetooth or Wi-Fi broadcasts and
     * onConnectionLost still reach handleConnection.
     */
    private boolean ignoreConnectionEvents = false;
    
    /**
     * Both listeners are built once, so onResume and onPause add and remove the same instances;
     * removal with a freshly created lambda would not match.
     */
    private void initCallbacks() {
        stateChangeListener = this::onStatusUpdate;
        systemStateListener = data -> updateVehicleTab(data);
    }
    
    /**
     * Vibration length is fixed at 40 in NotificationView's units. The ringtone plays
     * independently, so either alert, both or neither may run.
     */
    private void playAlert(boolean vibrate, boolean ringtone) {
        if (vibrate) {
            notificationView.vibrate(machApp, 40);
        }
        if (ringtone) {
            notificationView.playRingtone(machApp);
        }
    }
    
    /**
     * Only the last notification in the event is checked, so an event whose newest entry is not a
     * tire warning plays no alert, even if earlier entries are tire warnings.
     */
    private void onNotificationsEvent(NotificationEvent event) {
        List<Notification> notifications = event.getNotifications();
        if (notifications.isEmpty()) {
            return;
        }
        Notification newestNotification = notifications.get(notifications.size() - 1);
        // Vibration and sound are read from the tire sensor settings on each event, so a settings
        // change applies to the next warning without a restart.
        if (TireSensorsSettingsFragment.TIRE_WARNING_KEYS.contains(newestNotification.getMessageKey())) {
            boolean shouldVibrate = TireSensorsSettingsFragment.isVibrationEnabled(machApp);
            boolean shouldRing = TireSensorsSettingsFragment.isSoundEnabled(machApp);
            if (notificationView != null) {
                runOnUiThread(() -> playAlert(shouldVibrate, shouldRing));
            }
        }
    }
    
    private void openLoadingScreen() {
        machApp.navigateTo(this, LoadingActivity.class);
    }
    
    /**
     * Called with every configuration change. It rebuilds the SOC tracker and decides whether the
     * vehicle tab exists and which icon it shows.
     */
    private void updateVehicleTab(MachineData systemState) {
        // A fresh tracker replaces the old one, so previously held SOC readings are lost until the
        // next state update supplies them again; onResume pushes the state right after the config
        // for this reason.
        livingBatterySoc = systemState.hasAdditionalLivingBatterySoc()
                ?
                // Configuration with an additional living battery: track both keys.
                new ObservableValue.AverageReading(
                        Arrays.asList(
                                "LIVING_BATTERY_SOC",
                                "ADDITIONAL_LIVING_BATTERY_SOC"
                        ),
                        LoggerProvider.loggerFor(MainActivity.class),
                        true
                
                )
                // Normal configuration.
                : new ObservableValue.SingleReading("LIVING_BATTERY_SOC");
        
        // Motion data counts as present either through vehicle details or through an accelerometer
        // in the device list; tire pressure sensors are enough on their own to keep the tab.
        boolean hasAccelerometer = systemState.hasVehicleDetails()
                || systemState.getDevices()
                .contains(ValueConfigs.DeviceType.ACCELEROMETER.toString());
        boolean hasTirePressureSensors =
                systemState.getDevices().contains(ValueConfigs.DeviceType.E_PRESSURE_SENSOR.toString());
        boolean shouldShowVehicleTab = hasAccelerometer || hasTirePressureSensors;
        Menu menu = bottomNavigation.getMenu();
        // The vehicle tab needs motion sensors or tire pressure sensors. After removing it, Home
        // is selected if the vehicle tab was selected, so the selection never points at a missing item.
        if (!shouldShowVehicleTab) {
            Log.i(TAG, "hiding vehicle tab");
            boolean vehicleSelected = bottomNavigation.getSelectedItemId() == R.id.nav_vehicle;
            menu.removeItem(R.id.nav_vehicle);
            notificationView.reattachBadge();
            if (vehicleSelected) {
                bottomNavigation.setSelectedItemId(R.id.nav_home);
            }
        } else {
            // The icon is left unchanged when no vehicle type is known. A caravan gets its own
            // icon and every other type gets the base vehicle icon.
            AppConstants.VehicleType vehicleType = systemState.getVehicleType();
            if (vehicleType == null)
                return;
            MenuItem vehicleItem = menu.findItem(R.id.nav_vehicle);
            // The item may already have been removed by an earlier configuration without the tab,
            // and removed items are never added back here.
            if (vehicleItem != null) {
                if (AppConstants.VehicleType.CARAVAN == vehicleType)
                    vehicleItem.setIcon(R.drawable.ic_caravan);
                else
                    vehicleItem.setIcon(R.drawable.ic_base_vehicle);
            }
        }
    }
    
    /**
     * Refreshes the displayed power regime.
     */
    private void refreshPowerRegimeUi() {
        updatePowerRegimeView();
    }
    
    /**
     * Refreshes the displayed power regime on the UI thread.
     */
    private void onDataUpdate(DataEvent data) {
        // Called from the observer registered in onResume, off the UI thread, so the refresh is
        // posted; this re-renders the banner so its delay text is recomputed with the latest
        // timestamps.
        runOnUiThread(this::refreshPowerRegimeUi);
    }
    
    private void openWebsiteLink(View view) {
        Intent browserIntent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse(getResources().getString(R.string.adria_link))
        );
        startActivity(browserIntent);
    }
    
    /**
     * Adds the MACH id and firmware version to the reported message when both are known, e.g.
     * "Exception for MACH ID X and version Y. Message: ...". Otherwise the raw message is
     * reported, and a null message reports nothing.
     */
    private void logException(String errorMessage) {
        if (errorMessage == null) {
            return;
        }
        String completeErrorMessage;
        if (machConnection != null && machConnection.getConfig() != null) {
            String machId = machConnection.getConfig().getMachId();
            String version = machConnection.getConfig().getVersion();
            if (machId != null && version != null) {
                completeErrorMessage = "Exception for MACH ID " +
                        machId +
                        " and version " +
                        version +
                        ". Message: " +
                        errorMessage;
            } else {
                completeErrorMessage = errorMessage;
            }
        } else {
            completeErrorMessage = errorMessage;
        }
        FirebaseCrashlytics.getInstance().recordException(new RuntimeException(completeErrorMessage));
    }
    
    /**
     * Must run on the UI thread because it touches views. SHUTDOWN and ON only toggle the banner,
     * while CHARGING, HIBERNATION and SLEEP format the living battery charge into the text.
     */
    private void updatePowerRegimeView() {
        switch (powerRegime) {
            case SHUTDOWN: {
                persistentNotificationText.setText(R.string.activity_main_pm_shutdown_mode);
                persistentNotificationView.setVisibility(View.VISIBLE);
            }
            break;
            case ON: {
                persistentNotificationView.setVisibility(View.GONE);
            }
            break;
            case CHARGING: {
                // Without a tracker or a charge value the method returns early and leaves the
                // banner as it was, possibly still showing the previous regime's text.
                if (livingBatterySoc == null) {
                    return;
                }
                Double soc = livingBatterySoc.getValue();
                if (soc == null) {
                    return;
                }
                String text =
                        UiMessages.getFormattedString(
                                this,
                                R.string.activity_main_pm_charging_mode,
                                soc
                        );
                persistentNotificationText.setText(text);
                persistentNotificationView.setVisibility(View.VISIBLE);
            }
            break;
            case HIBERNATION: {
                if (livingBatterySoc == null) {
                    return;
                }
                Double soc = livingBatterySoc.getValue();
                if (soc == null) {
                    return;
                }
                // Sleep and hibernation texts include a delay derived from the current regime and
                // the two stored timestamps, in addition to the charge.
                String text =
                        UiMessages.getFormattedString(
                                this,
                                R.string.activity_main_pm_hibernation_mode,
                                soc,
                                PowerRegimeDelays.regimeDelay(
                                        powerRegime,
                                        machendDisconnectUtc,
                                        powerRegimeChangeUtc
                                )
                        );
                persistentNotificationText.setText(text);
                persistentNotificationView.setVisibility(View.VISIBLE);
            }
            break;
            case SLEEP: {
                if (livingBatterySoc == null) {
                    return;
                }
                Double soc = livingBatterySoc.getValue();
                if (soc == null) {
                    return;
                }
                String text =
                        UiMessages.getFormattedString(
                                this,
                                R.string.activity_main_pm_sleep_mode,
                                soc,
                                PowerRegimeDelays.regimeDelay(
                                        powerRegime,
                                        machendDisconnectUtc,
                                        powerRegimeChangeUtc
                                )
                        );
                persistentNotificationText.setText(text);
                persistentNotificationView.setVisibility(View.VISIBLE);
            }
            break;
            // Reached for a PowerMode constant without a case here. The banner is left untouched,
            // and the regime is logged locally and to Crashlytics.
            default: {
                Log.e(TAG, "Used invalid Power Regime " + powerRegime.name());
                FirebaseCrashlytics.getInstance().log("Used invalid Power regime " + powerRegime.name());
            }
        }
    }
    
    /**
     * Needs machConnection to be set and the layout to be inflated. The notification view wraps
     * the root view, the fragment container and the bottom navigation, and receives the saved
     * bundle so it can restore its own state.
     */
    private void initViewController(Bundle bundle) {
        BottomNavigationView bottomNavigationView =
                findViewById(R.id.bottom_navigation);
        View decorView = getWindow().getDecorView();
        View rootView = decorView.getRootView();
        View viewById = findViewById(R.id.fragment);
        notificationView = new NotificationView(rootView, viewById, bottomNavigationView, this);
        notificationView.setNotificationService(machConnection);
        notificationView.onResume(bundle);
        // Counted once per onCreate that gets this far, so activity recreations such as after
        // process restore also increase the count.
        machApp.incrementRestartCount();
        // Notification events from the motorhome may trigger tire-warning alerts from here on.
        machConnection.addNotificationsListener(this::onNotificationsEvent);
    }
    
    /**
     * Debounces disconnects. The first disconnect schedules the loading screen after a delay of
     * 1000, and a connect before it fires cancels it. A repeated disconnect while one is pending
     * does not reschedule, and a connect with nothing pending does nothing.
     */
    private void handleConnection(boolean connected) {
        Log.i(TAG, "Connection event in MainActivity, connected: " + connected);
        if (pendingTask == null && !connected) {
            if (suppressReconnect) {
                return;
            }
            // The delay gives a short connection drop time to recover before the user is sent away
            // from this screen.
            pendingTask = scheduler.schedule(
                    this::openLoadingScreen,
                    1000
            );
        } else if (pendingTask != null && connected) {
            // Clearing the handle lets a later disconnect schedule a new jump.
            pendingTask.cancel();
            pendingTask = null;
        }
    }
    
    private void showDemoBanner() {
        // The banner is only made visible here, never hidden, so it relies on the layout's default
        // visibility for non-demo hardware.
        if (machApp.getHardwareType() == RetryPolicy.AccessLevel.DEMO) {
            View demoBannerView = findViewById(R.id.demo_mode_view);
            demoBannerView.setVisibility(View.VISIBLE);
        }
    }
    
    private void startGasSensorScanner() {
        if (machConnection == null) {
            return;
        }
        // Starts the gas sensor scan only if the configuration exposes its state key; otherwise
        // the call is skipped silently.
        if (!machConnection.getConfig().hasValue("GAS_SENSOR_SCAN_STATE")) {
            return;
        }
        // Writes START to the scan state key. The result only reaches the log; the UI is not told
        // whether the scanner started.
        machConnection.setValue(
                "GAS_SENSOR_SCAN_STATE",
                new PropertyValue(DeviceStateValue.START.value),
                new Callback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        Log.d(getLogTag(), "Gas sensor scanner successfully started.");
                    }
                    
                    @Override
                    public void onError(Throwable error) {
                        Log.e(getLogTag(), "Error starting scanner for gas sensors!", error);
                    }
                }
        );
    }
    
    /**
     * Selects Home before attaching the listener, so this first selection does not trigger
     * onNavigationItemSelected; onCreate opens Home itself right after.
     */
    private void initNavigationView2() {
        Log.d(TAG, "initNavigationView()");
        bottomNavigation = findViewById(R.id.bottom_navigation);
        Menu menu = bottomNavigation.getMenu();
        bottomNavigation.setSelectedItemId(R.id.nav_home);
        bottomNavigation.setOnNavigationItemSelectedListener(this);
        // BASIC hardware has no POI tab, and Home is reselected so the selection never points at
        // the removed item.
        if (machApp.getHardwareType() == RetryPolicy.AccessLevel.BASIC) {
            menu.removeItem(R.id.nav_poi);
            bottomNavigation.setSelectedItemId(R.id.nav_home);
        }
        
        Log.d(TAG, "initNavigationView() end");
    }
    
    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(false);
        }
    }
    
    /**
     * Passing a null receiver returns the last sticky battery broadcast without registering
     * anything. Any plug type, whether AC, USB or wireless, counts as plugged in, and the -1
     * default or 0 counts as not plugged.
     */
    public boolean isPluggedIn() {
        Intent intent = registerReceiver(
                null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        );
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        return plugged == BatteryManager.BATTERY_PLUGGED_AC
                || plugged == BatteryManager.BATTERY_PLUGGED_USB
                || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;
    }
    
    /**
     * Safe to call before the options menu exists: the call is dropped, so it does not count
     * against a later show.
     */
    public void hideProgressIndicator() {
        if (progressController == null) {
            return;
        }
        progressController.decrementAndHide();
    }
    
    /**
     * Calls made before onCreateOptionsMenu are dropped and not replayed once the menu is built.
     */
    public void showProgressIndicator() {
        if (progressController == null) {
            return;
        }
        progressController.incrementAndShow();
    }
    
    /**
     * Shows or hides a custom notification over the usual notifications.
     *
     * @param show should the notification be shown or hidden
     * @param msg  text of the notification
     */
    public void showCustomNotification(boolean show, final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both views are looked up late in onCreate, so calls made before then, or after
                // onCreate returned early, change nothing. The text is set even when hiding.
                if (customNotificationText != null && customNotificationView != null) {
                    int visibility = show ? View.VISIBLE : View.GONE;
                    
                    customNotificationText.setText(msg);
                    customNotificationView.setVisibility(visibility);
                }
            }
        });
    }
    
    /**
     * Lets other code stop PUBSUB connection events from scheduling or cancelling the
     * loading-screen jump.
     */
    public void setIgnoreConnectionEvents(boolean ignore) {
        ignoreConnectionEvents = ignore;
    }
    
    /**
     * All tab, settings and back navigation that opens a fragment by tag goes through here, so the
     * back stack rules in FragmentBackstackManager apply.
     */
    public void switchFragment2(String tag) {
        Log.i(TAG, "switchFragment(): Switching fragment to: " + tag);
        backstackManager.setFragment(tag);
        Log.i(TAG, "switchFragment() end");
    }
    
    /**
     * State listener for both incremental updates and the full state pushed by onResume. Each
     * known key is handled independently in a fixed order; connection events are handled first,
     * and a SHUTDOWN regime returns before the later keys in the same map are read.
     */
    public void onStatusUpdate(Throwable error, Map<String, PropertyValue> data) {
        if (data.containsKey("PUBSUB_CONNECTION")) {
            String v = data.get("PUBSUB_CONNECTION").asEnumStatus().value;
            // The ON constant's value is used as a regular expression against the reported status,
            // and true means the pubsub link is up.
            boolean pubsubConnectionEvent = v.matches(DeviceStateValue.ON.value);
            Log.d(TAG, "Got PUBSUB connection event. Connected: " + pubsubConnectionEvent);
            if (!ignoreConnectionEvents) {
                handleConnection(pubsubConnectionEvent);
            }
        }
        
        if (data.containsKey("SYSTEM_POWER_REGIME")) {
            String regime = data.get("SYSTEM_POWER_REGIME").asString();
            // The value must name a PowerMode constant once upper-cased, e.g. "sleep"
            // becomes SLEEP.
            powerRegime = PowerMode.valueOf(regime.toUpperCase(Locale.ROOT));
            Log.d(TAG, "Got MACHEND power regime event: " + regime);
            // The motorhome is off, so the app leaves this screen right away instead of showing
            // the shutdown banner.
            if (powerRegime == PowerMode.SHUTDOWN) {
                Log.i(TAG, "MACHEND is shut down. Going to LoadingActivity.");
                machApp.navigateTo(this, LoadingActivity.class);
                return;
            }
            runOnUiThread(this::updatePowerRegimeView);
        }
        // Each timestamp update redraws the banner so the delay shown in sleep and hibernation
        // reflects the new values.
        if (data.containsKey("PWR_RGM_CHNG_UTC")) {
            powerRegimeChangeUtc = data.get("PWR_RGM_CHNG_UTC").asLong();
            runOnUiThread(this::updatePowerRegimeView);
        }
        if (data.containsKey("MACHEND_DISCONNECT_UTC")) {
            machendDisconnectUtc = data.get("MACHEND_DISCONNECT_UTC").asLong();
            runOnUiThread(this::updatePowerRegimeView);
        }
        // Charges are merged into the tracker by key, so with two living batteries the tracker
        // combines both readings. A value it rejects is reported to Crashlytics instead of
        // stopping the rest of the update.
        if (data.containsKey("ADDITIONAL_LIVING_BATTERY_SOC") && livingBatterySoc != null) {
            PropertyValue soc = data.get("ADDITIONAL_LIVING_BATTERY_SOC");
            try {
                livingBatterySoc.setValue("ADDITIONAL_LIVING_BATTERY_SOC", soc.getValue());
            } catch (IllegalArgumentException e) {
                logException(e.getMessage());
            }
            runOnUiThread(this::updatePowerRegimeView);
        }
        if (data.containsKey("LIVING_BATTERY_SOC") && livingBatterySoc != null) {
            PropertyValue soc = data.get("LIVING_BATTERY_SOC");
            try {
                livingBatterySoc.setValue("LIVING_BATTERY_SOC", soc.getValue());
            } catch (IllegalArgumentException e) {
                logException(e.getMessage());
            }
            runOnUiThread(this::updatePowerRegimeView);
        }
        // Only an explicit false value counts as a loss; the key being absent or true does
        // nothing.
        if (data.containsKey("MACHEND_CONNECTION") && !data.get("MACHEND_CONNECTION").asBoolean()) {
            // In the low-power regimes the MACHEND is expected to drop the connection, so the
            // screen stays. In ON, or in any regime not listed here, the loss sends the user to
            // the loading screen. The regime may have been updated earlier in this same map.
            boolean shouldDisconnect =
                    powerRegime == PowerMode.SLEEP
                            || powerRegime == PowerMode.HIBERNATION
                            || powerRegime == PowerMode.CHARGING;
            if (!shouldDisconnect) {
                Log.i(TAG, "MACHEND connection lost, but MACHEND is not asleep. Going to LoadingActivity.");
                machApp.navigateTo(this, LoadingActivity.class);
            }
        }
    }
    
    /**
     * Maps each bottom tab to its fragment tag and logs an analytics event. Returning true keeps
     * the tapped item shown as selected; an id not listed here changes nothing.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Log.i(TAG, "onNavigationItemSelected()");
        int itemId = item.getItemId();
        if (itemId == R.id.nav_poi) {
            ContentAnalytics.logEvent(ContentAnalytics.AnalyticsAction.ACTIVITY_POI);
            switchFragment2("Poi");
        } else if (itemId == R.id.nav_notifications) {
            ContentAnalytics.logEvent(ContentAnalytics.AnalyticsAction.ACTIVITY_NOTIFICATIONS);
            // The notification list is refreshed before its fragment opens.
            notificationView.refreshNotifications();
            switchFragment2("Notifications");
        } else if (itemId == R.id.nav_home) {
            ContentAnalytics.logEvent(ContentAnalytics.AnalyticsAction.ACTIVITY_NAV_HOME);
            switchFragment2("Home");
        } else if (itemId == R.id.nav_vehicle) {
            ContentAnalytics.logEvent(ContentAnalytics.AnalyticsAction.ACTIVITY_VEHICLE);
            switchFragment2("Vehicle");
        } else if (itemId == R.id.nav_user_manual) {
            ContentAnalytics.logEvent(ContentAnalytics.AnalyticsAction.ACTIVITY_MANUAL);
            switchFragment2("Manuals");
        }
        Log.i(TAG, "onNavigationItemSelected() end");
        return true;
    }
    
    /**
     * Listeners receive every permission result, whatever the request code; handling request 1003
     * here does not stop them being notified.
     */
    @Override
    public void addResultListener(PermissionResultListener listener) {
        eventBus.addListener(listener);
    }
    
    @Override
    public void removeResultListener(PermissionResultListener listener) {
        eventBus.removeListener(listener);
    }
    
    /**
     * Asks the back stack manager which fragment lies below the top. If there is none, the app
     * exits; otherwise the matching tab is selected and the default back handling pops the top
     * entry.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed()");
        
        String fragToReturnTo = backstackManager.popFragment();
        if (fragToReturnTo == null) {
            Log.i(TAG, "closing the app");
            ((MachApp) getApplication()).exitApp(this);
        } else {
            // The listener is detached while the selection changes, because selecting an item
            // would otherwise call onNavigationItemSelected and push the fragment again instead of
            // going back.
            bottomNavigation.setOnNavigationItemSelectedListener(null);
            // Select an option of a bottom navigation indicating the fragment popped to as a current.
            if ("Home".equals(fragToReturnTo)) {
                bottomNavigation.setSelectedItemId(R.id.nav_home);
            } else if ("Vehicle".equals(fragToReturnTo)) {
                bottomNavigation.setSelectedItemId(R.id.nav_vehicle);
            } else if ("Poi".equals(fragToReturnTo)) {
                bottomNavigation.setSelectedItemId(R.id.nav_poi);
            } else if ("Notifications".equals(fragToReturnTo)) {
                bottomNavigation.setSelectedItemId(R.id.nav_notifications);
            } else if ("Manuals".equals(fragToReturnTo)) {
                bottomNavigation.setSelectedItemId(R.id.nav_user_manual);
            }
            bottomNavigation.setOnNavigationItemSelectedListener(this);
            // The actual pop happens here; popFragment only reports the target and updates its
            // current tag.
            super.onBackPressed();
        }
        Log.d(TAG, "onBackPressed() end");
    }
    
    /**
     * Inflates the layout and connects to the motorhome kept by the application. If none exists,
     * it goes to the loading screen and returns early, leaving the controllers, navigation and
     * views unset.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate(), bundle is null: " + (savedInstanceState == null));
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated views pick it up.
        setTheme(UiMessages.getThemeResId(this));
        
        setContentView(R.layout.activity_main);
        machApp = (MachApp) getApplication();
        // Resets the regime and timestamps, so banner state from a previous instance never carries
        // over.
        powerRegime = PowerMode.ON;
        machendDisconnectUtc = 0;
        powerRegimeChangeUtc = 0;
        livingBatterySoc = null;
        pubsubConnectionHandler = this::onDataUpdate;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        machConnection = machApp.getMotorhome();
        scheduler = machApp.getNetworkClient();
        if (machConnection == null) {
            Log.w(TAG, "Somehow MainActivity was started without MachApp being connected! Going to loading screen");
            machApp.navigateTo(this, LoadingActivity.class);
            return;
        }
        
        // Must exist before switchFragment2("Home") below, because every fragment switch goes
        // through it.
        backstackManager = new FragmentBackstackManager(
                getSupportFragmentManager(),
                machConnection
        );
        // Registers this activity with the motorhome before any fragments or listeners are
        // created.
        machConnection.attachActivity(this);
        initCallbacks();
        initToolbar();
        // The navigation is set up before Home opens, so Home is already selected when its
        // fragment is placed.
        initNavigationView2();
        switchFragment2("Home");
        // Runs after navigation setup because the notification view looks up the bottom navigation
        // and attaches to it.
        initViewController(savedInstanceState);
        startGasSensorScanner();
        
        showDemoBanner();
        
        persistentNotificationView = findViewById(R.id.persistent_notification_view);
        persistentNotificationText = findViewById(R.id.persistent_notification_text);
        customNotificationView = findViewById(R.id.custom_notification_view);
        customNotificationText = findViewById(R.id.custom_notification_view_text);
        certificationLayout = findViewById(R.id.certification_rl);
        
        uptimeText = findViewById(R.id.uptime_tv);
        restartCounterText = findViewById(R.id.restart_counter_tv);
        
        do1Text = findViewById(R.id.do1_tv);
        do2Text = findViewById(R.id.do2_tv);
        lteOperatorText = findViewById(R.id.lte_operator_tv);
        gnssSatellitesText = findViewById(R.id.gnss_satellites_tv);
        pwr2Text = findViewById(R.id.pwr2_tv);
        lin1Text = findViewById(R.id.lin1_tv);
        lin2Text = findViewById(R.id.lin2_tv);
        wbusText = findViewById(R.id.wbus_tv);
        canText = findViewById(R.id.can_tv);
        
        Log.d(TAG, "onCreate() END");
        
        ImageView icon = findViewById(R.id.icon);
        icon.setOnClickListener(this::openWebsiteLink);
        
        // The connection event is sent only for real hardware, and only when both the transport
        // and the MACH id are known.
        if (machApp.getHardwareType() != RetryPolicy.AccessLevel.DEMO &&
                machConnection.getProtocol() != null &&
                machConnection.getConfig().getMachId() != null) {
            Log.d(TAG, "Logging connection event.");
            machApp.sendConnectionEvent(
                    machConnection.getProtocol(),
                    machConnection.getConfig().getMachId()
            );
        }
    }
    
    /**
     * Builds the toolbar menu and the progress controller. Until this runs, show and hide requests
     * for the progress indicator are ignored.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(TAG, "onCreateOptionsMenu()");
        getMenuInflater().inflate(R.menu.main, menu);
        
        // The spinner layout is attached as the item's action view and starts hidden;
        // ProgressMenuController toggles its visibility from then on.
        final MenuItem progressItem = menu.findItem(R.id.action_progress);
        progressItem.setActionView(R.layout.custom_progress_bar);
        progressItem.setVisible(false);
        
        progressController = new ProgressMenuController(this, progressItem);
        Log.d(TAG, "onCreateOptionsMenu() end");
        return true;
    }
    
    /**
     * A pending jump to the loading screen is cancelled so it cannot fire after this activity is
     * gone.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");
        if (pendingTask != null) {
            pendingTask.cancel();
        }
        if (machApp != null) {
            // Also runs when onCreate returned early, because machApp is set before that check.
            machApp.invalidateMotorhome2();
        }
        super.onDestroy();
    }
    
    /**
     * Only the settings action is handled here; other items use the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_settings) {
            switchFragment2("Settings");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Undoes the registrations made in onResume, removing the same listener instances created in
     * initCallbacks and onCreate.
     */
    @Override
    public void onPause() {
        machApp.removeMinuteObserver(pubsubConnectionHandler);
        machConnection.removeStateListener(stateChangeListener);
        machConnection.removeConfigListener(systemStateListener);
        notificationView.removeListeners();
        // onResume can return early before registering the receiver, and then unregistering throws
        // IllegalArgumentException, which is expected and only logged.
        try {
            unregisterReceiver(eventReceiver);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "Event receiver is not registered, we do not need to unregister it.");
        }
        super.onPause();
        // Cleared so other code never sees a paused instance as active.
        activeInstance = null;
    }
    
    /**
     * Every result is broadcast to the registered listeners first. Request 1003 also gets a
     * follow-up when its first permission is denied.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        eventBus.dispatch(new PermissionResult(requestCode,
                permissions, grantResults));
        
        // Only the first permission in the request is checked.
        if (requestCode == 1003 &&
                grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_DENIED) {
            // permission denied
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                // Permission denied permanently
                Toast.makeText(this, R.string.audio_permission_setting, Toast.LENGTH_LONG).show();
                // Permission denied permanently. We will need to send user to settings
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivityForResult(intent, 1003);
            } else {
                Toast.makeText(this, R.string.audio_permission_denied, Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * Attaches the motorhome listeners and pushes the current configuration and state through
     * them. It then registers the broadcast receiver for power, Bluetooth and Wi-Fi changes and
     * marks this instance as active.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (machConnection != null) {
            Log.d(TAG, "attaching motorhome handlers");
            // Snapshot taken before the listeners are added; it is the state pushed to the state
            // listener below.
            Map<String, PropertyValue> state = machConnection.getState2();
            
            machConnection.addStateListener(stateChangeListener);
            machConnection.addConfigListener(systemStateListener);
            // Without configuration and state there is nothing to show, so go back to loading.
            boolean hasConfig = machConnection.getConfig() != null &&
                    !machConnection.getConfig().isEmpty();
            boolean hasState = machConnection.getState2() != null &&
                    !machConnection.getState2().isEmpty();
            // The configuration goes through first, because updateVehicleTab creates the SOC
            // tracker that the state listener needs for storing charge values.
            if (hasConfig && hasState) {
                systemStateListener.onConfigChanged(machConnection.getConfig());
                stateChangeListener.onStateChanged(null, state);
            } else if (!suppressReconnect) {
                Log.d(TAG,
                        "onResume in MainActivity called with empty configuration or state! Switching to Loading activity.");
                // The early return skips adding the notification listeners, the observer, the
                // broadcast receiver and activeInstance; onPause copes with the missing receiver.
                machApp.navigateTo(this, LoadingActivity.class);
                return;
            }
            notificationView.addListeners();
        }
        // The observer calls onDataUpdate, which redraws the power regime banner.
        machApp.addMinuteObserver(pubsubConnectionHandler);
        // Sets the initial keep-screen-on state from the current plug status, because the power
        // broadcasts below only report later changes.
        updateKeepScreenOn();
        // A new receiver is created on each resume and removed in onPause. It handles charger plug
        // changes itself and turns transport drops into handleConnection(false).
        eventReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null) {
                    return;
                }
                if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
                    // Device has started charging - keep screen on.
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
                    // Device has stopped charging - stop keeping the screen on.
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // Demo hardware has no real link, so radio changes are ignored.
                    if (machApp.getHardwareType() == RetryPolicy.AccessLevel.DEMO) {
                        return;
                    }
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (bluetoothAdapter == null) {
                        return;
                    }
                    boolean bluetoothDown = !bluetoothAdapter.isEnabled();
                    // Only a Bluetooth shutdown while the motorhome is reached over Bluetooth
                    // counts as a disconnect; turning Bluetooth on does nothing here.
                    if (machConnection != null && machConnection.getProtocol() == Transport.ConnectionType.BLUETOOTH && bluetoothDown) {
                        handleConnection(false);
                    }
                } else if ("android.net.wifi.supplicant.STATE_CHANGE".equals(action)) {
                    if (machApp.getHardwareType() == RetryPolicy.AccessLevel.DEMO) {
                        return;
                    }
                    // Only the DISCONNECTED and INTERFACE_DISABLED supplicant states count as a
                    // drop, and only while the motorhome is reached over Wi-Fi.
                    if (intent.hasExtra("newState")) {
                        SupplicantState newState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                        boolean wifiDown = newState == SupplicantState.DISCONNECTED ||
                                newState == SupplicantState.INTERFACE_DISABLED;
                        if (machConnection != null && machConnection.getProtocol() == Transport.ConnectionType.WIFI && wifiDown) {
                            handleConnection(false);
                        }
                    }
                    
                } else {
                    Log.e(getLogTag(), "Received incompatible intent action for eventReceiver!");
                }
            }
        };
        // The actions must match the branches above; any other action reaching the receiver is
        // only logged.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(eventReceiver, intentFilter);
        
        // Set last, after every registration has succeeded.
        activeInstance = this;
        
        Log.d(TAG, "onResume() end");
    }
    
    /**
     * Goes through the same debounce as the other disconnects, so the loading screen opens only if
     * no reconnect arrives within the delay.
     */
    public void onConnectionLost() {
        handleConnection(false);
    }
    
    /**
     * Keeps the screen on while the device is charging.
     */
    public void updateKeepScreenOn() {
        // Reads the sticky battery broadcast each time it is called.
        if (isPluggedIn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
    
    /**
     * Opens fragments by tag in a single container and keeps the back stack shallow. Opening a
     * fragment first pops all entries from its level upward, so each level holds at most one entry
     * and the level number doubles as a back stack index.
     */
    public static class FragmentBackstackManager {
        private static final String TAG = "BackstackManager";
        
        /*
         * Fragment backstack levels, from the lowest (Home) up.
         * Before a fragment is opened, all back stack entries from its level upwards are removed.
         * Tags that are not listed here do not clear the back stack.
         *
         * So, this is a mapping of levels:
         *  Level 0 (lowest): Home
         *  Level 1: Main tabs (Vehicle, AUX, Notifications, ...)
         *  Level 2: Fragments opened from main tabs (ex. LivingBatteryFragment)
         *  Level 3: User account
         */
        private static final List<Set<String>> LEVELS = Arrays.asList(
                new HashSet<>(Collections.singletonList("Home")),
                new HashSet<>(Arrays.asList(
                        "Manuals",
                        "Vehicle",
                        "AUX",
                        "Notifications",
                        "Poi",
                        "Energy",
                        "Lights",
                        "Heater",
                        "Water",
                        "AC",
                        "Fridge",
                        "Information",
                        "Settings"
                )),
                new HashSet<>(Arrays.asList(
                        "CarBatteryFragment",
                        "LivingBatteryFragment",
                        "WSettings",
                        "BluetoothSettings",
                        "VehicleConfigurationFragment",
                        "VehicleDiagnosticConfigurationFragment"
                )),
                new HashSet<>(Arrays.asList("UserAccount"))
        );
        
        private final FragmentManager fragmentManager;
        private final Motorhome machConnection;
        /**
         * Tag of the fragment last opened or returned to. Opening the same tag again is ignored.
         */
        private String currentTag;
        
        public FragmentBackstackManager(FragmentManager fragmentManager, Motorhome machConnection) {
            this.fragmentManager = fragmentManager;
            this.machConnection = machConnection;
        }
        
        /**
         * Pops the entry at the tag's level index and everything above it. Example: with [Home,
         * Vehicle, LivingBatteryFragment], opening Energy (level 1) pops from index 1 and leaves
         * [Home]. With [Home], opening Vehicle pops nothing because 1 >= count.
         */
        private void popBackstackTo(String tagToClear) {
            int count = fragmentManager.getBackStackEntryCount();
            if (count == 0) {
                return;
            }
            // An unlisted tag gets Integer.MAX_VALUE, which is never below the count, so it
            // returns without popping and the fragment is stacked on top.
            int levelOfTagToClear = levelOf(tagToClear);
            if (levelOfTagToClear >= count) {
                return;
            }
            Log.d(TAG, "total levels: " + count + ", will remove to " + levelOfTagToClear);
            // Popping inclusively by the id of the entry at that index also removes every entry
            // added after it in the same call.
            int topBackstackLevelId = fragmentManager.getBackStackEntryAt(levelOfTagToClear).getId();
            fragmentManager.popBackStack(topBackstackLevelId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        
        /**
         * Linear search through the four levels; a tag placed in two sets would get the lower
         * level.
         */
        private int levelOf(String tagToClear) {
            for (int i = 0; i < LEVELS.size(); i++) {
                if (LEVELS.get(i).contains(tagToClear)) {
                    return i;
                }
            }
            // Marks unlisted tags such as FragmentRename or ManualsChapter, which never clear the
            // back stack.
            return Integer.MAX_VALUE;
        }
        
        /**
         * Makes the fragment below the top of the back stack the current one.
         *
         * @return Tag of a new top level fragment in back stack. If backstack is empty, we are exiting the app: return null.
         */
        private String popFragment() {
            int count = fragmentManager.getBackStackEntryCount();
            // With one entry or none there is nothing to go back to, and the null result makes
            // onBackPressed exit the app.
            if (count <= 1) {
                return null;
            }
            
            // The second entry from the top is the one revealed after the pop. Its name is the tag
            // given to addToBackStack. Example: with [Home, Poi] and count 2, index 0 gives
            // "Home".
            String fragmentToReturnTo = fragmentManager.getBackStackEntryAt(count - 2).getName();
            Log.d(TAG, "popped a fragment, new fragment: " + fragmentToReturnTo +
                    ", backstack size: " + (count - 1));
            // Updated now because the pop itself happens afterwards in onBackPressed; without it,
            // opening this tag again right away would not be skipped.
            currentTag = fragmentToReturnTo;
            return fragmentToReturnTo;
        }
        
        /**
         * Adds a fragment onto the back stack, on top of the current view.
         *
         * @param fragment Fragment instance to open.
         * @param tag      Tag of the fragment
         */
        public void addFragment(MachFragment fragment, String tag) {
            Log.i(TAG, "addCurrentFragment() = adding fragment from: " + currentTag + ", to: " + tag);
            // Skipped when the tag is already current, so a repeated request does not stack a
            // second copy.
            if (tag.equals(currentTag)) {
                return;
            }
            popBackstackTo(tag);
            fragment.setMachHandler(machConnection);
            // Uses add rather than replace, so the previous fragment's view stays in the container
            // underneath the new one.
            fragmentManager
                    .beginTransaction()
                    .add(
                            R.id.fragment,
                            fragment,
                            tag
                    )
                    .addToBackStack(tag)
                    .commit();
            currentTag = tag;
            Log.i(TAG, "setCurrentFragment() end");
        }
        
        /**
         * Maps every tag used by navigation to a new fragment instance. Tags are case-sensitive
         * and must match the LEVELS sets for back stack trimming to apply.
         */
        public MachFragment createFragment(String tag) {
            Log.i(TAG, "instantiateFragmentFromTag(): tag: " + tag);
            if ("Home".equals(tag)) {
                return new HomeFragment();
            }
            if ("Vehicle".equals(tag)) {
                return new VehicleFragment();
            }
            if ("Manuals".equals(tag)) {
                return new UserManualFragment();
            }
            if ("Notifications".equals(tag)) {
                return new NotificationFragment();
            }
            if ("Poi".equals(tag)) {
                return new PoiMapFragment();
            }
            if ("AUX".equals(tag)) {
                return new AuxFragment();
            }
            if ("Energy".equals(tag)) {
                return new EnergyFragment();
            }
            if ("Lights".equals(tag)) {
                return new LightsFragment();
            }
            if ("Settings".equals(tag)) {
                return new SettingsFragment();
            }
            if ("Heater".equals(tag)) {
                return new HeaterFragment();
            }
            if ("Water".equals(tag)) {
                return new WaterFragment();
            }
            if ("WSettings".equals(tag)) {
                return new WifiSettingsFragment();
            }
            if ("BluetoothSettings".equals(tag)) {
                return new BluetoothSettingsFragment();
            }
            if ("VehicleConfigurationFragment".equals(tag)) {
                return new VehicleConfigurationFragment();
            }
            if ("VehicleDiagnosticConfigurationFragment".equals(tag)) {
                return new VehicleDiagnosticFragment();
            }
            if ("CarBatteryFragment".equals(tag)) {
                return new CarBatteryFragment();
            }
            if ("LivingBatteryFragment".equals(tag)) {
                return new LivingBatteryFragment();
            }
            if ("AC".equals(tag)) {
                return new AirconFragment();
            }
            if ("Fridge".equals(tag)) {
                return new FridgeFragment();
            }
            if ("Information".equals(tag)) {
                return new InformationsFragment();
            }
            if ("FragmentRename".equals(tag)) {
                return new RenameFragment();
            }
            if ("GasSensorScanDialog".equals(tag)) {
                return new GasSensorRegisterFragment();
            }
            if ("LteDetailsFragment".equals(tag)) {
                return new LteDetailsFragment();
            }
            if ("ConsentSettingsFragment".equals(tag)) {
                return new ConsentSettingsFragment();
            }
            if ("MachFullUpdateFragment".equals(tag)) {
                return new MachFullUpdateFragment();
            }
            if ("LevellingFragment".equals(tag)) {
                return new LevellingFragment();
            }
            if ("TireSensorsFragment".equals(tag)) {
                return new TireSensorFragment();
            }
            if ("TireSensorSettingsFragment".equals(tag)) {
                return new TireSensorsSettingsFragment();
            }
            if ("ManualsChapter".equals(tag)) {
                return new UserManualChapterFragment();
            }
            if ("UserAccount".equals(tag)) {
                return new AccountFragment();
            }
            if ("MachEnergySavingFragment".equals(tag)) {
                return new EnergySavingFragment();
            }
            if ("InflatableRoofFragment".equals(tag)) {
                return new InflatableRoofFragment();
            }
            // An unknown tag yields null, and setFragment uses the result directly, so only tags
            // listed above can be opened through it.
            Log.e(TAG, "Fragment with tag not known: " + tag);
            return null;
        }
        
        /**
         * Sets a fragment as the current fragment on the fragment field of Activity.
         * Removes back stack entries from the fragment's level upwards first.
         *
         * @param tag Tag of the fragment to open.
         */
        public void setFragment(String tag) {
            Log.i(TAG, "setCurrentFragment() = setting fragment from: " + currentTag + ", to: " + tag);
            // Reselecting the current tab or reopening the current fragment is a no-op, so the
            // back stack does not grow.
            if (tag.equals(currentTag)) {
                return;
            }
            // Trims the stack before the new entry is pushed, so the new fragment lands at its own
            // level.
            popBackstackTo(tag);
            MachFragment fragment = createFragment(tag);
            fragment.setMachHandler(machConnection);
            // Uses replace, so the previous fragment's view leaves the container; the entry is
            // pushed under the same tag that popFragment later reads back as the entry name.
            fragmentManager
                    .beginTransaction()
                    .replace(
                            R.id.fragment,
                            fragment,
                            tag
                    )
                    .addToBackStack(tag)
                    .commit();
            currentTag = tag;
            Log.i(TAG, "setCurrentFragment() end");
        }
        
    }
    
    /**
     * Gives other code access to this activity's fragment navigation. It is null if onCreate
     * returned before creating it.
     */
    public FragmentBackstackManager getBackstackManager() {
        return backstackManager;
    }
}
