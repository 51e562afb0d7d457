/*
 * Drives the home-screen AUX card: a switch bound to the AUX_VALUE id and a text showing the delay
 * before a pending AUX change takes effect under the current power regime. onStateChanged forwards
 * per-id values to the registered ValueUpdaters on the handler. It also folds the pending ids, the
 * power regime and two UTC timestamps into cached fields through updatePendingState. setMotorhome2
 * stores the motorhome before onConfigChanged, which builds the SwitchHandler from it.
 */
package app.ui.card;

import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.misarex.app.MachApp;
import com.misarex.app.ui.activity.MainActivity;
import com.misarex.app.ui.uiviews.CardTitleView;
import com.misarex.app.ui.uiviews.UiMessages;

import app.device3.Motorhome;
import app.device3.PropertyValue;
import app.device.state.PowerMode;
import app.event.DataEvent;
import events.Listener;
import app.power2.PowerRegimeDelays;
import app.ui.handler.SwitchHandler;
import app.valueupdate.SwitchValueUpdater;
import app.valueupdate.ValueUpdater;
import machine.data.MachineData;

import misarex.com.machremote.R;

import java.util.HashMap;
import java.util.Map;

public class AuxCard extends HomeScreenCard {

    /**
     * Field initializers run after HomeScreenCard's constructor has stored the activity, so
     * getActivity() returns the context passed to this constructor.
     */
    private final MainActivity activity = getActivity();
    private final MachApp app = (MachApp) activity.getApplication();
    private final LinearLayout card;
    private final TextView pendingTimeText;
    private final Switch auxSwitch;
    private final CardTitleView titleView;

    private SwitchHandler switchListener;

    /**
     * Cached inputs to the delay text; a null regime or aux flag means that input has not arrived
     * yet, and updatePendingState waits until both are known.
     */
    private PowerMode powerRegime = null;
    private Boolean auxValue = null;
    private long disconnectUtc = 0;
    private long powerChangeUtc = 0;

    /**
     * Replays the cached inputs unchanged so regimeDelay is evaluated again with the same stored
     * timestamps; it is registered as the application's minute observer.
     */
    private final Listener<DataEvent> valueListener = (event) -> {
        this.updatePendingState(this.powerRegime, this.auxValue, this.disconnectUtc,
                this.powerChangeUtc);
    };

    /**
     * Maps a state value id to the updater that pushes it into a view; onConfigChanged fills it,
     * and onStateChanged forwards only ids present here.
     */
    private final Map<String, ValueUpdater> valueUpdaters = new HashMap<>();

    private final Handler handler = new Handler();

    private Motorhome motorhome2;

    public AuxCard(View view) {
        super((MainActivity) view.getContext(), view,
                (LinearLayout) view.findViewById(R.id.card_aux));
        this.card = view.findViewById(R.id.card_aux);
        this.pendingTimeText = view.findViewById(R.id.card_aux_pending_time_text);
        this.auxSwitch = view.findViewById(R.id.switch_int_aux);
        this.titleView = view.findViewById(R.id.card_aux_subcontainer);
        this.card.setOnClickListener(this::onCardClicked);
    }

    private void onCardClicked(View view) {
        ((MainActivity)this.card.getContext()).switchFragment2("AUX");
    }

