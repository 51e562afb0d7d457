/*
 * Shows the locally stored registered devices as a single-selection list and lets the user set one
 * as primary, rename it, remove devices, or go scan a new one. onResume loads the rows on a
 * background task, sorts them by display name and builds a fresh adapter, taking each row's active
 * flag from the device state. Every selection change goes through toggleSelection, which also
 * decides which action buttons are enabled. getView records each row's list position and, gated by
 * the shared autoSelectDone flag, auto-selects the active row once per refresh. Repository writes
 * run in AsyncTasks whose callbacks are invoked on the background thread, so SyncCallback posts
 * its view updates back to the UI thread.
 */
package com.misarex.app.ui.activity.device;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import analytics.AppConstants;
import analytics.BlePermissions;
import com.misarex.app.MachApp;
import app.account.Credentials;
import app.callback2.Callback;
import com.misarex.app.database.MachRepository;
import app.dialogs.ImageDialog;
import app.dialogs.RemoveDevicesDialog;
import app.pelrevo.PelreVoApi;
import app.model.RegisteredDevice;
import com.misarex.app.ui.activity.LoadingActivity;
import com.misarex.app.ui.activity.user.CloudLoginActivity;
import com.misarex.app.ui.uiviews.CardTitleView;
import com.misarex.app.ui.uiviews.UiMessages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import misarex.com.machremote.R;

public class DeviceRegistrationActivity extends AppCompatActivity {
    /**
     * Shared log tag, also used by the callback classes in this package.
     */
    static final String TAG =  DeviceRegistrationActivity.class.getSimpleName();

    /**
     * While false, the next getView of the active row clicks its checkbox and then sets this to
     * true. resetAutoSelect clears it so the following redraw selects the active row again.
     */
    private boolean autoSelectDone = false;

    private MachApp app;

    /**
     * Source of syncDevicesLogged, used after a removal and as the last step of a rename.
     */
    PelreVoApi syncManager;

    MachRepository deviceRepository;

    private Credentials credentials;

    /**
     * Rebuilt by populateRows on each load, and the same list object is handed to the adapter, so
     * adapter.removeAt changes this list as well.
     */
    private List<DeviceRow> devices;

    Button scanButton;
    RegisteredDevicesAdapter adapter;
    TextView noDevicesText;
    private CardTitleView titleView;
    private ListView devicesListView;

    private Button removeButton;
    private Button setPrimaryButton;
    private Button renameButton;

    /**
     * Covers all four buttons, including scan. A disabled button is also dimmed to half alpha so
     * the state is visible.
     */
    private void setButtonsEnabled(boolean enabled) {
        if (enabled) {
            removeButton.setAlpha(1.0F);
            removeButton.setEnabled(true);

            setPrimaryButton.setAlpha(1.0F);
            setPrimaryButton.setEnabled(true);

            renameButton.setAlpha(1.0F);
            renameButton.setEnabled(true);

            scanButton.setAlpha(1.0F);
            scanButton.setEnabled(true);
        } else {
            removeButton.setAlpha(0.5F);
            removeButton.setEnabled(false);

            setPrimaryButton.setAlpha(0.5F);
            setPrimaryButton.setEnabled(false);

            renameButton.setAlpha(0.5F);
            renameButton.setEnabled(false);

            scanButton.setAlpha(0.5F);
            scanButton.setEnabled(false);
        }
    }

    /**
     * Static so SyncCallback and restoreButtons can set a single button the same way.
     */
    static void setButtonEnabled(Button button, boolean enabled) {
        if (enabled) {
            button.setAlpha(1.0F);
            button.setEnabled(true);
        } else {
            button.setAlpha(0.5F);
            button.setEnabled(false);
        }
    }

