/*
 * Answers notification requests carried as ConfigMaps with a method name and optional params. It
 * reads or changes the SessionConnector on the BoundedExecutor and delivers a result ConfigMap
 * through the Callback. Parsing and casting happen on the calling thread, so malformed input
 * reaches callback.onError through the catch, while each Runnable runs later.
 * convertToNotifications is a static helper that maps a ConfigList of ConfigMaps to Notification
 * objects through MessageMapper.
 */
package app.ble.handler;

import android.util.Log;

import app.callback2.Callback;
import app.devicestore.SessionConnector;
import app.net.MessageMapper;
import config.ConfigList;
import config.ConfigMap;
import notification.Notification;
import task.scheduler.BoundedExecutor;

import java.util.ArrayList;
import java.util.List;

public class NotificationRequestProcessor {
    private String logTag = "MachBasicNotificationProcessor";
    private SessionConnector notificationManager;
    private BoundedExecutor executor;

    public NotificationRequestProcessor(final SessionConnector notificationManager, final BoundedExecutor executor) {
        super();
        this.notificationManager = notificationManager;
        this.executor = executor;
    }

    /**
     * Keeps list order; an empty list yields an empty result, and any element that is not a
     * ConfigMap throws ClassCastException.
     */
    public static List<Notification> convertToNotifications(final ConfigList map) {
        List<Notification> notifications = new ArrayList<>(map.size());
        for (int i = 0; i < map.size(); i++) {
            notifications.add(MessageMapper.fromMap((ConfigMap) map.get(i)));
        }

        return notifications;
    }

    public void handleRequest(final ConfigMap map, final Callback<ConfigMap> callback) {
        // The catch covers only parsing and submitting work; an exception thrown inside a Runnable
        // happens on the executor after this method has returned.
        try {

            // A missing method key throws NullPointerException, which goes to onError; a method
            // name matching no case leaves the callback uncalled.
            switch (map.get("method").toString()) {
                case "getNotifications":
                    ConfigMap params = (ConfigMap) map.get("params");
                    // Send notifications
                    final long limit = (long) params.get("limit");
                    // Both unboxing casts need Long values, so an Integer or a missing entry
                    // throws and goes to onError; the final locals are captured by the Runnable.
                    final long offset = (long) params.get("offset");
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            ConfigList list = new ConfigList();
                            // getPagesInRange receives limit first, then offset, and each
                            // Notification becomes one map in the reply's notifications list.
                            for (Notification notification : notificationManager.getPagesInRange(limit, offset)) {
                                list.add(MessageMapper.toMap(notification));
                            }

                            ConfigMap resultMap = new ConfigMap();
                            resultMap.put("type", "notifications");
                            resultMap.put("notifications", list);

                            callback.onSuccess(resultMap);
                        }
                    });
                    break;
                case "countNotifications":
                    // Send count
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // The reply's count entry holds whatever getVersion returns, as an
                            // int.
                            int version = notificationManager.getVersion();
                            ConfigMap resultMap = new ConfigMap();
                            resultMap.put("count", version);
                            callback.onSuccess(resultMap);
                        }
                    });
                    break;
                case "dismissNotifications":
                    ConfigMap dismissParams = (ConfigMap) map.get("params");
                    // Perform the removal

                    final List<Long> idList;
                    // Without an ids key, null is passed to removeIds; each listed id must be a
                    // Long, or the cast throws before any work is queued.
                    if (dismissParams.containsKey("ids")) {
                        idList = new ArrayList<>();
                        ConfigList ids = (ConfigList) dismissParams.get("ids");
                        for (Object id : ids) {
                            idList.add((Long) id);
                        }
                    } else {
                        idList = null;
                    }

                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            notificationManager.removeIds(idList);
                            ConfigMap resultMap = new ConfigMap();
                            resultMap.put("success", true);
                            callback.onSuccess(resultMap);
                        }
                    });
                    break;
            }

        } catch (Throwable t) {
            Log.e(logTag, "Exception while processing notification request!", t);
            callback.onError(t);
        }
    }
}