    /**
     * A non-positive delay hides the text, e.g. the 0 passed when AUX is not pending; a positive
     * value is formatted by UiMessages and shown.
     */
    private void showPendingTime(long millis) {
        if (millis <= 0) {
            this.pendingTimeText.setVisibility(View.GONE);
        } else {
            this.pendingTimeText.setText(UiMessages.formatDuration(millis));
            this.pendingTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void updateTitle() {
        String title = this.motorhome2.getAuxName(this.activity);
        this.titleView.setText(title);
    }

    private static void notifyUpdater(ValueUpdater updater, String valueId, PropertyValue value) {
        updater.onValueChanged(valueId, value);
    }

    /**
     * Stores every argument before checking them so partial updates accumulate. A batch carrying
     * only SYSTEM_PENDING_VALUE_IDS sets auxValue while regime is still null and returns, and a
     * later SYSTEM_POWER_REGIME call finds both. auxValue here means AUX_VALUE is listed as
     * pending, not that the output is on.
     */
    private void updatePendingState(PowerMode regime, Boolean auxValue, long disconnectUtc,
                                    long powerChangeUtc) {
        this.powerRegime = regime;
        this.auxValue = auxValue;
        this.disconnectUtc = disconnectUtc;
        this.powerChangeUtc = powerChangeUtc;


        if (regime == null || auxValue == null) {
            return;
        }

        long millis = 0;

        if (auxValue) {
            millis = PowerRegimeDelays.regimeDelay(regime, disconnectUtc, powerChangeUtc);
        }

        long finalMillis = millis;
        this.handler.post(() -> this.showPendingTime(finalMillis));
    }

    @Override
    public void startListening() {
        this.app.removeMinuteObserver(this.valueListener);
    }

    /**
     * Keys are handled in a fixed order, and each updatePendingState call reads the fields written
     * by the previous one, so a batch holding both pending ids and a regime ends with a delay
     * computed from both.
     */
    @Override
    public void onStateChanged(Throwable error, Map<String, PropertyValue> states) {
        for(String valueId : this.valueUpdaters.keySet()) {
            if (states.containsKey(valueId)) {
                PropertyValue value = states.get(valueId);
                ValueUpdater updater = this.valueUpdaters.get(valueId);

                this.handler.post(() -> AuxCard.notifyUpdater(updater, valueId, value));
            }
        }

        if (states.containsKey("SYSTEM_PENDING_VALUE_IDS")) {
            PropertyValue pending = states.get("SYSTEM_PENDING_VALUE_IDS");
            // True only when the pending list contains AUX_VALUE; a list without it resets the
            // flag to false and the delay to zero.
            boolean auxValue =
                    pending.contains("AUX_VALUE");
            this.updatePendingState(this.powerRegime, auxValue, this.disconnectUtc,
                    this.powerChangeUtc);
        }

        if (states.containsKey("PWR_RGM_CHNG_UTC")) {
            long powerChangeUtc = states.get("PWR_RGM_CHNG_UTC")
                    .asLong();
            this.updatePendingState(this.powerRegime, this.auxValue, this.disconnectUtc,
                    powerChangeUtc);
        }

        if (states.containsKey("MACHEND_DISCONNECT_UTC")) {
            long disconnectUtc = states.get("MACHEND_DISCONNECT_UTC")
                    .asLong();
            this.updatePendingState(this.powerRegime, this.auxValue, disconnectUtc,
                    this.powerChangeUtc);
        }

        if (states.containsKey("SYSTEM_POWER_REGIME")) {
            String powerRegimeText = states.get("SYSTEM_POWER_REGIME")
                    .asString();
            // Enum.valueOf throws IllegalArgumentException for text that names no PowerMode
            // constant.
            PowerMode powerRegime = PowerMode.valueOf(powerRegimeText);
            this.updatePendingState(powerRegime, this.auxValue, this.disconnectUtc,
                    this.powerChangeUtc);
        }

        if(this.switchListener != null) {
            this.switchListener.reportError(error, states);
        }
        this.refreshTitle();
    }

    @Override
    public void stopListening() {
        this.app.addMinuteObserver(this.valueListener);
    }

    private void refreshTitle() {
        if (this.motorhome2 != null) {
            this.activity.runOnUiThread(this::updateTitle);
        }
    }

    /**
     * The motorhome is stored before onConfigChanged, which needs it for the SwitchHandler and
     * getState2, and listeners are added afterwards; mh must be non-null because it is
     * dereferenced at once.
     */
    @Override
    public void setMotorhome2(Motorhome mh) {
        this.motorhome2 = mh;
        this.onConfigChanged(mh.getConfig());
        mh.addStateListener(this);
        mh.addConfigListener(this);
    }

    @Override
    public void onConfigChanged(MachineData config) {
        MainActivity activity = (MainActivity) this.card.getContext();

        if (config.hasValue("AUX_VALUE")) {
            // Built once; later configurations that still contain AUX_VALUE keep the existing
            // handler and updater instead of adding a second listener.
            if (this.switchListener == null) {
                this.switchListener = new SwitchHandler(activity, this.motorhome2, "AUX_VALUE",
                        this.auxSwitch);
                this.switchListener.reportError(null, this.motorhome2.getState2());

                this.valueUpdaters.put("AUX_VALUE", new SwitchValueUpdater(this.auxSwitch,
                        this.switchListener));
                this.auxSwitch.setOnCheckedChangeListener(this.switchListener);
            }
        } else {
            // Without AUX_VALUE in the configuration the switch is hidden, and nothing in this
            // class shows it again.
            this.auxSwitch.setVisibility(View.GONE);
        }
    }
}