    /**
     * Unlike setButtonsEnabled, this leaves the scan button as it is, so scanning stays possible
     * while no row is selected.
     */
    final void setActionButtonsEnabled(boolean enabled) {
        if (enabled) {
            removeButton.setAlpha(1.0F);
            removeButton.setEnabled(true);

            setPrimaryButton.setAlpha(1.0F);
            setPrimaryButton.setEnabled(true);

            renameButton.setAlpha(1.0F);
            renameButton.setEnabled(true);
        } else {
            removeButton.setAlpha(0.5F);
            removeButton.setEnabled(false);

            setPrimaryButton.setAlpha(0.5F);
            setPrimaryButton.setEnabled(false);

            renameButton.setAlpha(0.5F);
            renameButton.setEnabled(false);
        }
    }

    /**
     * The order is remove, set primary, rename, scan. restoreButtons reads the list back by these
     * same indices 0 to 3.
     */
    private List<Boolean> getButtonStates() {
        List<Boolean> result = new ArrayList();
        result.add(Boolean.valueOf(removeButton.isEnabled()));
        result.add(setPrimaryButton.isEnabled());
        result.add(renameButton.isEnabled());
        result.add(scanButton.isEnabled());
        return result;
    }

    /**
     * A device whose state equals 1 starts as the active row. Every row starts unselected, and
     * selection is applied later by getView's auto-select.
     */
    private void populateRows(List<RegisteredDevice> regDevices) {
        this.devices = new ArrayList();

        for (RegisteredDevice regDevice : regDevices) {
            boolean active = regDevice.getState() == 1;
            DeviceRow row = new DeviceRow(regDevice, false, active);
            this.devices.add(row);
        }
    }

    private void openLoadingScreen(View view) {
        this.app.navigateTo(this, LoadingActivity.class);
    }

    /**
     * Acts only when exactly one row is selected. The row flags are changed right away, without
     * waiting for the background upsert, and SetPrimaryCallback only logs the outcome.
     */
    private void onSetPrimaryClicked(View view) {
        List<DeviceRow> selectedDevices = this.adapter.getSelectedDevices();
        if (selectedDevices.size() == 1) {
            DeviceRow selectedRow = (DeviceRow) selectedDevices.get(0);
            RegisteredDevice setPrimary = selectedRow.getDevice();
            new SetPrimaryTask(this.deviceRepository, setPrimary, new SetPrimaryCallback(this)).execute(new Void[0]);

            // Clears the previous active row first, so at most one row is active after the change.
            DeviceRow row = adapter.getActiveDevice();
            if (row != null) {
                row.setActive(false);
            }

            selectedRow.setActive(true);
            selectedRow.setSelected(false);

            // resetAutoSelect followed by notifyDataSetChanged makes the next redraw select the
            // newly active row again through getView.
            this.resetAutoSelect();
            this.adapter.notifyDataSetChanged();

            this.setActionButtonsEnabled(false);
        }
    }

    /**
     * removeDevices starts empty and collects the devices to delete. confirmed=false takes the
     * same reset path that RemoveCancelListener takes.
     */
    private void onRemoveConfirmed(List<DeviceRow> selectedDevices, List<RegisteredDevice> removeDevices, boolean confirmed) {
        if (confirmed) {
            // Snapshot taken before everything is disabled, so SyncCallback can restore exactly
            // these states if the sync fails.
            List<Boolean> states = this.getButtonStates();
            this.setButtonsEnabled(false);

            // Positions come from getView, and removing from the highest index down keeps the
            // lower indices valid. For example, with rows at positions 1 and 3, removing 3 and
            // then 1 hits the right rows, while going forward would shift the second one.
            for (int i = selectedDevices.size() - 1; i >= 0; --i) {
                DeviceRow selectedRow = (DeviceRow) selectedDevices.get(i);
                this.adapter.removeAt(selectedRow.getPosition());
                removeDevices.add(selectedRow.getDevice());
            }
            this.adapter.notifyDataSetChanged();

            // The rows leave the list before the repository delete finishes. Button states are
            // restored only through SyncCallback.
            new SyncDevicesTask(this.deviceRepository, removeDevices, new SyncCallback(this, states)).execute(new Void[0]);
        } else {
            // Declined: the rows stay in place, lose their selection, and the action buttons are
            // disabled.
            Iterator iterator = selectedDevices.iterator();

            while (iterator.hasNext()) {
                DeviceRow selectedRow = (DeviceRow) iterator.next();
                selectedRow.setSelected(false);
            }

            this.resetAutoSelect();
            this.adapter.notifyDataSetChanged();
            this.setActionButtonsEnabled(false);
        }
    }

