package com.misarex.app.ui.uiviews;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;

import app.callback2.Callback;
import app.device3.Motorhome;
import app.event.NotificationDismissedEvent;
import app.event.NotificationEvent;
import app.feedback.SnackbarErrorHandler;
import notification.Notification;
import notification.NotificationType;
import task.scheduler.AsyncTasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import misarex.com.machremote.R;

/**
 * Shows the unread count as a badge on the bottom navigation's notifications tab, and a snackbar
 * for the newest notification. Writes to unreadCount from callback threads happen under lock; view
 * changes go through runOnUiThread.
 */
public class NotificationView {

    private final Object lock = new Object();
    private Motorhome notificationService;
    private Activity activity;
    private BottomNavigationView navigationView;
    private View badgeView;
    private TextView badgeText;
    private BottomNavigationItemView notificationsTab;

    private static String TAG = "NotificationView";

    private AsyncTasks.LatestOnlyRunner<Integer> notifier;
    private Ringtone ringtone;
    private NotificationsListener fetchListener = new NotificationsListener();
    private NotificationsDismissedListener dismissedListener = new NotificationsDismissedListener();
    private Vibrator vibrator;
    private Snackbar snackbar;
    private int unreadCount = 0;
    private Notification latestNotification;
    private SnackbarErrorHandler logger;



    /**
     * setNotificationService must be called before refreshNotifications, removeListeners, addListeners or a
     * dismiss click, because they all use notificationService without a null check.
     */
    public NotificationView(View mainView, View notificationsView, BottomNavigationView navigationView, Activity activity) {
        logger = new SnackbarErrorHandler(activity, mainView, TAG);

        notifier = new AsyncTasks.LatestOnlyRunner<>();
        this.activity = activity;
        this.navigationView = navigationView;
        // The first child of the BottomNavigationView is cast to its menu view, so the cast throws
        // if the navigation view holds anything else at index 0.
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) navigationView.getChildAt(0);
        this.notificationsTab = menuView.findViewById(R.id.nav_notifications);

