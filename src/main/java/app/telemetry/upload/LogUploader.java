/*
 * Buffers value changes and mobile events in a local repository and sends them to a backend in
 * batches. Logging calls build records on the caller's thread and hand the write to a bounded
 * executor. The constructor starts a scheduled task that queues uploadLogs on that same executor
 * immediately and then every 15 seconds. Each upload posts up to 500 stored records per mach ID to
 * /logValue and per user ID to /logMobile. Only the posted records are deleted, and only when the
 * send reports success.
 */
package app.telemetry.upload;

import android.util.Log;

import app.callback2.Callback;
import app.callback2.MessageSender;
import config.ConfigList;
import config.ConfigMap;
import model.MobileEvent;
import model.ValueLog;

import com.misarex.app.database.MachRepository;

import task.scheduler.BoundedExecutor;
import task.scheduler.Cancellable;
import task.scheduler.Scheduler;

import value.Value;

import java.util.ArrayList;
import java.util.List;

public class LogUploader {
    private static final String TAG = "e";
    /**
     * Upper bound on records read per ID in one upload. With 1200 pending records for one mach,
     * three poll rounds are needed.
     */
    private static final int BATCH_SIZE = 500;
    private final MessageSender httpClient;
    private final String baseUrl;
    private final MachRepository database;
    private final Object lock = new Object();
    private final Scheduler scheduler;
    private final BoundedExecutor executor;
    private Cancellable pollTask = null;

    public LogUploader(String baseUrl, MessageSender httpClient, Scheduler scheduler, BoundedExecutor executor, MachRepository database) {
        this.baseUrl = baseUrl;
        this.httpClient = httpClient;
        this.scheduler = scheduler;
        this.executor = executor;
        this.database = database;
        // Polling starts inside the constructor, after every field is assigned, so an upload can
        // be queued before the caller uses the object.
        restartPolling();
    }

    public void logMobileEvent(String userId, String machId, MobileEvent.EventType kind, String value) {
        MobileEvent logWrapper = new MobileEvent(System.currentTimeMillis(), userId, machId, kind.name(), value);
        executor.execute(() -> saveMobileEvent(logWrapper));
    }

    /**
     * Keys and values are paired by index, so values must be at least as long as keys. Empty
     * values are dropped, one timestamp is shared by the whole batch, and nothing is queued if
     * every value is empty.
     */
    public void logValueChanges(String machId, List<String> keys, List<Value<?>> values) {
        long now = System.currentTimeMillis();
        var logs = new ArrayList<ValueLog>(keys.size());
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            Value<?> value = values.get(i);
            if (!value.isEmpty()) {
                logs.add(new ValueLog(now, machId, key, value.toString()));
            }
        }
        if (!logs.isEmpty()) {
            executor.execute(() -> saveValueLogs(logs));
        }
    }

    private void saveMobileEvent(MobileEvent event) {
        database.saveEvent(event);
    }

    private void saveValueLogs(ArrayList<ValueLog> logWrappers) {
        database.saveItems(logWrappers);
    }

    private void queueUpload() {
        executor.execute(this::uploadLogs);
    }

    /**
     * Sends for different IDs do not wait for earlier ones, and deletion happens later in the
     * callbacks.
     */
    private void uploadLogs() {
        var allMachIds = database.listItemIds();
        Log.d(TAG, "Got value logs for: " + allMachIds.size() + " machs");
        for (var machId : allMachIds) {
            var logWrappers = database.getItems(machId, BATCH_SIZE);
            Log.d(TAG, "Got " + logWrappers.size() + " logs for mach " + machId);
            var logs = new ConfigList();
            for (var logWrapper : logWrappers) {
                logs.add(valueLogToMap(logWrapper));
            }
            var message = new ConfigMap();

            message.put("client_id", machId);
            message.put("content", logs);
            Log.d(TAG, "Posting " + logs.size() + " messages (value_log) for " + machId);
            // The body is {client_id, content: [...]}, with each entry built by valueLogToMap.
            httpClient.send(baseUrl + "/logValue", message.toJsonString(), new Callback<String>() {
                @Override
                public void onSuccess(String data) {
                    Log.d(TAG, "Successfully posted value_change logs to backend for " + machId);
                    // Deletes by the ids of the records just read, not by mach ID, so records
                    // written since the read survive.
                    var toDelete = new ArrayList<Long>();
                    for (var logWrapper : logWrappers) {
                        toDelete.add(logWrapper.id);
                    }
                    database.deleteItems(toDelete);
                }

                @Override
                public void onError(Throwable t) {
                    // Nothing is deleted, so the same batch is read and posted again on the next
                    // poll.
                    Log.d(TAG, "Error posting value_change logs to backend for " + machId, t);
                }
            });
        }
        var allUserIds = database.getEventNames();
        Log.d(TAG, "Got mobile events for : " + allUserIds.size() + " users");
        for (var userId : allUserIds) {
            var events = database.getEvents(userId, BATCH_SIZE);
            Log.d(TAG, "Got " + events.size() + " for user " + userId);
            var logs = new ConfigList();
            for (var event : events) {
                logs.add(mobileEventToMap(event));
            }
            var message = new ConfigMap();

            message.put("user_id", userId);
            message.put("events", logs);
            Log.d(TAG, "Posting " + logs.size() + " messages (mobile_events) for " + userId);
            httpClient.send(baseUrl + "/logMobile", message.toJsonString(), new Callback<String>() {
                @Override
                public void onSuccess(String data) {
                    Log.d(TAG, "Successfully posted mobile_event logs to backend for " + userId);
                    var toDelete = new ArrayList<Long>();
                    // Same rule as for value logs: only the events that were posted are removed.
                    for (var event : events) {
                        toDelete.add(event.id);
                    }
                    database.deleteEvents(toDelete);
                }

                @Override
                public void onError(Throwable t) {
                    Log.d(TAG, "Error posting mobile_event logs to backend for " + userId, t);
                }
            });
        }
    }

    private ConfigMap mobileEventToMap(MobileEvent log) {
        var result = new ConfigMap();

        result.put("mach_id", log.getMachId());
        result.put("timestamp", log.getTimestamp());
        result.put("event_type", log.getEventType());
        result.put("value", log.getValue());
        return result;
    }

    /**
     * Each log becomes {timestamp, message_type: "value_change", content: {key: value}}, e.g. key
     * temp with value 4 gives content {temp: "4"}, since the value was stored as a string.
     */
    private ConfigMap valueLogToMap(ValueLog log) {
        var logContent = new ConfigMap();

        logContent.put(log.getKey(), log.getValue());
        var result = new ConfigMap();

        result.put("timestamp", log.getTimestamp());
        result.put("message_type", "value_change");
        result.put("content", logContent);
        return result;
    }

    private void restartPolling() {
        // The lock makes cancel-then-schedule one step, and pollTask is assigned only here, so at
        // most one poll task exists at a time.
        synchronized (lock) {
            if (pollTask != null) {
                pollTask.cancel();
                pollTask = null;
            }
            // upload pending logs right away and then every 15 seconds
            pollTask = scheduler.schedule(this::queueUpload, 0, 15 * 1000);
        }
    }

    public void stopPolling() {
        // A second call finds pollTask null and does nothing. Uploads already queued on the
        // executor still run.
        synchronized (lock) {
            if (pollTask != null) {
                pollTask.cancel();
                pollTask = null;
            }
        }
    }
}
