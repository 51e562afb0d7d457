/*
 * Shows up to six tire sensor cards over a vehicle drawing and registers a sensor to a tire when a
 * card's link dialog reports a scanned code. onCreateView binds the cards, gives each card's click
 * and remove actions the address key of its tire, picks the axle layout from the machine config
 * and shows the hint dialogs. Each state update is merged into sensorData, and the cards are then
 * redrawn from that merged map on the UI thread. A scan sends the code and vehicleKey, which
 * onConfigChanged sets, to tpmsService; SensorRegistrationCallback then writes the returned
 * address or addresses through machHandler and calls onRegistrationFailed when anything goes
 * wrong.
 */
package app.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import analytics.AppConstants;

import app.device3.Motorhome;
import app.device3.PropertyValue;

import app.dialogs.OkDialog;
import app.dialogs.TireSensorHintDialog;
import app.dialogs.TireSensorLinkDialog;

import app.pelrevo.PelreVoApi;

import com.misarex.app.MachApp;
import com.misarex.app.ui.activity.MainActivity;
import com.misarex.app.ui.uiviews.CardTitleView;
import com.misarex.app.ui.uiviews.TireSensorCard;
import com.misarex.app.ui.uiviews.UpperBarIconsPresenter;

import machine.data.MachineData;

import java.util.HashMap;
import java.util.Map;

import misarex.com.machremote.R;

public class TireSensorFragment extends MachFragment {

    /**
     * Package-private so that the registration callbacks in this package log under the same tag.
     */
    static String TAG = "TireSensorFragment";

    /**
     * Holds every property seen so far. putAll replaces only the keys an update contains, so a
     * partial update leaves the other tires' values as they were.
     */
    private final Map<String, PropertyValue> sensorData = new HashMap<>();
    private TireSensorCard tireCard1, tireCard2, tireCard3, tireCard4, tireCard5, tireCard6;
    private View axle1Handle, axle2Handle, axle3Handle;
    private ImageView vehicleImageView;
    private UpperBarIconsPresenter tireCardsPresenter;
    /**
     * Each card's linked state carried from one refresh to the next; updateCard returns the old
     * value unchanged when its address key has never been seen.
     */
    private boolean linked1 = false, linked2 = false, linked3 = false, linked4 = false, linked5 = false,
            linked6 = false;

    /**
     * Package-private because the registration callbacks use it to hide the progress indicator and
     * to check isFinishing before showing dialogs.
     */
    MainActivity mainActivity;

    /**
     * Machine id from the latest config, sent with every scanned code in onQrScanned.
     */
    private String vehicleKey;

