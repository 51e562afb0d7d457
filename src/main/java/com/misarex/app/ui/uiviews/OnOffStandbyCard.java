/*
 * Drives a home-screen card with three tappable labels, on, standby and off, that show and change
 * the device's panel state. In onStateChanged the panel value restyles the labels, while the power
 * regime, change time, disconnect time and pending value ids feed updateRegime, which shows or
 * hides a pending-time text. A tap goes through PanelValueClickListener: it may ask for
 * confirmation, then draws the chosen label at once, sends the value through the Motorhome service
 * and keeps or reverts the label when the callback returns. The listener's last confirmed status
 * and pending flag stop reports that arrive during a send from repainting the labels.
 */
package com.misarex.app.ui.uiviews;

import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.misarex.app.MachApp;
import com.misarex.app.ui.activity.MainActivity;

import codec.RetryPolicy;
import app.callback2.Callback;
import app.ui.card.HomeScreenCard;
import app.event.DataEvent;
import app.device3.Motorhome;
import app.device3.PropertyValue;
import app.dialogs.RegimeConfirmDialog;
import app.dialogs.YesNoDialog;
import machine.data.CategoricalProperty;
import machine.data.MachineData;
import events.Listener;
import app.power2.PowerRegimeDelays;
import app.device.state.DeviceStateValue;
import app.device.state.PowerMode;

import java.util.Map;

import misarex.com.machremote.R;

public class OnOffStandbyCard extends HomeScreenCard {

    /**
     * Created without a looper argument, so it posts to the looper of the thread that builds the
     * card; updateRegime posts pending-time updates through it.
     */
    private final Handler handler;
    private final MainActivity activity2;
    private final MachApp app;
    private final LinearLayout cardPanel;
    private final TextView pendingTimeText;
    private final TextView onText;
    private final TextView offText;
    private final TextView standbyText;
    private Motorhome cardService;
    /**
     * Paint flags of the on label before any underline is added; every label is reset to these,
     * and only the highlighted label gets the underline flag on top.
     */
    private final int basePaintFlags;
    private final int accentColor;
    private final int activeColor;
    private final PanelValueClickListener clickListener;
    private final Listener<DataEvent> statusListener;

    /**
     * The last reported regime, pending flag and times. Each regime-related key in onStateChanged
     * replaces one of them and passes the rest on unchanged. pendingFlag stays null until the
     * pending value ids are first reported.
     */
    private PowerMode systemPowerRegime;
    private Boolean pendingFlag;
    private long disconnectUtc;
    private long regimeChangeUtc;


    public OnOffStandbyCard(View cardView) {
        // The card view's context must be a MainActivity, or these casts throw ClassCastException.
        super((MainActivity) cardView.getContext(), cardView,
                (LinearLayout) cardView.findViewById(R.id.card_panel));

        activity2 = (MainActivity) cardView.getContext();
        this.app = (MachApp) activity2.getApplication();
        cardPanel = cardView.findViewById(R.id.card_panel);
        pendingTimeText = cardView.findViewById(R.id.card_panel_value_pending_time_text);
        onText = cardView.findViewById(R.id.panel_value_on);
        offText = cardView.findViewById(R.id.panel_value_off);
        standbyText = cardView.findViewById(R.id.panel_value_standby);

        handler = new Handler();

        basePaintFlags = onText.getPaintFlags();
        accentColor = UiMessages.resolveThemeAttr(activity2, R.attr.colorAccent);
        activeColor = UiMessages.resolveThemeAttr(activity2, R.attr.color_active_data);

        // Off is highlighted and the listener's status is OFF until the first panel report
        // arrives.
        showStatus(DeviceStateValue.OFF);

        clickListener = new PanelValueClickListener(DeviceStateValue.OFF);
        setClickListeners(clickListener);

        // The regime starts as ON, so taps send without the regime dialog until a different regime
        // is reported.
        systemPowerRegime = PowerMode.ON;
        pendingFlag = null;
        disconnectUtc = 0;
        regimeChangeUtc = 0;

        statusListener = event -> onStatusChanged(event);

    }

    /**
     * All four values are stored before the null check, so a partial report still updates state
     * even when the early return skips drawing.
     */
    private void updateRegime(PowerMode systemPowerRegime, Boolean pendingFlag,
                              long disconnectUtc, long regimeChangeUtc) {

        this.systemPowerRegime = systemPowerRegime;
        this.pendingFlag = pendingFlag;
        this.disconnectUtc = disconnectUtc;
        this.regimeChangeUtc = regimeChangeUtc;

        if (systemPowerRegime == null || pendingFlag == null) {
            return;
        }

        // When nothing is pending the time stays 0, which makes showPendingTime hide the text
        // whatever the regime and times are.
        long pendingTimeMs = 0L;
        if (pendingFlag) {
            pendingTimeMs = PowerRegimeDelays.regimeDelay(systemPowerRegime, disconnectUtc, regimeChangeUtc);
        }
        final long finalPendingTime = pendingTimeMs;
        // Posted through the handler, so the text view is only touched on the handler's looper
        // thread.
        handler.post(() -> showPendingTime(finalPendingTime));
    }

