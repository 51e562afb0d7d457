/*
 * Lists the machine's recent notifications and lets the user dismiss them. On resume the fragment
 * reads the current state, registers for pushed notification events and loads the last PAGE_SIZE
 * notifications, which replace the list; pushed events then append items that are not already
 * shown. State updates keep the power regime and two UTC timestamps, which the clear button uses
 * to decide whether to ask for confirmation before dismissing. onCreateView must run before all of
 * this, since it creates the adapter, data source and presenter, and onPause undoes the
 * registrations.
 */
package app.ui.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import codec.RetryPolicy;

import analytics.AppConstants;

import app.callback2.Callback;
import app.device.state.PowerMode;
import app.device3.Motorhome;
import app.device3.PropertyValue;
import app.dialogs.RegimeConfirmDialog;
import app.event.NotificationEvent;
import app.analytics.ContentAnalytics;
import notification.Notification;
import notification.NotificationType;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.misarex.app.MachApp;
import com.misarex.app.ui.activity.MainActivity;
import com.misarex.app.ui.uiviews.CardTitleView;
import com.misarex.app.ui.uiviews.MessageListAdapter;
import com.misarex.app.ui.uiviews.UiMessages;
import com.misarex.app.ui.uiviews.UpperBarIconsPresenter;

import machine.data.MachineData;

import misarex.com.machremote.R;

import task.scheduler.AsyncTasks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.MissingFormatArgumentException;
import java.util.Set;

import org.json.JSONObject;

public class NotificationFragment extends MachFragment {

    private static final String TAG = "NotificationFragment";

    /**
     * The count passed to fetchLastNotifications on each load.
     */
    private static final int PAGE_SIZE = 20;

    MainActivity activity;
    private Button clearButton;

    private UpperBarIconsPresenter cardController;

    private ListView listView;

    /**
     * Runs each load job. It is created in onCreateView, so loadNotifications needs the view to
     * exist first.
     */
    private AsyncTasks.LatestOnlyRunner<List<Notification>> dataSource;

    /**
     * The last power regime, regime-change time and disconnect time seen in state updates. They
     * start as ON and 0 in onCreateView and are passed to the confirmation dialog whenever the
     * regime is not ON.
     */
    private PowerMode powerRegime;
    private long powerRegimeChangeUtc;

    private long disconnectUtc;

    private MessageListAdapter adapter;

    /**
     * Kept in a final field so that onPause removes the same listener instance that onResume
     * added.
     */
    private final Motorhome.NotificationsListener regimeListener = notificationEvent -> onNotificationsEvent(notificationEvent);

    private final ClearClickListener clearListener = new ClearClickListener();

    private MachApp app;

    public NotificationFragment() {
    }

    /**
     * Does nothing until a machHandler exists. Fetched notifications replace the list items.
     */
    void loadNotifications() {
        if (machHandler == null) {
            return;
        }
        // The job delegates to fetchNotifications, whose callback hands the raw list to onSuccess
        // below. Conversion to list items happens there, and only the adapter update is posted to
        // the UI thread.
        AsyncTasks.AsyncJob<List<Notification>> asyncJob = callback -> fetchNotifications(callback);


        dataSource.submit(asyncJob, new Callback<List<Notification>>() {
            private void showNotifications(final List<MessageListAdapter.MessageItem> messages) {
                adapter.clear();
                adapter.addAll(messages);
            }

            private void showError() {
                UiMessages.showShortToast(activity, R.string.unexpected_error);
            }

            @Override
            public void onSuccess(List<Notification> notifications) {
                // Any exception while converting, such as a null parameter list, is routed to
                // onError, so the user sees the generic error toast instead of a crash.
                try {
                    List<MessageListAdapter.MessageItem> items = new ArrayList<>();

                    for (Notification item : notifications) {
                        String message;

                        try {
                            message = UiMessages.resolveFormattedString(activity, item.getMessageKey(), item.getMessageParams().toArray());
                        } catch (MissingFormatArgumentException fae) {
                            message = item.getMessageKey();
                            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Mismatch in the message parameters:" + item.getMessageKey() + ", params: " + item.getMessageParams().size()));
                        }
                        // A message equal to its key counts as unresolved and is replaced with the
                        // unknown-key text naming that key. After a parameter mismatch the message
                        // is the key, so this check fires too and both cases are recorded.
                        if (message.equals(item.getMessageKey())) {
                            message = UiMessages.getFormattedString(activity, R.string.unknown_key_message, item.getMessageKey());
                            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Notification key not implemented on App:" + item.getMessageKey()));
                        }

                        String dateTime = formatTimestamp(item.getTimestamp());
                        items.add(new MessageListAdapter.MessageItem(item.getId().longValue(), message, dateTime));
                    }
                    // The whole list is built first and swapped in at once on the UI thread, so
                    // the adapter never shows a mix of old and new items.
                    activity.runOnUiThread(() -> showNotifications(items));
                } catch (Throwable tr) {
                    onError(tr);
                }
            }

            @Override
            public void onError(Throwable tr) {
                Log.e(TAG, "Error retrieving notifications", tr);
                activity.runOnUiThread(() -> showError());
            }
        });
    }