    /**
     * This remote api will be used for sending qr values
     */
    private PelreVoApi tpmsService;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_tire_sensors, container, false);
        CardTitleView tireCardsTitleView = v.findViewById(R.id.tire_pressure_fragment_ctv);
        tireCardsTitleView.resetTitleMargin();
        tireCardsTitleView.setIconVisibility(View.GONE);
        // Must be assigned before the card setup below, which passes it to every card.
        mainActivity = (MainActivity) getActivity();

        MachApp app = (MachApp) mainActivity.getApplication();
        app.sendScreenEvent(AppConstants.Screen.SCREEN_VEHICLE_TPMS.name());
        tpmsService = app.getDataRepository();

        tireCardsPresenter = new UpperBarIconsPresenter(app, v);

        // Runs before any tireCard or axle handle field is used; until then those fields are null.
        bindViews(v);

        tireCard1.setActivity(mainActivity);
        tireCard2.setActivity(mainActivity);
        tireCard3.setActivity(mainActivity);
        tireCard4.setActivity(mainActivity);
        tireCard5.setActivity(mainActivity);
        tireCard6.setActivity(mainActivity);

        // The key given here is the valueId that onQrScanned receives, so it decides which tire is
        // written, or which axle pair when the server returns several addresses.
        tireCard1.setClickAction(mainActivity, "TIRE_1_ADDRESS", registrationListener);
        tireCard2.setClickAction(mainActivity, "TIRE_2_ADDRESS", registrationListener);
        tireCard3.setClickAction(mainActivity, "TIRE_3_ADDRESS", registrationListener);
        tireCard4.setClickAction(mainActivity, "TIRE_4_ADDRESS", registrationListener);
        tireCard5.setClickAction(mainActivity, "TIRE_5_ADDRESS", registrationListener);
        tireCard6.setClickAction(mainActivity, "TIRE_6_ADDRESS", registrationListener);

        // Each card gets machHandler and the same address key as its click action, so removal acts
        // on the tire that card shows.
        tireCard1.setRemoveAction(mainActivity, machHandler, "TIRE_1_ADDRESS");
        tireCard2.setRemoveAction(mainActivity, machHandler, "TIRE_2_ADDRESS");
        tireCard3.setRemoveAction(mainActivity, machHandler, "TIRE_3_ADDRESS");
        tireCard4.setRemoveAction(mainActivity, machHandler, "TIRE_4_ADDRESS");
        tireCard5.setRemoveAction(mainActivity, machHandler, "TIRE_5_ADDRESS");
        tireCard6.setRemoveAction(mainActivity, machHandler, "TIRE_6_ADDRESS");

        // Cards 2, 4 and 6 are the right-hand tire of the pairs 1-2, 3-4 and 5-6.
        // SensorRegistrationCallback uses the same pairs as axles.
        tireCard2.setPositionLeft(false);
        tireCard4.setPositionLeft(false);
        tireCard6.setPositionLeft(false);

        // set vehicle resource
        MachineData config = machHandler.getConfig();
        // Depends on bindViews having run, because it sets the drawing and the axle handles and
        // hides cards.
        showVehicleLayout(config.getVehicleType(), config.getVehicleModel());

        // Both flags default to true, so both hints appear on the first visit. The same key
        // strings are passed to the hint dialogs.
        SharedPreferences sp = app.getSharedPreferences("TIRE_SHARED_PREFERENCES", Context.MODE_PRIVATE);
        boolean showDoubleTapInfo = sp.getBoolean("doubleTapShowAgain", true);
        boolean showLongPressInfo = sp.getBoolean("longPressShowAgain", true);

        final Dialog doubleTapInfo = new TireSensorHintDialog(mainActivity,
                getString(R.string.double_tap), getString(R.string.double_tap_extra),
                "doubleTapShowAgain");
        final TireSensorHintDialog longPressInfo = new TireSensorHintDialog(mainActivity,
                getString(R.string.long_press), getString(R.string.image_to_delete_the_sensor),
                "longPressShowAgain");
        // Only one hint is open at a time. When the double-tap hint is shown, the long-press hint
        // waits until it is dismissed. When both flags are false, neither is shown.
        if (showDoubleTapInfo) {
            doubleTapInfo.show();
            doubleTapInfo.setOnDismissListener(dialogInterface -> showLongPressHint(showLongPressInfo, longPressInfo, dialogInterface));
        } else if (showLongPressInfo) {
            longPressInfo.show();
        }

        return v;
    }

    /**
     * Uses the flag read when the view was created; the preference is not read again after the
     * first dialog closes.
     */
    private static void showLongPressHint(boolean showLongPressInfo, TireSensorHintDialog longPressInfo, DialogInterface dialogInterface) {
        if (showLongPressInfo) {
            longPressInfo.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Replays the current config and state when the fragment comes back, so the cards show
        // values that arrived while it was paused. This is skipped while machHandler is null.
        Motorhome service = machHandler;
        if (service == null) return;
        // Config runs first so that vehicleKey and the presenter's config are in place before the
        // state is applied.
        onConfigChanged(service.getConfig());
        onStateChanged(null, service.getState2());
    }

    /**
     * Merges the update before refreshing. Card views are only touched on the UI thread, and the
     * refresh is skipped when getActivity() returns null.
     */
    @Override
    public void onStateChanged(Throwable err, Map<String, PropertyValue> v) {
        // The merged map is what refreshCards reads. The presenter below gets only this update.
        sensorData.putAll(v);
        tireCardsPresenter.onStateChanged(err, v);
        Activity activity = getActivity();
        if (activity != null) {
            // Card views may be changed only on the UI thread, and this update can arrive on
            // another thread.
            activity.runOnUiThread(this::refreshCards);
        }
    }

    @Override
    public void onConfigChanged(MachineData config) {
        tireCardsPresenter.onConfigChanged(config);
        // Every later scan sends this id as the vehicle key.
        vehicleKey = config.getMachId();
    }

    /**
     * Updates one card from the merged property map and returns its new linked state. If the
     * address key is present, linked is true only for a non-null, non-empty address; for example
     * "" or a null value gives false and passes that address to the card. If the key is absent,
     * the linked value passed in comes back unchanged. Every other field is set only when its key
     * is present and converts to a non-null value, so otherwise the card keeps what it showed
     * before.
     */
    private boolean updateCard(Map<String, PropertyValue> v, TireSensorCard card, String tire1Address, String tire1Pressure, String tireTemperature, String tire1Voltage,
                               String tire1Updated, String axle1PressureLimitLow, String axle1PressureLimitHigh, boolean linked) {

        if (v.containsKey(tire1Address)) {
            PropertyValue tire1AddressValue = v.get(tire1Address);
            String address = null;
            if (tire1AddressValue != null) {
                address = tire1AddressValue.asString();
            }
            if (address != null && !address.isEmpty()) {
                linked = true;
            } else {
                linked = false;
            }
            card.setTireSensorAddress(address);
        }
        // Called on every refresh, even when the address key is absent, so the card always matches
        // the linked flag that is returned.
        card.setLinked(linked);

        if (v.containsKey(tire1Pressure)) {
            PropertyValue tire1PressureValue = v.get(tire1Pressure);
            Double tirePressure = null;
            if (tire1PressureValue != null) {
                tirePressure = tire1PressureValue.asDouble();
            }
            if (tirePressure != null) {
                card.setPressure(tirePressure);
            }
        }

        if (v.containsKey(tireTemperature)) {
            PropertyValue temperatureValue = v.get(tireTemperature);
            Integer temperature = null;
            if (temperatureValue != null) {
                temperature = temperatureValue.asInteger();
            }
            if (temperature != null) {
                card.setTemperature(temperature);
            }
        }

        if (v.containsKey(tire1Voltage)) {
            PropertyValue tireVoltageValue = v.get(tire1Voltage);
            Double tireVoltage = null;
            if (tireVoltageValue != null) {
                tireVoltage = tireVoltageValue.asDouble();
            }
            if (tireVoltage != null) {
                card.setBattery(tireVoltage);
            }
        }

        if (v.containsKey(tire1Updated)) {
            PropertyValue tire1UpdatedValue = v.get(tire1Updated);
            Long tireUpdated = null;
            if (tire1UpdatedValue != null) {
                tireUpdated = tire1UpdatedValue.asLong();
            }
            if (tireUpdated != null) {
                card.setLastUpdated(tireUpdated);
            }
        }

        // One temperature limit key is shared by all six cards. Pressure limits, by contrast, come
        // per axle.
        if (v.containsKey("TIRE_TEMPERATURE_LIMIT")) {
            PropertyValue tireTemperatureLimitValue = v.get("TIRE_TEMPERATURE_LIMIT");
            Integer tireTemperatureLimit = null;
            if (tireTemperatureLimitValue != null) {
                tireTemperatureLimit = tireTemperatureLimitValue.asInteger();
            }
            if (tireTemperatureLimit != null) {
                card.setTemperatureLimit(tireTemperatureLimit);
            }
        }

        // The caller passes its axle's limit keys, so both cards of a pair get the same low and
        // high pressure limits.
        if (v.containsKey(axle1PressureLimitLow)) {
            PropertyValue tire1PressureLimitLowValue = v.get(axle1PressureLimitLow);
            Double tire1PressureLimitLow = null;
            if (tire1PressureLimitLowValue != null) {
                tire1PressureLimitLow = tire1PressureLimitLowValue.asDouble();
            }
            if (tire1PressureLimitLow != null) {
                card.setPressureLimitLow(tire1PressureLimitLow);
            }
        }

        if (v.containsKey(axle1PressureLimitHigh)) {
            PropertyValue tire1PressureLimitHighValue = v.get(axle1PressureLimitHigh);
            Double tire1PressureLimitHigh = null;
            if (tire1PressureLimitHighValue != null) {
                tire1PressureLimitHigh = tire1PressureLimitHighValue.asDouble();
            }
            if (tire1PressureLimitHigh != null) {
                card.setPressureLimitHigh(tire1PressureLimitHigh);
            }
        }
        return linked;
    }

    /**
     * Cards 1-2 use the axle 1 limits, 3-4 axle 2 and 5-6 axle 3. Each linked field is overwritten
     * with the value updateCard returns, which keeps it across refreshes. Must run on the UI
     * thread, which is why onStateChanged posts it through runOnUiThread.
     */
    private void refreshCards() {
        linked1 = updateCard(sensorData, tireCard1,
                "TIRE_1_ADDRESS", "TIRE_1_PRESSURE", "TIRE_1_TEMPERATURE", "TIRE_1_VOLTAGE", "TIRE_1_UPDATE_TIME",
                "AXLE_1_PRESSURE_LIMIT_LOW", "AXLE_1_PRESSURE_LIMIT_HIGH", linked1);

        linked2 = updateCard(sensorData, tireCard2,
                "TIRE_2_ADDRESS", "TIRE_2_PRESSURE", "TIRE_2_TEMPERATURE", "TIRE_2_VOLTAGE", "TIRE_2_UPDATE_TIME",
                "AXLE_1_PRESSURE_LIMIT_LOW", "AXLE_1_PRESSURE_LIMIT_HIGH", linked2);

        linked3 = updateCard(sensorData, tireCard3,
                "TIRE_3_ADDRESS", "TIRE_3_PRESSURE", "TIRE_3_TEMPERATURE", "TIRE_3_VOLTAGE", "TIRE_3_UPDATE_TIME",
                "AXLE_2_PRESSURE_LIMIT_LOW", "AXLE_2_PRESSURE_LIMIT_HIGH", linked3);

        linked4 = updateCard(sensorData, tireCard4,
                "TIRE_4_ADDRESS", "TIRE_4_PRESSURE", "TIRE_4_TEMPERATURE", "TIRE_4_VOLTAGE", "TIRE_4_UPDATE_TIME",
                "AXLE_2_PRESSURE_LIMIT_LOW", "AXLE_2_PRESSURE_LIMIT_HIGH", linked4);

        linked5 = updateCard(sensorData, tireCard5,
                "TIRE_5_ADDRESS", "TIRE_5_PRESSURE", "TIRE_5_TEMPERATURE", "TIRE_5_VOLTAGE", "TIRE_5_UPDATE_TIME",
                "AXLE_3_PRESSURE_LIMIT_LOW", "AXLE_3_PRESSURE_LIMIT_HIGH", linked5);

        linked6 = updateCard(sensorData, tireCard6,
                "TIRE_6_ADDRESS", "TIRE_6_PRESSURE", "TIRE_6_TEMPERATURE", "TIRE_6_VOLTAGE", "TIRE_6_UPDATE_TIME",
                "AXLE_3_PRESSURE_LIMIT_LOW", "AXLE_3_PRESSURE_LIMIT_HIGH", linked6);
    }

    private void onQrScanned(String valueId, String code) {
        Log.d(TAG, "Received QR candidate " + code + " ValueId " + valueId);

        // The indicator is hidden again by SingleRegisterCallback or GroupRegisterCallback on
        // success, by showRegisterFailedDialog, or by the error dialog in
        // SensorRegistrationCallback.
        mainActivity.showProgressIndicator();

        // The callback holds valueId and code: valueId chooses the tire or axle to write, and code
        // is shown in the support path of the error dialog.
        tpmsService.submitSensorData(vehicleKey, code, "TPMS", "E-Trailer", "", new SensorRegistrationCallback(this, valueId, code));
    }

    private void bindViews(View v) {
        tireCard1 = v.findViewById(R.id.tire_sensor_card_1);
        tireCard2 = v.findViewById(R.id.tire_sensor_card_2);
        tireCard3 = v.findViewById(R.id.tire_sensor_card_3);
        tireCard4 = v.findViewById(R.id.tire_sensor_card_4);
        tireCard5 = v.findViewById(R.id.tire_sensor_card_5);
        tireCard6 = v.findViewById(R.id.tire_sensor_card_6);

        axle1Handle = v.findViewById(R.id.axle_1_handle);
        axle2Handle = v.findViewById(R.id.axle_2_handle);
        axle3Handle = v.findViewById(R.id.axle_3_handle);

        vehicleImageView = v.findViewById(R.id.vehicle_image_view);
    }

    /**
     * Hidden axles are given 0 and both of their cards are set to GONE, so those cards take up no
     * space. Card visibility changes run on the UI thread and are skipped when getActivity() returns null.
     */
    private void setAxleHandle(View handle, TireSensorCard card, TireSensorCard card2, float percentX, boolean visible) {
        // guidePercent places the handle as a fraction of the parent ConstraintLayout; for
        // example, 0.25f puts it a quarter of the way along. Hidden axles get 0.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) handle.getLayoutParams();
        layoutParams.guidePercent = percentX;
        // Setting the params again is what applies the changed guidePercent; only editing the
        // object would not lay the view out again.
        handle.setLayoutParams(layoutParams);
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                setCardPairVisible(visible, card, card2);
            });
        }
    }

    private static void setCardPairVisible(boolean visible, TireSensorCard card, TireSensorCard card2) {
        if (visible) {
            card.setVisibility(View.VISIBLE);
            card2.setVisibility(View.VISIBLE);
        } else {
            card.setVisibility(View.GONE);
            card2.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the vehicle drawing and the positions of the three axle handles, and shows or hides
     * each card pair. A van gets two axles at 0.25 and 0.75. A caravan gets two axles for the
     * listed models and otherwise one axle, which uses cards 1-2 at 0.75. A motorhome gets three
     * axles for one model and otherwise the van layout. Any other type leaves the inflated layout
     * as it is.
     */
    private void showVehicleLayout(AppConstants.VehicleType vehicleType, String vehicleModel) {
        Context context = getContext();
        // Needed to load the drawables. Without a context, the handles and card visibility keep
        // their inflated state.
        if (context == null) return;

        if (AppConstants.VehicleType.VAN == vehicleType) {
            vehicleImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.van_2_axles));
            setAxleHandle(axle1Handle, tireCard1, tireCard2, 0.25f, true);
            setAxleHandle(axle2Handle, tireCard3, tireCard4, 0.75f, true);
            setAxleHandle(axle3Handle, tireCard5, tireCard6, 0.00f, false);
        } else if (AppConstants.VehicleType.CARAVAN == vehicleType) {
            // These are substring matches, so any model name that contains one of these texts, for
            // example with a variant suffix after it, gets the two-axle caravan drawing.
            if (vehicleModel.contains("ASTELLA")
                    || vehicleModel.contains("ADORA 673 PK")
                    || vehicleModel.contains("ADORA 753 UK")
                    || vehicleModel.contains("ALPINA 663 HT")
                    || vehicleModel.contains("ALPINA 663 UK")
                    || vehicleModel.contains("ALPINA 7")
                    || vehicleModel.contains("ALPINA 9")
            ) {
                vehicleImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.caravan_2_axle));
                setAxleHandle(axle1Handle, tireCard1, tireCard2, 0.400f, true);
                setAxleHandle(axle2Handle, tireCard3, tireCard4, 0.78f, true);
                setAxleHandle(axle3Handle, tireCard5, tireCard6, 0.00f, false);
            } else {
                // With one axle, only the pair on TIRE_1_ADDRESS and TIRE_2_ADDRESS is visible,
                // and a scan from either card writes that pair.
                vehicleImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.caravan_1_axle));
                setAxleHandle(axle1Handle, tireCard1, tireCard2, 0.75f, true);
                setAxleHandle(axle2Handle, tireCard3, tireCard4, 0.00f, false);
                setAxleHandle(axle3Handle, tireCard5, tireCard6, 0.00f, false);
            }
        } else if (AppConstants.VehicleType.MOTORHOME == vehicleType) {
            if (vehicleModel.contains("SONIC SUPREME 8")) {
                vehicleImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.motorhome_3_axles));
                setAxleHandle(axle1Handle, tireCard1, tireCard2, 0.20f, true);
                setAxleHandle(axle2Handle, tireCard3, tireCard4, 0.58f, true);
                setAxleHandle(axle3Handle, tireCard5, tireCard6, 0.95f, true);
            } else {
                // The VAN branch does not call this method again, so the recursion stops after one
                // level.
                showVehicleLayout(AppConstants.VehicleType.VAN, vehicleModel);
            }
        }
    }

    /**
     * Called by the registration callbacks, possibly off the UI thread, so the dialog is posted
     * with runOnUiThread. Nothing is shown once the activity is finishing.
     */
    final void onRegistrationFailed() {
        if (mainActivity.isFinishing()) return;
        mainActivity.runOnUiThread(this::showRegisterFailedDialog);
    }

    private void showRegisterFailedDialog() {
        // Hides the progress indicator that onQrScanned showed before the failure dialog opens.
        mainActivity.hideProgressIndicator();
        OkDialog dialog = new OkDialog(mainActivity,
                getString(R.string.register_tpms_failed), getString(R.string.close));
        dialog.show();
    }

    /**
     * A field initializer, so the listener exists before onCreateView hands it to the cards. It
     * sends each scan to onQrScanned with the card's address key and the scanned code.
     */
    private final TireSensorLinkDialog.TireLinkListener registrationListener = this::onQrScanned;

}
