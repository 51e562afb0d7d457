package com.misarex.app.ui.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.misarex.app.MachApp;
import com.misarex.app.backend.ApiClient;
import com.misarex.app.database.DeviceDatabase;
import com.misarex.app.ui.uiviews.CardTitleView;
import com.misarex.app.ui.uiviews.UiUtils;
import com.misarex.app.ui.activity.user.CloudLoginActivity;

import tasks.TaskUtils;
import base.BaseActivity;
import account.Credentials;
import dialogs.ConfirmRemoveDialog;
import dialogs.RenameDeviceDialog;
import model.Device;
import app.callback2.Callback;
import permissions.Permissions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import misarex.com.machremote.R;

public class DeviceRegistrationActivity extends BaseActivity
{
    private ApiClient backend;
    private DeviceDatabase database;

    private Credentials account;
    private MachApp app;

    private static final String TAG = DeviceRegistrationActivity.class.getSimpleName();

    private TextView noDevicesView;

    private ListView deviceListView;
    private DeviceAdapter adapter;
    private List<DeviceItem> deviceItems;

    private Button removeButton;
    private Button setPrimaryButton;
    private Button renameButton;
    private Button scanButton;
    private CardTitleView returnToLoadingView;

    private boolean autoSelectDone = false;

    /**
     * <p>Sets all action buttons to the enabled state.</p>
     *
     * @param enabled true to enable, false to disable
     */
    private void setAllButtonsEnabled(boolean enabled)
    {
        if (enabled)
        {
            removeButton.setAlpha(1.f);
            removeButton.setEnabled(true);
            setPrimaryButton.setAlpha(1.f);
            setPrimaryButton.setEnabled(true);
            renameButton.setAlpha(1.f);
            renameButton.setEnabled(true);
            scanButton.setAlpha(1.f);
            scanButton.setEnabled(true);
        } else
        {
            removeButton.setAlpha(.5f);
            removeButton.setEnabled(false);
            setPrimaryButton.setAlpha(.5f);
            setPrimaryButton.setEnabled(false);
            renameButton.setAlpha(.5f);
            renameButton.setEnabled(false);
            scanButton.setAlpha(.5f);
            scanButton.setEnabled(false);
        }
    }

    /**
     * <p>Enables or disables a button.</p>
     *
     * @param button button to manage
     * @param enable the enabled state to set
     */
    private static void setButtonEnabled(Button button, boolean enable)
    {
        // Disabled buttons are drawn at half opacity. Every button helper in this class uses the
        // same 1.0 and 0.5 pair.
        if (enable)
        {
            button.setAlpha(1.f);
            button.setEnabled(true);
        } else
        {
            button.setAlpha(.5f);
            button.setEnabled(false);
        }
    }

    /**
     * <p>Sets all primary device action buttons to the enabled state.</p>
     *
     * @param enabled true to enable, false to disable
     */
    private void setActionButtonsEnabled(boolean enabled)
    {
        if (enabled)
        {
            removeButton.setAlpha(1.f);
            removeButton.setEnabled(true);
            setPrimaryButton.setAlpha(1.f);
            setPrimaryButton.setEnabled(true);
            renameButton.setAlpha(1.f);
            renameButton.setEnabled(true);
        } else
        {
            removeButton.setAlpha(.5f);
            removeButton.setEnabled(false);
            setPrimaryButton.setAlpha(.5f);
            setPrimaryButton.setEnabled(false);
            renameButton.setAlpha(.5f);
            renameButton.setEnabled(false);
        }
    }

    /**
     * <p>Gets the enabled states of all action buttons.</p>
     *
     * @return a list with the states of all buttons
     */
    private List<Boolean> getButtonEnabledStates()
    {
        // The order is remove, set primary, rename, scan. restoreButtons reads the states back by
        // index 0 to 3 in that same order, so both methods must change together.
        List<Boolean> result = new ArrayList<>();

        result.add(removeButton.isEnabled());
        result.add(setPrimaryButton.isEnabled());
        result.add(renameButton.isEnabled());
        result.add(scanButton.isEnabled());

        return result;
    }

    /**
     * <p>Maps a number of devices to a list of device items</p>
     *
     * @param devices devices to map
     */
    private void buildDeviceItems(List<Device> devices)
    {
        deviceItems = new ArrayList<>();

        for (Device device : devices)
        {
            // A device counts as primary exactly when getStatus() returns 1. Every item starts
            // unchecked.
            DeviceItem item =
                    new DeviceItem(device, false, device.getStatus() == 1);
            deviceItems.add(item);
        }
    }

