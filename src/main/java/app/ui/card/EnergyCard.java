/*
 * Drives the energy tile on the home screen, which has three circular gauges for car battery,
 * living battery and gas, plus a notification icon. onConfigChanged records which keys the machine
 * offers, hides gauges that have no data and sets the spacing between the rest. onStateChanged
 * then reads whichever keys arrive in each update map and posts the view changes to the UI thread.
 * The living gauge merges two batteries and keeps the last known level of each in fields, so a map
 * that carries only one of them can still be averaged with the other. Sensor-health keys set
 * shared flags that refreshBatteryErrors turns into one error state for the living gauge.
 */
package app.ui.card;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.misarex.app.ui.activity.MainActivity;
import com.misarex.app.ui.uiviews.CircleProgressView;
import com.misarex.app.ui.uiviews.UiMessages;

import app.device.state.DeviceStateValue;
import app.device3.PropertyValue;
import machine.data.MachineData;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import misarex.com.machremote.R;

public class EnergyCard extends HomeScreenCard {

    /**
     * Activity taken from the superclass. Every view change below is posted through its
     * runOnUiThread, and its switchFragment2 opens the other pages.
     */
    private final MainActivity activity4;

    private final CircleProgressView carBatteryView;
    private final CircleProgressView livingBatteryView;

    private final CircleProgressView gasView;

    private final ImageView notificationIcon;

    /**
     * Null until the first onConfigChanged. The REGISTERED_GAS_SENSOR handler checks it and only
     * logs if state arrives first.
     */
    private MachineData config;

    /**
     * Last level seen for each living battery, null until reported. updateLivingBatteryLevel
     * overwrites both fields on every call.
     */
    private Integer livingBatteryLevel = null;
    private Integer additionalBatteryLevel = null;

    /**
     * The sensor-health flags start as working, so no error shows before a matching SENSOR_WORKING
     * key arrives.
     */
    private final AtomicBoolean livingSensorWorking = new AtomicBoolean(true);
    private final AtomicBoolean additionalSensorWorking = new AtomicBoolean(true);
    /**
     * Whether the config offers each living SOC key. Before any config only the main battery
     * counts, which sends refreshBatteryErrors into its single-battery branch.
     */
    private final AtomicBoolean livingSocKnown = new AtomicBoolean(true);
    private final AtomicBoolean additionalSocKnown = new AtomicBoolean(false);

    /**
     * Set by any living-battery level or sensor-health key in one update. Cleared at the end of
     * onStateChanged, so it never carries over to the next call.
     */
    private boolean pendingUpdate = false;

    public EnergyCard(View actualView) {
        super((MainActivity) actualView.getContext(), actualView, actualView.findViewById(R.id.card_energy));

        carBatteryView = actualView.findViewById(R.id.tv_carbat);
        // All three gauges get the same alarm level of 30.
        carBatteryView.setAlarmLevel(30);
        livingBatteryView = actualView.findViewById(R.id.tv_livbat);
        livingBatteryView.setAlarmLevel(30);
        gasView = actualView.findViewById(R.id.tv_gas);
        gasView.setAlarmLevel(30);

        notificationIcon = actualView.findViewById(R.id.icon_energy_notification_iv);

        activity4 = getActivity();

        LinearLayout energyCard = getAltView();
        // Tapping anywhere on the card opens the energy page. The notification icon and the error
        // icons have their own listeners.
        energyCard.setOnClickListener(v -> EnergyCard.openEnergyPage(energyCard, v));

        notificationIcon.setOnClickListener(this::openNotifications);

        // Both gauge error icons show the same sensor-not-working toast.
        carBatteryView.setOnErrorIconClickListener(this::showCarBatteryErrorInfo);
        livingBatteryView.setOnErrorIconClickListener(this::showLivingBatteryErrorInfo);

    }

    private static void openEnergyPage(LinearLayout energyCard, View v) {
        MainActivity activity = (MainActivity) energyCard.getContext();
        activity.switchFragment2("Energy");
    }

    private void openNotifications(View parent) {
        this.activity4.switchFragment2("Notifications");
    }

    private void showCarBatteryErrorInfo(View v) {
        UiMessages.showToast(activity4, R.string.batterySensorNotWorking, Toast.LENGTH_LONG);
    }

    private void showLivingBatteryErrorInfo(View v) {
        UiMessages.showToast(activity4, R.string.batterySensorNotWorking, Toast.LENGTH_LONG);
    }

