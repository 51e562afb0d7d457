/*
 * Builds the home screen as a vertical stack of device cards and keeps them in step with the
 * vehicle's reported values. onConfigChanged inflates one card for each feature the configuration
 * reports, plus an air-conditioning card that is always added, appending each to cardContainer and
 * to the cards list. onStateChanged merges each value map into sensorReadings, forwards it to the
 * upper bar presenter and, on the UI thread, to every card. Pull-to-refresh fetches all values
 * through the API client and feeds them into that same path. Once per activity it may also queue
 * dialogs for BASIC hardware: missing configuration, an upgrade prompt or a firmware update.
 */
package app.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.misarex.app.MachApp;
import codec.RetryPolicy;
import analytics.AppConstants;
import app.callback2.Callback;
import app.config.ValueConfigs;
import connection.ConnectionInfo;
import com.misarex.app.database.MachRepository;
import app.device.state.DeviceStateValue;
import app.device3.Motorhome;
import app.device3.PropertyValue;
import app.dialogs.UpgradeMachBasicDialog;
import app.dialogs.YesNoDialog;
import machine.data.MachineData;
import app.fenraro.FenraRoManager;
import app.model.DeviceInfo;
import app.model.RegisteredDevice;
import com.misarex.app.ui.activity.MainActivity;
import app.ui.card.AirConditionCard;
import app.ui.card.AirInfoCard;
import app.ui.card.AuxCard;
import app.ui.card.CardAirHeat;
import app.ui.card.EnergyCard;
import app.ui.card.FridgeCard;
import app.ui.card.HomeScreenCard;
import app.ui.card.InflatableRoofCard;
import app.ui.card.LightsCard;
import app.ui.card.WaterCard;
import com.misarex.app.ui.uiviews.OnOffStandbyCard;
import com.misarex.app.ui.uiviews.UpperBarIconsPresenter;
import app.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import misarex.com.machremote.R;