    /**
     * <p>Opens the loading activity for registered devices.</p>
     *
     * @param view button that started the request
     */
    private void openLoadingScreen(View view)
    {
        app.openActivity(this, LoadingActivity.class);
    }

    /**
     * <p>Callback that fires when the 'set as primary' button gets clicked.</p>
     *
     * @param view the button submitting the request
     */
    private void onSetPrimaryClick(View view)
    {
        List<DeviceItem> checkedItems = adapter.getCheckedItems();

        // The click does nothing unless exactly one item is checked.
        if (checkedItems.size() == 1)
        {
            DeviceItem selected = checkedItems.get(0);
            Device target = selected.getDevice();

            // The list below is updated right away, without waiting for the database write.
            SetPrimaryTask setAsPrimary = new SetPrimaryTask(database, target,
                    new Callback<Void>()
                    {
                        @Override
                        public void onError(Throwable error)
                        {
                            Log.e(TAG, "Failed to set device as primary!", error);
                        }

                        @Override
                        public void onSuccess(Void value)
                        {
                            Log.i(TAG, "device set as primary");
                        }
                    });
            setAsPrimary.execute();

            // At most one item is primary, so the old primary is cleared before the new one is
            // set.
            DeviceItem current = adapter.getPrimaryItem();

            // reset current primary
            if (current != null)
                current.setPrimary(false);
            selected.setPrimary(true);
            selected.setChecked(false);

            resetAutoSelect();

            adapter.notifyDataSetChanged();

            // The selection was cleared above, so the action buttons stay disabled until the next
            // toggle or auto-check.
            setActionButtonsEnabled(false);
        }
    }

    /**
     * <p>Callback that gets fired when a remove confirmation ends.</p>
     *
     * @param checkedItems list with all selected items
     * @param devices      list that collects the devices to remove
     * @param isAccepted   true if the action got confirmed
     */
    private void onRemoveConfirmed(List<DeviceItem> checkedItems, List<Device> devices,
                                   boolean isAccepted)
    {
        if (isAccepted)
        {
            // save state of the buttons so that they can be restored when something goes wrong
            List<Boolean> previousState = getButtonEnabledStates();

            // All four buttons stay disabled until the task reports back. Success re-enables scan,
            // and an error restores the saved states.
            setAllButtonsEnabled(false);

            // reverse order to prevent shifts due to sequential removal
            for (int i = checkedItems.size() - 1; i >= 0; i--)
            {
                DeviceItem item = checkedItems.get(i);
                adapter.removeItem(item.getIndex());
                // The devices go into the list created by onRemoveClick, and that same list is
                // handed to RemoveDevicesTask.
                devices.add(item.getDevice());
            }

            // remove from disk
            RemoveDevicesTask removeDevicesTask =
                    new RemoveDevicesTask(database, devices, new Callback<Void>()
                    {
                        @Override
                        public void onError(Throwable error)
                        {
                            Log.e(TAG, "Exception while synchronizing the device state!", error);

                            // onError can arrive on the task's background thread, so button and
                            // error handling is moved to the UI thread.
                            runOnUiThread(() ->
                            {
                                // re-enable buttons that were enabled prior to deleting
                                restoreButtons(previousState);

                                // reload the list so that it matches the stored devices
                                resetAutoSelect();
                                new LoadDevicesTask(database).execute();

                                UiUtils.showError(DeviceRegistrationActivity.this, R.string.unexpected_error);
                            });
                        }

                        // Rebuilds the screen after a successful removal. If items remain and none
                        // is primary, the first remaining item is marked primary in the displayed
                        // list only. This method writes nothing to the database.
                        private void refreshDeviceList()
                        {
                            List<DeviceItem> items = adapter.getItems();

                            if (!items.isEmpty())
                            {
                                // check if any remaining devices are primary
                                boolean hasPrimary = false;
                                for (DeviceItem item : items)
                                    if (item.isPrimary())
                                        hasPrimary = true;

                                // without a primary, the first device in the list becomes primary
                                if (!hasPrimary)
                                    items.get(0).setPrimary(true);

                                // re-enable the scan button
                                setButtonEnabled(scanButton, true);

                                resetAutoSelect();
                                adapter.notifyDataSetChanged();
                            } else
                            {
                                // the only thing left you can do now is re-enabling the scan button
                                adapter.notifyDataSetChanged();
                                noDevicesView.setVisibility(View.VISIBLE);
                                setActionButtonsEnabled(false);
                                setButtonEnabled(scanButton, true);
                            }
                        }

                        @Override
                        public void onSuccess(Void value)
                        {
                            // refreshDeviceList touches views, so it runs on the UI thread
                            // whichever thread reports success.
                            runOnUiThread(() -> refreshDeviceList());
                        }
                    });

            removeDevicesTask.execute();
        } else
        {
            // deselect all items on cancel
            for (DeviceItem item : checkedItems)
                item.setChecked(false);

            resetAutoSelect();

            adapter.notifyDataSetChanged();

            setActionButtonsEnabled(false);
        }
    }

