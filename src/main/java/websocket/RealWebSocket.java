/*
 * connect stores the client and starts the first call. Each attempt runs on an OkHttp callback
 * thread, where read parses the stream line by line until it ends or closed is set. Every failure
 * path leads into fail, which either sleeps retryMillis and starts a new attempt from the same
 * thread, or marks the socket closed. close may be called from any thread: it sets the volatile
 * flag and cancels the current call.
 */
package websocket;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSource;

/**
 * Reads a server-sent events stream (text/event-stream) over OkHttp and hands it to a
 * WebSocket.Listener: onResponse when the stream opens, onEvent for each event (id, event name,
 * data), onComment for each comment line, onRetryTime for a "retry:" field. A failure, including the
 * server ending the stream, goes to onFailure; when that returns true, prepareRequest supplies the
 * request for the next attempt, which starts after the retry time. When no retry follows, onClosed
 * reports the stream closed.
 */
class RealWebSocket implements WebSocket {

    private final Request originalRequest;
    private final WebSocket.Listener listener;
    private OkHttpClient client;
    /**
     * Replaced by each new attempt, so close always cancels the latest one.
     */
    private volatile Call call;
    private volatile boolean closed = false;
    // Delay before a new attempt; a "retry:" field the listener accepts replaces it.
    private volatile long retryMillis = 3000;

    RealWebSocket(Request request, WebSocket.Listener listener) {
        this.originalRequest = request;
        this.listener = listener;
    }

    void connect(OkHttpClient client) {
        this.client = client;
        start(originalRequest);
    }

    private void start(Request request) {
        // The headers go onto a copy, so the caller's request stays unchanged for later retries.
        Request sseRequest = request.newBuilder()
                .header("Accept", "text/event-stream")
                .header("Cache-Control", "no-cache")
                .build();
        call = client.newCall(sseRequest);
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    read(response);
                } else {
                    fail(new IOException("SSE request failed with status " + response.code()), response);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                fail(e, null);
            }
        });
    }

    /**
     * Runs on the OkHttp callback thread and blocks it for the life of the stream. The try closes
     * the body when reading ends.
     */
    private void read(Response response) {
        listener.onResponse(this, response);
        try (BufferedSource source = response.body().source()) {
            // id is not cleared at a blank line, so it carries over to later events until a new id
            // field arrives.
            String id = null;
            String event = null;
            StringBuilder data = null;
            while (!closed) {
                String line = source.readUtf8LineStrict();
                if (line.isEmpty()) {
                    // A blank line ends the event; one without data is dropped.
                    if (data != null) {
                        listener.onEvent(this, id, event == null ? "message" : event, data.toString());
                    }
                    event = null;
                    data = null;
                    continue;
                }
                if (line.startsWith(":")) {
                    listener.onComment(this, line.substring(1).trim());
                    continue;
                }
                // Example: "data: hi" gives field data and value hi, "data:  hi" keeps one leading
                // space, and a bare "data" gives an empty value.
                int colon = line.indexOf(':');
                String field = colon < 0 ? line : line.substring(0, colon);
                String value = colon < 0 ? "" : line.substring(colon + 1);
                if (value.startsWith(" ")) {
                    value = value.substring(1);
                }
                switch (field) {
                    case "data":
                        // Several data lines are joined with newlines: "data: a" followed by
                        // "data: b" deliver "a\nb".
                        data = data == null ? new StringBuilder(value) : data.append('\n').append(value);
                        break;
                    case "id":
                        id = value;
                        break;
                    case "event":
                        event = value;
                        break;
                    case "retry":
                        try {
                            long millis = Long.parseLong(value.trim());
                            // The listener decides. A refused or non-numeric retry leaves the
                            // delay as it was.
                            if (listener.onRetryTime(this, millis)) {
                                retryMillis = millis;
                            }
                        } catch (NumberFormatException ignored) {
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (IOException e) {
            // Also the server ending the stream (EOFException).
            fail(e, null);
        }
    }

    private void fail(Throwable t, Response response) {
        // Failures that follow close(), including the one the cancel itself causes, stop here, so
        // close() alone sends no onClosed.
        if (closed) {
            return;
        }
        if (listener.onFailure(this, t, response) && !closed) {
            // Every retry is built from the original request, not from the one the last attempt
            // used. A null result ends the retries.
            Request request = listener.prepareRequest(this, originalRequest);
            if (request != null) {
                try {
                    // Sleeps on the thread that reported the failure for the whole delay. An
                    // interrupt cuts the wait short, and the interrupt flag is set again.
                    TimeUnit.MILLISECONDS.sleep(retryMillis);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                if (!closed) {
                    start(request);
                    return;
                }
            }
        }
        closed = true;
        listener.onClosed(this);
    }

    @Override
    public void close() {
        closed = true;
        Call current = call;
        if (current != null) {
            current.cancel();
        }
    }
}
