/*
 * Posts an ongoing, low-importance notification with a progress bar out of 100 and a message under
 * it. show() must run first: it creates the builder and, on Android O and later, registers the
 * channel, and updateProgress changes nothing on screen until that builder exists. The progress
 * field carries the last value between calls, so show() formats its message with it and
 * updateProgress skips repeats. cancel() removes the notification posted under the same id.
 */
package app.notify;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.StringRes;
import androidx.core.app.NotificationCompat;

import misarex.com.machremote.R;

public class ProgressNotification {

    private final Context context;
    private final int messageResId;
    private NotificationManager manager;
    private NotificationCompat.Builder builder;
    private final int notificationId;
    /**
     * Last progress value; it starts at 0 and updateProgress compares against it to skip posting
     * the same value twice.
     */
    private int progress = 0;

    public ProgressNotification(Context context, @StringRes int messageResId, int notificationId) {
        this.context = context;
        this.messageResId = messageResId;
        this.notificationId = notificationId;
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void show() {
        String channelId = context.getString(R.string.notification_channel_default_id);
        String channelNm = context.getString(R.string.notification_channel_default_name);

        builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_push_not_ad)
                .setStyle(new NotificationCompat.BigTextStyle())
                .setOngoing(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel(channelId, channelNm, NotificationManager.IMPORTANCE_LOW);

            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }

        builder.setProgress(100, progress, false);
        // The message resource is formatted with the current progress as its one argument, so a
        // first show() passes 0.
        builder.setContentText(context.getString(messageResId, progress));

        if (manager != null) {
            manager.notify(notificationId, builder.build());
        }
    }

    public void cancel() {

        if (manager != null) {
            manager.cancel(notificationId);
        }
    }

    public void updateProgress(int newProgress, String message) {

        // An equal value returns before any rebuild. A new value is stored even while builder is
        // null, so a later show() starts from it.
        if (progress == newProgress) return;

        this.progress = newProgress;
        if (builder != null) {
            builder.setProgress(100, newProgress, false);
            builder.setContentText(message);

            if (manager != null) {
                manager.notify(notificationId, builder.build());
            }
        }
    }
}