public class HomeFragment extends MachFragment implements
        SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "HomeFragment";
    private MainActivity mainActivity;
    private MachApp app;
    /**
     * Kept apart from cards so automatic climate control changes can toggle its content; null
     * until onConfigChanged builds the cards.
     */
    private AirConditionCard acCard;

    /**
     * Every card built by onConfigChanged, in the same order they were added to cardContainer;
     * lifecycle and state calls loop over it.
     */
    private final List<HomeScreenCard> cards = new ArrayList<>();

    /**
     * Last configuration received, null before the first onConfigChanged; the AC and energy
     * visibility rules read it.
     */
    private MachineData vehicleConfig;
    private UpperBarIconsPresenter cardsController;
    private LinearLayout cardContainer;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Cumulative map of every value seen so far: each event is merged in, so a key that arrived
     * once stays available when later events lack it.
     */
    private final Map<String, PropertyValue> sensorReadings = new HashMap<>();
    /**
     * Holds the inflated energy card view, not the card object, so its visibility can be toggled;
     * null when the configuration has neither battery SoC nor gas bottle.
     */
    private View energyCard;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {

        Log.i(TAG, "onCreateView()");
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        cardContainer = rootView.findViewById(R.id.fragment_home_linear_layouy);

        // app stays null when no activity is attached; showMissingConfigIfNeeded and
        // maybeShowUpgradePrompt check for that before using it.
        mainActivity = (MainActivity) this.getActivity();

        if (mainActivity != null) {
            this.app = (MachApp) mainActivity.getApplication();
            this.app.sendScreenEvent(AppConstants.Screen.SCREEN_MAIN_HOME.name());
        }

        refreshLayout =
                rootView.findViewById(R.id.swipe_layout);
        refreshLayout.setOnRefreshListener(this);

        // The presenter drives the shared upper bar and receives the same configuration and state
        // calls as the cards.
        cardsController = new UpperBarIconsPresenter(
                (MachApp) mainActivity.getApplication(), rootView);

        // Queues the first-launch dialog checks, at most once per activity.
        initCardsScreen();
        Log.i(TAG, "onCreateView() end");
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        cardsController.onStart();
        for (HomeScreenCard card : cards) {
            card.startListening();
        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();

        cardsController.onStop();

        // machHandler comes from the base class; without it there is no state to replay, so the
        // method stops after logging.
        if (machHandler == null) {
            Log.e(TAG, "Fix concurrency or state issue. Motorhome obj null at onResume()!");
            return;
        }

        for (HomeScreenCard card : cards) {
            card.stopListening();
        }

        // Replays the handler's current values with no error, so the cards show up-to-date state
        // when the screen comes back.
        onStateChanged(null, machHandler.getState2());
        Log.d(TAG, "onResume() END");
    }

    @Override
    public void onStateChanged(Throwable error, Map<String, PropertyValue> event) {

        // Merged before the checks below so they see earlier values too; for example, a gas sensor
        // reported in an earlier event still counts when this event only carries temperatures.
        sensorReadings.putAll(event);

        cardsController.onStateChanged(error, event);

        updateGasSensorVisibility(sensorReadings);

        // Cards receive only this event, not the merged map, and are updated on the UI thread
        // because they change views.
        mainActivity.runOnUiThread(() -> notifyCards(error, event));

        // Automatic climate control ON hides the AC card content; the check needs acCard and
        // vehicleConfig, so nothing happens before the cards exist.
        if (sensorReadings.containsKey("AUTOMATIC_CLIMATE_CONTROL_SETTING")) {
            DeviceStateValue value =
                    sensorReadings.get("AUTOMATIC_CLIMATE_CONTROL_SETTING").asEnumStatus();
            if (value != null && acCard != null && vehicleConfig != null) {
                boolean on = value.value.equals(DeviceStateValue.ON.value);
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(() -> setAcCardState(on));
                }
            }
        }

        // Firmware 0.94.1 on MACH BASIC needs an update
        if (app.getHardwareType() == RetryPolicy.AccessLevel.BASIC) {
            // Runs only when this event itself carries the firmware version, not an earlier merged
            // one, and only while pendingFinish is unset, which the dialog branch then sets.
            ValueConfigs.ValueId id = ValueConfigs.ValueId.SYSTEM_IO_FIRMWARE_VERSION;
            if (event.containsKey(id.toString())) {
                if (!mainActivity.pendingFinish) {
                    String version = event.get(id.toString()).asString();
                    // Also latches the activity flag so initCardsScreen will not queue its
                    // first-launch checks afterwards.
                    mainActivity.launchedWithoutData = true;
                    Log.d(TAG, "STM version: " + version);
                    // The update dialog is posted only when the reported version string equals
                    // "0.94.1"; any other version, or null, skips it.
                    boolean invalidVersion = !"0.94.1".equals(version);
                    Log.d(TAG, "Valid STM version? " + invalidVersion);
                    if (!invalidVersion) {
                        mainActivity.runOnUiThread(this::showUpdateDialog);
                        mainActivity.pendingFinish = true;
                    }
                }
            }
        }
    }

    @Override
    public void onRefresh() {
        // No handler or no API client means no request and no spinner.
        Motorhome motorhome = getMachHandler();
        if (motorhome != null) {
            ConnectionInfo machClient = motorhome.getApiClient();
            if (machClient != null) {
                // The spinner is shown before the request and hidden in both callbacks, so a
                // failed fetch does not leave it spinning; the error itself is dropped.
                showRefreshing(true);
                machClient.getAllValues(
                        new Callback<Map<String, PropertyValue>>() {
                            @Override
                            public void onSuccess(Map<String, PropertyValue> result) {
                                showRefreshing(false);
                                // Fetched values go through the normal state path, so merging,
                                // visibility checks and card updates all apply.
                                onStateChanged(null, result);
                            }

                            @Override
                            public void onError(Throwable error) {
                                showRefreshing(false);
                            }
                        });
            }
        }
    }

    @Override
    public void onConfigChanged(MachineData configuration) {

        Log.i(TAG, "onConfigurationChanged()");

        // Stored even when the cards already exist, so the visibility rules use the newest
        // configuration.
        vehicleConfig = configuration;
        cardsController.onConfigChanged(configuration);
        // Computed once up front; it decides both the heater card title and whether the AC card
        // content starts visible.
        boolean acOn = DeviceUtils.isAcUserOn(configuration, getMachHandler());

        // configApplied comes from the base class; cards are only built while it is false.
        if (!configApplied) {
            View view;

            // Each block inflates its layout straight into cardContainer, so the on-screen order
            // is the order of these blocks.
            if (configuration.hasLights()) {
                view = inflateCard(getLayoutInflater(), cardContainer,
                        R.layout.fragment_home_lights_card);
                HomeScreenCard lightsCard = new LightsCard(view);
                lightsCard.setMotorhome2(machHandler);
                cards.add(lightsCard);
            }

            // One energy card serves both battery and gas bottle data.
            if (configuration.hasBatterySoc() || configuration.hasGasBottle()) {
                view = inflateCard(getLayoutInflater(), cardContainer,
                        R.layout.fragment_home_energy_card);
                // The field keeps the view for updateGasSensorVisibility; the local variable of
                // the same name below is the card object.
                energyCard = view;
                HomeScreenCard energyCard = new EnergyCard(view);
                energyCard.setMotorhome2(machHandler);
                cards.add(energyCard);
            }

            if (configuration.hasWaterLevel()) {
                view = inflateCard(getLayoutInflater(), cardContainer,
                        R.layout.fragment_home_water_card);
                HomeScreenCard waterCard = new WaterCard(view);
                waterCard.setMotorhome2(machHandler);
                cards.add(waterCard);
            }

            if (configuration.hasAirHeater()) {
                view = inflateCard(getLayoutInflater(), cardContainer,
                        R.layout.fragment_home_heater_card);
                CardAirHeat airHeatingCard = new CardAirHeat(view);
                airHeatingCard.setMotorhome2(machHandler);
                // With automatic climate control configured and the user's AC off, the heater card
                // gets the generic temperature title.
                if (configuration.hasValue("AUTOMATIC_CLIMATE_CONTROL_SETTING")
                        && !acOn) {
                    airHeatingCard.setCardTitle(getString(R.string.temperature));
                }
                cards.add(airHeatingCard);
            }

            // The AC card is added whatever the configuration says; only its content visibility
            // depends on acOn.
            view = inflateCard(getLayoutInflater(), cardContainer,
                    R.layout.fragment_home_ac_card);
            acCard = new AirConditionCard(view);
            acCard.setMotorhome2(machHandler);
            acCard.setContentVisible(acOn);
            cards.add(acCard);

            if (configuration.hasFridge()) {
                view = inflateCard(getLayoutInflater(), cardContainer,
                        R.layout.fragment_home_fridge_card);
                HomeScreenCard fridgeCard = new FridgeCard(view);
                fridgeCard.setMotorhome2(machHandler);
                cards.add(fridgeCard);
            }

            if (configuration.hasRoofState()) {
                view = inflateCard(getLayoutInflater(), cardContainer,
                        R.layout.fragment_home_infltable_roof_card);
                HomeScreenCard inflatableRoofCard = new InflatableRoofCard(view);
                inflatableRoofCard.setMotorhome2(machHandler);
                cards.add(inflatableRoofCard);
            }

            if (configuration.hasMeasuredTemperature()) {
                view = inflateCard(getLayoutInflater(), cardContainer,
                        R.layout.fragment_home_info_card);
                HomeScreenCard infoCard = new AirInfoCard(view);
                infoCard.setMotorhome2(machHandler);
                cards.add(infoCard);
            }

            if (configuration.hasDigitalOutputs()) {
                view = inflateCard(getLayoutInflater(), cardContainer,
                        R.layout.fragment_home_aux_card);
                HomeScreenCard auxCard = new AuxCard(view);
                auxCard.setMotorhome2(machHandler);
                cards.add(auxCard);
            }

            if (configuration.hasPanel()) {
                view = inflateCard(getLayoutInflater(), cardContainer,
                        R.layout.fragment_home_panel_card);
                HomeScreenCard panelCard = new OnOffStandbyCard(view);
                panelCard.setMotorhome2(machHandler);
                cards.add(panelCard);
            }

            // Cards get the configuration only after all of them exist and are attached.
            for (HomeScreenCard card : cards) {
                card.onConfigChanged(configuration);
            }
        }

        Log.i(TAG, "onConfigurationChanged() end");
    }

    /**
     * The answer goes to onUpdateConfirmed; declining does nothing.
     */
    private void showUpdateDialog() {
        new YesNoDialog(mainActivity,
                R.string.needed_mach_basic_update_explained,
                R.string.ok,
                R.string.close,
                this::onUpdateConfirmed).show();
    }

    /**
     * Callable from any thread: the view change is posted to the UI thread and skipped once the
     * activity is gone or finishing.
     */
    private void showRefreshing(boolean refreshing) {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> setRefreshing(refreshing));
        }
    }

    private void setRefreshing(boolean refreshing) {
        refreshLayout.setRefreshing(refreshing);
    }

    /**
     * Inflates with the container as parent for layout params but without attaching, so inflate
     * returns the card root rather than the container; addView then appends it at the end.
     */
    @SuppressWarnings("SameParameterValue")
    private View inflateCard(LayoutInflater layoutInflater, LinearLayout linearLayout, int layout) {
        View view = layoutInflater.inflate(layout, linearLayout, false);
        linearLayout.addView(view);
        return view;
    }

    /**
     * The energy card shows when either registered gas sensor value is a non-empty string,
     * otherwise when the configuration has battery SoC or a solar panel. A missing key and a null
     * string both count as no sensor, so with both sensor keys absent but battery SoC configured
     * the card still shows.
     */
    private void updateGasSensorVisibility(Map<String, PropertyValue> sensorReadings) {
        boolean isVisible = false;

        if (sensorReadings.containsKey("REGISTERED_GAS_SENSOR")) {
            String sensor = sensorReadings.get("REGISTERED_GAS_SENSOR").asString();
            isVisible = sensor != null && !sensor.isEmpty();
        }

        if (sensorReadings.containsKey("REGISTERED_GAS_SENSOR_BACKUP")) {
            String sensor = sensorReadings.get("REGISTERED_GAS_SENSOR_BACKUP").asString();
            isVisible = isVisible || (sensor != null && !sensor.isEmpty());
        }

        if (!isVisible && vehicleConfig != null) {
            isVisible = vehicleConfig.hasBatterySoc() || vehicleConfig.hasSolarPanel();
        }

        // Skipped before the energy card exists; otherwise the visibility is applied on the UI
        // thread.
        if (energyCard != null) {
            boolean finalIsVisible = isVisible;
            mainActivity.runOnUiThread(() -> setEnergyCardVisible(finalIsVisible));
        }
    }


    /**
     * The dialog callback passes whether the support button was chosen; only then is the email
     * opened.
     */
    private void showMissingConfigDialog(RegisteredDevice device) {
        new YesNoDialog(mainActivity,
                R.string.missing_mach_basic_configuration_contact_support_title,
                R.string.missing_mach_basic_configuration_contact_support_subtitle,
                R.string.support,
                R.string.close,
                (contactSupport) -> openSupportEmail(device, contactSupport)).show();
    }

    /**
     * Returns true once a BASIC install whose user is not producer or admin has a first registered
     * device, whether or not that device's stored info is missing; the dialog is posted only when
     * the info or its type is null. A missing app, database or device, or other hardware, returns
     * false.
     */
    private boolean showMissingConfigIfNeeded() {
        if (app == null) {
            return false;
        }
        if (app.getHardwareType() == RetryPolicy.AccessLevel.BASIC) {
            if (app.isProducerOrAdmin()) {
                return false;
            }
            MachRepository db = app.getDatabase();
            if (db == null) {
                return false;
            }
            RegisteredDevice device = db.getFirstPage();
            if (device == null) {
                return false;
            }

            // Looks up the stored record by the device's id; no record, or one without a type,
            // counts as missing configuration.
            DeviceInfo deviceInfo = app.getDatabase().getJsonRecord(device.getMachId());
            if (deviceInfo == null || deviceInfo.getType() == null) {
                if (mainActivity == null || mainActivity.isFinishing()) {
                    return false;
                }
                mainActivity.runOnUiThread(() -> showMissingConfigDialog(device));
            }
            return true;
        }
        return false;
    }

    /**
     * At most one of the two checks runs to the end: a true result from the missing-configuration
     * check skips the upgrade prompt.
     */
    private void showConfigurationScreen() {
        if (showMissingConfigIfNeeded()) {
            Log.d(TAG, "Showing screen for missing MACH BASIC configuration.");
            return;
        }
        if (maybeShowUpgradePrompt()) {
            Log.d(TAG, "Showing screen for possible upgrade to MACH FULL");
        }
    }

    /**
     * Only a yes answer starts initFenraRo2, handed to the app's task queue; without a connection
     * manager nothing happens.
     */
    private void onUpdateConfirmed(boolean yes) {
        if (yes) {
            FenraRoManager manager = app.getConnectionManager();
            if (manager != null) {
                app.getTaskQueue().execute(manager::initFenraRo2);
            }
        }
    }

    /**
     * Shows the upgrade prompt at most once per monthMillis for BASIC hardware, unless the user is
     * producer or admin or has already confirmed the upgrade.
     */
    private boolean maybeShowUpgradePrompt() {
        if (app == null) {
            return false;
        }
        if (app.getHardwareType() == RetryPolicy.AccessLevel.BASIC) {
            if (app.isProducerOrAdmin()) {
                return false;
            }
            if (app.getBooleanPreference(AppConstants.upgradeConfirmedPref)) {
                return false;
            }

            SharedPreferences config = app.getSharedPreferences(AppConstants.configPrefName, 0);
            // Defaults to 0 when never shown, which is older than any threshold, so the first
            // check passes.
            long lastShown = config.getLong(AppConstants.upgradeDialogShownPref, 0);

            // Example: shown at time T and checked again at T plus half of monthMillis, T is
            // greater than now minus monthMillis, so it returns false.
            if (lastShown > System.currentTimeMillis() - AppConstants.monthMillis) {
                return false;
            }

            if (mainActivity == null || mainActivity.isFinishing()) {
                return false;
            }

            mainActivity.runOnUiThread(() -> showMachBasicDialog(config));
            return true;
        }
        return false;
    }

    /**
     * launchedWithoutData acts as a once-per-activity latch, also set by the firmware check;
     * setting it before queuing keeps a recreated view from queuing the checks twice.
     */
    private void initCardsScreen() {
        if (mainActivity.launchedWithoutData) {
            return;
        }
        mainActivity.launchedWithoutData = true;
        app.getTaskQueue().execute(this::showConfigurationScreen);
    }

    /**
     * The shown time is saved right after the dialog opens, which starts the next monthMillis wait
     * in maybeShowUpgradePrompt.
     */
    private void showMachBasicDialog(SharedPreferences config) {
        new UpgradeMachBasicDialog(app, mainActivity).show();
        SharedPreferences.Editor edit = config.edit();
        edit.putLong(AppConstants.upgradeDialogShownPref, System.currentTimeMillis());
        edit.apply();
    }

    /**
     * Must run on the UI thread; onStateChanged posts it there.
     */
    private void notifyCards(Throwable error, Map<String, PropertyValue> event) {
        for (HomeScreenCard card : cards) {
            card.onStateChanged(error, event);
        }
    }

    /**
     * Content is visible only when automatic climate control is off and the user's AC is on;
     * automatic ON hides it whatever the user setting.
     */
    private void setAcCardState(boolean on) {
        boolean visible = !on && DeviceUtils.isAcUserOn(vehicleConfig, getMachHandler());
        acCard.setContentVisible(visible);
    }

    /**
     * The device id goes into the subject; any failure, such as no app handling the mailto intent,
     * is logged and ignored.
     */
    private void openSupportEmail(RegisteredDevice registeredDevice, boolean contactSupport) {
        if (contactSupport) {
            try {
                String deviceInfo = "Missing MACH configuration: " + registeredDevice.getMachId();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "mailto:support@company.example?subject=" + deviceInfo));
                mainActivity.startActivity(intent);
            } catch (Throwable t) {
                Log.e(TAG, "Error opening email application.", t);
            }
        }
    }

    /**
     * Needs energyCard to be non-null; its caller checks that before posting.
     */
    private void setEnergyCardVisible(boolean visible) {
        energyCard.setVisibility(visible ?  View.VISIBLE : View.GONE);
    }
}