        // setDuration(8000) replaces LENGTH_INDEFINITE, so the snackbar hides itself after 8000 ms
        // unless it is dismissed sooner.
        snackbar = Snackbar.make(notificationsView, "", Snackbar.LENGTH_INDEFINITE)
            .setDuration(8000)
            .setAction(R.string.dismiss_notification, new DismissClickListener());
        View snackbarView = snackbar.getView();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackbarView.getLayoutParams();
        snackbarView.setLayoutParams(params);
        snackbarView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(activity, R.color.AM_red));

        // The menu view is passed only for layout params (attachToRoot false). The badge is then
        // added to the tab itself.
        badgeView = LayoutInflater.from(activity).inflate(R.layout.notification_badge, menuView, false);
        notificationsTab.addView(badgeView);
        // This only finds the badge text if the navigation view sits inside mainView, since the
        // badge was attached to it just above.
        this.badgeText = (TextView) mainView.findViewById(R.id.notifications_badge);

        // The badge starts hidden until the first count arrives.
        updateBadge(0);
    }

    private void hideBadge() {
        if (badgeView.getVisibility() != View.INVISIBLE) {
            badgeView.setVisibility(View.INVISIBLE);
        }
    }

    private void requestNotifications(Callback<Integer> callback) {
        notificationService.countNotifications(callback);
    }

    private void showBadge() {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (badgeView.getVisibility() != View.VISIBLE) {
            badgeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Counts below 1 hide the badge without clearing its text. Nothing is touched when the
     * activity is absent or finishing.
     */
    private void updateBadge(int newUnreadCount) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (newUnreadCount < 1) {
            hideBadge();
        } else {
            badgeText.setText(String.valueOf(newUnreadCount));
            showBadge();

        }
    }

    public void vibrate(Context context, int times) {
        if (vibrator == null) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator == null) {
                return;
            }
        }
        // There is one 250 ms entry per time. The waveform alternates off and on, starting with
        // off, so times = 4 gives two 250 ms buzzes over 1 s. A repeat index of -1 plays the
        // pattern once.
        long[] pattern = new long[times];
        Arrays.fill(pattern, 250);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build();
        } else {
            vibrator.vibrate(pattern, -1);
        }

    }

    /**
     * The saved state is not used; resuming only re-reads the count.
     */
    public void onResume(Bundle savedInstanceState) {
        refreshNotifications();
    }

    public void removeListeners() {
        notificationService.removeNotificationsListener(fetchListener);
        notificationService.removeDismissListener(dismissedListener);
    }

    public void addListeners() {
        notificationService.addNotificationsListener(fetchListener);
        notificationService.addDismissListener(dismissedListener);
    }

    public void playRingtone(Context context) {
        // The ringtone is built once from the first context passed and is then reused. A ringtone
        // that is already playing is not restarted.
        Uri ringtoneUri = Uri.parse("android.resource://" + context.getPackageName() + "/2131886080");
        if (ringtone == null) {
            ringtone = RingtoneManager.getRingtone(context, ringtoneUri);
        }
        if (!ringtone.isPlaying()) {
            ringtone.play();
        }
    }

    public void refreshNotifications() {

        AsyncTasks.AsyncJob<Integer> fetchJob = callback -> requestNotifications(callback);

        // The count is stored under lock on whatever thread delivers the result. The badge is then
        // set via runOnUiThread so it is changed on the UI thread.
        notifier.submit(fetchJob, new Callback<Integer>() {

            private void showCount(Integer unreadCount) {
                updateBadge(unreadCount);
            }

            @Override
            public void onSuccess(Integer unreadCount) {
                synchronized (lock) {
                    NotificationView.this.unreadCount = unreadCount;
                }
                activity.runOnUiThread(() -> showCount(unreadCount));
            }

            @Override
            public void onError(Throwable error) {
                logger.logError("Failed to fetch notifications!", error);
            }
        });
    }

    /**
     * A view that still has a parent cannot be added to another, so it is removed first. The tab
     * is looked up again rather than reusing the stored one.
     */
    public void reattachBadge() {
        ViewManager parent = (ViewManager) badgeView.getParent();
        if (parent != null) {
            parent.removeView(badgeView);
        }

        if (navigationView != null) {
            BottomNavigationMenuView menuView = (BottomNavigationMenuView) navigationView.getChildAt(0);
            if (menuView != null) {
                notificationsTab = menuView.findViewById(R.id.nav_notifications);
                notificationsTab.addView(badgeView);
            }
        }
    }

    public void setNotificationService(Motorhome notificationService) {
        this.notificationService = notificationService;
    }

    /**
     * Dismisses only latestNotification, the one last shown in the snackbar, and re-reads the
     * count once the dismissal succeeds.
     */
    private class DismissClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Log.d(TAG, "DismissNotificationListener.onClick");
            Set<Long> noteIds = new HashSet<>();
            noteIds.add(latestNotification.getId());

            notificationService.dismissNotifications(noteIds, new Callback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject result) {
                    Log.d(TAG, "clearing notifications from UI");
                    refreshNotifications();
                }

                @Override
                public void onError(Throwable error) {
                    logger.logError("Exception while dismissing notification!", error);
                }
            });
        }
    }

    private class NotificationsListener implements Motorhome.NotificationsListener {

        private void showMessage(String message, Notification lastNotification) {

            snackbar.setText(message);
            snackbar.show();

            Boolean isAppNotification = lastNotification.getType() != NotificationType.NOTIFICATION_TYPE_DEVICE_RESPONSE;

            // app notifications also update the badge
            if (isAppNotification) {
                updateBadge(unreadCount);
            }
        }

        @Override
        public void onEvent(NotificationEvent event) {
            List<Notification> notifications = event.getNotifications();

            // An empty list resets the count to 0 and hides the badge without showing the
            // snackbar.
            if (notifications.isEmpty()) {
                synchronized (lock) {
                    unreadCount = 0;
                }
                updateBadge(0);
                return;
            }

            // tells snackbar and badge what to tell and display
            final Notification lastNotification = notifications.get(notifications.size() - 1);
            // The last list entry is taken as the newest; the dismiss action acts on it.
            latestNotification = lastNotification;
            List<String> args = lastNotification.getMessageParams();
            if (args == null) {
                args = new ArrayList<>();
            }

            // The check below relies on the lookup returning the key unchanged when no string
            // matches. The fallback message embeds the raw key.
            String message = UiMessages.resolveFormattedString(activity, lastNotification.getMessageKey(), args.toArray());
            if (message.equals(lastNotification.getMessageKey())) {
                // Could not find a string for the key
                message = UiMessages.getFormattedString(activity, R.string.unknown_key_message, lastNotification.getMessageKey());
            }
            final String finalMessage = message;

            synchronized (lock) {
                // Each loaded event raises the local count by one, whatever the list size: a list
                // of 3 adds 1. Only refreshNotifications re-reads the real count.
                unreadCount++;
            }
            activity.runOnUiThread(() -> showMessage(finalMessage, lastNotification));
        }
    }

    /**
     * Stops the ringtone and the vibration only if either was ever created, then re-reads the
     * count.
     */
    private class NotificationsDismissedListener implements Motorhome.DismissListener {

        @Override
        public void onEvent(NotificationDismissedEvent event) {
            Log.d(TAG, "received notifications dismissed event");
            if (ringtone != null) {
                ringtone.stop();
            }
            if (vibrator != null) {
                vibrator.cancel();
            }
            refreshNotifications();
        }
    }
}
