/*
 * Drives the home-screen lights card: switches for internal and external lights, a pending-delay
 * text for each, and a notification icon. onConfigChanged chooses which value ids back each switch
 * from the configuration and the detected light-system variant. Depending on that choice it
 * creates a plain SwitchHandler, a brightness-based SwitchLightHandler, or, where two
 * internal-light ids exist, an InternalLightsListener that sets both ids from one switch.
 * onStateChanged forwards values to the registered ValueUpdaters, updates the notification icon,
 * and folds pending ids, power regime and UTC timestamps into cached fields through
 * refreshLightState. setMotorhome2 stores the motorhome before the configuration is applied
 * because the handlers are built from it.
 */
package app.ui.card;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.misarex.app.MachApp;
import com.misarex.app.ui.activity.MainActivity;
import com.misarex.app.ui.uiviews.UiMessages;

import app.analytics.ContentAnalytics;
import app.callback2.Callback;
import app.device.state.DeviceStateValue;
import app.device.state.PowerMode;
import app.device3.Motorhome;
import app.device3.PropertyValue;
import app.event.DataEvent;
import app.lights.handler.SwitchLightHandler;
import events.Listener;
import app.power2.PowerRegimeDelays;
import app.ui.handler.SwitchHandler;
import app.utils.DeviceUtils;
import app.valueupdate.SwitchValueUpdater;
import app.valueupdate.ValueUpdater;
import machine.data.IntegerRangeProperty;
import machine.data.MachineData;
import task.scheduler.AsyncTasks;

import misarex.com.machremote.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("UseSwitchCompatOrMaterialCode")
public class LightsCard extends HomeScreenCard {

    /**
     * Field initializers run after HomeScreenCard's constructor, so getActivity() already returns
     * the context passed in.
     */
    private final MainActivity activity = getActivity();
    private final MachApp app = (MachApp) activity.getApplication();
    private final LinearLayout card;
    private final Switch internalSwitch;
    private final Switch externalSwitch;
    private final TextView internalPendingText;
    private final TextView externalPendingText;
    private final ImageView internalLightIcon;
    private final ImageView externalLightIcon;
    private final ImageView notificationIcon;
    /**
     * Set from whether the configuration has each light value id; they decide whether a light icon
     * reappears once no delay is pending.
     */
    private boolean internalLightOn = false;
    private boolean externalLightOn = false;

    /**
     * Motorhome used to build the switch handlers; set by setMotorhome2 before onConfigChanged
     * runs.
     */
    private Motorhome motorhome3;

    /**
     * At most one of internalListener and internalLightsListener is created for the internal
     * switch, depending on the branch taken in onConfigChanged.
     */
    private SwitchHandler internalListener;
    private InternalLightsListener internalLightsListener;
    /**
     * externalListener and externalBrightnessListener are likewise alternatives for the external
     * switch.
     */
    private SwitchHandler externalListener;
    private SwitchLightHandler externalBrightnessListener;

    /**
     * Cached delay inputs; null means not yet received. The internal and external flags mean that
     * id is pending, not that the light is on.
     */
    private PowerMode powerRegime = null;
    private Boolean internalValue = null;
    private Boolean externalValue = null;
    private long disconnectUtc = 0;
    private long powerChangeUtc = 0;

    /**
     * Replays the cached inputs so both delays are recomputed from the same timestamps; it is
     * registered as the application's minute observer.
     */
    private final Listener<DataEvent> valueListener = (event) ->
        this.refreshLightState(this.powerRegime, this.internalValue, this.externalValue,
                this.disconnectUtc, this.powerChangeUtc);

    /**
     * Value id to view updater; in the two-id internal case both ids map to one shared
     * InternalLightsSwitchUpdater.
     */
    private final Map<String, ValueUpdater> valueUpdaters = new HashMap<>();

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the card; state
     * callbacks post their view work through it.
     */
    private final Handler handler = new Handler();

