/*
 * Turns incoming Firebase Cloud Messaging messages into local Android notifications that open
 * MainActivity when tapped. onMessageReceived handles the data payload and the notification
 * payload separately, and each path ends in showNotification, so a message carrying both posts two
 * notifications. In the data path, the text comes from a message key plus numbered parameters
 * resolved through UiMessages. showNotification resolves the text again, registers the default
 * channel on Android 8.0 and later, and posts under an id derived from the current second.
 * sendPhoneIdToken posts a registration token through the PelreVoClient and only logs the outcome.
 */
package com.misarex.app.backend;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.callback2.Callback;

import app.pelrevo.PelreVoClient;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.misarex.app.ui.activity.MainActivity;
import com.misarex.app.ui.uiviews.UiMessages;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import misarex.com.machremote.R;

public class CloudMessagingService extends FirebaseMessagingService {

    private static final String TAG = "CloudMessagingService";

    /**
     * Set only by the one-argument constructor; sendPhoneIdToken dereferences it, so it needs an
     * instance built that way.
     */
    private PelreVoClient backendApi;

    /**
     * The platform creates the service through this no-argument constructor, which leaves
     * backendApi null.
     */
    public CloudMessagingService() {
    }

    public CloudMessagingService(PelreVoClient backendApi) {
        this.backendApi = backendApi;
    }

    /**
     * The message argument may be a resource key or literal text; it is passed through
     * UiMessages.resolveString before display, including text the data path has already formatted.
     */
    private void showNotification(String messageTitle, String message) {

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE is required for apps targeting Android 12 and later. The pending intent is
        // shared by all notifications, so it stays usable after one of them is tapped.
        int flags = PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pending = PendingIntent.getActivity(this, 0, intent, flags);

        String notificationChannelId = getString(R.string.notification_channel_default_id);
        String notificationChannelName = getString(R.string.notification_channel_default_name);
        message = UiMessages.resolveString(getApplication(), message);

        Uri sound_uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBulder = new NotificationCompat.Builder(CloudMessagingService.this, notificationChannelId)
                .setSmallIcon(R.drawable.ic_push_not_ad)
                .setContentTitle(messageTitle)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(sound_uri)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message))
                .setContentIntent(pending);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // On Android 8.0 and later a notification posted to an unregistered channel is not shown,
        // so the channel is registered before notify. Repeating the call with an id that already
        // exists does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(notificationChannelId, notificationChannelName, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setShowBadge(false);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        // Uses seconds since the epoch, wrapped into int range, as the id. For 3,000,000,000 s the
        // id is 3,000,000,000 − 2,147,483,647 = 852,516,353. Two notifications posted in the same
        // second share an id, so the later one replaces the earlier one.
        final int notification_idx = (int) ((System.currentTimeMillis() / 1000) % Integer.MAX_VALUE);
        if (notificationManager != null) {
            notificationManager.notify(notification_idx, notificationBulder.build());
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "Received Remote message from FCM. " + remoteMessage.getFrom());

        Map<String, String> dataPayload = remoteMessage.getData();

        // A message with an empty data map skips this path entirely.
        if (dataPayload.size() > 0) {

            Log.d(TAG, "Message data payload: " + dataPayload);

            // A missing entry yields null here rather than an exception.
            String messageTitle = dataPayload.get("messageTitle");
            String messageKey = dataPayload.get("messageKey");

            // All entries except title and key may be message parameters
            int paramCount = dataPayload.size() - 2;
            List<String> messageParams = new ArrayList<>();

            // Probes messageParams_0 up to messageParams_(size−3) in order and skips any index
            // that is absent. For example, a payload holding messageTitle, messageKey,
            // messageParams_0 and messageParams_1 has size 4 and paramCount 2, so both parameters
            // are collected in index order.
            for (int param_index = 0; param_index < paramCount; param_index++) {
                String paramKey = "messageParams_" + param_index;
                if (dataPayload.containsKey(paramKey)) {
                    messageParams.add(dataPayload.get(paramKey));
                }
            }

            // The collected parameters are passed as format arguments in the order of their
            // numeric suffixes.
            String messageText = UiMessages.resolveFormattedString(getApplication(), messageKey, messageParams.toArray(new Object[messageParams.size()]));

            showNotification(messageTitle, messageText);
        }

        // Runs independently of the data branch above, so both branches can post for the same
        // message.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());

            String messageText = remoteMessage.getNotification().getBody();

            messageText = UiMessages.resolveString(getApplication(), messageText);

            String messageTitle = remoteMessage.getNotification().getTitle();

            Log.d(TAG, "Message Notification  -- messageText: " + messageText );

            showNotification(messageTitle, messageText);
        }

    }

    @Override
    public void onNewToken(String s) {
        Log.d(TAG, "Refreshed token: " + s);

        Log.d(TAG, "instanceID (phoneId) token: " + s);
    }

    /**
     * Sends the token asynchronously and returns at once; the result is only logged by the
     * callback.
     */
    public void sendPhoneIdToken(String token) {
        backendApi.postPhoneIdToken(token, new Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {

                try {
                    // getBoolean throws JSONException when the success field is missing or is not
                    // a boolean. That case and a false value both end in the same error log.
                    if (response.getBoolean("success")) {
                        Log.d(TAG, "Sent phone ID token (registration token) to backend.");

                        Log.d(TAG, "sendPhoneIdToken - response: " + response.toString());

                    } else {
                        // Here this is the anonymous Callback, so the call goes to its own onError
                        // below.
                        this.onError(new Throwable("Invalid response."));
                    }
                } catch (JSONException e) {
                    this.onError(e);
                }
            }

            @Override
            public void onError(Throwable error) {
                Log.e(TAG, "Error when sending registration token (phoneId token) to server", error);
            }
        });
    }
}