    /**
     * Highlights exactly one label in bold, 16sp, underlined and in the active color, and resets
     * the other two to normal, 14sp, the base flags and the accent color. Any status other than ON
     * or STANDBY, null included, highlights off.
     */
    private void showStatus(DeviceStateValue status) {
        if (status == DeviceStateValue.ON) {
            Log.d("OnOffStandbyCard", "setting status to ON");
            onText.setTypeface(null, Typeface.BOLD);
            onText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
            onText.setPaintFlags(basePaintFlags | Paint.UNDERLINE_TEXT_FLAG);
            onText.setTextColor(activeColor);
            offText.setTypeface(null, Typeface.NORMAL);
            offText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            offText.setPaintFlags(basePaintFlags);
            offText.setTextColor(accentColor);
            standbyText.setTypeface(null, Typeface.NORMAL);
            standbyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            standbyText.setPaintFlags(basePaintFlags);
            standbyText.setTextColor(accentColor);
        } else if (status == DeviceStateValue.STANDBY) {
            Log.d("OnOffStandbyCard", "setting status to STANDBY");
            onText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            onText.setTypeface(null, Typeface.NORMAL);
            onText.setPaintFlags(basePaintFlags);
            onText.setTextColor(accentColor);
            offText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            offText.setTypeface(null, Typeface.NORMAL);
            offText.setPaintFlags(basePaintFlags);
            offText.setTextColor(accentColor);
            standbyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
            standbyText.setTypeface(null, Typeface.BOLD);
            standbyText.setPaintFlags(basePaintFlags | Paint.UNDERLINE_TEXT_FLAG);
            standbyText.setTextColor(activeColor);
        } else {
            Log.d("OnOffStandbyCard", "setting status to OFF");
            onText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            onText.setTypeface(null, Typeface.NORMAL);
            onText.setPaintFlags(basePaintFlags);
            onText.setTextColor(accentColor);
            offText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
            offText.setTypeface(null, Typeface.BOLD);
            offText.setPaintFlags(basePaintFlags | Paint.UNDERLINE_TEXT_FLAG);
            offText.setTextColor(activeColor);
            standbyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            standbyText.setTypeface(null, Typeface.NORMAL);
            standbyText.setPaintFlags(basePaintFlags);
            standbyText.setTextColor(accentColor);
        }
    }

    private void setClickListeners(View.OnClickListener listener) {
        onText.setOnClickListener(listener);
        offText.setOnClickListener(listener);
        standbyText.setOnClickListener(listener);
    }

    /**
     * Used while a change is being sent; enableClicks restores the labels once the send succeeds
     * or is reverted.
     */
    private void disableClicks() {
        onText.setClickable(false);
        standbyText.setClickable(false);
        offText.setClickable(false);
    }

    private void enableClicks() {
        onText.setClickable(true);
        standbyText.setClickable(true);
        offText.setClickable(true);
    }

    /**
     * Re-runs updateRegime with the stored values, so the pending time is recomputed and posted
     * again without changing any state.
     */
    private void onStatusChanged(DataEvent event) {
        updateRegime(systemPowerRegime, pendingFlag, disconnectUtc, regimeChangeUtc);
    }

    private void showPendingTime(long pendingTimeMs) {
        // Called on the main thread, don't block!

        if (pendingTimeMs <= 0) {
            // A zero or negative delay hides the text and frees its space in the layout.
            pendingTimeText.setVisibility(View.GONE);
            return;
        }

        String message = UiMessages.formatDuration(pendingTimeMs);
        pendingTimeText.setText(message);
        pendingTimeText.setVisibility(View.VISIBLE);
    }

    /**
     * The reported status is always recorded as the confirmed one. The labels are redrawn only
     * when no tapped change is in flight, so a report during a send does not draw over the chosen
     * label before the callback decides. Clicks are suppressed only around the redraw, so an
     * onClick in that window just records its status.
     */
    private void applyStatus(DeviceStateValue deviceStateValue) {
        clickListener.setStatus(deviceStateValue);
        if (!clickListener.isStatusPending()) {
            clickListener.setClicksSuppressed(true);
            showStatus(deviceStateValue);
            clickListener.setClicksSuppressed(false);
        }
    }

    @Override
    public void startListening() {
        app.removeMinuteObserver(statusListener);
    }