    /**
     * The selected rows and the removal list are captured by the dialog listener and handed to
     * onRemoveConfirmed when the user answers.
     */
    private void onRemoveClicked(View view) {
        List<DeviceRow> selectedDevices = this.adapter.getSelectedDevices();
        if (!selectedDevices.isEmpty()) {
            List<RegisteredDevice> removeDevices = new ArrayList();
            RemoveDevicesDialog.RemoveDevicesListener listener = (confirmed) -> {
                this.onRemoveConfirmed(selectedDevices, removeDevices, confirmed);
            };
            Dialog dialog = new RemoveDevicesDialog(this, listener);
            dialog.show();
            // A cancelled dialog gets the same reset as a declined one, through
            // RemoveCancelListener.
            dialog.setOnCancelListener(new RemoveCancelListener(this, selectedDevices));
        }
    }

    private void onScanClicked(View view) {
        // credentials is read once in onCreate, so a login made elsewhere only counts after the
        // activity is created again.
        if (this.credentials == null) {
            UiMessages.showToast(this, R.string.login_to_register_device, 1);
            this.app.navigateTo(this, CloudLoginActivity.class);
        } else {
            // 0 is PackageManager.PERMISSION_GRANTED. Without camera permission the scan screen is
            // not opened; a permission request is made first.
            int cameraPermissionStatus = ContextCompat.checkSelfPermission(this, "android.permission.CAMERA");
            if (cameraPermissionStatus != 0) {
                // Request code 22 is matched in onRequestPermissionsResult, which opens the scan
                // screen if permission is granted.
                ActivityCompat.requestPermissions(this, BlePermissions.cameraPermissions, 22);
            } else {
                this.app.navigateTo(this, ScanDeviceActivity.class);
            }
        }
    }

    final void resetAutoSelect() {
        this.autoSelectDone = false;
    }

    /**
     * Expects the four-element list from getButtonStates, in the same index order.
     */
    final void restoreButtons(List<Boolean> buttonStates) {
        setButtonEnabled(this.removeButton, buttonStates.get(0));
        setButtonEnabled(this.setPrimaryButton, buttonStates.get(1));
        setButtonEnabled(this.renameButton, buttonStates.get(2));
        setButtonEnabled(this.scanButton, buttonStates.get(3));
    }

