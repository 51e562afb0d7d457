/*
 * Polls the Motorhome client for stored log messages and forwards the value-change ones to the
 * PelreVoApi backend in a self-repeating loop. start creates a SequentialQueue and calls postLogs,
 * which enqueues one job. The job waits 5000 through the scheduler, then fetchLogs requests up to
 * 10 messages, and the enqueue callback starts the next round. poller and started change only
 * under lock, and each round checks that poller still holds the queue it began with, so stop ends
 * the loop by closing and clearing the queue.
 */
package logging2;

import android.util.Log;

import app.callback2.Callback;
import app.device3.Motorhome;
import app.pelrevo.PelreVoApi;
import task.scheduler.AsyncTasks;
import task.scheduler.Scheduler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("all")
public class RemoteLogFetcher {

    private static final String TAG = "f";
    private final Object lock = new Object();
    private final String clientId;
    private final Motorhome client;
    private final PelreVoApi backend;
    private final Scheduler scheduler;
    private boolean started = false;
    private AsyncTasks.SequentialQueue<Integer> poller;

    public RemoteLogFetcher(Motorhome client, PelreVoApi backend, Scheduler scheduler) {
        this.client = client;
        this.backend = backend;
        this.scheduler = scheduler;
        poller = null;
        // The machine id is read once here and sent as client_id with every upload.
        clientId = client.getConfig().getMachId();
    }

    private void postLogs() {
        synchronized (lock) {
        // The fetcher has been stopped in the meantime
        if (poller == null) {
            return;
        }
        // Captured so that retry can tell whether the fetcher was stopped, or restarted with a new
        // queue, while this round ran.
        final AsyncTasks.SequentialQueue<Integer> queue = poller;
        var that = this;
        // The job passes the callback it gets from the queue on to scheduleFetch, so each round
        // starts after a delay of 5000.
        AsyncTasks.AsyncJob<Integer> job = poller -> that.scheduleFetch(poller);
        poller.enqueue(job, new Callback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                Log.d(TAG, "Successfully posted " + result + " to backend server");
                // result is the count the client reported, not the number uploaded. Above zero,
                // the next round starts at once; otherwise it waits another 5000, so an idle loop
                // fetches about every 10000.
                if (result > 0) {
                    retry();
                } else {
                    scheduler.schedule(() -> retry(), 5000L);
                }
            }

            private void retry() {
                synchronized (lock) {
                    // Identity test: after stop the field is null, and after a restart it is a
                    // different queue; either way this chain ends here.
                    if (poller == queue) {
                        postLogs();
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                // No retry follows an error, so the loop ends. started stays true, and start does
                // nothing until stop has been called.
                Log.e(TAG, "Failed to post logs to the backend! Terminating remote logger!", e);
            }
        });
        }

    }

    private void fetchLogs(Callback<Integer> callback) {
        Log.d(TAG, "Fetching logs.");
        try {
            JSONObject payload = new JSONObject();
            payload.put("count", 10);

            JSONObject request = new JSONObject();
            request.put("type", "fetch-logs");
            request.put("payload", payload);


            client.executeRequest(request, new Callback<JSONObject>() {

                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        int i;
                        int count = response.getInt("count");
                        JSONArray originalMessages = response.getJSONArray("content");
                        JSONArray filteredMessages = new JSONArray();
                        for (i = 0; i < originalMessages.length(); i++) {
                            JSONObject message = originalMessages.getJSONObject(i);
                            // Messages without message_type, or with any other type, are left out
                            // of the upload.
                            if (message.has("message_type") && message.getString("message_type").equals("value_change")
                            ) {
                                filteredMessages.put(message);
                            }

                        }

                        // Example: count 10 with 3 value-change messages uploads those 3 and
                        // reports 10; count 10 with none reports 0.
                        if (count > 0 && filteredMessages.length() != 0) {

                            JSONObject requestPayload = new JSONObject();
                            requestPayload.put("client_id", clientId);
                            requestPayload.put("content", filteredMessages);
                            // Send logs

                            backend.sendPayload(requestPayload, new Callback<JSONObject>() {

                                @Override
                                public void onSuccess(JSONObject result) {
                                    try {
                                        // A reply without a boolean success key raises
                                        // JSONException and is reported as an error, the same as a
                                        // false value.
                                        if (result.getBoolean("success")) {
                                            callback.onSuccess(count);
                                        } else {
                                            onError(new Error("Invalid response"));
                                        }
                                    } catch (JSONException e) {
                                        onError(e);
                                    }
                                }

                                @Override
                                public void onError(Throwable e) {
                                    callback.onError(e);
                                }

                            });
                        } else {
                            // No new remote logs...
                            callback.onSuccess(0);
                            return;
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Could not retrieve remote log messages", e);
                        onError(e);
                    }

                }

                @Override
                public void onError(Throwable e) {
                    callback.onError(e);
                }

            });
        } catch (Throwable t) {
            // Failures while building the request, or thrown by executeRequest itself, reach the
            // callback instead of the caller.
            callback.onError(t);
        }
    }

    private void fetchLogsNow(Callback callback) {
        fetchLogs(callback);
    }

    private void scheduleFetch(Callback callback) {
        var that = this;
        scheduler.schedule(() -> that.fetchLogsNow(callback), 5000L);
    }

    public void start() {
        synchronized (lock) {
            if (started) {
                return;
            }

            Log.d(TAG, "Starting LogFetcher");
            poller = new AsyncTasks.SequentialQueue<>(new LogcatLogger());
            postLogs();
            started = true;
            Log.d(TAG, "Started LogFetcher");
        }
    }

    public void stop() {
        synchronized (lock) {
            Log.d(TAG, "Stopping LogFetcher");
            if (!started) {
                return;
            }
            if (poller != null) {
                // Closing and nulling the field under lock makes any later postLogs or retry
                // return without enqueuing.
                poller.close();
                poller = null;
            }
            started = false;
            Log.d(TAG, "Stopped LogFetcher");
        }
    }
}