    /**
     * Scans the adapter linearly, comparing ids, so each check costs one pass over the items
     * already shown.
     */
    private boolean isAlreadyShown(Notification item) {
        for (int i = 0; i < adapter.getCount(); i++) {
            MessageListAdapter.MessageItem messageItem = (MessageListAdapter.MessageItem) adapter.getItem(i);
            if (messageItem != null) {
                if (messageItem.getId() == item.getId().longValue()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Shows the progress indicator, asks the handler for the last PAGE_SIZE notifications and
     * forwards the result. The indicator is hidden on both outcomes, and an exception in the
     * success path is sent down the error path.
     */
    private void fetchNotifications(Callback<List<Notification>> callback) {
        Log.i(TAG, "fetching notifications");
        activity.showProgressIndicator();
        machHandler.fetchLastNotifications(PAGE_SIZE, new Callback<List<Notification>>() {
            @Override
            public void onSuccess(List<Notification> notificationList) {
                try {
                    Log.i(TAG, "notifications received: " + notificationList.size());
                    activity.hideProgressIndicator();
                    callback.onSuccess(notificationList);
                } catch (Throwable tr) {
                    onError(tr);
                }
            }

            @Override
            public void onError(Throwable tr) {
                Log.e(TAG, "Failed to fetch notifications!", tr);
                activity.hideProgressIndicator();
                callback.onError(tr);
            }
        });
    }

    private void addNotificationItem(MessageListAdapter.MessageItem item) {
        adapter.add(item);
    }

    /**
     * Handles notifications the handler pushes while the fragment is resumed. It does nothing
     * until onCreateView has created the adapter.
     */
    private void onNotificationsEvent(NotificationEvent regimeEvent) {
        List<Notification> list = regimeEvent.getNotifications();

        if (adapter == null) {
            return;
        }

        for (Notification item : list) {
            List<String> params = item.getMessageParams();
            // A missing parameter list is treated as empty, so resolving the message does not
            // fail.
            if (params == null) {
                params = new ArrayList<>();
            }
            String msg = UiMessages.resolveFormattedString(activity, item.getMessageKey(), params.toArray());
            String dateTime = formatTimestamp(item.getTimestamp());

            // The first device-response item ends the whole method, so items after it in the same
            // event are not added either; items of other types carry on.
            boolean deviceMessage = (item.getType() != NotificationType.NOTIFICATION_TYPE_DEVICE_RESPONSE);
            if (!deviceMessage) {
                return;
            }
            // Items whose id is already listed are skipped, so a pushed notification that a fetch
            // already loaded is not shown twice.
            if (isAlreadyShown(item)) {
                continue;
            }
            final MessageListAdapter.MessageItem al = new MessageListAdapter.MessageItem(item.getId(), msg, dateTime);

            // Each add is posted separately; once the activity is gone or finishing, the rest of
            // the event is dropped.
            final Activity act = getActivity();
            if (act != null && !act.isFinishing()) {
                act.runOnUiThread(() -> addNotificationItem(al));
            } else {
                break;
            }
        }
    }

    /**
     * Produces two lines: the time of day, then the date with an abbreviated month.
     */
    private String formatTimestamp(long utc) {
        return DateUtils.formatDateTime(activity, utc, DateUtils.FORMAT_SHOW_TIME) + "\n" + DateUtils.formatDateTime(activity, utc, DateUtils.FORMAT_ABBREV_MONTH);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");

        View rootView = inflater.inflate(R.layout.fragment_notification, container, false);

        CardTitleView ctv = rootView.findViewById(R.id.notification_fragment_ctv);
        ctv.setIconVisibility(View.GONE);
        ctv.resetTitleMargin();

        activity = (MainActivity) getActivity();
        app = (MachApp) activity.getApplication();

        MachApp app = (MachApp) getActivity().getApplication();
        app.sendScreenEvent(AppConstants.Screen.SCREEN_MAIN_NOTIFICATIONS.name());

        dataSource = new AsyncTasks.LatestOnlyRunner<>();

        cardController = new UpperBarIconsPresenter((MachApp) activity.getApplication(), rootView);

        listView = (ListView) rootView.findViewById(R.id.notification_fragment_listview);
        clearButton = (Button) rootView.findViewById(R.id.notification_fragment_button);

        adapter = new MessageListAdapter(activity, R.layout.listview_layout_2_cols);
        listView.setAdapter(adapter);

        // Starts as ON with zero timestamps, so a clear tapped before any state update runs
        // without the confirmation dialog.
        powerRegime = PowerMode.ON;
        disconnectUtc = 0;
        powerRegimeChangeUtc = 0;

        Log.d(TAG, "onCreateView() end");
        return rootView;
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause()");
        super.onPause();
        // Stops pushed events and button clicks while paused; onResume restores both.
        if (machHandler != null) {
            machHandler.removeNotificationsListener(regimeListener);
        }
        clearButton.setOnClickListener(null);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();
        clearButton.setOnClickListener(clearListener);
        if (machHandler != null) {
            // Pulls the handler's current state so the power regime and timestamps are filled
            // without waiting for a state event, then subscribes to pushed notifications.
            onStateChanged(null, machHandler.getState2());

            machHandler.addNotificationsListener(regimeListener);
        }
        // Called even without a handler, in which case loadNotifications returns at once.
        loadNotifications();
    }

    @Override
    public void onStateChanged(final Throwable tr, final Map<String, PropertyValue> update) {
        super.onStateChanged(tr, update);

        // Each key is copied only when it is present with a non-null value, so a partial update
        // keeps the other fields. PowerMode.valueOf throws IllegalArgumentException for a string
        // that is not a constant name.
        if (update.containsKey("SYSTEM_POWER_REGIME")) {
            PropertyValue regime = update.get("SYSTEM_POWER_REGIME");
            if (regime != null) {
                String pwrRegime = regime.asString();
                this.powerRegime = PowerMode.valueOf(pwrRegime);
            }
        }
        if (update.containsKey("PWR_RGM_CHNG_UTC")) {
            PropertyValue regime = update.get("PWR_RGM_CHNG_UTC");
            if (regime != null) {
                long pwrRegimeChgUtc = regime.asLong();
                this.powerRegimeChangeUtc = pwrRegimeChgUtc;
            }
        }
        if (update.containsKey("MACHEND_DISCONNECT_UTC")) {
            PropertyValue disct = update.get("MACHEND_DISCONNECT_UTC");
            if (disct != null) {
                long dsctUtc = disct.asLong();
                this.disconnectUtc = dsctUtc;
            }
        }

        cardController.onStateChanged(tr, update);
    }

    @Override
    public void onConfigChanged(final MachineData config) {
        cardController.onConfigChanged(config);
    }

    /**
     * Handles the clear button. It dismisses right away when the power regime is ON, and otherwise
     * only after the user confirms a dialog showing the regime and the stored timestamps.
     */
    class ClearClickListener implements View.OnClickListener {
        private void clearAll() {
            Log.d(TAG, "clearing all notifications");

            // Both outcomes hide the indicator and reload, so the list reflects whatever the
            // handler kept after the dismiss attempt.
            final Callback<JSONObject> dismissCallback = new Callback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject result) {
                    Log.d(TAG, "clearing notifications from UI");
                    activity.hideProgressIndicator();
                    loadNotifications();

                }

                @Override
                public void onError(Throwable tr) {
                    Log.e(TAG, "onError: ", tr);
                    activity.hideProgressIndicator();
                    loadNotifications();
                }
            };

            activity.showProgressIndicator();
            // ids stays null except on BASIC_LTE hardware, where it holds the id of every item
            // currently listed. The set, null or filled, is handed to dismissNotifications as it
            // is.
            Set<Long> ids = null;

            if (adapter != null) {
                if (app.getHardwareType() == RetryPolicy.AccessLevel.BASIC_LTE) {
                    ids = new HashSet<>();
                    List<MessageListAdapter.MessageItem> list = adapter.getItems();
                    for (int i = 0; i < list.size(); i++) {
                        ids.add(list.get(i).getId());
                    }
                }
            }
            machHandler.dismissNotifications(ids, dismissCallback);
        }

        @Override
        public void onClick(View arg0) {
            ContentAnalytics.logEvent(ContentAnalytics.AnalyticsAction.NOTIFICATIONS_DISMISS);
            Log.i(TAG, "dismissing all notifications");

            final Runnable clearAllRunner = () -> {
                clearAll();
            };
            if (powerRegime == PowerMode.ON) {
                clearAllRunner.run();
            } else {
                // Confirming runs the same clear and then dismisses the dialog. Cancelling runs
                // nothing, so no notification is dismissed.
                final RegimeConfirmDialog dlg = new RegimeConfirmDialog(activity, powerRegime, disconnectUtc, powerRegimeChangeUtc);
                dlg.setOnConfirmClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clearAllRunner.run();
                        dlg.dismiss();
                    }
                });
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                       // The default behaviour is to dismiss the dialog
                    }
                });
                dlg.show();
            }
        }
    }
}