    /**
     * Called from both onCreate and onResume, so each resume dims and disables remove, set primary
     * and rename again, while scan keeps its state.
     */
    private void bindListeners() {
        this.titleView.setOnClickListener(this::openLoadingScreen);

        this.setPrimaryButton.setAlpha(0.5F);
        this.setPrimaryButton.setEnabled(false);

        this.renameButton.setAlpha(0.5F);
        this.renameButton.setEnabled(false);
        this.renameButton.setOnClickListener(new RenameClickListener(this));

        this.setPrimaryButton.setOnClickListener(this::onSetPrimaryClicked);

        this.removeButton.setAlpha(0.5F);
        this.removeButton.setEnabled(false);
        this.removeButton.setOnClickListener(this::onRemoveClicked);

        this.scanButton.setOnClickListener(this::onScanClicked);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, it navigates explicitly to LoadingActivity.
        this.app.navigateTo(this, LoadingActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        // The theme is applied before super.onCreate so that it affects the views inflated below.
        this.setTheme(UiMessages.getThemeResId(this));
        super.onCreate(savedInstanceState);

        this.app = (MachApp) this.getApplication();
        this.syncManager = this.app.getDataRepository();

        this.app.switchHardwareType2(this.app.getHardwareType());
        this.deviceRepository = this.app.getDatabase();
        // Null means no signed-in user, and onScanClicked then sends the user to login.
        this.credentials = this.app.getCurrentUser();

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.setContentView(R.layout.activity_registration);

        this.devicesListView = (ListView) this.findViewById(R.id.registered_devices_listview);
        this.removeButton = (Button) this.findViewById(R.id.button_remove_registered_devices);
        this.setPrimaryButton = (Button) this.findViewById(R.id.button_set_device_as_primary);
        this.renameButton = (Button) this.findViewById(R.id.button_rename_registered_devices);
        this.scanButton = (Button) this.findViewById(R.id.scan_device_button);

        this.titleView = (CardTitleView) this.findViewById(R.id.return_to_loading_screen);
        this.titleView.resetTitleMargin();

        this.noDevicesText = (TextView) this.findViewById(R.id.no_registered_device_textview);

        this.app.sendScreenEvent(AppConstants.Screen.SCREEN_MACH_REGISTERED_DEVICES.name());
        this.bindListeners();

        UiMessages.showIntentMessages(this);
    }

    @Override
    protected void onPause() {
        // Disabled on pause, and they become active again only when a row is selected after
        // resume.
        this.setActionButtonsEnabled(false);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 22) {
            // An empty grantResults, which a cancelled request can produce, counts as a denial and
            // shows the toast.
            if (grantResults.length != 0 && grantResults[0] == 0) {
                this.app.navigateTo(this, ScanDeviceActivity.class);
            } else {
                Toast.makeText(this, R.string.missing_camera_permissions, 1).show();
            }
        }

    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();
        // Order matters: the buttons are disabled and the auto-select flag cleared before the
        // load, so the new adapter's first getView can select the active row and enable its
        // buttons.
        this.bindListeners();
        this.resetAutoSelect();
        new LoadDevicesTask(this.deviceRepository, this).execute(new Void[0]);
    }

    /**
     * Adapter over the shared DeviceRow list. Besides drawing rows, it owns the selection rules
     * and the enabling of remove, rename and set primary.
     */
    class RegisteredDevicesAdapter extends BaseAdapter {
        private List<DeviceRow> devices;

        private Activity activity;

        RegisteredDevicesAdapter(List<DeviceRow> devices, Activity activity) {
            this.devices = devices;
            this.activity = activity;
        }

        boolean isChecked(int i) {
            return this.devices.get(i).selected;
        }

        /**
         * Returns a new list in display order, which onRemoveConfirmed relies on when it walks it
         * backwards.
         */
        final List<DeviceRow> getSelectedDevices() {
            List<DeviceRow> selected = new ArrayList();

            for (DeviceRow device : this.getDevices()) {
                if (device.isSelected()) {
                    selected.add(device);
                }
            }

            return selected;
        }

        final List<DeviceRow> getDevices() {
            return this.devices;
        }

        /**
         * Returns the first active row, or null when none is marked active.
         */
        private DeviceRow getActiveDevice() {
            for (DeviceRow device : this.getDevices()) {
                if (device.isActive()) {
                    return device;
                }
            }

            return null;
        }