    @Override
    public void onStateChanged(Throwable error, Map<String, PropertyValue> data) {

        // Keys are handled one by one in this fixed order. Each regime-related key calls
        // updateRegime with the current values of the others, so a batch with three such keys
        // redraws the pending time up to three times, with the values building up.
        if (data.containsKey("PANEL_VALUE")) {
            PropertyValue value = data.get("PANEL_VALUE");
            String machValue = value.asString();
            DeviceStateValue newStatus;
            // An unrecognised value throws IllegalArgumentException out of this call, and the keys
            // that follow in the same batch are never handled.
            if (DeviceStateValue.ON.matches(machValue)) {
                newStatus = DeviceStateValue.ON;
            } else if (DeviceStateValue.STANDBY.matches(machValue)) {
                newStatus = DeviceStateValue.STANDBY;
            } else if (DeviceStateValue.OFF.matches(machValue)) {
                newStatus = DeviceStateValue.OFF;
            } else {
                throw new IllegalArgumentException("Invalid value of PANEL_VALUE: " + machValue);
            }

            activity2.runOnUiThread(() -> applyStatus(newStatus));
        }

        if (data.containsKey("SYSTEM_POWER_REGIME")) {
            PropertyValue value = data.get("SYSTEM_POWER_REGIME");
            String stringVal = value.asString();
            // valueOf needs the exact constant name; any other string throws
            // IllegalArgumentException.
            PowerMode systemPowerRegime = PowerMode.valueOf(stringVal);
            updateRegime(systemPowerRegime, pendingFlag, disconnectUtc, regimeChangeUtc);
        }

        if (data.containsKey("PWR_RGM_CHNG_UTC")) {
            PropertyValue value = data.get("PWR_RGM_CHNG_UTC");
            long regimeChangeUtc = value.asLong();
            updateRegime(systemPowerRegime, pendingFlag, disconnectUtc, regimeChangeUtc);
        }

        if (data.containsKey("MACHEND_DISCONNECT_UTC")) {
            PropertyValue value = data.get("MACHEND_DISCONNECT_UTC");
            long disconnectUtc = value.asLong();
            updateRegime(systemPowerRegime, pendingFlag, disconnectUtc, regimeChangeUtc);
        }

        if (data.containsKey("SYSTEM_PENDING_VALUE_IDS")) {
            PropertyValue value = data.get("SYSTEM_PENDING_VALUE_IDS");
            // Pending is true only when the ids include PANEL_VALUE. This is the only key that
            // sets pendingFlag. For example, with pendingFlag still null, a batch carrying
            // SYSTEM_POWER_REGIME and these ids stores the regime at the first call and shows the
            // time only here.
            boolean pending = value.contains("PANEL_VALUE");
            updateRegime(systemPowerRegime, pending, disconnectUtc, regimeChangeUtc);
        }
    }

    @Override
    public void stopListening() {
        app.addMinuteObserver(statusListener);
    }

    @Override
    public void setMotorhome2(Motorhome service) {
        // Registers the card for state reports; sendStatus goes through this service, so it must
        // be set before the first tap that sends.
        cardService = service;
        cardService.addStateListener(this);
    }