    /**
     * <p>Gets called when the remove button gets clicked.</p>
     *
     * @param view origin of the click
     */
    private void onRemoveClick(View view)
    {
        List<DeviceItem> checkedItems = adapter.getCheckedItems();

        // nothing to remove, exit immediately
        if (checkedItems.isEmpty())
            return;

        List<Device> devices = new ArrayList<>();
        // The devices list starts empty and is filled in onRemoveConfirmed only when the removal
        // is accepted.
        Dialog dialog = new ConfirmRemoveDialog(this,
                confirmed -> onRemoveConfirmed(checkedItems, devices, confirmed));
        dialog.show();
        // Cancelling the dialog clears the selection in the same way that declining it does.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                for (DeviceItem item : checkedItems)
                    item.setChecked(false);

                resetAutoSelect();
                adapter.notifyDataSetChanged();

                setActionButtonsEnabled(false);
            }
        });
    }

    /**
     * <p>Fires when the scan button gets clicked.</p>
     *
     * @param view button that started the request
     */
    private void onScanClick(View view)
    {
        // Registering a device needs a logged-in account. Without one, the login screen opens
        // instead of the scanner.
        if (account == null)
        {
            UiUtils.showToast(this, R.string.login_to_register_device, Toast.LENGTH_LONG);

            app.openActivity(this, CloudLoginActivity.class);
        } else
        {
            // check if the required permissions are already granted
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED)
            {
                // Request code 22 must match the check in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, Permissions.CAMERA, 22);
            } else
                app.openActivity(this, ScanDeviceActivity.class);
        }
    }

    /**
     * <p>Disables the auto-select toggle.</p>
     */
    private void resetAutoSelect()
    {
        // Re-arms the one-time auto-check in getView, so the next redraw of the primary row
        // toggles its check box once.
        autoSelectDone = false;
    }

    /**
     * <p>Restores button states to before starting async operations</p>
     *
     * @param previousState saved states of all buttons
     */
    private void restoreButtons(List<Boolean> previousState)
    {
        setButtonEnabled(removeButton, previousState.get(0));
        setButtonEnabled(setPrimaryButton, previousState.get(1));
        setButtonEnabled(renameButton, previousState.get(2));
        setButtonEnabled(scanButton, previousState.get(3));
    }

    /**
     * <p>Overrides the onClick events for all interactive components.</p>
     */
    private void setupClickListeners()
    {
        // return to the loading screen when the title view is tapped
        returnToLoadingView.setOnClickListener(this::openLoadingScreen);

        // Set primary, rename and remove start disabled until a row is checked, while scan stays
        // enabled. This method also runs from onResume, so those three buttons are disabled again
        // there and the listeners are replaced.
        setPrimaryButton.setAlpha(.5f);
        setPrimaryButton.setEnabled(false);

        renameButton.setAlpha(.5f);
        renameButton.setEnabled(false);
        renameButton.setOnClickListener(new View.OnClickListener()
        {
            private void markPrimary(Device target, Callback callback)
            {
                new SetPrimaryTask(database, target, callback).execute();
            }

            private void syncDevices(Callback callback)
            {
                backend.syncDevices(callback);
            }

            private void onRenameConfirmed(Device target, DeviceItem selected, Device updated,
                                           String name)
            {
                // A null name means nothing is renamed and the selection stays as it is.
                if (name != null)
                {
                    // save to memory
                    target.setName(name);
                    // The in-memory name and row change first. The background work below only logs
                    // its result.
                    selected.setChecked(false);
                    selected.setDevice(target);

                    resetAutoSelect();
                    adapter.notifyDataSetChanged();

                    setActionButtonsEnabled(false);

                    // Runs the database task and the backend sync through TaskUtils.runAll. One
                    // callback receives the combined result, and it only logs.
                    TaskUtils.runAll(Arrays.asList(new TaskUtils.Task[]{
                            callback -> markPrimary(target, callback),
                            callback -> syncDevices(callback)
                    }), new Callback<List<Void>>()
                    {
                        @Override
                        public void onError(Throwable error)
                        {
                            Log.e(TAG, "Failed to update a device!", error);
                        }

                        @Override
                        public void onSuccess(List<Void> list)
                        {
                            Log.i(TAG, "successfully renamed a device!");
                        }
                    });
                }
            }

            @Override
            public void onClick(View view)
            {
                List<DeviceItem> checkedItems = adapter.getCheckedItems();

                if (checkedItems.size() == 1)
                {
                    DeviceItem selected = checkedItems.get(0);
                    Device target = selected.getDevice();
                    Dialog dialog = new RenameDeviceDialog(DeviceRegistrationActivity.this, target,
                            (updated, name) -> onRenameConfirmed(target, selected, updated, name));
                    dialog.show();
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            selected.setChecked(false);

                            resetAutoSelect();
                            adapter.notifyDataSetChanged();

                            setActionButtonsEnabled(false);
                        }
                    });
                }

                // This runs whether or not the dialog opened, so the next redraw toggles the
                // primary's check box once.
                resetAutoSelect();
            }
        });

        setPrimaryButton.setOnClickListener(this::onSetPrimaryClick);

        removeButton.setAlpha(.5f);
        removeButton.setEnabled(false);
        removeButton.setOnClickListener(this::onRemoveClick);

        scanButton.setOnClickListener(this::onScanClick);
    }

    @Override
    public void onBackPressed()
    {
        // super finishes this screen, and then the loading screen is opened explicitly.
        super.onBackPressed();

        app.openActivity(this, LoadingActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreate()");

        // The theme is set before super.onCreate and setContentView so the inflated views use it.
        setTheme(UiUtils.getAppTheme(this));

        super.onCreate(savedInstanceState);

        app = (MachApp) getApplication();

        // shared backend
        backend = app.getApiClient();

        // restore the stored session
        app.restoreSession(app.getStoredSession());

        database = app.getDatabase();

        account = app.getCredentials();

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_registration);

        deviceListView = findViewById(R.id.registered_devices_listview);

        removeButton = findViewById(R.id.button_remove_registered_devices);
        setPrimaryButton = findViewById(R.id.button_set_device_as_primary);
        renameButton = findViewById(R.id.button_rename_registered_devices);
        scanButton = findViewById(R.id.scan_device_button);

        returnToLoadingView = findViewById(R.id.return_to_loading_screen);
        returnToLoadingView.initialize();

        noDevicesView = findViewById(R.id.no_registered_device_textview);

        // This call needs the buttons and title view looked up above, because it uses them
        // directly.
        setupClickListeners();

        // apply window settings
        UiUtils.applyWindowSettings(this);
    }

    @Override
    protected void onPause()
    {
        // Row actions are disabled while paused. onResume rebuilds the list and the button states.
        setActionButtonsEnabled(false);

        super.onPause();
    }

    /**
     * Only request code 22, sent from onScanClick, is handled. An empty grantResults array means
     * the request was interrupted, and it is treated like a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // called when 'ActivityCompat#requestPermissions' results in a 'RequestPermissionsResultCallback'
        if (requestCode == 22)
        {
            // either stop the request, or fire the camera permission granted event
            if ((grantResults.length == 0) || (grantResults[0] != PackageManager.PERMISSION_GRANTED))
                Toast.makeText(this, R.string.missing_camera_permissions, Toast.LENGTH_LONG).show();
            else
                app.openActivity(this, ScanDeviceActivity.class);
        }
    }

    @Override
    protected void onResume()
    {
        Log.d(TAG, "onResume()");

        super.onResume();

        // Replaces the listeners set in onCreate and disables the row action buttons again. The
        // new adapter's auto-check re-enables them for the primary.
        setupClickListeners();

        resetAutoSelect();

        // Reloads from the database every time the screen resumes. It builds a fresh adapter whose
        // items all start unchecked.
        new LoadDevicesTask(database).execute();
    }

    private class DeviceAdapter extends BaseAdapter
    {
        private List<DeviceItem> items;

        /**
         * <p>Creates a new adapter for the given list of items.</p>
         *
         * @param list list with device items
         */
        DeviceAdapter(List<DeviceItem> list)
        {
            this.items = list;
        }

        /**
         * <p>Gets all items that have the {@code checked} property set to true.</p>
         *
         * @return list of checked items
         */
        private List<DeviceItem> getCheckedItems()
        {
            List<DeviceItem> checked = new ArrayList<>();

            for (DeviceItem item : getItems())
                if (item.isChecked())
                    checked.add(item);

            return checked;
        }

        /**
         * <p>Gets the list of all devices.</p>
         *
         * @return device items
         */
        private List<DeviceItem> getItems()
        {
            return items;
        }

        /**
         * <p>Gets the active primary device.</p>
         *
         * @return primary device, or null if none found
         */
        private DeviceItem getPrimaryItem()
        {
            for (DeviceItem item : getItems())
                if (item.isPrimary())
                    return item;

            return null;
        }

        /**
         * <p>Toggles the {@code checked} value of the given device item.</p>
         *
         * @param index index of the device to update
         */
        private void toggleItem(int index)
        {
            // if the list is empty, there is nothing to toggle
            if (items == null || items.isEmpty() || items.size() <= index)
                return;

            // toggle selection
            boolean before = items.get(index).isChecked();
            boolean after = !before;
            items.get(index).setChecked(after);

            // uncheck all other items
            for (int i = 0; i < items.size(); i++)
                items.get(i).checked = i == index && isItemChecked(index);

            // At most one item is checked at this point. The loop cleared every other item, and
            // the toggled item kept the value just written, because the loop reads it before
            // overwriting it. The list is therefore single-select, so the rename and remove
            // conditions below agree.
            notifyDataSetChanged();

            // The set-primary button needs exactly one checked item that is not already the
            // primary.
            boolean isSingleItemChecked = hasSingleCheckedItem(items);

            // update enabled-state of the set primary button
            if (isSingleItemChecked && !getCheckedItems().get(0).isPrimary())
            {
                setPrimaryButton.setAlpha(1.f);
                setPrimaryButton.setEnabled(true);
            } else
            {
                setPrimaryButton.setAlpha(.5f);
                setPrimaryButton.setEnabled(false);
            }

            // update enabled-state of the rename button
            if (hasSingleCheckedItem(items))
            {
                renameButton.setAlpha(1.f);
                renameButton.setEnabled(true);
            } else
            {
                renameButton.setAlpha(.5f);
                renameButton.setEnabled(false);
            }

            if (hasCheckedItem(items))
            {
                removeButton.setAlpha(1.f);
                removeButton.setEnabled(true);
            } else
            {
                removeButton.setAlpha(.5f);
                removeButton.setEnabled(false);
            }
        }

        /**
         * <p>Checks whether the given list contains any checked devices.</p>
         *
         * @param items items to check
         * @return true if any item is checked
         */
        private boolean hasCheckedItem(List<DeviceItem> items)
        {
            for (DeviceItem item : items)
                if (item.isChecked())
                    return true;

            return false;
        }

        /**
         * <p>Checks whether only one device is in a checked state.</p>
         *
         * @param items items to check
         * @return true if exactly one item is checked
         */
        private boolean hasSingleCheckedItem(List<DeviceItem> items)
        {
            int count = 0;

            for (DeviceItem item : items)
                if (item.isChecked())
                    count++;

            return count == 1;
        }

        /**
         * <p>Gets called when the user taps on the check-box of a list row.</p>
         *
         * @param position button index
         * @param view     button that started the request
         */
        private void onCheckBoxClick(int position, View view)
        {
            toggleItem(position);
        }

        /**
         * <p>Gets called when the user taps on a list row.</p>
         *
         * @param position row index
         * @param view     button that started the request
         */
        private void onRowClick(int position, View view)
        {
            toggleItem(position);
        }

        /**
         * <p>Removes the item at the specified index.</p>
         *
         * @param index index of the item to remove
         */
        private void removeItem(int index)
        {
            // This only changes the list. The view is redrawn on the next notifyDataSetChanged.
            items.remove(index);
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Ids are positions, so they change when items are removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            DeviceViewHolder holder = new DeviceViewHolder();

            if (convertView == null)
            {
                LayoutInflater inflater = getLayoutInflater();
                convertView = inflater.inflate(R.layout.registered_device_row, null);

                holder.subtitleView = convertView.findViewById(R.id.select_devices_row_text);
                holder.nameView = convertView.findViewById(R.id.select_devices_row_name);
                holder.checkBox = convertView.findViewById(R.id.registered_devices_row_checkbox);

                convertView.setTag(holder);
            } else
                holder = (DeviceViewHolder) convertView.getTag();

            DeviceItem item = items.get(position);
            // This is the position the item was last drawn at. onRemoveConfirmed passes it to
            // removeItem, so it is only valid for rows that have been drawn since the list last
            // changed.
            item.setIndex(position);

            Device device = item.getDevice();
            String name = UiUtils.getDeviceName(DeviceRegistrationActivity.this, device);
            String desc = device.getDescription().toString();

            // set the check-box selection from the item state
            holder.checkBox.setChecked(item.isChecked());
            holder.nameView.setText(name);
            holder.subtitleView.setText(desc);

            // set color to a special value if the device is the primary
            if (item.isPrimary())
            {
                int color = UiUtils.resolveColor(DeviceRegistrationActivity.this,
                        R.attr.color_active_data);
                holder.nameView.setTextColor(color);
            } else
            {
                int color = UiUtils.resolveColor(DeviceRegistrationActivity.this,
                        R.attr.colorAccent);
                holder.nameView.setTextColor(color);
            }

            // Listeners are set on every call because a recycled row can show a different position
            // each time.
            holder.checkBox.setTag(position);
            holder.checkBox.setOnClickListener(view -> onCheckBoxClick(position, view));

            convertView.setOnClickListener(view -> onRowClick(position, view));

            // set checked-state (based on user clicks)
            holder.checkBox.setChecked(isItemChecked(position));

            // select the primary
            if (item.isPrimary() && !autoSelectDone)
            {
                // performClick toggles the check box and runs onCheckBoxClick, so the primary is
                // checked and the action buttons are updated as if the user had tapped it. Because
                // it is a toggle, a primary that is already checked gets unchecked.
                holder.checkBox.performClick();
                // The auto-check fires once per arming. Without this flag, every redraw, including
                // the one caused by the toggle's own notifyDataSetChanged, would toggle the
                // primary again.
                autoSelectDone = true;
            }

            return convertView;
        }

        boolean isItemChecked(int position)
        {
            return items.get(position).checked;
        }
    }

    private static class DeviceViewHolder
    {
        CheckBox checkBox;
        TextView nameView;
        TextView subtitleView;
    }

    private class DeviceItem
    {
        private Device device;
        private boolean checked;
        private boolean primary;
        private int index;

        /**
         * <p>Creates a new state for the given device.</p>
         *
         * @param device  device resource
         * @param checked checked state
         * @param primary primary state
         */
        public DeviceItem(Device device, boolean checked, boolean primary)
        {
            this.checked = checked;
            this.primary = primary;
            this.device = device;
        }

        /**
         * <p>Gets the device resource.</p>
         *
         * @return the device resource
         */
        private Device getDevice()
        {
            return device;
        }

        /**
         * <p>Gets the index position of the device.</p>
         *
         * @return index of the device
         */
        private int getIndex()
        {
            return index;
        }

        /**
         * <p>Checks if the item is checked.</p>
         *
         * @return true if the item is checked
         */
        private boolean isChecked()
        {
            return checked;
        }

        /**
         * <p>Checks if the underlying device is the current primary.</p>
         *
         * @return true if the device is the primary
         */
        private boolean isPrimary()
        {
            return primary;
        }

        /**
         * <p>Sets the checked state of this item.</p>
         *
         * @param checked flag to decide
         */
        private void setChecked(boolean checked)
        {
            this.checked = checked;
        }

        /**
         * <p>Sets the reference to the underlying device resource.</p>
         *
         * @param resource device resource to set
         */
        private void setDevice(Device resource)
        {
            this.device = resource;
        }

        /**
         * <p>Sets the index position of the device.</p>
         *
         * @param index index of the device
         */
        private void setIndex(int index)
        {
            this.index = index;
        }

        /**
         * <p>Sets whether the underlying device is the primary.</p>
         */
        private void setPrimary(boolean primary)
        {
            this.primary = primary;
        }
    }

    /**
     * <p>Removes all selected devices from the database on a background thread.</p>
     */
    private class RemoveDevicesTask extends AsyncTask<Void, Void, String>
    {
        private DeviceDatabase database;
        private List<Device> devices;
        private Callback<Void> callback;

        /**
         * <p>Creates a new task for the given database.</p>
         *
         * @param database database to synchronize with
         * @param devices  devices to remove
         * @param callback callback to notify on completion
         */
        private RemoveDevicesTask(DeviceDatabase database, List<Device> devices,
                                  Callback<Void> callback)
        {
            this.database = database;
            this.devices = devices;
            this.callback = callback;
        }

        @Override
        protected String doInBackground(Void... voids)
        {
            // The steps run in order: delete the devices, remove their local state, then sync with
            // the backend. The first exception skips the remaining steps and goes to onError.
            // onSuccess is reported only through the sync call.
            try
            {
                // remove all devices from the local database
                database.deleteDevices(devices);
                // remove all related information from the local database
                database.removeLocalState(devices);
                // synchronize the state on the cloud
                backend.syncDevices(callback);
            } catch (Throwable th)
            {
                // This runs on the task's background thread, so the callback has to switch to the
                // UI thread before it touches views.
                callback.onError(th);
            }

            return null;
        }
    }

    /**
     * <p>Loads all registered devices from disk.</p>
     */
    private class LoadDevicesTask extends AsyncTask<Void, Void, String>
    {
        private final DeviceDatabase database;
        private List<Device> loadedDevices;

        /**
         * <p>Creates a new task for the given database.</p>
         *
         * @param database database to load from
         */
        private LoadDevicesTask(DeviceDatabase database)
        {
            this.database = database;
        }

        /**
         * <p>Sorts the device items by their name display order.</p>
         *
         * @param left  the first item to check
         * @param right the second item to check
         * @return information about in which order the given two items should be shown
         */
        private int compareByName(DeviceItem left, DeviceItem right)
        {
            Device e1 = left.getDevice();
            Device e2 = right.getDevice();
            String n1 = UiUtils.getDeviceName(DeviceRegistrationActivity.this, e1);
            String n2 = UiUtils.getDeviceName(DeviceRegistrationActivity.this, e2);

            return n1.compareToIgnoreCase(n2);
        }

        @Override
        protected String doInBackground(Void... voids)
        {
            // This runs off the UI thread. The result is only read in onPostExecute, which runs on
            // the UI thread.
            loadedDevices = database.loadDevices();

            return null;
        }

        @Override
        protected void onPostExecute(String s)
        {
            // A null or empty result shows the empty message and disables the action buttons. The
            // current adapter is left as it is.
            if (loadedDevices != null && !loadedDevices.isEmpty())
            {
                // hide the 'no devices registered'- message
                noDevicesView.setVisibility(View.GONE);

                // initialize the displayed items
                buildDeviceItems(loadedDevices);

                // Items are sorted case-insensitively by display name. The adapter keeps this same
                // list object, so removals through the adapter also change deviceItems.
                Collections.sort(deviceItems, (left, right) -> compareByName(left, right));

                adapter = new DeviceAdapter(deviceItems);
                deviceListView.setAdapter(adapter);
            } else
            {
                noDevicesView.setVisibility(View.VISIBLE);
                setActionButtonsEnabled(false);
            }
        }
    }

    /**
     * <p>Marks a device as the primary on a background thread.</p>
     */
    private class SetPrimaryTask extends AsyncTask<Void, Void, String>
    {

        private DeviceDatabase database;
        private Device device;
        private Callback<Void> callback;

        /**
         * <p>Creates a new task for the given database.</p>
         *
         * @param database database to update
         * @param device   device to mark as primary
         * @param callback callback to notify on completion
         */
        private SetPrimaryTask(DeviceDatabase database, Device device, Callback<Void> callback)
        {
            this.database = database;
            this.device = device;
            this.callback = callback;
        }

        @Override
        protected String doInBackground(Void... voids)
        {
            try
            {
                database.markPrimary(device);
                // Both callbacks run on the background thread of doInBackground. The callbacks
                // passed in this class only log.
                callback.onSuccess(null);
            } catch (Throwable th)
            {
                callback.onError(th);
            }

            return null;
        }
    }
}
