/*
 * Runs the vehicle diagnostics screen on top of the shared vehicle configuration layout and base
 * fragment. After creation it schedules a refresh that applies the chassis id and fetches the
 * current device list into devicesJson. On resume it hides the editing sections and wires the
 * diagnose and finish buttons. Diagnose starts a scan whose reply DiagnoseCallback merges into
 * diagnosticDevices, and finish is allowed only once that merged list exists.
 */
package app.ui.vehicleconfig;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.misarex.app.MachApp;
import com.misarex.app.ui.activity.MainActivity;
import com.misarex.app.ui.uiviews.CardTitleView;

import machine.data.MachineData;

import analytics.AppConstants;

import app.callback2.Callback;

import validation.EmailValidator;

import misarex.com.machremote.R;

import org.json.JSONObject;

public class VehicleDiagnosticFragment extends VehicleConfigurationFragment {

    static final String TAG = "VehicleDiagnosticConfigurationFragment";

    /**
     * Package-visible because DiagnoseCallback re-enables it after a scan reply.
     */
    Button diagnoseButton;
    /**
     * DiagnoseCallback shows this row once a merged list is ready, and it is hidden again when a
     * new scan starts.
     */
    LinearLayout finishLayout;
    private Button finishButton2;
    private LinearLayout diagnoseLayout;
    private LinearLayout inputFieldsLayout;
    private LinearLayout deviceListsLayout;
    private MachineData deviceConfig = null;
    private MachApp app2;
    /**
     * Holds the result of getDevicesJson and stays null until that request succeeds. Once set,
     * fetchDevices returns early, so it is set only once. Diagnose and finish both refuse to run
     * while it is null.
     */
    JSONObject devicesJson = null;
    private Callback<JSONObject> diagnoseCallback;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                   final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Log.i(TAG, "onCreateView()");

        // Marks the base fragment as running in diagnostics mode.
        mode = ConfigMode.DIAGNOSTICS;

        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            app2 = (MachApp) activity.getApplication();
            app2.sendScreenEvent(AppConstants.Screen.SCREEN_SETTINGS_VEHICLE_DIAGNOSTICS_CONFIGURATION.name());
        }

        View view = inflater.inflate(R.layout.fragment_vehicle_configuration, container, false);

        CardTitleView mainTitleView = (CardTitleView) view.findViewById(R.id.fragment_vehicle_main_title_view);

        mainTitleView.setText(getString(R.string.diagnostics));
        mainTitleView.setIconVisibility(View.GONE);
        mainTitleView.resetTitleMargin();

        diagnoseButton = (Button) view.findViewById(R.id.devices_diagnostic_button);

        finishButton2 = (Button) view.findViewById(R.id.devices_diagnostic_finish_button);
        diagnoseLayout = (LinearLayout) view.findViewById(R.id.diagnose_ll);
        finishLayout = (LinearLayout) view.findViewById(R.id.diagnose_finish_ll);
        inputFieldsLayout = (LinearLayout) view.findViewById(R.id.input_fields_ll);
        deviceListsLayout = (LinearLayout) view.findViewById(R.id.device_lists_ll);
        diagnoseCallback = new DiagnoseCallback(this);
        // The refresh runs after a delay of 1000 through the network client's scheduler. If
        // onConfigChanged has not supplied deviceConfig by then, applyDeviceConfig shows the
        // configuration error toast.
        app2.getNetworkClient().schedule(this::refreshConfig, 1000);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            // Click listeners are attached only here, so the buttons do nothing until the fragment
            // resumes.
            activity.runOnUiThread(this::showDiagnoseUi);
        }
    }

    private void refreshConfig() {
        applyDeviceConfig();
        fetchDevices();
    }

    @Override
    public void onConfigChanged(MachineData config) {
        super.onConfigChanged(config);
        deviceConfig = config;
    }

    private void applyDeviceConfig() {
        // Only an all-digit chassis id is passed on; for example, "1234" becomes 1234. A numeric
        // string beyond int range makes parseInt throw NumberFormatException. A missing or empty
        // id shows the error toast, while a non-numeric one is ignored without a message.
        if (deviceConfig != null && !TextUtils.isEmpty(deviceConfig.getChassisId())) {
            String chassisIdStr = deviceConfig.getChassisId();
            //if the scanned result contains only numbers
            if (chassisIdStr != null && EmailValidator.isNumeric(chassisIdStr)) {
                int chassisId = Integer.parseInt(chassisIdStr);
                barcodeListener.onChassisDetected(chassisId);
            }
        } else {
            showToast(R.string.error_retrieving_mach_configuration);
        }
    }

    private void onDiagnoseClick(View v) {
        // Without the fetched devices or the equipment, no scan starts. Both refresh steps run
        // again instead, so a click also retries a failed fetch.
        if (devicesJson == null || equipment == null || equipment.length() < 1) {
            showToast(R.string.please_wait_and_try_again);
            applyDeviceConfig();
            fetchDevices();
            return;
        }
        // The button stays disabled until DiagnoseCallback re-enables it, which blocks repeat
        // clicks while a scan is pending. Clearing diagnosticDevices and hiding the finish row
        // drops any earlier result.
        diagnoseButton.setEnabled(false);
        diagnoseButton.setAlpha(0.5f);
        finishLayout.setVisibility(View.GONE);
        diagnosticDevices = null;
        scanDevices2(diagnoseCallback);
    }

    private void onFinishClick(View v) {
        // Finish forwards to the base finishButton only after a scan has produced
        // diagnosticDevices.
        if (devicesJson == null || equipment == null ||
                equipment.length() < 1 || diagnosticDevices == null) {
            showToast(R.string.please_wait_and_try_again);
            return;
        }
        finishButton.performClick();
    }

    private void showDiagnoseUi() {
        inputFieldsLayout.setVisibility(View.GONE);
        deviceListsLayout.setVisibility(View.GONE);
        diagnoseLayout.setVisibility(View.VISIBLE);
        diagnoseButton.setOnClickListener(view -> onDiagnoseClick(view));
        finishButton2.setOnClickListener(view -> onFinishClick(view));
    }

    private void fetchDevices() {
        // The fetch happens at most once per fragment instance; later calls only show the
        // already-synchronized toast.
        if (devicesJson != null) {
            showToast(R.string.already_synchronized);
            return;
        }
        showProgress(true);
        sendRequest("getDevicesJson", null, new Callback<JSONObject>() {
            @Override
            public void onSuccess(final JSONObject result) {
                Log.i(TAG, "Received getDevicesJson " + result.toString());
                showProgress(false);
                devicesJson = result;
            }

            @Override
            public void onError(Throwable throwable) {
                // devicesJson stays null here, so the next diagnose click retries the fetch.
                Log.e(TAG, "Executing getDevicesJson failed!", throwable);
                showProgress(false);
            }
        });
    }

}