    @Override
    public void onStateChanged(Throwable error, Map<String, PropertyValue> v) {
        // Each key is handled on its own, so a map may carry any subset of them. Keys absent from
        // the map leave their views unchanged.
        if (v.containsKey("CAR_BATTERY_SOC")){
            Integer carLevel = v.get("CAR_BATTERY_SOC").asInteger();
            showBatteryLevel(carLevel, carBatteryView);

        }

        if (v.containsKey("LIVING_BATTERY_SOC")) {
            // This local shadows the field. The other battery's last stored level is passed
            // alongside it so the two can be combined.
            Integer livingBatteryLevel = v.get("LIVING_BATTERY_SOC").asInteger();
            updateLivingBatteryLevel(livingBatteryLevel, additionalBatteryLevel);
            pendingUpdate = true;
        }

        // Mirrors the block above: the new additional level is paired with the stored living
        // level.
        if (v.containsKey("ADDITIONAL_LIVING_BATTERY_SOC")) {
            Integer additionalBatteryLevel = v.get("ADDITIONAL_LIVING_BATTERY_SOC").asInteger();
            updateLivingBatteryLevel(livingBatteryLevel, additionalBatteryLevel);
            pendingUpdate = true;
        }

        if (v.containsKey("GAS_BOTTLE_LEVEL")){
            Integer gasLevel = v.get("GAS_BOTTLE_LEVEL").asInteger();
            showBatteryLevel(gasLevel, gasView);
        }

        // The gas gauge is shown only when a config has arrived and a non-empty sensor name is
        // registered. The spacing then depends on whether the car gauge is also on the card.
        if (v.containsKey("REGISTERED_GAS_SENSOR")){
            final String gasSensor = v.get("REGISTERED_GAS_SENSOR").asString();
            activity4.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (config != null &&
                            gasSensor != null &&
                            !gasSensor.isEmpty()){

                        gasView.setVisibility(View.VISIBLE);
                        // With three gauges, the smaller spacing goes on the car and living
                        // gauges. With only living and gas, the larger spacing goes on those two.
                        if (config.hasValue("CAR_BATTERY_SOC")){
                            int padding = (int) activity4.getResources().getDimension(R.dimen.home_card_between_progress_circle_small);
                            carBatteryView.setPadding(padding, 0, padding, 0);
                            livingBatteryView.setPadding(padding, 0, padding, 0);
                        } else {
                            int padding = (int) activity4.getResources().getDimension(R.dimen.home_card_between_progress_circle);
                            gasView.setPadding(padding, 0, padding, 0);
                            livingBatteryView.setPadding(padding, 0, padding, 0);
                        }
                    } else if (config != null) {
                        gasView.setVisibility(View.GONE);
                        if (config.hasValue("CAR_BATTERY_SOC")){
                            int padding = (int) activity4.getResources().getDimension(R.dimen.home_card_between_progress_circle);
                            carBatteryView.setPadding(padding, 0, padding, 0);
                            livingBatteryView.setPadding(padding, 0, padding, 0);
                        }
                    } else {
                        Log.e("CardEnergy", "Error in CardEnergy. ValuesUpdate came before config!");
                    }
                }
            });
        }

        if (v.containsKey("GAS_SENSOR_MEASUREMENT_STATUS")){
            DeviceStateValue deviceStateValue = DeviceStateValue.fromValue(v.get("GAS_SENSOR_MEASUREMENT_STATUS").asString());
            // Any status other than NORMAL shows the gas error icon. ERROR versus any other status
            // only changes which toast the icon opens.
            boolean isNormal = deviceStateValue == DeviceStateValue.NORMAL;
            boolean isError = deviceStateValue == DeviceStateValue.ERROR;
            activity4.runOnUiThread(() -> updateGasSensorState(isNormal, isError));
        }

        if (v.containsKey("ENERGY_NOTIFICATION")){
            final String energyNotification = v.get("ENERGY_NOTIFICATION").asEnumStatus().value;
            activity4.runOnUiThread(() -> updateEnergyNotification(energyNotification));
        }

        if (v.containsKey("CAR_BATTERY_SENSOR_WORKING")){
            String carWorking = v.get("CAR_BATTERY_SENSOR_WORKING").asEnumStatus().value;
            final boolean isCarBatterySensorWorking = carWorking.equals(DeviceStateValue.ON.value);

            // The icon is hidden only for ON. Any other status, OFF included, shows it and puts
            // the gauge in its error state.
            final int imageModeError = carWorking.equals(DeviceStateValue.ON.value) ? View.GONE : View.VISIBLE;
            activity4.runOnUiThread(() -> updateCarBatteryError(imageModeError, isCarBatterySensorWorking));
        }

        if (v.containsKey("LIVING_BATTERY_SENSOR_WORKING")) {
            String workingStatus = v.get("LIVING_BATTERY_SENSOR_WORKING").asEnumStatus().value;
            // Only the flag changes here. The gauge is redrawn once by refreshBatteryErrors after
            // all keys have been read.
            boolean isLivingSensorWorking = workingStatus.equals(DeviceStateValue.ON.value);
            livingSensorWorking.set(isLivingSensorWorking);
            pendingUpdate = true;
        }

        if (v.containsKey("ADDITIONAL_LIVING_BATTERY_SENSOR_WORKING")) {
            String workingStatus = v.get("ADDITIONAL_LIVING_BATTERY_SENSOR_WORKING").asEnumStatus().value;
            boolean isAdditionalSensorWorking = workingStatus.equals(DeviceStateValue.ON.value);
            additionalSensorWorking.set(isAdditionalSensorWorking);
            pendingUpdate = true;
        }


        // Runs once per update, even when level keys and sensor keys both arrived in the same map.
        if (pendingUpdate){
            refreshBatteryErrors();
        }

        pendingUpdate = false;

    }

    @Override
    public void onConfigChanged(MachineData newConfig) {
        this.config = newConfig;
        // The flags are set on the calling thread, so a refreshBatteryErrors triggered by the next
        // state update already sees the new set of SOC keys.
        livingSocKnown.set(newConfig.hasValue("LIVING_BATTERY_SOC"));
        additionalSocKnown.set(newConfig.hasValue("ADDITIONAL_LIVING_BATTERY_SOC"));
        // Posted before the padding runnables below, so gauges are hidden before the spacing is
        // applied.
        activity4.runOnUiThread(() -> hideMissingBatteryViews(newConfig));

        // Only two-gauge layouts get the larger spacing here: car plus living without gas, or
        // living plus gas without car, where the car gauge is also hidden. Other combinations wait
        // for a REGISTERED_GAS_SENSOR update.
        if(config.hasValue("CAR_BATTERY_SOC") && config.hasValue("LIVING_BATTERY_SOC") && !config.hasValue("GAS_BOTTLE_LEVEL")) {
            activity4.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int padding = (int) activity4.getResources().getDimension(R.dimen.home_card_between_progress_circle);
                    carBatteryView.setPadding(padding, 0, padding, 0);
                    livingBatteryView.setPadding(padding, 0, padding, 0);
                }
            });
        } else if(!config.hasValue("CAR_BATTERY_SOC") && config.hasValue("LIVING_BATTERY_SOC") && config.hasValue("GAS_BOTTLE_LEVEL")) {
            activity4.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int padding = (int) activity4.getResources().getDimension(R.dimen.home_card_between_progress_circle);
                    livingBatteryView.setPadding(padding, 0, padding, 0);
                    gasView.setPadding(padding, 0, padding, 0);
                    carBatteryView.setVisibility(View.GONE);
                }
            });
        }


        // The icon is only hidden here. ENERGY_NOTIFICATION updates decide its visibility
        // afterwards.
        if (!config.hasValue("ENERGY_NOTIFICATION")){
            activity4.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notificationIcon.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Null levels are skipped, so the gauge keeps its last value. Despite the parameter names, the
     * living and gas gauges use this method too.
     */
    private void showBatteryLevel(Integer carLevel, CircleProgressView carBatteryView) {
        if (carLevel!=null){
            activity4.runOnUiThread(() -> {
                carBatteryView.setProgress(carLevel);
            });
        }
    }


    /**
     * Only hides. A gauge hidden by one config is not shown again by a later config that has the
     * key.
     */
    private void hideMissingBatteryViews(MachineData config) {
        if (!config.hasValue("CAR_BATTERY_SOC")) {
            carBatteryView.setVisibility(View.GONE);
        }
        if (!config.hasValue("LIVING_BATTERY_SOC")) {
            livingBatteryView.setVisibility(View.GONE);
        }
        if (!config.hasValue("GAS_BOTTLE_LEVEL")) {
            gasView.setVisibility(View.GONE);
        }
    }

    /**
     * Both values are stored first so the next call for either battery sees the other. For
     * example, living 81 and additional 60 give (81 + 60) / 2 = 70 by integer division, while
     * living 81 alone shows 81. If both are null nothing is drawn.
     */
    private void updateLivingBatteryLevel(Integer living, Integer additional) {
        livingBatteryLevel = living;
        additionalBatteryLevel = additional;

        Integer level = null;
        if (living != null && additional != null) {
            level = (living + additionalBatteryLevel) / 2;
        } else if (living != null) {
            level = living;
        } else if (additional != null) {
            level = additional;
        }

        if (level != null) {
            showBatteryLevel(level, livingBatteryView);
        }
    }

    /**
     * The branch is chosen from livingSocKnown and additionalSocKnown. When neither key is known,
     * the gauge is left as it is.
     */
    private void refreshBatteryErrors() {
        if (additionalSocKnown.get() && livingSocKnown.get()) {
            boolean livingWorking = livingSensorWorking.get();
            boolean additionalWorking = additionalSensorWorking.get();
            // With both batteries, the error state is set only when both sensors are down, but the
            // icon shows if either one is down. For example, living working and additional failing
            // gives no error state but a visible icon.
            boolean bothDown = !livingWorking && !additionalWorking;
            boolean anyDown = !livingWorking || !additionalWorking;
            activity4.runOnUiThread(() -> setLivingErrorStates(bothDown, anyDown));
        } else if (livingSocKnown.get()) {
            boolean showLivingError = !livingSensorWorking.get();
            activity4.runOnUiThread(() -> setLivingErrorOnly(showLivingError));
        } else if (additionalSocKnown.get()) {
            boolean showAdditionalError = !additionalSensorWorking.get();
            activity4.runOnUiThread(() -> setAdditionalErrorOnly(showAdditionalError));
        }
    }

    /**
     * The additional battery has no gauge of its own, so its sensor state is drawn on the living
     * gauge.
     */
    private void setAdditionalErrorOnly(boolean showAdditionalError) {
        livingBatteryView.setError(showAdditionalError);
        livingBatteryView.setErrorIconVisibility(showAdditionalError ? View.VISIBLE : View.GONE);
    }

    private void setLivingErrorOnly(boolean livingError) {
        livingBatteryView.setError(livingError);
        livingBatteryView.setErrorIconVisibility(livingError ? View.VISIBLE : View.GONE);
    }

    private void setLivingErrorStates(boolean livingError, boolean livingWarning) {
        livingBatteryView.setError(livingError);
        livingBatteryView.setErrorIconVisibility(livingWarning ? View.VISIBLE : View.GONE);
    }

    /**
     * The tapped view is unused. problem is true for an ERROR status and false for any other
     * status that is not normal.
     */
    private void showGasSensorStatus(boolean problem, View parent){
        if (problem){
            UiMessages.showToast(activity4, R.string.gas_sensor_status_error, Toast.LENGTH_LONG);
        } else {
            UiMessages.showToast(activity4, R.string.gas_sensor_status_not_available, Toast.LENGTH_LONG);
        }
    }

    private void updateGasSensorState(boolean isNormal, boolean isError){
        gasView.setErrorIconVisibility(isNormal ? View.GONE : View.VISIBLE);

        if (!isNormal) {
            // The listener is replaced, never removed. Once the status returns to normal the icon
            // is GONE and cannot receive taps.
            gasView.setOnErrorIconClickListener(v -> showGasSensorStatus(isError, v));
        }
    }


    /**
     * Both are empty: the card reacts only to onStateChanged and onConfigChanged calls.
     */
    @Override
    public void startListening() {

    }

    @Override
    public void stopListening() {

    }


    /**
     * The icon is shown for ERROR or WARNING, and any other status hides it.
     */
    private void updateEnergyNotification(String payload){
        int notificationVisibility = payload.equals(DeviceStateValue.ERROR.value) ||
                payload.equals(DeviceStateValue.WARNING.value) ?
                View.VISIBLE : View.GONE;
        notificationIcon.setVisibility(notificationVisibility);
    }

    private void updateCarBatteryError(int imageModeError, boolean isCarBatterySensorWorking) {
        carBatteryView.setErrorIconVisibility(imageModeError);
        carBatteryView.setError(!isCarBatterySensorWorking);
    }
}
