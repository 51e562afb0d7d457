/*
 * Builds and drives a settings screen for a connected machine. onConfigChanged fills rowContainer
 * with ValueGroup rows, chosen by the access level in connectionMode, the user's role and the
 * values the machine config reports. onStateChanged then pushes live property changes into those
 * rows. Rows added to the shared rows list receive dispatched updates, pause and resume, and
 * enable toggles; the others are static labels or entries that navigate through
 * MainActivity.switchFragment2 or app.navigateTo. The LTE rows share the lteEnabled and
 * lteSimReady flags, and their visibility is worked out again whenever LTE_VALUE or LTE_SIM_VALUE
 * changes.
 */
package app.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import codec.RetryPolicy;

import analytics.AppConstants;

import app.account.Credentials;
import app.callback2.Callback;
import app.config.ReleaseChannel;
import app.device.state.DeviceStateValue;
import app.device.state.HibernationMode;
import app.device.state.PowerMode;
import app.device3.Motorhome;
import app.device3.PropertyValue;
import app.device3.Transport;
import app.device4.Version;
import app.dialogs.GenericConfirmDialog;
import app.dialogs.ImageDialog;
import app.dialogs.OkDialog;
import app.dialogs.YesNoDialog;
import app.json3.JsonHolder;
import app.pelrevo.PelreVoApi;
import app.fenraro.FenraRoManager;
import app.model.RegisteredDevice;
import app.ui.handler.ValueChangeListener;
import app.util.version.VersionUtils;
import app.utils.AndroidUtils;
import app.utils.DeviceUtils;

import com.google.zxing.WriterException;
import com.misarex.app.MachApp;
import com.misarex.app.database.MachRepository;
import com.misarex.app.ui.activity.LoadingActivity;
import com.misarex.app.ui.activity.MainActivity;
import com.misarex.app.ui.activity.PolicyActivity;
import com.misarex.app.ui.activity.device.DeviceRegistrationActivity;
import com.misarex.app.ui.uiviews.CardTitleView;
import com.misarex.app.ui.uiviews.UiMessages;
import com.misarex.app.ui.uiviews.valuerows.ValueGroup;

import machine.data.MachineData;
import machine.data.StringValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import policy.NavTarget;
import policy.PolicyDocument;

import misarex.com.machremote.R;

/**
 * Settings screen fragment. onCreateView must run before onConfigChanged, because it caches
 * mainActivity, app and connectionMode, which every row builder reads, and it starts the
 * background load of machInfo.
 */
public class SettingsFragment extends MachFragment
{
    /**
     * Status string that an LTE_VALUE has to match to count as switched on. onStateChanged
     * compares against it to set lteEnabled.
     */
    private static final String powerOnKey = DeviceStateValue.ON.value;
    /**
     * Rows that take part in live updates. dispatchDataUpdate, setRowsEnabled, pauseCards and
     * resumeCards all walk this list. Rows that are built but never added here keep whatever text
     * they were given at build time.
     */
    private final List<ValueGroup> rows = new ArrayList<>();
    /**
     * Parent layout that every row is inflated into, in order of creation unless a row is inserted
     * at an explicit index.
     */
    private LinearLayout rowContainer;
    private MachRepository database;
    /**
     * Access level read once in onCreateView. It decides which rows onConfigChanged builds and
     * which remote path changeReleaseType uses.
     */
    private RetryPolicy.AccessLevel connectionMode;
    private MachApp app;
    private Credentials userProfile;
    /**
     * First stored device record, written by MachLoadTask on a background thread. If
     * onConfigChanged runs before the load finishes, this is still null: the selected-vehicle row
     * then shows no device, and the connection row is skipped.
     */
    private RegisteredDevice machInfo;

    private JsonHolder sensorStore;
    /**
     * Handles kept for rows that onStateChanged or the LTE helpers change after creation. Each one
     * stays null when its add method skipped the row, and the code that updates them checks for
     * null first.
     */
    private ValueGroup lteDetailsRow;
    private ValueGroup lteOperatorRow;
    private ValueGroup lteStandardRow;
    private ValueGroup lteSignalRow;
    private ValueGroup lteRegistrationRow;
    private ValueGroup gasSensorRow;
    private ValueGroup backupGasSensorRow;
    private ValueGroup energySavingRow;
    private ValueGroup auxRow;
    private ValueGroup bluetoothRow;
    private ValueGroup lteRow;
    private ValueGroup themeRow;

    /**
     * LTE details show only while both flags are true. lteSimReady starts true, so an LTE_VALUE of
     * ON that arrives before any SIM status still shows the details. lteEnabled starts false, so a
     * SIM status alone never shows them.
     */
    private boolean lteSimReady = true;
    private boolean lteEnabled = false;

    /**
     * Host activity, assigned in onCreateView. It is used for navigation, UI-thread posting and
     * dialogs throughout.
     */
    MainActivity mainActivity;
    /**
     * Remote API used by changeReleaseType for BASIC and BASIC_LTE devices.
     */
    private PelreVoApi deviceApi;

    /**
     * Inflates the layout, caches the app-wide services, logs the screen event and starts the
     * machInfo load. No rows are created here; they come later from onConfigChanged.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        Log.d("SettingsFragment", "onCreateView()");

        View root = inflater.inflate(R.layout.fragment_settings, container, false);
        rowContainer = root.findViewById(R.id.fragment_settings_linear_layout);

        // The host must be a MainActivity; any other activity makes this cast throw
        // ClassCastException.
        mainActivity = (MainActivity)getActivity();
        app = (MachApp)mainActivity.getApplication();

        app.sendScreenEvent(AppConstants.Screen.SCREEN_MAIN_SETTINGS.name());

        userProfile = app.getCurrentUser();
        database = app.getDatabase();
        deviceApi = app.getDataRepository();
        sensorStore = app.getCache();
        connectionMode = app.getHardwareType();

        // The load only starts when a handler is attached. Without one, machInfo stays null for
        // the life of this view.
        if (machHandler != null)
        {
            // This local variable shadows the field, so the load reads from the handler's
            // repository and not from the one cached from app.
            MachRepository database = machHandler.getDatabase();
            (new MachLoadTask(database)).execute();
        }

        // The title card hides its icon and resets its margin so that it sits as a plain heading
        // above the rows.
        CardTitleView titleView = root.findViewById(R.id.fragment_settings_main_title_view);
        titleView.setIconVisibility(CardTitleView.GONE);
        titleView.resetTitleMargin();

        Log.e("SettingsFragment", "onCreateView() END");

        return root;
    }

    /**
     * Pauses every tracked row while the fragment is not visible. onResume resumes the same list.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        pauseCards(rows);
    }

    /**
     * The tracked rows belong to the view hierarchy that is being destroyed. Clearing the list
     * stops later state changes from reaching detached views.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        rows.clear();
    }

    /**
     * Resumes the tracked rows, then brings the screen up to date with the handler's current
     * state.
     */
    @Override
    public void onResume()
    {
        Log.d("SettingsFragment", "onResume");
        super.onResume();
        resumeCards(rows);

        // Replays the handler's full current state through onStateChanged with a null error. Rows
        // resumed after a pause, and untracked rows such as the energy-saving text, then show
        // current values rather than stale ones.
        if (machHandler != null)
            onStateChanged(null, machHandler.getState2());

        // The aux name is read again on every resume. This picks up a new name after the user
        // returns from the rename screen opened by onAuxRenameClick.
        Motorhome h = machHandler;
        if (h != null && mainActivity != null)
        {
            if (auxRow != null)
            {
                auxRow.setText(h.getAuxName(mainActivity));
            }
        }
    }

    /**
     * Forwards each change batch to all tracked rows, then handles the cases that tracked rows
     * cannot cover alone: untracked text rows, LTE visibility and enabling the whole list. changes
     * must not be null, because every branch calls containsKey on it. Most row updates in the
     * branches are posted with runOnUiThread.
     */
    @Override
    public void onStateChanged(Throwable error, Map<String, PropertyValue> changes)
    {
        super.onStateChanged(error, changes);
        dispatchDataUpdate(error, changes, rows);

        if (energySavingRow != null && changes.containsKey("USER_POWER_REGIME"))
        {
            // HibernationMode.valueOf throws IllegalArgumentException when the string is not the
            // exact name of a constant, and a null string makes it throw as well.
            HibernationMode mode = HibernationMode.valueOf(changes.get("USER_POWER_REGIME").asString());

            // getString needs an attached fragment. The activity check skips the update while the
            // fragment is detached or its activity is finishing.
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing())
            {
                // Mapping by example: ALWAYS_ON shows the always-on text; ACTIVE_HIBERNATION and
                // WAITING_HIBERNATION both show the energy-saving text; every other mode falls
                // through to the shutdown text.
                if (mode == HibernationMode.ALWAYS_ON)
                {
                    energySavingRow.setText(getString(R.string.energy_saving_always_on));
                }
                else if (mode == HibernationMode.ACTIVE_HIBERNATION || mode == HibernationMode.WAITING_HIBERNATION)
                {
                    energySavingRow.setText(getString(R.string.energy_saving_energy_saving_mode));
                }
                else
                {
                    energySavingRow.setText(getString(R.string.energy_saving_shutdown));
                }
            }
        }