        /**
         * Flips one row, then clears all others, so at most one row is selected afterwards. With B
         * selected in [A, B, C], clicking C selects only C; clicking C again leaves nothing
         * selected.
         */
        private void toggleSelection(int position) {
            // An out-of-range position, or a null or empty list, makes this a no-op that changes
            // no button.
            if (this.devices != null && !this.devices.isEmpty() && this.devices.size() > position) {
                boolean selected = !this.devices.get(position).isSelected();
                this.devices.get(position).setSelected(selected);

                // Only the toggled row keeps its selection
                for (int i = 0; i < this.devices.size(); ++i) {
                    this.devices.get(i).setSelected(i == position && this.isChecked(position));
                }

                this.notifyDataSetChanged();

                // Set primary is offered only for a single selected row that is not already the
                // active one.
                if (exactlyOneSelected(this.devices) && !this.getSelectedDevices().get(0).isActive()) {
                    DeviceRegistrationActivity.this.setPrimaryButton.setAlpha(1.0F);
                    DeviceRegistrationActivity.this.setPrimaryButton.setEnabled(true);
                } else {
                    DeviceRegistrationActivity.this.setPrimaryButton.setAlpha(0.5F);
                    DeviceRegistrationActivity.this.setPrimaryButton.setEnabled(false);
                }

                if (exactlyOneSelected(this.devices)) {
                    DeviceRegistrationActivity.this.renameButton.setAlpha(1.0F);
                    DeviceRegistrationActivity.this.renameButton.setEnabled(true);
                } else {
                    DeviceRegistrationActivity.this.renameButton.setAlpha(0.5F);
                    DeviceRegistrationActivity.this.renameButton.setEnabled(false);
                }

                if (anySelected(this.devices)) {
                    DeviceRegistrationActivity.this.removeButton.setAlpha(1.0F);
                    DeviceRegistrationActivity.this.removeButton.setEnabled(true);
                } else {
                    DeviceRegistrationActivity.this.removeButton.setAlpha(0.5F);
                    DeviceRegistrationActivity.this.removeButton.setEnabled(false);
                }
            }

        }

        /**
         * Stops at the first selected row, and returns false for an empty list.
         */
        private boolean anySelected(List<DeviceRow> rows) {
            Iterator iterator = rows.iterator();

            DeviceRow row;
            do {
                if (!iterator.hasNext()) {
                    return false;
                }

                row = (DeviceRow) iterator.next();
            } while(!row.isSelected());

            return true;
        }

        private boolean exactlyOneSelected(List<DeviceRow> rows) {
            int count = 0;
            Iterator iterator = rows.iterator();

            while(iterator.hasNext()) {
                DeviceRow row = (DeviceRow)iterator.next();
                if (row.isSelected()) {
                    ++count;
                }
            }

            return count == 1;
        }

        private void onCheckboxClicked(int position, View view) {
            this.toggleSelection(position);
        }

        private void onRowClicked(int position, View view) {
            this.toggleSelection(position);
        }

        /**
         * Renders the model string as a 200 dp square QR bitmap in a dialog. Any failure while
         * building or showing it is only logged.
         */
        private void showQrCode(String model) {
            try {
                int size = (int) UiMessages.dpToPx(200.0F);
                Bitmap bitmap = UiMessages.createQrCode(model, size, size);
                ImageDialog dialog = new ImageDialog(this.activity, bitmap);
                dialog.show();
            } catch (Exception e) {
                Log.e(TAG, "Error showing QR code for selected MACH.", e);
            }

        }

        /**
         * Returns true to consume the long press whenever the activity is alive, even when there
         * is no model to show. While finishing, it returns false.
         */
        private boolean onRowLongClick(RegisteredDevice device, View view) {
            if (this.activity != null && !this.activity.isFinishing()) {
                String model = device.getModel();
                if (model != null) {
                    DeviceRegistrationActivity.this.runOnUiThread(() -> {
                        this.showQrCode(model);
                    });
                }

                return true;
            } else {
                return false;
            }
        }

        /**
         * Removes only from the list, so the caller must call notifyDataSetChanged afterwards.
         */
        private void removeAt(int position) {
            this.devices.remove(position);
        }

        @Override
        public int getCount() {
            return this.devices.size();
        }

        @Override
        public Object getItem(int position) {
            return this.devices.get(position);
        }