    public LightsCard(View view) {
        super((MainActivity) view.getContext(), view,
                (LinearLayout) view.findViewById(R.id.card_lights));

        this.card = view.findViewById(R.id.card_lights);
        this.internalSwitch = view.findViewById(R.id.switch_int_light);
        this.externalSwitch = view.findViewById(R.id.switch_ext_light);
        this.internalPendingText = view.findViewById(R.id.card_int_light_pending_time_text);
        this.externalPendingText = view.findViewById(R.id.card_ext_light_pending_time_text);

        this.internalLightIcon = view.findViewById(R.id.int_light);
        this.externalLightIcon = view.findViewById(R.id.ext_light);
        this.notificationIcon = view.findViewById(R.id.icon_lights_notification_iv);
        this.card.setOnClickListener(this::onLightsCardClicked);
        this.notificationIcon.setOnClickListener(this::onNotificationsClicked);
    }

    private void onLightsCardClicked(View view) {
        ((MainActivity)this.card.getContext()).switchFragment2("Lights");
    }

    private void onNotificationsClicked(View view) {
        this.activity.switchFragment2("Notifications");
    }

    private void hideNotificationIcon() {
        this.notificationIcon.setVisibility(View.GONE);
    }

    /**
     * With no delay the icon comes back only if the configuration has the internal light id; with
     * a delay the icon is swapped for the formatted time, e.g. 90000 ms hides the icon and shows
     * UiMessages' text for it.
     */
    private void updateInternalPending(long millis) {
        if (millis <= 0) {
            if (this.internalLightOn) {
                this.internalLightIcon.setVisibility(View.VISIBLE);
            }
            this.internalPendingText.setVisibility(View.GONE);
        } else {
            this.internalPendingText.setText(UiMessages.formatDuration(millis));
            this.internalLightIcon.setVisibility(View.GONE);
            this.internalPendingText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same swap as updateInternalPending for the external icon and text, gated on externalLightOn.
     */
    private void updateExternalPending(long millis) {
        if (millis <= 0) {
            if (this.externalLightOn) {
                this.externalLightIcon.setVisibility(View.VISIBLE);
            }
            this.externalPendingText.setVisibility(View.GONE);
        } else {
            this.externalPendingText.setText(UiMessages.formatDuration(millis));
            this.externalLightIcon.setVisibility(View.GONE);
            this.externalPendingText.setVisibility(View.VISIBLE);
        }
    }

    private static void notifyUpdater(ValueUpdater updater, String valueId, PropertyValue value) {
        updater.onValueChanged(valueId, value);
    }

    /**
     * Only the ERROR and WARNING status strings show the icon; any other status hides it.
     */
    private void updateNotificationIcon(String status) {
        if (status.equals(DeviceStateValue.ERROR.value) ||
                status.equals(DeviceStateValue.WARNING.value)) {
            this.notificationIcon.setVisibility(View.VISIBLE);
        } else {
            this.notificationIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Stores all arguments before checking so partial updates accumulate. Only a null regime stops
     * it; each side is then handled on its own, so a known internal flag updates its text while
     * the external flag is still null. A side that is not pending gets 0, which hides its text.
     */
    private void refreshLightState(PowerMode regime, Boolean internalValue, Boolean externalValue,
                                   long disconnectUtc, long powerChangeUtc) {
        this.powerRegime = regime;
        this.internalValue = internalValue;
        this.externalValue = externalValue;
        this.disconnectUtc = disconnectUtc;
        this.powerChangeUtc = powerChangeUtc;

        if (regime == null) {
            return;
        }

        if (internalValue != null) {
            long millis = 0;

            if (internalValue) {
                // Both sides use the same regime and timestamps, so pending internal and external
                // lights show the same delay.
                millis = PowerRegimeDelays.regimeDelay(regime, this.disconnectUtc, powerChangeUtc);
            }

            long finalMillis = millis;
            this.handler.post(() -> this.updateInternalPending(finalMillis));
        }

        if (externalValue != null) {
            long millis = 0;

            if (externalValue) {
                millis = PowerRegimeDelays.regimeDelay(regime, this.disconnectUtc, powerChangeUtc);
            }

            long finalMillis = millis;
            this.handler.post(() -> this.updateExternalPending(finalMillis));
        }
    }

    @Override
    public void startListening() {
        this.app.removeMinuteObserver(this.valueListener);
    }

    /**
     * Handled in order: view updaters, notification, pending ids, regime, then the two timestamps;
     * each refreshLightState call reads the fields written by earlier calls in the same batch.
     */
    @Override
    public void onStateChanged(Throwable error, Map<String, PropertyValue> states) {
        for (String valueId : this.valueUpdaters.keySet()) {
            if (states.containsKey(valueId)) {
                PropertyValue value = states.get(valueId);
                ValueUpdater updater = this.valueUpdaters.get(valueId);
                // valueId, value and updater are per-iteration locals, so each posted runnable
                // keeps its own triple.
                this.handler.post(() -> LightsCard.notifyUpdater(updater, valueId, value));
            }
        }

        if (states.containsKey("LIGHT_NOTIFICATION")) {
            PropertyValue value = states.get("LIGHT_NOTIFICATION");
            String status = value.asEnumStatus().value;
            // The status is read on the calling thread and only the icon change runs on the UI
            // thread.
            activity.runOnUiThread(() -> this.updateNotificationIcon(status));
        }

        if (states.containsKey("SYSTEM_PENDING_VALUE_IDS")) {
            PropertyValue pending = states.get("SYSTEM_PENDING_VALUE_IDS");
            // A batch listing pending ids sets both flags, so an id missing from the list becomes
            // false and its delay text is hidden.
            boolean internalValue =
                    pending.contains("INTERNAL_LIGHT_VALUE");
            boolean externalValue =
                    pending.contains("EXTERNAL_LIGHT_VALUE");
            this.refreshLightState(this.powerRegime, internalValue, externalValue,
                    this.disconnectUtc, this.powerChangeUtc);
        }

        if (states.containsKey("SYSTEM_POWER_REGIME")) {
            String powerRegimeText = states.get("SYSTEM_POWER_REGIME")
                    .asString();
            // Enum.valueOf throws IllegalArgumentException for text that names no PowerMode
            // constant.
            PowerMode powerRegime = PowerMode.valueOf(powerRegimeText);
            this.refreshLightState(powerRegime, this.internalValue, this.externalValue,
                    this.disconnectUtc, this.powerChangeUtc);
        }

        if (states.containsKey("PWR_RGM_CHNG_UTC")) {
            long powerChangeUtc = states.get("PWR_RGM_CHNG_UTC")
                    .asLong();
            this.refreshLightState(this.powerRegime, this.internalValue, this.externalValue,
                    this.disconnectUtc, powerChangeUtc);
        }

        if (states.containsKey("MACHEND_DISCONNECT_UTC")) {
            long disconnectUtc = states.get("MACHEND_DISCONNECT_UTC")
                    .asLong();
            this.refreshLightState(this.powerRegime, this.internalValue, this.externalValue,
                    disconnectUtc, this.powerChangeUtc);
        }

        // Every handler that exists gets the same error and batch; the brightness handler gets
        // them through onStateUpdate because it is not in valueUpdaters.
        if (this.internalListener != null) {
            this.internalListener.reportError(error, states);
        }

        if (this.internalLightsListener != null) {
            this.internalLightsListener.reportError(error, states);
        }

        if (this.externalListener != null) {
            this.externalListener.reportError(error, states);
        }

        if (this.externalBrightnessListener != null) {
            this.externalBrightnessListener.onStateUpdate(error, states);
        }
    }

    @Override
    public void stopListening() {
        this.app.addMinuteObserver(this.valueListener);
    }

    /**
     * A null motorhome is logged and the method returns before any configuration or listener work;
     * otherwise the configuration is applied first and the card then registers for state and
     * config callbacks.
     */
    @Override
    public void setMotorhome2(Motorhome mh) {
        Log.d("CardLights", "setMotorhome()");
        this.motorhome3 = mh;
        if (motorhome3 == null){
            Log.e("CardLights", "We have to fix the race conditions. Mh in CardLights = null");
            return;
        }
        this.onConfigChanged(mh.getConfig());
        mh.addStateListener(this);
        mh.addConfigListener(this);
        Log.d("CardLights", "setMotorhome() end");
    }

    @Override
    public void onConfigChanged(MachineData config) {
        Log.d("CardLights", "onConfigurationChanged()");
        MainActivity activity = (MainActivity)this.card.getContext();

        // Variant flags: LIS 104 gates the two-id internal path, and either flag enables the
        // brightness path for the external switch.
        boolean isLis112 = DeviceUtils.isLinVersionTwo(config, "LORVIREN_LIGHT_SYSTEM_LIS_112");
        boolean isLis104 = DeviceUtils.isLinVersionTwo(config, "LORVIREN_LIGHT_SYSTEM_LIS_104");

        this.internalLightOn = config.hasValue("INTERNAL_LIGHT_VALUE");
        this.externalLightOn = config.hasValue("EXTERNAL_LIGHT_VALUE");

        // Internal switch id: the light group id on LIS 112 when the configuration has it,
        // INTERNAL_LIGHT_VALUE otherwise.
        String internalLightOutput = "INTERNAL_LIGHT_VALUE";

        if (isLis112 && config.hasValue("LIGHT_GROUP_INTERNAL_LIGHTS")) {
            internalLightOutput = "LIGHT_GROUP_INTERNAL_LIGHTS";
        }

        // LIS 104 drives both internal light value ids from a single switch
        if (isLis104 && config.hasValue("INTERNAL_LIGHT_VALUE") &&
                config.hasValue("LIGHT_GROUP_INTERNAL_LIGHTS")) {
            // The handler, the updater and the switch listener are created only once; later
            // configuration changes skip this block.
            if (this.internalLightsListener == null) {
                String[] valueIds = new String[] {"INTERNAL_LIGHT_VALUE",
                        "LIGHT_GROUP_INTERNAL_LIGHTS"};
                this.internalLightsListener = new InternalLightsListener(activity,
                        this.motorhome3, valueIds, this.internalSwitch);
                // Gives the new listener the current state snapshot with no error before the next
                // state batch arrives.
                this.internalLightsListener.reportError(null, this.motorhome3.getState2());
                // One updater serves both ids, so a change to either id recomputes the combined
                // switch state.
                InternalLightsSwitchUpdater valueUpdater = new InternalLightsSwitchUpdater(
                        this.internalSwitch, this.internalLightsListener);
                for (String valueId : valueIds) {
                    this.valueUpdaters.put(valueId, valueUpdater);
                }
                this.internalSwitch.setOnCheckedChangeListener(this.internalLightsListener);
            }
        } else {
            if (config.hasValue(internalLightOutput)) {
                // Created once, for whichever id internalLightOutput selected.
                if (this.internalListener == null) {
                    this.internalListener = new SwitchHandler(activity, this.motorhome3,
                            internalLightOutput, this.internalSwitch);
                    this.internalListener.reportError(null, this.motorhome3.getState2());

                    this.valueUpdaters.put(internalLightOutput, new SwitchValueUpdater(
                            this.internalSwitch, this.internalListener));
                    this.internalSwitch.setOnCheckedChangeListener(this.internalListener);
                }
            } else {
                // With no usable internal id the icon and the switch are hidden.
                this.internalLightIcon.setVisibility(View.GONE);
                this.internalSwitch.setVisibility(View.GONE);
            }
        }

        // Default brightness id for LIS 112; LIS 104 uses its own group id.
        String externalLightBrightness = "LIGHT_GROUP_10_BRIGHTNESS";

        if (isLis104) {
            externalLightBrightness =
                    "LIGHT_GROUP_EXTERNAL_LIGHTS_BRIGHTNESS";
        }

        // The brightness handler is built only when the configured value is an
        // IntegerRangeProperty. Otherwise the external controls are hidden, and because the
        // handler stays null the check repeats on each configuration change. It is not added to
        // valueUpdaters and no checked-change listener is set here.
        if ((isLis112 || isLis104) && config.hasValue(externalLightBrightness)) {
            if (this.externalBrightnessListener == null) {
                if (config.getValue(externalLightBrightness) instanceof IntegerRangeProperty) {
                    this.externalBrightnessListener = new SwitchLightHandler(activity,
                            this.motorhome3, externalLightBrightness, this.externalSwitch,
                            (IntegerRangeProperty) config.getValue(externalLightBrightness));
                } else {
                    this.externalLightIcon.setVisibility(View.GONE);
                    this.externalSwitch.setVisibility(View.GONE);
                }
            }
        } else {
            // Other variants, or a missing brightness id, fall back to a plain switch on
            // EXTERNAL_LIGHT_VALUE.
            if (config.hasValue("EXTERNAL_LIGHT_VALUE")) {
                if (this.externalListener == null) {
                    this.externalListener = new SwitchHandler(activity, this.motorhome3,
                            "EXTERNAL_LIGHT_VALUE", this.externalSwitch);
                    this.externalListener.reportError(null, this.motorhome3.getState2());

                    this.valueUpdaters.put("EXTERNAL_LIGHT_VALUE",
                            new SwitchValueUpdater(this.externalSwitch, this.externalListener));
                    this.externalSwitch.setOnCheckedChangeListener(this.externalListener);
                }
            } else {
                this.externalLightIcon.setVisibility(View.GONE);
                this.externalSwitch.setVisibility(View.GONE);
            }
        }

        // Without a notification value the icon is hidden on the UI thread; only
        // updateNotificationIcon shows it again.
        if (!config.hasValue("LIGHT_NOTIFICATION")) {
            this.activity.runOnUiThread(this::hideNotificationIcon);
        }
    }

    /**
     * Switch handler that sets several value ids from one switch. valueStates holds the last
     * reported on/off state per id, and the switch shows on when any id is on. A toggle sends only
     * to ids not already in the requested state, runs the sends through
     * AsyncTasks.collectUntilFalse, and ValueListSetCallback ends the send. It relies on members
     * inherited from SwitchHandler: client, queue, lock, busyCount, pending, checked, switchView
     * and activity.
     */
    @SuppressLint("UseSwitchCompatOrMaterialCode")
    class InternalLightsListener extends SwitchHandler {

        final Map<String, Boolean> valueStates;

        public InternalLightsListener(MainActivity activity, Motorhome motorhome, String[] valueIds,
                                      Switch switchView) {
            // Passes null as the single value id because this handler sends to the ids in
            // valueStates instead.
            super(activity, motorhome, null, switchView);

            this.valueStates = new HashMap<>();

            for(String valueId : valueIds) {
                // Null marks an id whose state has not been reported yet, which setAllValues
                // treats as needing a send.
                this.valueStates.put(valueId, null);
            }
        }

        /**
         * Each send's result goes through a ValueSetCallback that turns it into the job callback's
         * result.
         */
        private void sendValue(PropertyValue value, String valueId, Callback callback) {
            Log.d("InternalLightsLis104ChangeListener", "Setting value "
                    + value.getValue() + " for " + valueId);

            this.client.setValue(valueId, value,
                    new ValueSetCallback(this, valueId, callback));
        }

        /**
         * beginSend disables the switch before any job is queued. Example: INTERNAL_LIGHT_VALUE is
         * known on, the group id is known off, and the user turns the switch on, so only the group
         * id gets a job. If every id already matches, jobs is empty and ValueListSetCallback
         * compares against a size of zero.
         */
        private void setAllValues(PropertyValue value, boolean checked) {
            this.beginSend(value);

            List jobs = new ArrayList<>();

            // The ids are copied into an array before the loop, so they are fixed for this send.
            String[] valueIds = this.valueStates.keySet().toArray(
                    new String[this.valueStates.size()]);

            // only send to value ids that are not already in the requested state
            for(String valueId : valueIds) {
                Boolean valueCheck = this.valueStates.get(valueId);

                if (valueCheck == null || valueCheck != checked) {
                    jobs.add((AsyncTasks.AsyncJob<Object>) (callback) -> this.sendValue(value, valueId, callback));
                }
            }

            AsyncTasks.collectUntilFalse(jobs, new ValueListSetCallback(
                    this, jobs, value, checked));
        }

        /**
         * Calls SwitchHandler's onSendDone directly, skipping this class's delayed override; it is
         * the task that override schedules.
         */
        private void finishPendingUpdate() {
            super.onSendDone();
        }

        /**
         * Puts the switch back to the last stored checked state; it is handed to queue.showDialog
         * as the alternative to sending.
         */
        private void restoreChecked(){
            this.switchView.setChecked(this.checked);
        }

        /**
         * Unreported (null) ids count as off, e.g. {on, null} gives true and {null, null} gives
         * false.
         */
        public boolean anyValueOn() {
            boolean anyOn = false;

            for (Map.Entry<String, Boolean> es : this.valueStates.entrySet()) {
                Boolean value = es.getValue();

                if (value != null) {
                    anyOn |= value;
                }
            }

            return anyOn;
        }

        /**
         * Marks the send pending and disables the switch so no second toggle starts while the
         * batch runs; the analytics entry names all ids at once.
         */
        @Override
        protected void beginSend(PropertyValue value) {
            this.pending = true;
            this.switchView.setEnabled(false);

            ContentAnalytics.logSelectContent(
                    Arrays.toString(this.valueStates.keySet().toArray()),
                    value.toString());

            this.activity.showProgressIndicator();
        }

        /**
         * busyCount is read under the shared lock, and InternalLightsSwitchUpdater wraps its own
         * setChecked in adjustBusy calls. A busy or unchanged event only records isChecked. A real
         * change sends at once when queue.regime is PowerMode.ON and otherwise goes through
         * queue.showDialog, with restoreChecked as the other choice.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            boolean isBusy = false;
            synchronized (this.lock) {
                if (this.busyCount > 0) {
                    isBusy = true;
                }
            }

            if (this.checked != isChecked && !isBusy) {
                Log.d("InternalLightsLis104ChangeListener", "check changed"
                        + " for " + Arrays.toString(this.valueStates.keySet().toArray())
                        + ", setting value to " + isChecked);

                final PropertyValue value = this.buildValue(isChecked);

                Runnable runnable = () -> this.setAllValues(value, isChecked);

                if (this.queue.regime == PowerMode.ON) {
                    runnable.run();
                } else {
                    this.queue.showDialog(this.activity, runnable, this::restoreChecked);
                }
            } else {
                this.checked = isChecked;
            }
        }

        /**
         * Defers SwitchHandler's completion by 500 ms on the main looper; the success and failure
         * paths of ValueListSetCallback both end here.
         */
        @Override
        protected void onSendDone() {
            new Handler(activity.getMainLooper()).postDelayed(this::finishPendingUpdate, 500);
        }

        /**
         * Ids outside valueStates are logged and ignored. A known id updates its state and checked
         * becomes the any-on result, e.g. one id reporting off while the other is on keeps checked
         * true.
         */
        @Override
        public void onValueUpdate(String valueId, boolean isOn) {
            if (this.valueStates.containsKey(valueId)) {
                Log.d("InternalLightsLis104ChangeListener",
                        "onValueUpdate for " + valueId + ": "
                                + isOn);
                this.valueStates.put(valueId, isOn);
                this.checked = this.anyValueOn();
            } else {
                Log.e("InternalLightsLis104ChangeListener",
                        "onValueUpdate valueId: " + valueId
                                + " NOT in valueIdValueMap map");
            }
        }
    }

    /**
     * Value updater shared by all internal ids: each reported value is passed to the listener, and
     * the switch is moved to the combined any-on state.
     */
    @SuppressLint("UseSwitchCompatOrMaterialCode")
    public class InternalLightsSwitchUpdater extends SwitchValueUpdater {

        private final InternalLightsListener listener;
        private final Object lock = new Object();

        public InternalLightsSwitchUpdater(Switch switchView, InternalLightsListener listener) {
            // No SwitchHandler is given to the base class; this updater works through its own
            // listener.
            super(switchView, null);
            this.listener = listener;
        }

        /**
         * Skipped while a send is pending, so reports that arrive mid-send do not move the switch.
         * The adjustBusy calls around setChecked make the listener's onCheckedChanged treat the
         * resulting event as busy and not send it back to the device.
         */
        private void applyValueToSwitch(String valueId, boolean bool) {
            this.listener.onValueUpdate(valueId, bool);

            if (!this.listener.isPending()) {
                if (this.listener.anyValueOn() != this.switchView.isChecked()) {
                    Log.d("InternalLightsLis104SwitchValueUpdater",
                            "setting switch value " + valueId + " to: " + bool);
                    this.listener.adjustBusy(true);
                    this.switchView.setChecked(this.listener.anyValueOn());
                    this.listener.adjustBusy(false);
                }
            }
        }

        @Override
        public void onValueChanged(String valueId, PropertyValue value) {
            Log.d("InternalLightsLis104SwitchValueUpdater", "update");
            String v = value.asString();
            // A value counts as on only if DeviceStateValue.ON matches its string; anything else
            // is off.
            boolean bool = DeviceStateValue.ON.matches(v);

            // The update is applied on the UI thread, where the listener state and the switch are
            // changed.
            synchronized (this.lock) {
                LightsCard.this.activity.runOnUiThread(() -> this.applyValueToSwitch(valueId, bool));
            }
        }
    }
}