    @Override
    public void onConfigChanged(MachineData config) {
        // The cast throws ClassCastException if PANEL_VALUE holds another property type. Standby
        // is hidden only when the categories are known and do not include standby; a missing
        // property or null categories keep it visible.
        CategoricalProperty modeVal = (CategoricalProperty) config.getValue("PANEL_VALUE");
        if (modeVal != null && modeVal.getCategories() != null && !modeVal.getCategories().contains("standby")) {
            standbyText.setVisibility(View.GONE);
        } else {
            standbyText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles taps on the three labels. status holds the value last reported or successfully sent,
     * statusPending marks a send in flight, and clicksSuppressed makes a tap only record its
     * status.
     */
    private class PanelValueClickListener implements View.OnClickListener {

        private boolean clicksSuppressed;
        private boolean statusPending;
        private DeviceStateValue status;

        public PanelValueClickListener(DeviceStateValue status) {
            this.status = status;
        }

        /**
         * Runs on the send callback's error path: it hides the progress indicator, then on the UI
         * thread redraws the confirmed status, turns the labels back on and clears the pending
         * flag.
         */
        private void revertStatus() {
            activity2.hideProgressIndicator();
            activity2.runOnUiThread(this::finishRevert);
        }

        private void finishRevert() {
            showStatus(status);
            enableClicks();
            statusPending = false;
        }

        /**
         * Only a yes answer sends; nothing has been drawn yet, so on no the labels already show
         * the confirmed status.
         */
        private void onConfirm(DeviceStateValue desiredStatus, boolean response) {
            if (response) {
                changeStatus(desiredStatus);
            }
        }

        private void onDialogConfirm(DeviceStateValue desiredStatus, RegimeConfirmDialog dialog, View view) {
            changeStatus(desiredStatus);
            dialog.dismiss();
        }

        /**
         * The chosen label was never drawn before the dialog, so redrawing the confirmed status
         * leaves the labels as they were.
         */
        private void onDialogCancel(DialogInterface dialog) {
            showStatus(status);
        }

        /**
         * The sent status becomes the confirmed one, so later reverts and redraws use it.
         */
        private void applyLocalStatus(DeviceStateValue desiredStatus) {
            // Called on the main thread, do not block here!
            status = desiredStatus;
            enableClicks();
            statusPending = false;
        }

        private void commitStatus(DeviceStateValue desiredStatus) {
            // Called on some random background thread, avoid touching UI
            activity2.hideProgressIndicator();
            activity2.runOnUiThread(() -> applyLocalStatus(desiredStatus));
        }

        private void sendStatus(DeviceStateValue desiredStatus, PropertyValue value) {
            // Called on the main thread, send value to backend and receive async response
            cardService.setValue("PANEL_VALUE", value, new Callback<Void>() {
                // Either outcome ends the pending state: an error redraws the previous status, and
                // success keeps the one already drawn.
                public void onError(Throwable error) {
                    Log.e("OnOffStandbyCard", "Exception while setting PANEL_VALUE, setting previous value!");
                    revertStatus();
                }

                public void onSuccess(Void v) {
                    Log.d("OnOffStandbyCard", "PANEL_VALUE successfully set to: " + desiredStatus);
                    commitStatus(desiredStatus);
                }
            });
        }

        private void changeStatus(DeviceStateValue desiredStatus) {
            // Called on the main thread, change UI
            Log.d("OnOffStandbyCard", "value changed for PANEL_VALUE, setting value to " + desiredStatus.toString());
            // Set first, so any panel report handled by applyStatus during the send only records
            // its status instead of redrawing over the chosen label.
            statusPending = true;
            // The labels stay disabled until the callback ends the send, so a second tap cannot
            // start another one.
            disableClicks();
            activity2.showProgressIndicator();
            // The chosen label is drawn before the reply; revertStatus undoes it if the send
            // fails.
            showStatus(desiredStatus);
            sendStatus(desiredStatus, new PropertyValue(desiredStatus.value));
        }

        public boolean isStatusPending() {
            return statusPending;
        }

        @Override
        public void onClick(View v) {
            DeviceStateValue desiredStatus;
            // Any view other than the on and standby labels maps to OFF.
            if (v.getId() == R.id.panel_value_on) {
                desiredStatus = DeviceStateValue.ON;
            } else if (v.getId() == R.id.panel_value_standby) {
                desiredStatus = DeviceStateValue.STANDBY;
            } else {
                desiredStatus = DeviceStateValue.OFF;
            }

            // While applyStatus redraws, a tap only records the status and sends nothing.
            if (clicksSuppressed) {
                status = desiredStatus;
                return;
            }

            // In the ON regime the value is sent at once, except that turning off on BASIC
            // hardware asks a yes/no question first. For example, with regime ON, BASIC hardware
            // and a tap on off, the dialog shows and a yes calls changeStatus(OFF).
            if (systemPowerRegime == PowerMode.ON) {
                if (app.getHardwareType() == RetryPolicy.AccessLevel.BASIC && desiredStatus == DeviceStateValue.OFF) {
                    YesNoDialog dialog = new YesNoDialog(activity2,
                            R.string.confirm_turning_off_mach_basic, response -> onConfirm(desiredStatus, response));
                    getActivity().runOnUiThread(dialog::show);
                } else {
                    changeStatus(desiredStatus);
                }
            } else {
                // Not in ON regime: show a confirmation dialog before sending
                RegimeConfirmDialog dialog = new RegimeConfirmDialog(activity2, systemPowerRegime, disconnectUtc, regimeChangeUtc);
                // Confirming sends and dismisses the dialog; cancelling only redraws the confirmed
                // status.
                dialog.setOnConfirmClickListener(view -> onDialogConfirm(desiredStatus, dialog, view));
                dialog.setOnCancelListener(dialog1 -> onDialogCancel(dialog1));
                dialog.show();
            }
        }

        /**
         * Called from applyStatus for every panel report, so status follows the device even while
         * a send is in flight, until applyLocalStatus or a later report replaces it.
         */
        public void setStatus(DeviceStateValue status) {
            this.status = status;
        }

        public void setClicksSuppressed(boolean clicksSuppressed) {
            this.clicksSuppressed = clicksSuppressed;
        }
    }
}