        @Override
        public long getItemId(int position) {
            // The id is just the position, so ids shift after a removal.
            return (long) position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new holder is created on each call, but for a recycled view it is replaced by the
            // one stored in the view's tag.
            DeviceRegistrationActivity.ViewHolder holder = new DeviceRegistrationActivity.ViewHolder();
            if (convertView == null) {
                convertView = DeviceRegistrationActivity.this.getLayoutInflater().inflate(R.layout.registered_device_row, null);
                holder.detailText = (TextView) convertView.findViewById(R.id.select_devices_row_text);
                holder.nameText = (TextView) convertView.findViewById(R.id.select_devices_row_name);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.registered_devices_row_checkbox);
                convertView.setTag(holder);
            } else {
                holder = (DeviceRegistrationActivity.ViewHolder) convertView.getTag();
            }

            DeviceRow row = (DeviceRow) this.devices.get(position);
            // Stores the position the row is drawn at, which removeAt later uses. A row that has
            // never been drawn keeps position 0.
            row.setPosition(position);
            RegisteredDevice device = row.getDevice();
            String deviceName = UiMessages.getDeviceName(DeviceRegistrationActivity.this, device);
            // The second line shows the device's connection protocol.
            String deviceTech = device.getConnectionProtocol().toString();
            holder.checkBox.setChecked(row.isSelected());
            holder.nameText.setText(deviceName);
            holder.detailText.setText(deviceTech);
            int activeColor;
            // The active device is told apart from the others only by the colour of its name.
            if (row.isActive()) {
                activeColor = UiMessages.resolveThemeAttr(DeviceRegistrationActivity.this, R.attr.color_active_data);
                holder.nameText.setTextColor(activeColor);
            } else {
                activeColor = UiMessages.resolveThemeAttr(DeviceRegistrationActivity.this, R.attr.colorAccent);
                holder.nameText.setTextColor(activeColor);
            }

            holder.checkBox.setTag(position);
            // The listeners are set again on each call, so a recycled view always acts on the
            // position it currently shows.
            holder.checkBox.setOnClickListener((view) -> {
                this.onCheckboxClicked(position, view);
            });
            convertView.setOnClickListener((view) -> {
                this.onRowClicked(position, view);
            });
            convertView.setOnLongClickListener((view) -> {
                return this.onRowLongClick(device, view);
            });
            holder.checkBox.setChecked(this.isChecked(position));
            // Select the active device once after each refresh
            if (row.isActive() && !DeviceRegistrationActivity.this.autoSelectDone) {
                // performClick runs through onCheckboxClicked and toggleSelection, so buttons
                // update as for a user tap. Because the row is active, set primary stays disabled.
                holder.checkBox.performClick();
                // Set to true after the click, so further getView calls for this row during the
                // same refresh do not toggle it back.
                DeviceRegistrationActivity.this.autoSelectDone = true;
            }