        if (changes.containsKey("LTE_REGISTRATION_STATUS") && lteRegistrationRow != null)
        {
            String status = changes.get("LTE_REGISTRATION_STATUS").asString();
            mainActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The registration row is visible only while the status is exactly ROAMING.
                    // Any other status, home registration included, hides it.
                    if ("ROAMING".equals(status))
                    {
                        lteRegistrationRow.setRightText(getString(R.string.roaming));
                        lteRegistrationRow.setVisible(true);
                    }
                    else
                    {
                        lteRegistrationRow.setVisible(false);
                    }
                }
            });
        }

        // In BASIC mode none of the LTE rows are created, so this whole LTE block is skipped.
        if (connectionMode != RetryPolicy.AccessLevel.BASIC)
        {
            if (changes.containsKey("LTE_OPERATOR_NAME") && lteOperatorRow != null)
            {
                String val = changes.get("LTE_OPERATOR_NAME").asString();
                // Only a null or empty operator name gets the placeholder. A non-empty name is
                // left to the row's own update from dispatchDataUpdate, because the row tracks
                // LTE_OPERATOR_NAME.
                if (val == null || "".equals(val))
                {
                    mainActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            lteOperatorRow.setRightText(getString(R.string.empty_sensor_value));
                        }
                    });
                }
            }

            if (changes.containsKey("LTE_COMMUNICATION_STANDARD") && lteStandardRow != null)
            {
                // Same placeholder rule as the operator name: only null or empty values are
                // replaced here.
                String val = changes.get("LTE_COMMUNICATION_STANDARD").asString();
                if (val == null || "".equals(val))
                {
                    mainActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            lteStandardRow.setRightText(getString(R.string.empty_sensor_value));
                        }
                    });
                }
            }

            // Example: LTE_VALUE turns ON while an earlier SIM_PIN status left lteSimReady false,
            // so the details stay hidden. When SIM_READY arrives later, the SIM branch shows them,
            // because lteEnabled is now true.
            if (changes.containsKey("LTE_VALUE"))
            {
                // The flag is kept even when the details are not shown, so a later SIM status
                // change can decide visibility without a new LTE_VALUE.
                lteEnabled = changes.get("LTE_VALUE").asEnumStatus().matches(powerOnKey);

                if (lteSimReady)
                {
                    showLteDetails(lteEnabled);
                }
                else
                {
                    showLteDetails(false);
                }
            }

            // Mirror of the branch above. SIM readiness is stored, and the details show only if
            // LTE is also enabled.
            if (changes.containsKey("LTE_SIM_VALUE"))
            {
                String status = changes.get("LTE_SIM_VALUE").asString();
                // Any status other than SIM_READY counts as not ready, including the PIN, PUK and
                // not-inserted cases that produce a message below.
                lteSimReady = status.equals("SIM_READY");
                if (lteEnabled)
                {
                    showLteDetails(lteSimReady);
                }
                else
                {
                    showLteDetails(false);
                }

                // The SIM message row is updated only when addLteRows created it. It has no
                // valueId and is not tracked, so this branch alone sets its text and visibility.
                if (lteDetailsRow != null)
                {
                    mainActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Only the PIN, PUK and not-inserted statuses produce a message. Any
                            // other status, SIM_READY included, leaves visible false and hides the
                            // message row.
                            boolean visible = false;
                            switch (status)
                            {
                                case "SIM_PIN":
                                case "SIM_PIN2":
                                    lteDetailsRow.setText(getString(R.string.lteSimPinNeeded));
                                    // defaultMargin under the message row closes the LTE group
                                    // visually once the message is shown.
                                    lteDetailsRow.setMarginBottom(MachFragment.defaultMargin);
                                    visible = true;
                                    break;
                                case "SIM_PUK":
                                case "SIM_PUK2":
                                    lteDetailsRow.setText(getString(R.string.lteSimPinNeeded));
                                    lteDetailsRow.setText(getString(R.string.lteSimPukNeeded));
                                    lteDetailsRow.setMarginBottom(MachFragment.defaultMargin);
                                    visible = true;
                                    break;
                                case "SIM_NOT_INSERTED":
                                    lteDetailsRow.setText(getString(R.string.lteSimNotInsertedOrRecognized));
                                    lteDetailsRow.setMarginBottom(MachFragment.defaultMargin);
                                    visible = true;
                                    break;
                                default:
                                    break;
                            }

                            // The lowest visible LTE row gets a tight 3dp bottom margin so the
                            // message sits right under it. The chain checks signal, standard,
                            // registration, operator and then the main LTE row, and stops at the
                            // first row that is visible.
                            if (visible)
                            {
                                if (lteSignalRow != null && lteSignalRow.isVisibleNow())
                                    lteSignalRow.setMarginBottom((int)UiMessages.dpToPx(3.0f));
                                else if (lteStandardRow != null && lteStandardRow.isVisibleNow())
                                    lteStandardRow.setMarginBottom((int)UiMessages.dpToPx(3.0f));
                                else if (lteRegistrationRow != null && lteRegistrationRow.isVisibleNow())
                                    lteRegistrationRow.setMarginBottom((int)UiMessages.dpToPx(3.0f));
                                else if (lteOperatorRow != null && lteOperatorRow.isVisibleNow())
                                    lteOperatorRow.setMarginBottom((int)UiMessages.dpToPx(3.0f));
                                else if (lteRow != null && lteRow.isVisibleNow())
                                    lteRow.setMarginBottom((int)UiMessages.dpToPx(3.0f));
                            }

                            lteDetailsRow.setVisible(visible);
                        }
                    });
                }
            }
        }

        // An empty name keeps the placeholder text set in addGasSensorRows, so the row still reads
        // that no primary sensor is registered.
        if (changes.containsKey("REGISTERED_GAS_SENSOR") && gasSensorRow != null)
        {
            final String gasSensor = changes.get("REGISTERED_GAS_SENSOR").asString();
            if (!gasSensor.isEmpty())
            {
                mainActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        gasSensorRow.setText(gasSensor);
                    }
                });
            }
        }

        if (changes.containsKey("REGISTERED_GAS_SENSOR_BACKUP") && backupGasSensorRow != null)
        {
            // Same rule for the backup sensor: only a non-empty name replaces the placeholder
            // text.
            final String gasSensor = changes.get("REGISTERED_GAS_SENSOR_BACKUP").asString();
            if (!gasSensor.isEmpty())
            {
                mainActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        backupGasSensorRow.setText(gasSensor);
                    }
                });
            }
        }

        // A SYSTEM_POWER_REGIME other than ON disables every tracked row, and ON enables them
        // again. Untracked navigation rows stay clickable either way.
        if (changes.containsKey("SYSTEM_POWER_REGIME"))
        {
            // PowerMode.valueOf throws on a string that is not an exact constant name.
            PowerMode mode = PowerMode.valueOf(changes.get("SYSTEM_POWER_REGIME").asString());
            boolean enableRows = mode == PowerMode.ON;
            setRowsEnabled(enableRows);
        }
    }

    /**
     * Builds the whole settings list once per view, in a fixed order. Most rows are appended, but
     * the configurator, diagnostics and tester rows are inserted at child positions 1 to 3.
     */
    @Override
    public void onConfigChanged(MachineData conf)
    {
        // Returns at once while configApplied is set, so the rows are not built a second time.
        if (configApplied)
            return;

        // The vehicle and theme rows come first, so the indexed inserts that follow land between
        // or after them.
        addSelectedVehicleRow();
        addThemeRow(mainActivity);

        // Configurator, diagnostics and tester rows are for producers or admins outside DEMO. They
        // are inserted in ascending index order, so each one is placed after the one inserted
        // before it.
        if (connectionMode != RetryPolicy.AccessLevel.DEMO && app.isProducerOrAdmin())
        {
            addConfiguratorRow();
            addDiagnosticsRow(conf);
            addTesterRow(conf);
        }

        addGasSensorRows(conf);

        // FULL devices get either the energy-saving entry, when the config reports
        // USER_POWER_REGIME, or the older one-tap sleep-mode entry. Other levels get neither.
        if (connectionMode == RetryPolicy.AccessLevel.FULL)
        {
            if (conf.hasValue("USER_POWER_REGIME"))
            {
                addEnergySavingRow(); //show energy saving section
            }
            else
            {
                addSleepModeRow(); //show sleep mode button
            }
        }

        // Across the four levels checked here, DEMO gets LTE, GPS and Wi-Fi; FULL gets LTE, GPS,
        // connection and Wi-Fi; BASIC_LTE gets LTE, GPS, connection and Bluetooth; BASIC gets only
        // Bluetooth of these.
        if (connectionMode == RetryPolicy.AccessLevel.DEMO || connectionMode == RetryPolicy.AccessLevel.FULL || connectionMode == RetryPolicy.AccessLevel.BASIC_LTE)
        {
            addLteRows(conf, mainActivity);
            addGpsRow(conf);
        }

        if(connectionMode == RetryPolicy.AccessLevel.FULL || connectionMode == RetryPolicy.AccessLevel.BASIC_LTE)
        {
            addConnectionRow(app);
        }

        if (connectionMode == RetryPolicy.AccessLevel.DEMO || connectionMode == RetryPolicy.AccessLevel.FULL)
        {
            addWifiRow();
        }

        if (connectionMode == RetryPolicy.AccessLevel.BASIC || connectionMode == RetryPolicy.AccessLevel.BASIC_LTE)
        {
            addBluetoothRow();
        }

        // These rows filter themselves inside their add methods, by config values, devices or user
        // presence.
        addAcRow(conf);
        addTireSensorsRow(conf);
        addAuxRow(conf);
        addUserRow(userProfile);
        addAboutRows(conf);

        // FULL and BASIC-type devices both get an update row with the same title and icon. FULL
        // opens the update fragment, while BASIC and BASIC_LTE run the FenraRo updater.
        if (connectionMode == RetryPolicy.AccessLevel.FULL)
        {
            addFullUpdateRow();
        }

        if (connectionMode == RetryPolicy.AccessLevel.BASIC || connectionMode == RetryPolicy.AccessLevel.BASIC_LTE)
        {
            addFenraRoRow();
        }

        // Consent and legal rows are always added. The reboot row checks mode and version itself
        // and may add nothing.
        addConsentRow();
        addLegalRows();
        addRebootRow();
    }

    /**
     * Appends a standard ValueGroup layout to rowContainer and returns its root view, which the
     * caller wraps in a ValueGroup.
     */
    private View createRow()
    {
        return ValueGroup.inflateValueGroup(getLayoutInflater(), rowContainer);
    }

    /**
     * Inserts the standard layout at the given child index of rowContainer. The index counts
     * children already present, so the final position depends on which rows were added earlier.
     */
    private View createIndexedRow(int position)
    {
        return ValueGroup.inflateValueGroupAt(getLayoutInflater(), rowContainer, position);
    }

    /**
     * Appends a custom layout in place of the standard row. Only the selected-vehicle row uses it.
     */
    private View createLayoutRow(int layout)
    {
        View root = ValueGroup.inflateLayout(layout, getLayoutInflater(), rowContainer);
        return root;
    }

    /**
     * Toggles each tracked row. Untracked rows are never passed to this method.
     */
    private void setRowsEnabled(boolean enabled)
    {
        for (ValueGroup row : rows)
        {
            row.setEnabled(enabled);
        }
    }

    /**
     * GPS row, created only when the config reports GPS_VALUE. It is bound to the handler and
     * tracked, so live GPS changes reach it.
     */
    private void addGpsRow(MachineData conf)
    {
        if (conf.hasValue("GPS_VALUE"))
        {
            ValueGroup motorhomeValueRow = new ValueGroup(createRow(), getString(R.string.gps), "GPS_VALUE");
            motorhomeValueRow.setImageDrawable(R.attr.icon_gps);
            motorhomeValueRow.applySemiBold();
            motorhomeValueRow.setMotorhome(machHandler);
            motorhomeValueRow.onConfigChanged(conf);
            rows.add(motorhomeValueRow);
        }
    }

    /**
     * Builds the main LTE toggle and up to four detail rows, each only when the config reports its
     * value, followed by an untracked, hidden row for SIM messages. The detail rows are tracked so
     * their values update live, while their visibility is set by setLteRowsVisible.
     */
    private void addLteRows(MachineData conf, final MainActivity mainActivity)
    {
        if (conf.hasValue("LTE_VALUE"))
        {
            View root = createRow();
            ValueGroup motorhomeValueRow = new ValueGroup(root, getString(R.string.lte), "LTE_VALUE", connectionMode != RetryPolicy.AccessLevel.BASIC);
            lteRow = motorhomeValueRow;
            motorhomeValueRow.setImageDrawable(R.attr.icon_lte);
            motorhomeValueRow.setChangeListener(new LteChangeListener("LTE_VALUE", mainActivity, motorhomeValueRow, machHandler));
            motorhomeValueRow.setMotorhome(machHandler);
            motorhomeValueRow.onConfigChanged(conf);
            motorhomeValueRow.applySemiBold();
            // The main row starts with the tight 3dp margin so the detail rows sit close under it.
            // setLteRowsVisible switches it to defaultMargin when the details are hidden.
            motorhomeValueRow.setMarginBottom((int)UiMessages.dpToPx(3.0f));
            // The layout's chart button is reused as a go-to arrow that opens the LTE details
            // screen.
            ImageView chartButton = (ImageView)root.findViewById(R.id.chart_toggle_btn);

            chartButton.setImageDrawable(UiMessages.getThemeDrawable(mainActivity, R.attr.icon_goto));

            // This listener asks for confirmation before LTE is switched off. Any other value
            // passes straight through.
            motorhomeValueRow.setChangeListener(new LteOffChangeListener("LTE_VALUE", mainActivity, motorhomeValueRow, machHandler));

            motorhomeValueRow.setChartButtonListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    mainActivity.switchFragment2("LteDetailsFragment");
                }
            });

            rows.add(motorhomeValueRow);
        }

        if (conf.hasValue("LTE_OPERATOR_NAME"))
        {
            // Detail rows have no icon and no separator, and use 14 text size, so they read as
            // sub-lines of the LTE row above.
            ValueGroup motorhomeValueRow = new ValueGroup(createRow(), getString(R.string.lteOperator), "LTE_OPERATOR_NAME", false);
            lteOperatorRow = motorhomeValueRow;
            motorhomeValueRow.setImageDrawable(null);
            motorhomeValueRow.setSeparator(false);
            motorhomeValueRow.resetMarginBottom();
            motorhomeValueRow.setTextSize(14);
            motorhomeValueRow.setMotorhome(machHandler);
            motorhomeValueRow.onConfigChanged(conf);
            rows.add(motorhomeValueRow);
        }

        if (conf.hasValue("LTE_REGISTRATION_STATUS"))
        {
            ValueGroup motorhomeValueRow = new ValueGroup(createRow(), getString(R.string.lteRegistrationStatus), "LTE_REGISTRATION_STATUS", false);
            lteRegistrationRow = motorhomeValueRow;
            motorhomeValueRow.setImageDrawable(null);
            motorhomeValueRow.setSeparator(false);
            motorhomeValueRow.resetMarginBottom();
            motorhomeValueRow.setTextSize(14);
            motorhomeValueRow.setMotorhome(machHandler);
            motorhomeValueRow.onConfigChanged(conf);
            rows.add(motorhomeValueRow);
        }

        if (conf.hasValue("LTE_COMMUNICATION_STANDARD"))
        {
            ValueGroup motorhomeValueRow = new ValueGroup(createRow(), getString(R.string.lteStandard), "LTE_COMMUNICATION_STANDARD", false);
            lteStandardRow = motorhomeValueRow;
            motorhomeValueRow.setImageDrawable(null);
            motorhomeValueRow.setSeparator(false);
            motorhomeValueRow.resetMarginBottom();
            motorhomeValueRow.setTextSize(14);
            motorhomeValueRow.setMotorhome(machHandler);
            motorhomeValueRow.onConfigChanged(conf);
            rows.add(motorhomeValueRow);
        }

        if (conf.hasValue("LTE_SIGNAL_STRENGTH"))
        {
            ValueGroup motorhomeValueRow = new ValueGroup(createRow(), getString(R.string.lteSignalStrength), "LTE_SIGNAL_STRENGTH", false);
            lteSignalRow = motorhomeValueRow;
            motorhomeValueRow.setImageDrawable(null);
            // The signal strength is shown through the integer percent formatter.
            motorhomeValueRow.setResourceFormatter(R.string.formatter_percent_int);
            motorhomeValueRow.setSeparator(false);
            motorhomeValueRow.setTextSize(14);
            motorhomeValueRow.setMotorhome(machHandler);
            motorhomeValueRow.onConfigChanged(conf);
            rows.add(motorhomeValueRow);
        }

        {
            // This row has no valueId and is not added to rows, so only the LTE_SIM_VALUE branch
            // of onStateChanged sets its text and shows it. It starts hidden.
            ValueGroup motorhomeValueRow = new ValueGroup(createRow(), getString(R.string.lte_details), null, false);
            lteDetailsRow = motorhomeValueRow;
            motorhomeValueRow.setImageDrawable(null);
            motorhomeValueRow.setResourceFormatter(R.string.formatter_percent_int);
            motorhomeValueRow.setSeparator(false);
            motorhomeValueRow.setTextSize(14);
            motorhomeValueRow.applyGoldTextStyle();
            motorhomeValueRow.setVisible(false);
        }
    }

    /**
     * Clickable header plus an untracked gold text row below it. The text row stays empty until
     * onStateChanged receives USER_POWER_REGIME, and the state replay in onResume supplies that
     * value.
     */
    private void addEnergySavingRow()
    {
        View root = createRow();
        ValueGroup universalRow = new ValueGroup(root, getString(R.string.card_mach_energy_saving_title), null, false);
        universalRow.setImageDrawable(R.attr.icon_sleep_mode);
        universalRow.setArrowVisible(View.VISIBLE);
        universalRow.applySemiBold();
        universalRow.setMarginBottom((int)UiMessages.dpToPx(3.0f));

        // The energySavingRow handle is what onStateChanged writes the mode text into.
        ValueGroup goldRow = new ValueGroup(createRow(), "", null, false);
        energySavingRow = goldRow;
        goldRow.setSeparator(false);
        goldRow.setTextSize(14);
        goldRow.setImageDrawable(null);
        goldRow.applyGoldTextStyle();

        // Clicking the header opens the energy-saving screen. The gold row below has no click
        // handler.
        root.setOnClickListener(this::onEnergySavingClick);
    }

    private void onEnergySavingClick(View ignored)
    {
        mainActivity.switchFragment2("MachEnergySavingFragment");
    }

    /**
     * Clickable gas-sensor header with primary and backup rows below it, all created only when the
     * config reports REGISTERED_GAS_SENSOR.
     */
    private void addGasSensorRows(MachineData conf)
    {
        if (conf.hasValue("REGISTERED_GAS_SENSOR"))
        {
            View root = createRow();
            ValueGroup universalRow = new ValueGroup(root, getString(R.string.register_gas_sensor), "REGISTERED_GAS_SENSOR", false);
            universalRow.setImageDrawable(R.attr.icon_gas_bottle);
            universalRow.setMotorhome(machHandler);
            universalRow.onConfigChanged(conf);
            universalRow.setArrowVisible(View.VISIBLE);
            universalRow.applySemiBold();
            // The value on the right is hidden, so the header acts only as a link to the scan
            // dialog even though it tracks REGISTERED_GAS_SENSOR.
            universalRow.setRightTextVisibility(View.GONE);
            universalRow.setMarginBottom((int)UiMessages.dpToPx(3.0f));

            root.setOnClickListener(this::onGasSensorClick);

            // The placeholder text stays until onStateChanged receives a non-empty sensor name.
            ValueGroup gasSensorRowPri = new ValueGroup(createRow(), getString(R.string.no_registered_primary_gas_sensor), null, false);
            gasSensorRow = gasSensorRowPri;
            gasSensorRowPri.setSeparator(false);
            gasSensorRowPri.setTextSize(14);
            gasSensorRowPri.setImageDrawable(null);
            gasSensorRowPri.applyGoldTextStyle();
            gasSensorRowPri.applyGoldTextStyle();
            gasSensorRowPri.setMarginBottom((int)UiMessages.dpToPx(3.0f));

            // The backup row follows the same rule, driven by REGISTERED_GAS_SENSOR_BACKUP.
            ValueGroup gasSensorRowBackup = new ValueGroup(createRow(), getString(R.string.no_registered_seconday_gas_sensor), null, false);
            backupGasSensorRow = gasSensorRowBackup;
            gasSensorRowBackup.setSeparator(false);
            gasSensorRowBackup.setTextSize(14);
            gasSensorRowBackup.setImageDrawable(null);
            gasSensorRowBackup.applyGoldTextStyle();
        }
    }

    private void onGasSensorClick(View view)
    {
        mainActivity.switchFragment2("GasSensorScanDialog");
    }

    /**
     * Wi-Fi header plus a gold row showing the SSID. The SSID comes from the handler's cached
     * value, or from a remote settings fetch when that value is null.
     */
    private void addWifiRow()
    {
        View root = createRow();
        ValueGroup universalRow = new ValueGroup(root, getString(R.string.wifi_settings), null, false);
        universalRow.setImageDrawable(R.attr.icon_wifi_settings);
        universalRow.setArrowVisible(View.VISIBLE);
        universalRow.applySemiBold();
        universalRow.setMarginBottom((int)UiMessages.dpToPx(3.0f));

        ValueGroup secondaryRow = new ValueGroup(createRow(), "", null, false);
        secondaryRow.setSeparator(false);
        secondaryRow.setTextSize(14);
        secondaryRow.setImageDrawable(null);
        secondaryRow.applyGoldTextStyle();

        root.setOnClickListener(this::onWifiClick);

        // Without a handler or activity the method returns before any lookup, and the SSID row
        // stays empty.
        final MainActivity activity = (MainActivity)getActivity();

        if (machHandler == null || activity == null)
            return;

        // Only a null cached SSID triggers the remote fetch. An empty string is shown as it is.
        String wifiSsid = machHandler.getWifiSsid();
        if (wifiSsid != null)
        {
            activity.runOnUiThread(() -> secondaryRow.setText(wifiSsid));
        }
        else
        {
            machHandler.fetchSettings("wifiSsid", new Callback<JSONObject>()
            {
                @Override
                public void onSuccess(JSONObject result)
                {
                    // The activity is checked again inside the callback, because the reply can
                    // arrive after the fragment has left its activity.
                    Activity activity = (MainActivity)getActivity();

                    if (activity == null || activity.isFinishing())
                    {
                        Log.e("SettingsFragment", "Activity is null. Cannot update UI.");
                        return;
                    }

                    try
                    {
                        // The reply must carry the SSID under the value key. A missing key throws
                        // JSONException, which is caught and logged, and the SSID row stays empty.
                        final String ssid = result.getString("value");
                        activity.runOnUiThread(() -> secondaryRow.setText(ssid));
                    }
                    catch(Throwable e)
                    {
                        Log.e("SettingsFragment", "Error parsing wifiSettings response: " + e);
                    }
                }

                @Override
                public void onError(Throwable e)
                {
                    Log.e("SettingsFragment", "Error retrieving wifiSettings SSID: " + e);
                }
            });
        }
    }

    private void onWifiClick(View view)
    {
        mainActivity.switchFragment2("WSettings");
    }

    /**
     * The guard stops a second Bluetooth row from being added while bluetoothRow is set.
     */
    private void addBluetoothRow()
    {
        if (bluetoothRow != null)
            return;

        View root = createRow();
        ValueGroup universalRow = new ValueGroup(root, getString(R.string.card_bluetooth_settings_title), null, false);
        bluetoothRow = universalRow;
        universalRow.setImageDrawable(R.attr.icon_conn_bt_tinted);
        universalRow.setArrowVisible(View.VISIBLE);
        universalRow.applySemiBold();

        root.setOnClickListener(this::onBluetoothClick);
    }

    private void onBluetoothClick(View view)
    {
        mainActivity.switchFragment2("BluetoothSettings");
    }

    /**
     * Connection-type selector, created only once machInfo has loaded. Its choices come from
     * buildConnectionSetting for the current access level, and it shows the stored protocol of
     * machInfo.
     */
    private void addConnectionRow(MachApp app)
    {
        if (machInfo == null)
        {
            return;
        }

        final MainActivity mainActivity = (MainActivity)getActivity();

        // A missing or finishing activity means no row is created at all.
        if (mainActivity == null || mainActivity.isFinishing())
        {
            Log.e("SettingsFragment", "Activity is null. Cannot update UI.");
            return;
        }

        Transport.ConnectionType connectionType = machInfo.getConnectionProtocol();

        ValueGroup universalRow = new ValueGroup(createRow(), getString(R.string.selected_connection), "APP_CONNECTION", false);
        universalRow.setImageDrawable(R.attr.icon_mach_connection_type);
        universalRow.applyConfig(UiMessages.buildConnectionSetting(connectionMode));
        universalRow.setValue(new PropertyValue(connectionType));
        universalRow.applySemiBold();

        // A new choice is written to the stored device record in the background, and the app moves
        // to LoadingActivity right after the task is started.
        universalRow.setChangeListener(new ValueChangeListener("APP_CONNECTION", mainActivity, universalRow)
        {
            @Override
            public void onValueChanged(String valueId, PropertyValue newValue)
            {
                // The repository is taken from machHandler at the moment of the change, not from
                // the one cached in onCreateView.
                MachRepository database = machHandler.getDatabase();
                Transport.ConnectionType connectionType = newValue.asEnum(Transport.ConnectionType.class);
                (new ConnectionSwitchTask(database, machInfo, connectionType)).execute();

                Activity activity = (MainActivity)getActivity();

                if (activity == null || activity.isFinishing())
                {
                    Log.e("SettingsFragment", "Activity is null. Cannot switch activity.");
                    return;
                }

                app.navigateTo(activity, LoadingActivity.class);
            }
        });
    }

    /**
     * Sets the chosen protocol on the record it was given and upserts that record off the main
     * thread. addConnectionRow passes machInfo itself, so the in-memory record is changed as well.
     */
    private static class ConnectionSwitchTask extends AsyncTask<Void, Void, String>
    {
        private final MachRepository database;
        private final RegisteredDevice connection;
        private final Transport.ConnectionType connectionType;

        private ConnectionSwitchTask(MachRepository database, RegisteredDevice connection, Transport.ConnectionType connectionType)
        {
            this.database = database;
            this.connection = connection;
            this.connectionType = connectionType;
        }

        @Override
        protected String doInBackground(Void... params)
        {
            connection.setConnectionProtocol(connectionType);
            database.upsertPage(connection);
            return null;
        }
    }

    /**
     * Tire-sensor link, shown when the config's device list contains either pressure-sensor device
     * name.
     */
    private void addTireSensorsRow(MachineData conf)
    {
        List<String> devices = conf.getDevices();
        if (devices.contains("E_PRESSURE_SENSOR") || devices.contains("ETRAILER_TPMS"))
        {
            View root = createRow();
            ValueGroup universalRow = new ValueGroup(root, getString(R.string.tire_sensors), null, false);
            universalRow.setImageDrawable(R.attr.icon_pressure_sensor);
            root.setOnClickListener(this::onTireSensorsClick);
            universalRow.setArrowVisible(View.VISIBLE);
            universalRow.applySemiBold();
        }
    }

    private void onTireSensorsClick(View view)
    {
        mainActivity.switchFragment2("TireSensorSettingsFragment");
    }

    /**
     * Aux rename header plus a gold row with the current name, created only when the config
     * reports AUX_VALUE. The name itself is filled in by onResume.
     */
    private void addAuxRow(MachineData conf)
    {
        if (conf.hasValue("AUX_VALUE"))
        {
            View root = createRow();
            ValueGroup universalRow = new ValueGroup(root, getString(R.string.aux_rename_title), null, false);
            universalRow.setImageDrawable(R.attr.icon_aux);
            universalRow.setArrowVisible(View.VISIBLE);
            universalRow.applySemiBold();
            universalRow.setMarginBottom((int)UiMessages.dpToPx(3.0f));

            ValueGroup goldRow = new ValueGroup(createRow(), "", null, false);
            auxRow = goldRow;
            goldRow.setSeparator(false);
            goldRow.setTextSize(14);
            goldRow.setImageDrawable(null);
            goldRow.applyGoldTextStyle();

            root.setOnClickListener(this::onAuxRenameClick);
        }
    }

    /**
     * Opens the rename screen. The current aux name is empty when no handler is attached.
     */
    private void onAuxRenameClick(View view)
    {
        Motorhome h = machHandler;
        String name = h != null ? h.getAuxName(getContext()) : "";

        // The bundle names the setting and the key under which the new name is stored, along with
        // the dialog title and the current value.
        Bundle bundle = new Bundle();
        bundle.putString("title", app.getString(R.string.card_aux_title));
        bundle.putString("current", name);
        bundle.putString("setting", "auxName");
        bundle.putString("key", "name");

        // The bundle is handed over through app.setSavedInstanceState before the fragment switch,
        // so it is already in place when the rename screen opens.
        app.setSavedInstanceState(bundle);

        mainActivity.switchFragment2("FragmentRename");
    }

    /**
     * Account link with the username in a gold row below it. Nothing is added when no user profile
     * is present.
     */
    private void addUserRow(Credentials userProfile)
    {
        if (userProfile == null)
        {
            return;
        }

        View root = createRow();
        ValueGroup universalRow = new ValueGroup(root, getString(R.string.fragment_settings_user_title), null, false);

        universalRow.setImageDrawable(R.attr.icon_profile);
        universalRow.setMotorhome(machHandler);
        universalRow.setArrowVisible(View.VISIBLE);
        universalRow.applySemiBold();
        universalRow.setMarginBottom((int)UiMessages.dpToPx(3.0f));

        ValueGroup goldRow = new ValueGroup(createRow(), userProfile.getUsername(), null, false);
        goldRow.setSeparator(false);
        goldRow.setTextSize(14);
        goldRow.setImageDrawable(null);
        goldRow.applyGoldTextStyle();

        root.setOnClickListener(this::onUserAccountClick);
    }

    private void onUserAccountClick(View view)
    {
        mainActivity.switchFragment2("UserAccount");
    }

    /**
     * Shows the tester row for BASIC and BASIC_LTE, and for FULL only when the version is at least
     * V1_15_6. Example: FULL with a config version that VersionUtils.isLessThan reports below
     * V1_15_6 returns here, and any other level returns too.
     */
    private void addTesterRow(MachineData conf)
    {
        if (connectionMode != RetryPolicy.AccessLevel.BASIC && connectionMode != RetryPolicy.AccessLevel.BASIC_LTE
                && (connectionMode != RetryPolicy.AccessLevel.FULL || VersionUtils.isLessThan(conf.getVersion(), Version.V1_15_6.toString())))
        {
            return;
        }

        // Child position 3, after the configurator and diagnostics inserts.
        View root = createIndexedRow(3);
        ValueGroup universalRow = new ValueGroup(root, getString(R.string.become_tester), null, false);
        universalRow.setImageDrawable(R.attr.icon_tester);
        universalRow.applySemiBold();
        universalRow.setArrowVisible(View.VISIBLE);
        // The click uses the conf given at build time, so the release type it checks is the one
        // current when the rows were built.
        root.setOnClickListener((v) -> onTesterRowClick(v, conf));
    }

    /**
     * A device already on ALPHA gets the leave-testing question; any other release type gets the
     * join question.
     */
    private void onTesterRowClick(View view, MachineData conf)
    {
        if (conf.getReleaseType() == ReleaseChannel.ALPHA)
        {
            mainActivity.runOnUiThread(() -> { showLeaveTesterDialog(conf); });
        }
        else
        {
            mainActivity.runOnUiThread(() -> { showAlphaTesterDialog(conf); });
        }
    }

    /**
     * Yes moves the device back to PRODUCTION, through onLeaveTesterConfirmed.
     */
    private void showLeaveTesterDialog(MachineData conf)
    {
        new YesNoDialog(mainActivity,
                R.string.you_are_already_alpha_tester_leave_testing,
                (result) -> onLeaveTesterConfirmed(conf, result))
                        .show();
    }

    /**
     * Yes moves the device to ALPHA, through onAlphaChoice.
     */
    private void showAlphaTesterDialog(MachineData conf)
    {
        new YesNoDialog(mainActivity,
                R.string.become_alpha_tester,
                (result) -> onAlphaChoice(conf, result))
                        .show();
    }

    /**
     * A no answer does nothing, and the release type stays as it was.
     */
    private void onAlphaChoice(MachineData conf, boolean result)
    {
        if (result)
        {
            changeReleaseType(ReleaseChannel.ALPHA, conf);
        }
    }

    private void onLeaveTesterConfirmed(MachineData conf, boolean result)
    {
        if (result)
        {
            changeReleaseType(ReleaseChannel.PRODUCTION, conf);
        }
    }

    /**
     * Update entry for FULL devices. It only navigates; the update flow lives in the fragment it
     * opens.
     */
    private void addFullUpdateRow()
    {
        View root = createRow();
        ValueGroup universalRow = new ValueGroup(root, getString(R.string.card_mach_update_title), null, false);
        universalRow.setImageDrawable(R.attr.icon_mach_update);
        root.setOnClickListener(this::onFullUpdateClick);
        universalRow.setArrowVisible(View.VISIBLE);
        universalRow.applySemiBold();
    }

    private void onFullUpdateClick(View ignored)
    {
        mainActivity.switchFragment2("MachFullUpdateFragment");
    }

    /**
     * Update entry for BASIC and BASIC_LTE devices. It has the same title and icon as the full
     * update row, but clicking it runs the FenraRo updater.
     */
    private void addFenraRoRow()
    {
        View root = createRow();
        ValueGroup universalRow = new ValueGroup(root, getString(R.string.card_mach_update_title), null, false);
        universalRow.setImageDrawable(R.attr.icon_mach_update);
        root.setOnClickListener(this::onUpdateClick);
        universalRow.setArrowVisible(View.VISIBLE);
        universalRow.applySemiBold();
    }

    /**
     * Without a connection manager a short toast asks the user to try again. Otherwise an
     * explanation dialog is shown, and its OK button starts the update.
     */
    private void onUpdateClick(View ignored)
    {
        FenraRoManager manager = app.getConnectionManager();
        if (manager != null)
        {
            final OkDialog dialog = new OkDialog(mainActivity, getString(R.string.mach_basic_update_explained), getString(R.string.ok));
            dialog.show();
            // The OK action is set after show. It is read only when OK is pressed, so the order
            // does not matter for the user.
            dialog.setOkAction(() -> runUpdate(manager));
        }
        else
        {
            UiMessages.showShortToast(mainActivity, R.string.updater_not_available_please_try_again);
        }
    }

    /**
     * The update is queued on the app's task queue, not on the UI thread.
     */
    private void runUpdate(FenraRoManager handler)
    {
        app.getTaskQueue().execute(handler::initFenraRo2);
    }

    /**
     * Diagnostics link at child position 2. It is skipped when the config has no version, and on
     * FULL devices below V1_16_6; other levels show it whatever their version.
     */
    private void addDiagnosticsRow(MachineData conf)
    {
        if (conf.getVersion() == null)
        {
            return;
        }
        else if (connectionMode == RetryPolicy.AccessLevel.FULL && VersionUtils.isLessThan(conf.getVersion(), Version.V1_16_6.toString()))
        {
            return;
        }

        View root = createIndexedRow(2);
        ValueGroup universalRow = new ValueGroup(root, getString(R.string.diagnostics), null, false);
        universalRow.setImageDrawable(R.attr.icon_diagnostics);
        universalRow.applySemiBold();
        universalRow.setArrowVisible(View.VISIBLE);
        root.setOnClickListener(this::onDiagnosticsClick);
    }

    private void onDiagnosticsClick(View view)
    {
        if (mainActivity != null)
        {
            mainActivity.switchFragment2("VehicleDiagnosticConfigurationFragment");
        }
    }

    /**
     * Configurator link, inserted at child position 1 so it comes before the diagnostics and
     * tester rows.
     */
    private void addConfiguratorRow()
    {
        View root = createIndexedRow(1);
        ValueGroup universalRow = new ValueGroup(root, getString(R.string.mach_configurator), null, false);
        universalRow.setImageDrawable(R.attr.icon_device_scanner);
        universalRow.applySemiBold();
        universalRow.setArrowVisible(View.VISIBLE);
        root.setOnClickListener(this::onConfiguratorClick);
    }

    private void onConfiguratorClick(View view)
    {
        if (mainActivity != null)
        {
            mainActivity.switchFragment2("VehicleConfigurationFragment");
        }
    }

    /**
     * Adds the selected-vehicle block. The block and its click-to-register row are always present,
     * while the device name and QR code appear only when machInfo is loaded and the mode is not
     * DEMO.
     */
    private void addSelectedVehicleRow()
    {
        View selectedVehicleRow = createLayoutRow(R.layout.selected_vehicle_layout);

        if (machInfo == null || connectionMode == RetryPolicy.AccessLevel.DEMO)
        {
            // Without device details the block loses its bottom margin. The cast works because
            // rowContainer is a LinearLayout, so its children carry LinearLayout.LayoutParams.
            if (selectedVehicleRow instanceof LinearLayout)
            {
                LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)((LinearLayout)selectedVehicleRow).getLayoutParams();
                param.bottomMargin = 0;
            }
        }

        LinearLayout mainRow = (LinearLayout)selectedVehicleRow.findViewById(R.id.main_row);
        // The main row opens device registration even when no device is shown, so users without a
        // record can register one.
        mainRow.setOnClickListener(this::onVehicleClick);

        RegisteredDevice machInfo = this.machInfo;
        if (machInfo == null || connectionMode == RetryPolicy.AccessLevel.DEMO)
        {
            return;
        }

        // The displayed name comes from UiMessages.getDeviceName for this record.
        String name = UiMessages.getDeviceName(mainActivity, machInfo);

        TextView idView = selectedVehicleRow.findViewById(R.id.selected_mach_id);
        idView.setOnClickListener(this::onRegistrationClick);
        idView.setVisibility(View.VISIBLE);
        idView.setText(name);

        // The device model is encoded as a 60dp QR thumbnail. If encoding throws, the error is
        // logged and the QR view is never made visible.
        String model = machInfo.getModel();
        if (model != null)
        {
            try
            {
                int qrSize = (int)UiMessages.dpToPx(60);
                Bitmap bitmap = UiMessages.createQrCode(model, qrSize, qrSize);

                ImageView qr = selectedVehicleRow.findViewById(R.id.qr);
                qr.setVisibility(View.VISIBLE);
                qr.setImageBitmap(bitmap);
                qr.setOnClickListener((v) -> onQrClick(model, v));
            }
            catch(Exception e)
            {
                Log.e("SettingsFragment", "Error generating bitmap QR code.", e);
            }
        }
    }

    private void onVehicleClick(View view)
    {
        app.navigateTo(mainActivity, DeviceRegistrationActivity.class);
    }

    private void onRegistrationClick(View view)
    {
        app.navigateTo(mainActivity, DeviceRegistrationActivity.class);
    }

    /**
     * Tapping the thumbnail opens a larger QR of the same model, unless the activity is finishing.
     */
    private void onQrClick(final String model, View view)
    {
        if (mainActivity != null && !mainActivity.isFinishing())
        {
            mainActivity.runOnUiThread(() -> showQrCode(model));
        }
    }

    /**
     * Draws a 200dp QR code into an image dialog. An encoding failure is logged, and no dialog is
     * shown.
     */
    private void showQrCode(String model)
    {
        try
        {
            int size = (int)UiMessages.dpToPx(200);
            Bitmap bitmap = UiMessages.createQrCode(model, size, size);
            (new ImageDialog(mainActivity, bitmap)).show();
        }
        catch (WriterException e)
        {
            Log.e("SettingsFragment", "Error generating bitmap QR code.", e);
        }
    }

    /**
     * Theme selector, initialised with the current theme name. Picking a different theme stores it
     * and restarts through LoadingActivity so that the whole UI is inflated again in the new
     * theme.
     */
    private void addThemeRow(final MainActivity mainActivity)
    {
        ValueGroup universalRow = new ValueGroup(createRow(), getString(R.string.theme), "THEME", false);
        themeRow = universalRow;
        universalRow.setImageDrawable(R.attr.icon_theme);
        universalRow.applyConfig(UiMessages.buildThemeSetting());
        universalRow.setValue(new PropertyValue(UiMessages.getThemeName(mainActivity)));
        universalRow.applySemiBold();

        universalRow.setChangeListener(new ValueChangeListener("THEME", mainActivity, universalRow)
        {
            @Override
            public void onValueChanged(String valueId, PropertyValue newValue)
            {
                Activity activity = (MainActivity)getActivity();

                if (activity == null || activity.isFinishing())
                {
                    Log.e("SettingsFragment", "Activity is null. Cannot update UI.");
                    return;
                }

                String newTheme = newValue.asString();
                String currentTheme = UiMessages.getThemeName(activity);

                // Choosing the theme already in use returns without a restart.
                if (newTheme.equals(currentTheme))
                {
                    return;
                }

                UiMessages.setTheme(newTheme, activity);
                app.navigateTo(activity, LoadingActivity.class);
            }
        });
    }

    /**
     * Link to the consent settings screen.
     */
    private void addConsentRow()
    {
        View root = createRow();
        ValueGroup universalRow = new ValueGroup(root, getString(R.string.consent_settings), null, false);
        universalRow.setImageDrawable(R.attr.icon_consent);
        root.setOnClickListener(this::onConsentClick);
        universalRow.setArrowVisible(View.VISIBLE);
        universalRow.applySemiBold();
    }

    private void onConsentClick(View ignore)
    {
        mainActivity.switchFragment2("ConsentSettingsFragment");
    }

    /**
     * Legal header followed by two link rows, for privacy policy and terms of use. None of them is
     * tracked.
     */
    private void addLegalRows()
    {
        ValueGroup universalRow = new ValueGroup(createRow(), getString(R.string.legal), null, false);
        universalRow.setImageDrawable(R.attr.icon_consent);
        universalRow.setMarginBottom((int)UiMessages.dpToPx(3.0f));
        universalRow.applySemiBold();

        View privacyRoot = createRow();
        // The two-argument constructor is used for plain link rows.
        ValueGroup universalRow3 = new ValueGroup(privacyRoot, getString(R.string.privacy_policy));
        universalRow3.setSeparator(false);
        universalRow3.setTextSize(14);
        universalRow3.setArrowVisible(View.VISIBLE);
        universalRow3.resetMarginBottom();
        universalRow3.setImageDrawable(null);
        privacyRoot.setOnClickListener(this::onPrivacyPolicyClick);

        View termsRoot = createRow();
        ValueGroup universalRow4 = new ValueGroup(termsRoot, getString(R.string.terms_of_use));
        universalRow4.setSeparator(false);
        universalRow4.setTextSize(14);
        universalRow4.setArrowVisible(View.VISIBLE);
        universalRow4.setImageDrawable(null);
        termsRoot.setOnClickListener(this::onTermsClick);
    }

    private static void showPrivacyError(final Activity activity)
    {
        UiMessages.showToast(activity, R.string.no_internet_cannot_open_privacy_policy, Toast.LENGTH_LONG);
    }

    /**
     * The screen event is sent before the network check, so it is logged even when the policy
     * cannot open. When offline, a long toast is shown in place of the policy screen.
     */
    private void onPrivacyPolicyClick(View view)
    {
        app.sendScreenEvent(AppConstants.Screen.SCREEN_LEGAL_PRIVACY_POLICY.name());
        Activity activity = getActivity();
        if (activity != null)
        {
            if (!AndroidUtils.isNetworkConnected(activity))
            {
                activity.runOnUiThread(() -> showPrivacyError(activity));
            }
            else
            {
                app.navigateToWithParams(activity, PolicyActivity.class, new PrivacyPolicyExtras());
            }
        }
    }

    /**
     * Extras map passed to PolicyActivity. It selects the privacy-policy document and sets
     * SETTINGS as the navigation target.
     */
    private static class PrivacyPolicyExtras extends HashMap<String, Object>
    {
        PrivacyPolicyExtras()
        {
            put(PolicyDocument.KEY, PolicyDocument.PRIVACY_POLICY);
            put(NavTarget.KEY, NavTarget.SETTINGS);
        }
    }

    private static void showTermsError(final Activity activity)
    {
        UiMessages.showToast(activity, R.string.no_internet_cannot_open_terms_of_use, Toast.LENGTH_LONG);
    }

    /**
     * Same flow as the privacy link, for the terms-of-use document.
     */
    private void onTermsClick(View view)
    {
        app.sendScreenEvent(AppConstants.Screen.SCREEN_LEGAL_TERMS_OF_USE.name());
        Activity activity = getActivity();
        if (activity != null)
        {
            if (!AndroidUtils.isNetworkConnected(activity))
            {
                activity.runOnUiThread(() -> showTermsError(activity));
            }
            else
            {
                app.navigateToWithParams(activity, PolicyActivity.class, new TermsOfUseExtras());
            }
        }
    }

    /**
     * Extras map selecting the terms-of-use document, again with SETTINGS as the navigation
     * target.
     */
    private static class TermsOfUseExtras extends HashMap<String, Object>
    {
        TermsOfUseExtras()
        {
            put(PolicyDocument.KEY, PolicyDocument.TERMS_OF_USE);
            put(NavTarget.KEY, NavTarget.SETTINGS);
        }
    }

    /**
     * About section. The static rows take their values from conf or the phone at build time.
     * Firmware and system rows are bound to the handler and tracked, so they update live.
     */
    private void addAboutRows(MachineData conf)
    {
        ValueGroup universalRow = new ValueGroup(createRow(), getString(R.string.mach_about), null, false);
        universalRow.applySemiBold();
        universalRow.setImageDrawable(R.attr.icon_about);
        universalRow.setMarginBottom((int)UiMessages.dpToPx(3.0f));

        // The machine id is set once from conf and is not tracked.
        ValueGroup universalRow2 = new ValueGroup(createRow(), getString(R.string.mach_settings_mach_id), "SYSTEM_MACH_ID", false);
        universalRow2.setImageDrawable(null);
        universalRow2.applyConfig(MachineData.machIdDescriptor());
        universalRow2.setSeparator(false);
        universalRow2.resetMarginBottom();
        universalRow2.setTextSize(14);
        universalRow2.setValue(new PropertyValue(conf.getMachId()));

        // Machine version and OS release date rows appear only for FULL devices.
        if (connectionMode == RetryPolicy.AccessLevel.FULL)
        {
            ValueGroup universalRow2_3 = new ValueGroup(createRow(), getString(R.string.mach_settings_mach_version), "SYSTEM_MACH_VERSION", false);
            universalRow2_3.setImageDrawable(null);
            universalRow2_3.setSeparator(false);
            universalRow2_3.applyConfig(MachineData.versionDescriptor());
            universalRow2_3.resetMarginBottom();
            universalRow2_3.setTextSize(14);
            universalRow2_3.setValue(new PropertyValue(conf.getVersion()));
        }

        if (connectionMode == RetryPolicy.AccessLevel.FULL)
        {
            ValueGroup universalRow2_3_2 = new ValueGroup(createRow(), getString(R.string.mach_settings_os_version), null, false);
            universalRow2_3_2.setImageDrawable(null);
            universalRow2_3_2.setSeparator(false);
            universalRow2_3_2.applyConfig(MachineData.osVersionDescriptor());
            universalRow2_3_2.resetMarginBottom();
            universalRow2_3_2.setTextSize(14);
            universalRow2_3_2.setValue(new PropertyValue(conf.getOsReleaseDate()));
        }

        ValueGroup universalRow2_2 = new ValueGroup(createRow(), getString(R.string.mach_settings_app_version), null, false);
        universalRow2_2.setImageDrawable(null);
        universalRow2_2.setSeparator(false);
        universalRow2_2.applyConfig(new StringValue("APP_VERSION", false));
        universalRow2_2.setValue(new PropertyValue("2024.10.17"));
        universalRow2_2.resetMarginBottom();
        universalRow2_2.setTextSize(14);

        // The IO firmware row on BASIC devices gets no initial value. Its text arrives through
        // dispatched updates, because it is tracked.
        if (connectionMode == RetryPolicy.AccessLevel.BASIC)
        {
            ValueGroup universalRow2_4 = new ValueGroup(createRow(), getString(R.string.mach_settings_io_firmware_version), "SYSTEM_IO_FIRMWARE_VERSION", false);
            universalRow2_4.setImageDrawable(null);
            universalRow2_4.setSeparator(false);
            universalRow2_4.resetMarginBottom();
            universalRow2_4.setTextSize(14);
            universalRow2_4.setMotorhome(machHandler);
            universalRow2_4.applyConfig(new StringValue("SYSTEM_IO_FIRMWARE_VERSION", false));
            rows.add(universalRow2_4);
        }

        // MCU firmware rows appear only when the config reports each value, and they update live.
        if (conf.hasValue("SYSTEM_FIRMWARE_VERSION_MCU_1"))
        {
            ValueGroup universalRow2_5 = new ValueGroup(createRow(), getString(R.string.firmware_mcu_1), "SYSTEM_FIRMWARE_VERSION_MCU_1", false);
            universalRow2_5.setImageDrawable(null);
            universalRow2_5.setSeparator(false);
            universalRow2_5.resetMarginBottom();
            universalRow2_5.setTextSize(14);
            universalRow2_5.setMotorhome(machHandler);
            universalRow2_5.applyConfig(new StringValue("SYSTEM_FIRMWARE_VERSION_MCU_1", false));
            rows.add(universalRow2_5);
        }

        if (conf.hasValue("SYSTEM_FIRMWARE_VERSION_MCU_2"))
        {
            ValueGroup universalRow2_6 = new ValueGroup(createRow(), getString(R.string.firmware_mcu_2), "SYSTEM_FIRMWARE_VERSION_MCU_2", false);
            universalRow2_6.setImageDrawable(null);
            universalRow2_6.setSeparator(false);
            universalRow2_6.resetMarginBottom();
            universalRow2_6.setTextSize(14);
            universalRow2_6.setMotorhome(machHandler);
            universalRow2_6.applyConfig(new StringValue("SYSTEM_FIRMWARE_VERSION_MCU_2", false));
            rows.add(universalRow2_6);
        }

        ValueGroup universalRow_mach_settings_mach_release_type = new ValueGroup(createRow(), getString(R.string.mach_settings_mach_release_type), "SYSTEM_MACH_RELEASE_TYPE", false);
        universalRow_mach_settings_mach_release_type.setImageDrawable(null);
        universalRow_mach_settings_mach_release_type.setSeparator(false);
        universalRow_mach_settings_mach_release_type.applyConfig(MachineData.releaseTypeDescriptor());
        universalRow_mach_settings_mach_release_type.resetMarginBottom();
        universalRow_mach_settings_mach_release_type.setTextSize(14);

        // With no release type in the config, the release row keeps no value.
        ReleaseChannel currentReleaseType = conf.getReleaseType();

        if (currentReleaseType != null)
        {
            universalRow_mach_settings_mach_release_type.setValue(new PropertyValue(currentReleaseType.toKey()));
        }

        ValueGroup universalRow2_2_2 = new ValueGroup(createRow(), getString(R.string.mach_settings_operating_system_version), null, false);
        universalRow2_2_2.setImageDrawable(null);
        universalRow2_2_2.setSeparator(false);
        universalRow2_2_2.applyConfig(new StringValue("ANDROID_VERSION", false));
        // Build.VERSION.RELEASE is the Android release string of the phone running the app, not of
        // the machine.
        universalRow2_2_2.setValue(new PropertyValue(Build.VERSION.RELEASE));
        universalRow2_2_2.resetMarginBottom();
        universalRow2_2_2.setTextSize(14);

        // System diagnostic rows need all three conditions: a producer or admin, BASIC or FULL
        // mode, and an INTERNAL or ALPHA release. Each row is added only when the config reports
        // its value.
        if (app.isProducerOrAdmin() && (connectionMode == RetryPolicy.AccessLevel.BASIC || connectionMode == RetryPolicy.AccessLevel.FULL))
        {
            if (conf.getReleaseType() == ReleaseChannel.INTERNAL || conf.getReleaseType() == ReleaseChannel.ALPHA)
            {
                if (conf.hasValue("SYSTEM_CPU"))
                {
                    ValueGroup universalRowCpu = new ValueGroup(createRow(), getString(R.string.system_cpu), "SYSTEM_CPU", false);
                    universalRowCpu.setImageDrawable(null);
                    universalRowCpu.setSeparator(false);
                    universalRowCpu.resetMarginBottom();
                    universalRowCpu.setTextSize(14);
                    universalRowCpu.setMotorhome(machHandler);
                    // CPU load uses the percent formatter, while JVM memory and disk below use the
                    // megabyte formatter.
                    universalRowCpu.setResourceFormatter(R.string.formatter_percent_int);
                    universalRowCpu.onConfigChanged(conf);
                    rows.add(universalRowCpu);
                }

                if(conf.hasValue("SYSTEM_JVM_MEM"))
                {
                    ValueGroup universalRowJvm = new ValueGroup(createRow(), getString(R.string.system_jvm), "SYSTEM_JVM_MEM", false);
                    universalRowJvm.setImageDrawable(null);
                    universalRowJvm.setSeparator(false);
                    universalRowJvm.resetMarginBottom();
                    universalRowJvm.setTextSize(14);
                    universalRowJvm.setMotorhome(machHandler);
                    universalRowJvm.setResourceFormatter(R.string.formatter_mb);
                    universalRowJvm.onConfigChanged(conf);
                    rows.add(universalRowJvm);
                }

                if(conf.hasValue("SYSTEM_FS_DISK"))
                {
                    ValueGroup universalRow2_9 = new ValueGroup(createRow(), getString(R.string.system_fs), "SYSTEM_FS_DISK", false);
                    universalRow2_9.setImageDrawable(null);
                    universalRow2_9.setSeparator(false);
                    universalRow2_9.resetMarginBottom();
                    universalRow2_9.setTextSize(14);
                    universalRow2_9.setMotorhome(machHandler);
                    universalRow2_9.setResourceFormatter(R.string.formatter_mb);
                    universalRow2_9.onConfigChanged(conf);
                    rows.add(universalRow2_9);
                }

                if (conf.hasValue("SYSTEM_IO_PART_NUMBER"))
                {
                    ValueGroup universalRow2_7 = new ValueGroup(createRow(), getString(R.string.mach_settings_mcu), "SYSTEM_IO_PART_NUMBER", false);
                    universalRow2_7.setImageDrawable(null);
                    universalRow2_7.setSeparator(false);
                    universalRow2_7.resetMarginBottom();
                    universalRow2_7.setTextSize(14);
                    universalRow2_7.setMotorhome(machHandler);
                    universalRow2_7.applyConfig(new StringValue("SYSTEM_IO_PART_NUMBER", false));
                    rows.add(universalRow2_7);
                }

                if (conf.hasValue("SYSTEM_IO_STATUS"))
                {
                    ValueGroup universalRow2_8 = new ValueGroup(createRow(), getString(R.string.mach_settings_mcu_status), "SYSTEM_IO_STATUS", false);
                    universalRow2_8.setImageDrawable(null);
                    universalRow2_8.setSeparator(false);
                    universalRow2_8.resetMarginBottom();
                    universalRow2_8.setTextSize(14);
                    universalRow2_8.setMotorhome(machHandler);
                    rows.add(universalRow2_8);
                }

                if (conf.hasValue("SYSTEM_IO_UPTIME"))
                {
                    ValueGroup universalRowIoUptime = new ValueGroup(createRow(), getString(R.string.mach_settings_mcu_uptime), "SYSTEM_IO_UPTIME", false);
                    universalRowIoUptime.setImageDrawable(null);
                    universalRowIoUptime.setSeparator(false);
                    universalRowIoUptime.resetMarginBottom();
                    universalRowIoUptime.setTextSize(14);
                    universalRowIoUptime.setMotorhome(machHandler);
                    rows.add(universalRowIoUptime);
                }

                if (conf.hasValue("SYSTEM_IO_RESET_CAUSE"))
                {
                    ValueGroup universalRow2_10 = new ValueGroup(createRow(), getString(R.string.mach_settings_mcu_reset_cause), "SYSTEM_IO_RESET_CAUSE", false);
                    universalRow2_10.setImageDrawable(null);
                    universalRow2_10.setSeparator(false);
                    universalRow2_10.resetMarginBottom();
                    universalRow2_10.setTextSize(14);
                    universalRow2_10.setMotorhome(machHandler);
                    universalRow2_10.applyConfig(new StringValue("SYSTEM_IO_RESET_CAUSE", false));
                    rows.add(universalRow2_10);
                }
            }
        }

        // Closing row of the about section. Its defaultMargin separates the section from the rows
        // that follow.
        ValueGroup universalRow3 = new ValueGroup(createRow(), getString(R.string.mach_settings_mach_developed_by), null, false);
        universalRow3.setImageDrawable(null);
        universalRow3.setSeparator(false);
        universalRow3.applyConfig(new StringValue("DEVELOPERS", false));
        universalRow3.setValue(new PropertyValue("Example Software Ltd."));
        universalRow3.setMarginBottom(MachFragment.defaultMargin);
        universalRow3.setTextSize(14);
    }

    /**
     * Reboot entry, only for FULL devices whose handler config version is at least V1_3_10. It
     * reads the config from machHandler, not from the conf given to onConfigChanged.
     */
    private void addRebootRow()
    {
        if (machHandler == null || connectionMode != RetryPolicy.AccessLevel.FULL)
            return;

        MachineData conf = machHandler.getConfig();

        if (conf == null || conf.getVersion() == null)
            return;

        if (VersionUtils.isLessThan(conf.getVersion(), Version.V1_3_10.toString()))
        {
            return;
        }

        View root = createRow();
        ValueGroup universalRow = new ValueGroup(root, getString(R.string.reboot_mach_title), null, false);
        universalRow.setImageDrawable(R.attr.icon_reboot_mach);

        // One listener is built here and reused by every click on the row.
        final YesNoDialog.YesNoListener listener = this::onRebootConfirmed;
        root.setOnClickListener((v) -> onRebootClick(listener, v));

        universalRow.setArrowVisible(View.VISIBLE);
        universalRow.applySemiBold();
    }

    /**
     * Only a yes answer with a handler present sends the request, through fetchAllNotifications
     * with a RebootCallback. A no answer is ignored.
     */
    private void onRebootConfirmed(boolean result)
    {
        if (result && machHandler != null)
        {
            machHandler.fetchAllNotifications(new RebootCallback());
        }
    }

    /**
     * Success is only logged. On error, a short failure toast appears if the activity is still
     * alive.
     */
    private class RebootCallback implements Callback<JSONObject>
    {
        @Override
        public void onSuccess(JSONObject result)
        {
            Log.d("SettingsFragment", "MACH reboot triggered successfully.");
        }

        @Override
        public void onError(Throwable e)
        {
            Activity activity = getActivity();

            if (activity == null || activity.isFinishing())
                return;

            Log.e("SettingsFragment", "Error rebooting MACH.", e);
            activity.runOnUiThread(() -> showRebootFailure(activity));
        }
    }

    private static void showRebootFailure(final Activity activity)
    {
        UiMessages.showShortToast(activity, R.string.reboot_mach_failed);
    }

    /**
     * Posts the confirmation dialog to the UI thread, unless the activity is gone or finishing.
     */
    private void onRebootClick(final YesNoDialog.YesNoListener confirmListener, View v)
    {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing())
            return;

        activity.runOnUiThread(() -> showRebootDialog(activity, confirmListener));
    }

    private static void showRebootDialog(final Activity activity, final YesNoDialog.YesNoListener confirmListener)
    {
        (new YesNoDialog(activity, R.string.reboot_mach_confirm_title, confirmListener)).show();
    }

    /**
     * Sleep-mode header with a gold explanation row below it. Clicking the header asks for
     * confirmation before the request is sent.
     */
    private void addSleepModeRow()
    {
        View root = createRow();
        ValueGroup universalRow = new ValueGroup(root, getString(R.string.fragment_settings_sleep_mode_title), null, false);
        universalRow.setImageDrawable(R.attr.icon_sleep_mode);
        universalRow.setMotorhome(machHandler);
        universalRow.applySemiBold();
        universalRow.setArrowVisible(View.VISIBLE);
        universalRow.setMarginBottom((int)UiMessages.dpToPx(3.0f));

        View goldRoot = createRow();
        ValueGroup goldRow = new ValueGroup(goldRoot, getString(R.string.fragment_settings_sleep_mode_text), null, false);
        goldRow.setSeparator(false);
        goldRow.setTextSize(14);
        goldRow.setImageDrawable(null);
        goldRow.applyGoldTextStyle();
        root.setOnClickListener(this::onSleepClick);
    }

    /**
     * The listener is given the dialog so that it can dismiss it once the user confirms.
     */
    private void onSleepClick(View ignored)
    {
        GenericConfirmDialog confirmDialog = new GenericConfirmDialog(mainActivity, getString(R.string.fragment_settings_set_sleep_confirm_msg_text));
        SleepModeClickListener listener = new SleepModeClickListener(confirmDialog);
        confirmDialog.setOnConfirmClickListener(listener);
        confirmDialog.show();
    }

    private class SleepModeClickListener implements View.OnClickListener
    {
        final GenericConfirmDialog confirmDialog;

        SleepModeClickListener(GenericConfirmDialog confirmDialog)
        {
            this.confirmDialog = confirmDialog;
        }

        @Override
        public void onClick(View view)
        {
            // The dialog is dismissed and the progress indicator shown before the request is sent.
            // The indicator is hidden if the request cannot be built, on a positive or negative
            // reply, and in onError.
            confirmDialog.dismiss();
            mainActivity.showProgressIndicator();

            try
            {
                // Request shape: a ui-quiet message whose device payload calls setValue with one
                // entry, which sets SYSTEM_POWER_REGIME to the SLEEP name.
                JSONObject value = new JSONObject();
                value.put("valueId", "SYSTEM_POWER_REGIME");
                value.put("value", PowerMode.SLEEP.toString());

                JSONArray request = new JSONArray();
                request.put(value);

                JSONObject content = new JSONObject();
                content.put("method", "setValue");
                content.put("request", request);

                JSONObject payload = new JSONObject();
                payload.put("type", "device");
                payload.put("content", content);

                JSONObject req = new JSONObject();
                req.put("type", "ui-quiet");
                req.put("payload", payload);

                // A null handler or a JSON failure throws into the catch below, which hides the
                // indicator so that it does not stay up.
                machHandler.executeRequest(req, new SleepModeCallback());
            }
            catch (Throwable e)
            {
                mainActivity.hideProgressIndicator();
            }
        }

        /**
         * Reads the result array of the request and reports it with a toast. Any parse failure is
         * routed into onError.
         */
        private class SleepModeCallback implements Callback<JSONObject>
        {
            @Override
            public void onSuccess(JSONObject result)
            {
                try
                {
                    MainActivity mainActivity = (MainActivity) getActivity();

                    if (mainActivity == null || mainActivity.isFinishing())
                    {
                        Log.e("SettingsFragment", "Activity is null. Cannot update UI.");
                        return;
                    }

                    // Only the first element of successes is checked, which matches the single
                    // value sent. A missing array throws JSONException, so onError shows the
                    // failure toast.
                    JSONArray successes = result.getJSONArray("successes");
                    if (!successes.getBoolean(0))
                    {
                        Log.w("SettingsFragment", "Failed to set power regime! Got negative result from the backend!");
                        mainActivity.runOnUiThread(() -> showSleepFailedToast(mainActivity));
                        mainActivity.hideProgressIndicator();
                    }
                    else
                    {
                        mainActivity.runOnUiThread(() -> showSleepSuccessToast(mainActivity));
                        mainActivity.hideProgressIndicator();
                    }
                }
                catch (Throwable e)
                {
                    onError(e);
                }
            }

            @Override
            public void onError(Throwable e)
            {
                Log.e("SettingsFragment", "Failed to set power regime!", e);

                // If the activity has gone, the method returns before hiding the indicator or
                // showing a toast.
                MainActivity mainActivity = (MainActivity) getActivity();

                if (mainActivity == null || mainActivity.isFinishing())
                {
                    Log.e("SettingsFragment", "Activity is null. Cannot update UI.");
                    return;
                }

                mainActivity.hideProgressIndicator();
                mainActivity.runOnUiThread(() -> showSleepFailedToastOnError(mainActivity));
            }
        }
    }

    /**
     * Toast shown when the device replied with a negative result.
     */
    private static void showSleepFailedToast(final MainActivity mainActivity)
    {
        UiMessages.showShortToast(mainActivity, R.string.fragment_settings_set_sleep_failed);
    }

    /**
     * Toast shown when the first success flag is true.
     */
    private static void showSleepSuccessToast(final MainActivity mainActivity)
    {
        UiMessages.showShortToast(mainActivity, R.string.fragment_settings_set_sleep_success);
    }

    /**
     * Toast shown when the request failed or its reply could not be parsed.
     */
    private static void showSleepFailedToastOnError(final MainActivity mainActivity)
    {
        UiMessages.showShortToast(mainActivity, R.string.fragment_settings_set_sleep_failed);
    }

    /**
     * LTE toggle listener that shows or hides the details around a change. It keeps the last
     * requested value so that a revert can undo the hide.
     */
    private class LteChangeListener extends ValueChangeListener
    {
        /**
         * Set by onValueChanged. revertValue reads it, so onValueChanged must run first.
         */
        private PropertyValue lastValue;

        LteChangeListener(String valueId, MainActivity activity, ValueGroup row, Motorhome handler)
        {
            super(valueId, activity, row, handler);
        }

        @Override
        public void onValueChanged(String valueId, PropertyValue newValue)
        {
            lastValue = newValue;
            super.onValueChanged(valueId, newValue);

            // Switching to OFF hides the details at once, before the device confirms the change.
            if (newValue.asEnumStatus().matches(DeviceStateValue.OFF.value))
            {
                showLteDetails(false);
            }
        }

        @Override
        public void revertValue()
        {
            // When an OFF request is reverted, the details hidden earlier are shown again.
            if (lastValue.asEnumStatus().matches(DeviceStateValue.OFF.value))
            {
                showLteDetails(true);
            }

            super.revertValue();
        }

        @Override
        public void postValue(PropertyValue newValue)
        {
            super.postValue(newValue);

            // A posted ON value shows the details.
            if (newValue.asEnumStatus().matches(DeviceStateValue.ON.value))
            {
                showLteDetails(true);
            }
        }
    }

    /**
     * LTE toggle listener that asks for confirmation before switching off. Any other value is
     * forwarded without a dialog.
     */
    private class LteOffChangeListener extends ValueChangeListener
    {
        LteOffChangeListener(String valueId, MainActivity activity, ValueGroup row, Motorhome handler)
        {
            super(valueId, activity, row, handler);
        }

        /**
         * Yes forwards the change to the base listener. No reverts the row to its previous value.
         */
        private void onConfirmed(String valueId, PropertyValue newValue, boolean confirmed)
        {
            if (confirmed)
            {
                super.onValueChanged(valueId, newValue);
            }
            else
            {
                super.revertToPrevious();
            }
        }

        /**
         * Dismissing the dialog with back or an outside tap counts as no and reverts the toggle.
         */
        private void onCancelled(DialogInterface ignore)
        {
            super.revertToPrevious();
        }

        private void showOffConfirmation(final Activity activity, final YesNoDialog.YesNoListener confirmListener)
        {
            Dialog dialog = new YesNoDialog(activity, R.string.lte_value_off_confirmation, confirmListener);
            dialog.setOnCancelListener(this::onCancelled);
            dialog.show();
        }

        /**
         * Without an activity, even an OFF value is forwarded without asking, because there is
         * nothing to show a dialog on.
         */
        @Override
        public void onValueChanged(final String valueId, final PropertyValue newValue)
        {
            Activity activity = getActivity();
            if (activity != null && newValue.asEnumStatus().matches(DeviceStateValue.OFF.value))
            {
                YesNoDialog.YesNoListener confirmListener = (confirmed) -> onConfirmed(valueId, newValue, confirmed);
                activity.runOnUiThread(() -> showOffConfirmation(activity, confirmListener));
            }
            else
            {
                super.onValueChanged(valueId, newValue);
            }
        }
    }

    /**
     * Posts the visibility change to the UI thread. When no activity is attached, nothing changes.
     */
    private void showLteDetails(final boolean shouldShowLteDetails)
    {
        Log.d("SettingsFragment", "showing LTE details");
        Activity activity = getActivity();
        if (activity == null)
            return;

        activity.runOnUiThread(() -> setLteRowsVisible(shouldShowLteDetails));
    }

    /**
     * Shows or hides the operator, standard and signal rows together. The registration row is
     * shown only while its text is the roaming label, and the main LTE row's margin is switched to
     * match.
     */
    private void setLteRowsVisible(final boolean shouldShowLteDetails)
    {
        ValueGroup row = lteOperatorRow;
        if (row != null)
            row.setVisible(shouldShowLteDetails);

        row = lteStandardRow;
        if (row != null)
            row.setVisible(shouldShowLteDetails);

        row = lteSignalRow;
        if (row != null)
            row.setVisible(shouldShowLteDetails);

        row = lteRegistrationRow;
        if (row != null)
        {
            // Example: with the right text equal to the roaming string and details enabled, the
            // row shows; with any other text it stays hidden, whether details are enabled or not.
            String registrationStatus = row.getRightText();
            if (!registrationStatus.equals(getString(R.string.roaming)))
            {
                lteRegistrationRow.setVisible(false);
            }
            else
            {
                lteRegistrationRow.setVisible(shouldShowLteDetails);
            }
        }

        // A tight margin while details are listed below it, and defaultMargin once the LTE row
        // stands alone.
        row = lteRow;
        if (row != null)
        {
            if (shouldShowLteDetails)
            {
                row.setMarginBottom((int)UiMessages.dpToPx(3.0f));
            }
            else
            {
                row.setMarginBottom(MachFragment.defaultMargin);
            }
        }
    }

    /**
     * Reads the first stored device record in the background and writes it to machInfo from the
     * worker thread. onPostExecute does nothing, so rows built earlier are not refreshed when the
     * load finishes.
     */
    private class MachLoadTask extends AsyncTask<Void, Void, String>
    {
        private final MachRepository mDb;

        MachLoadTask(MachRepository database)
        {
            mDb = database;
        }

        @Override
        protected String doInBackground(Void... voids)
        {
            machInfo = mDb.getFirstPage();

            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
        }
    }

    /**
     * Info button on the AC row. Posts the explanation dialog unless the activity is finishing.
     */
    private void onAcInfoClick(View v)
    {
        if (mainActivity == null || mainActivity.isFinishing())
            return;

        mainActivity.runOnUiThread(this::showAcExplanation);
    }

    private void showAcExplanation()
    {
        OkDialog dialog = new OkDialog(mainActivity, getString(R.string.ac_selection_explained), getString(R.string.close));
        dialog.show();
    }

    /**
     * AC visibility toggle. It is skipped in DEMO and when the config lacks the AC temperature or
     * AUTOMATIC_CLIMATE_CONTROL_SETTING.
     */
    private void addAcRow(MachineData conf)
    {
        if (connectionMode == RetryPolicy.AccessLevel.DEMO || !conf.hasAirConditionTemperature() || !conf.hasValue("AUTOMATIC_CLIMATE_CONTROL_SETTING"))
            return;

        ValueGroup universalRow = new ValueGroup(createRow(), getString(R.string.show_ac), null, false);
        universalRow.setImageDrawable(R.attr.icon_acc_alde);
        // An on/off setting keyed AC_USER_SELECTED_VALUE, so the row offers exactly the two
        // states.
        universalRow.applyConfig(UiMessages.buildOnOffSetting("AC_USER_SELECTED_VALUE"));
        universalRow.applySemiBold();

        universalRow.setInfoClickListener(this::onAcInfoClick);

        universalRow.setChangeListener(new ValueChangeListener("AC_USER_SELECTED_VALUE", mainActivity, universalRow)
        {
            @Override
            public void onValueChanged(String valueId, PropertyValue newValue)
            {
                // With no handler the change is dropped, and the row keeps the value the user
                // picked.
                Motorhome handler = getMachHandler();
                if (handler == null)
                    return;

                // The choice is stored on the handler under acUserStoredValue and also sent as a
                // remote setting. The remote reply, success or error, is only logged.
                handler.storeValue("acUserStoredValue", newValue.asString());

                handler.updateSetting("acUserStoredValue", newValue.asString(), new Callback<JSONObject>()
                {
                    @Override
                    public void onSuccess(JSONObject result)
                    {
                        Log.d("SettingsFragment", "Response received when changing AC value in Settings: " + result.toString());
                    }

                    @Override
                    public void onError(Throwable e)
                    {
                        Log.d("SettingsFragment", "Error setting new AC setting value.", e);
                    }
                });
            }
        });

        // The initial on or off state comes from DeviceUtils.isAcUserOn for this config and
        // handler.
        String acStatus = DeviceUtils.isAcUserOn(conf, getMachHandler()) ? "on" : "off";
        PropertyValue value = new PropertyValue(acStatus);
        universalRow.setValue(value);
    }

    /**
     * Moves the device to another release channel. It does nothing in DEMO or without a handler.
     * On success it shows a toast and restarts through LoadingActivity; otherwise it shows a
     * failure toast.
     */
    private void changeReleaseType(final ReleaseChannel releaseType, final MachineData conf)
    {
        if (connectionMode == RetryPolicy.AccessLevel.DEMO)
            return;

        final Motorhome motorhomeHandler = getMachHandler();

        if (motorhomeHandler == null)
            return;

        Callback<JSONObject> releaseUpdateCallback = new Callback<JSONObject>()
        {
            @Override
            public void onSuccess(JSONObject result)
            {
                Log.d("SettingsFragment", "Received response for changing releaseType " + releaseType + " of MACH " +
                           conf.getMachId() + " is " + result.toString());

                try
                {
                    // The reply must hold a boolean success. A missing or non-boolean value throws
                    // JSONException and leads to the cast-failure toast.
                    boolean success = result.getBoolean("success");
                    if (success)
                    {
                        mainActivity.runOnUiThread(() -> { showEnrollSucceeded(); });
                        // The restart re-checks the live activity, because the reply may arrive
                        // after the fragment has detached.
                        Activity activity = (MainActivity)getActivity();
                        if (activity != null && !activity.isFinishing())
                        {
                            app.navigateTo(activity, LoadingActivity.class);
                        }
                        else
                        {
                            Log.e("SettingsFragment", "Activity is null. Cannot switch activity.");
                        }
                    }
                    else
                    {
                        mainActivity.runOnUiThread(() -> { showEnrollFailed(); });
                    }
                }
                catch (JSONException e)
                {
                    Log.e("SettingsFragment", "Error casting response changing release type on MACH", e);
                    mainActivity.runOnUiThread(() -> { showEnrollFailedCast(); });
                }
            }

            private void showEnrollSucceeded()
            {
                UiMessages.showShortToast(mainActivity, R.string.enrolling_in_testing_program_succeeded);
            }

            @Override
            public void onError(Throwable e)
            {
                Log.e("SettingsFragment", "Error changing releaseType of MACH " + conf.getMachId() +
                            " to " + releaseType, e);
                mainActivity.runOnUiThread(() -> { showEnrollFailedOnError(); });
            }

            private void showEnrollFailedOnError()
            {
                UiMessages.showShortToast(mainActivity, R.string.enrolling_in_testing_program_failed);
            }

            private void showEnrollFailedCast()
            {
                UiMessages.showShortToast(mainActivity, R.string.enrolling_in_testing_program_failed);
            }

            private void showEnrollFailed()
            {
                UiMessages.showShortToast(mainActivity, R.string.enrolling_in_testing_program_failed);
            }
        };

        // BASIC and BASIC_LTE send the change through deviceApi by machine id, and FULL sends it
        // through the handler. Other access levels send nothing, so no callback fires.
        if (connectionMode == RetryPolicy.AccessLevel.BASIC || connectionMode == RetryPolicy.AccessLevel.BASIC_LTE)
        {
            deviceApi.fetchReleaseInfo(conf.getMachId(), releaseType, releaseUpdateCallback);
        }
        else if (connectionMode == RetryPolicy.AccessLevel.FULL)
        {
            motorhomeHandler.changeReleaseType(releaseType, releaseUpdateCallback);
        }
    }
}