            return convertView;
        }
    }

    /**
     * The removed devices are deleted along with their aliases, and then a cloud sync runs. Any
     * throwable goes to callback.onError on the background thread.
     */
    private class SyncDevicesTask extends AsyncTask<Void, Void, String> {
        private MachRepository repository;
        private List<RegisteredDevice> devices;
        private Callback<Void> callback;

        private SyncDevicesTask(MachRepository repository, List<RegisteredDevice> devices, Callback<Void> callback) {
            this.repository = repository;
            this.devices = devices;
            this.callback = callback;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                this.repository.removePages(this.devices);
                this.repository.deleteAliasesForPages(this.devices);
                // On success this task never calls onSuccess itself; success is reported only if
                // syncDevicesLogged invokes the callback.
                DeviceRegistrationActivity.this.syncManager.syncDevicesLogged(this.callback);
            } catch (Throwable e) {
                this.callback.onError(e);
            }

            return null;
        }
    }

    /**
     * Reads all devices in the background, then rebuilds rows, sorting and adapter in
     * onPostExecute on the UI thread.
     */
    private class LoadDevicesTask extends AsyncTask<Void, Void, String> {
        private List<RegisteredDevice> devices;
        private final MachRepository repository;
        private Activity activity;

        private LoadDevicesTask(MachRepository repository, Activity activity) {
            this.repository = repository;
            this.activity = activity;
        }

        @Override
        protected String doInBackground(Void... params) {
            this.devices = this.repository.getAllPages();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // A null or empty result shows the empty-list text and disables the actions, but
            // leaves any previous adapter in place.
            if (this.devices != null && !this.devices.isEmpty()) {
                DeviceRegistrationActivity.this.noDevicesText.setVisibility(TextView.GONE);
                DeviceRegistrationActivity.this.populateRows(this.devices);
                // Sorts before the adapter is built, so positions and the first row used by
                // SyncCallback follow name order.
                Collections.sort(DeviceRegistrationActivity.this.devices, (a, b) -> {
                    return LoadDevicesTask.this.compareRows(a, b);
                });
                // A fresh adapter is created on each load, so selection state from before the
                // resume is dropped.
                DeviceRegistrationActivity.this.adapter = DeviceRegistrationActivity.this.new RegisteredDevicesAdapter(DeviceRegistrationActivity.this.devices, this.activity);
                DeviceRegistrationActivity.this.devicesListView.setAdapter(DeviceRegistrationActivity.this.adapter);
            } else {
                DeviceRegistrationActivity.this.noDevicesText.setVisibility(TextView.VISIBLE);
                DeviceRegistrationActivity.this.setActionButtonsEnabled(false);
            }

        }

        /**
         * Case-insensitive order of display names: "alpha" comes before "Beta", which comes before
         * "gamma".
         */
        private int compareRows(DeviceRow a, DeviceRow b) {
            String nameA = UiMessages.getDeviceName(DeviceRegistrationActivity.this, a.getDevice());
            String nameB = UiMessages.getDeviceName(DeviceRegistrationActivity.this, b.getDevice());
            return nameA.compareToIgnoreCase(nameB);
        }
    }

    /**
     * Upserts a single device in the background. The callback gets onSuccess or onError on that
     * background thread, so a callback that touches views must post to the UI thread.
     */
    class SetPrimaryTask extends AsyncTask<Void, Void, String> {
        private MachRepository repository;
        private RegisteredDevice device;
        private Callback<Void> callback;

        SetPrimaryTask(MachRepository repository, RegisteredDevice device, Callback<Void> callback) {
            this.repository = repository;
            this.device = device;
            this.callback = callback;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                this.repository.upsertPage(this.device);
                // Reached only if upsertPage returns without throwing. Any throwable, including
                // errors, is routed to onError.
                this.callback.onSuccess(null);
            } catch (Throwable e) {
                this.callback.onError(e);
            }

            return null;
        }
    }

    /**
     * Caches a row's views in the row view's tag, so recycled views skip the findViewById lookups.
     */
    private static class ViewHolder {
        CheckBox checkBox;
        TextView nameText;
        TextView detailText;

        private ViewHolder() {
        }
    }

    /**
     * Per-row UI state kept next to the device: selected drives the checkbox and buttons, active
     * marks the primary device, and position records where the row was last drawn.
     */
    class DeviceRow {
        private boolean selected;
        private boolean active;
        private RegisteredDevice device;
        private int position;

        public DeviceRow(RegisteredDevice device, boolean selected, boolean active) {
            this.selected = selected;
            this.active = active;
            this.device = device;
        }

        final RegisteredDevice getDevice() {
            return this.device;
        }

        private int getPosition() {
            return this.position;
        }

        private boolean isSelected() {
            return this.selected;
        }

        final boolean isActive() {
            return this.active;
        }

        final void setSelected(boolean selected) {
            this.selected = selected;
        }

        final void setDevice(RegisteredDevice device) {
            this.device = device;
        }

        private void setPosition(int position) {
            this.position = position;
        }

        final void setActive(boolean active) {
            this.active = active;
        }
    }
}
