/*
 * Runs a device session over a mobile link. It logs in to a backend over HTTP to get a
 * time-limited token, sends commands and requests as JSON posts that carry that token, and
 * receives pushed events over a server-sent-event stream. While a handshake runs, requests wait in
 * pendingRequests under queueLock. applyToken sends them once a token arrives, and
 * flushQueueWithError fails them all if the handshake fails. Connection flags sit under stateLock;
 * the stream callbacks update them and report changes to one JsonEventListener, while status text
 * resources go to LoadingMessage observers.
 */
package app.comm;

import android.util.Log;

import app.account.Credentials;
import app.callback2.Callback;
import app.device3.DeviceSession;
import app.device3.JsonEventListener;
import app.device3.Transport;
import app.messages.LoadingMessage;

import com.misarex.lib.misc.utils.misc.exceptions.HttpRequestFailedException;
import com.misarex.lib.misc.utils.misc.exceptions.RequestFailedException;

import app.net.HttpClient;

import okhttp3.Response;
import okhttp3.Request;

import logging2.LogcatLoggerFactory;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import events.EventDispatcher;
import events.Listener;

import org.json.JSONException;
import org.json.JSONObject;

import misarex.com.machremote.R;

import websocket.WebSocket;
import websocket.WebSocketFactory;

import connection.ConnectionInfo;

public class LteCommunicator implements WebSocket.Listener, DeviceSession {

    private static final String TAG = "s";
    /**
     * Guards active, connected, connecting, retryCount and sseClient. tryConnect takes queueLock
     * while holding this lock, so code holding queueLock must not then take stateLock.
     */
    private final Object stateLock = new Object();
    /**
     * Guards token, authInProgress and pendingRequests. Queued requests are copied out and the
     * list cleared under this lock, and their callbacks run only after it is released.
     */
    private final Object queueLock = new Object();
    private final WebSocketFactory sseFactory;
    private final HttpClient httpClient;
    private Credentials credentials;
    private JsonEventListener messageHandler;
    private EventDispatcher<LoadingMessage, Listener<LoadingMessage>> listeners;
    private String baseUrl;
    /**
     * True between tryConnect and disconnect. onFailure returns it to tell the stream whether to
     * keep retrying, and onResponse checks it to close a stream that opened after disconnect.
     */
    private boolean active = false;
    /**
     * Set by onResponse when the stream opens and cleared by disconnect.
     */
    private boolean connected = false;
    /**
     * Set while the tryConnect handshake runs, so that a second tryConnect returns early.
     */
    private boolean connecting = false;
    private WebSocket sseClient;
    /**
     * Counts consecutive stream failures since the last successful open; onResponse resets it to
     * 0.
     */
    private int retryCount;
    private String machId;
    /**
     * Current backend token; null when none is held, after a 401 on a request, or after a failed
     * handshake.
     */
    private Token token;
    /**
     * Set from the start of authenticate until applyToken or flushQueueWithError runs. While it is
     * set, enqueueRequest only queues and waitForAuth blocks.
     */
    private boolean authInProgress;
    /**
     * Requests waiting for a token, in send order; a request rejected with 401 is put back at
     * index 0.
     */
    private List<PendingRequest> pendingRequests;

    /**
     * Stores the connection settings and starts with no token, no stream and an empty queue; any
     * failure during setup is rethrown unchecked.
     */
    public LteCommunicator(Credentials credentials,
                           HttpClient httpClient,
                           String baseUrl,
                           String machId) {
        try {
            this.credentials = credentials;
            this.baseUrl = baseUrl;
            this.machId = machId;
            this.sseFactory = new WebSocketFactory();
            this.sseClient = null;
            this.retryCount = 0;
            this.httpClient = httpClient;
            this.messageHandler = null;
            this.listeners = new EventDispatcher<>(new LogcatLoggerFactory());
            this.token = null;
            this.pendingRequests = new ArrayList<>();
            this.authInProgress = false;
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Posts the credentials as JSON to baseUrl/auth with a 10-second timeout and hands the
     * resulting Token to the callback. It first waits for any running handshake and then sets
     * authInProgress. It never clears that flag itself; every caller passes a callback that ends
     * in applyToken or flushQueueWithError, which clear it.
     */
    private void authenticate(final Callback<Token> callback) {
        try {
            Log.i(TAG, "starting backend handshake");
            waitForAuth();
            synchronized (queueLock) {
                authInProgress = true;
            }
            JSONObject loginParams = new JSONObject();
            loginParams.put("username", this.credentials.getUsername());
            loginParams.put("password", this.credentials.getPassword());
            this.httpClient.post(baseUrl + "/auth", loginParams.toString(), 10_000l, new Callback<String>() {
                @Override
                public void onSuccess(String payload) {
                    try {
                        JSONObject response = new JSONObject(payload);
                        String token = response.getString("token");
                        long duration = response.getLong("durationMSec");
                        // Makes the relative durationMSec absolute. For example, a duration of
                        // 3,600,000 gives an expiry one hour from now, which isValid treats as
                        // usable for 50 minutes.
                        long expiresAt = System.currentTimeMillis() + duration;

                        Token authenticatedToken = new Token(token, expiresAt);
                        Log.i(TAG, "Handshake success!");
                        callback.onSuccess(authenticatedToken);
                    } catch (Throwable e) {
                        // A malformed response or a missing field goes down the same error path,
                        // so the caller sees one onError rather than an exception.
                        this.onError(e);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    Log.e(TAG, "Handshake failed!", e);
                    // Network-level failures (unknown host, socket error, timeout) get their own
                    // status text, HTTP 502 gets another, and anything else gets the generic
                    // handshake-failed text; the callback is told in every case.
                    if (    e instanceof UnknownHostException ||
                            e instanceof SocketException      ||
                            e instanceof TimeoutException) {
                        notifyStatus(R.string.comm_msg_lte_handshake_failed_network_down);
                    } else if (e instanceof HttpRequestFailedException) {
                        HttpRequestFailedException lFailed = (HttpRequestFailedException) e;
                        if (lFailed.getStatusCode() == 502) {
                            notifyStatus(R.string.comm_msg_lte_handshake_failed_bad_gateway);
                        } else {
                            notifyStatus(R.string.comm_msg_lte_handshake_failed);
                        }
                    } else {
                        notifyStatus(R.string.comm_msg_lte_handshake_failed);
                    }
                    callback.onError(e);
                }
            });
        } catch (Throwable e) {
            callback.onError(e);
        }
    }

    /**
     * Builds a stream request with a valid token, fetching one synchronously if none is held.
     * rebuildAttempts bounds the recursion. prepareRequest passes 2: with no token it fetches and
     * retries with 1; if there is still no valid token it fetches again, and the call with 0
     * throws.
     */
    private Request createSseRequest(int rebuildAttempts) {
        if (rebuildAttempts == 0) {
            throw new RuntimeException("Failed to construct a new SSE request!");
        }
        waitForAuth();
        String       tokenString = null;
        synchronized (queueLock) {
            if (token != null && token.isValid()) {
                tokenString = token.getToken();
            }
        }
        if (tokenString != null) {
            return buildSseRequest(tokenString);
        }
        fetchTokenBlocking();
        return createSseRequest(rebuildAttempts - 1);
    }

    /**
     * Targets baseUrl/clientSSE and identifies the device through the mach header; the token
     * header is added only when a non-null access token is passed.
     */
    private Request buildSseRequest(String accessToken) {
        String url = baseUrl + "/clientSSE";
        Log.v(TAG, "constructing SSE request");
        Request.Builder builder = new Request.Builder().url(url);
        builder.header("mach", this.machId);
        if (accessToken != null) {
            builder.header("token", this.token.getToken());
        }
        return builder.build();
    }

    /**
     * Reports a connection change through the listener's onError; every caller in this class
     * passes null as the throwable.
     */
    private void notifyConnectionChanged(Throwable e, boolean connected) {

        Log.d(TAG, "LTECommunicator received connection changed to " + connected);

        // The handler is copied to a local so that setListener or clearListener nulling it between
        // the check and the call cannot cause a NullPointerException.
        JsonEventListener handler = this.messageHandler;
        if ( handler != null ) {
            handler.onError(e, connected);
        } else {
            Log.e(TAG, "No pubSubMessageHandler handlers attached");
        }
    }

    /**
     * Hands a parsed event to the current listener; an event that arrives while no listener is set
     * is logged and dropped.
     */
    private void notifyMessage(final String id, final JSONObject message) {

        Log.v(TAG, "LTECommunicator received message " + message.toString());

        JsonEventListener handler = this.messageHandler;
        if ( handler != null ) {
            handler.onEvent(id, message);
        } else {
            Log.e(TAG, "No message handlers attached");
        }
    }

    /**
     * Observers receive a LoadingMessage that carries only a string resource id.
     */
    private void notifyStatus(int messageResource) {
        this.listeners.dispatch(new LoadingMessage(messageResource));
    }

    /**
     * Fails every queued request with the handshake error and resets token and authInProgress, so
     * the next enqueueRequest starts a new handshake instead of waiting.
     */
    private void flushQueueWithError(Throwable e) {
        Log.e(TAG, "Could not complete request! Flushing with error!", e);
        List<PendingRequest> requestsToFlush;
        synchronized (queueLock) {
            this.token = null;
            this.authInProgress = false;
            requestsToFlush = new ArrayList<>(pendingRequests);
            pendingRequests.clear();
        }
        for (PendingRequest request : requestsToFlush) {
            request.getCallback().onError(e);
        }
    }

    /**
     * Sends everything queued using the current token. It relies on token being set, which
     * enqueueRequest checked just before calling it.
     */
    private void flushQueue() {
        Log.v(TAG, "flushing request queue");
        String token;
        ArrayList<PendingRequest> requests;
        synchronized (queueLock) {
            token    = this.token.getToken();
            requests = new ArrayList<>(pendingRequests);
            pendingRequests.clear();
        }
        sendPendingRequests(token, requests);

    }

    /**
     * Posts each request to baseUrl/all, wrapped together with the token and machId. Each request
     * is posted and answered on its own; if building or sending one fails, that request's callback
     * is told and the loop goes on with the rest.
     */
    private void sendPendingRequests(final String token, List<PendingRequest> requests) {

        for (final PendingRequest request : requests) {
            JSONObject payload = request.getPayload();
            Long timeout       = request.getTimeout();
            final Callback<JSONObject> callback = request.getCallback();

            try {
                JSONObject requestJson = new JSONObject();
                requestJson.put("token",    token);
                requestJson.put("machId",   machId);
                requestJson.put("payload",  payload);

                this.httpClient.post(baseUrl + "/all", requestJson.toString(), timeout, new Callback<String>() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject lResponse = new JSONObject(response);
                            int status = lResponse.getInt("status");
                            // A status in the body outside 200–299 goes straight to the caller as
                            // a RequestFailedException with the payload's message; it does not
                            // pass through the 401 handling below.
                            if (200 <= status && status < 300) {
                                lResponse = lResponse.getJSONObject("payload");
                                callback.onSuccess(lResponse);
                            } else {
                                lResponse = lResponse.getJSONObject("payload");
                                String message = lResponse.getString("message");
                                callback.onError(new RequestFailedException(status, message));
                            }
                        } catch (Throwable e) {
                            // Parse errors, and exceptions thrown by the caller's onSuccess, fall
                            // into the error handling below.
                            this.onError(e);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Only a RequestFailedException with status 401 starts re-authentication;
                        // any other error reaches the caller unchanged.
                        if (e instanceof RequestFailedException) {
                            RequestFailedException requestFailedException = (RequestFailedException) e;
                            if (requestFailedException.getStatusCode() == 401) {
                                // Re-queue the request and retry it once a new token is obtained
                                synchronized (queueLock) {
                                    // Index 0 makes this request the first one sent when
                                    // applyToken drains the queue.
                                    pendingRequests.add(0, request);
                                    // Clearing the rejected token makes concurrent enqueueRequest
                                    // calls start a handshake rather than reuse it.
                                    LteCommunicator.this.token = null;
                                }
                                Log.w(TAG, "Request failed due to authentication error! Requesting new token!");
                                waitForAuth();
                                authenticate(new Callback<Token>() {
                                    @Override
                                    public void onSuccess(Token result) {
                                        applyToken(result);
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        flushQueueWithError(e);
                                    }
                                });
                            } else {
                                callback.onError(e);
                            }
                        } else {
                            callback.onError(e);
                        }
                    }
                });
            } catch (Throwable e) {
                callback.onError(e);
            }
        }
    }

    /**
     * Runs a handshake and blocks the caller for up to 10 seconds until it finishes. On success
     * the token is applied and the queue drained; on failure the queue is failed and the error
     * rethrown inside a RuntimeException. If the wait times out, it returns without an exception
     * and the token may still be unset.
     */
    private void fetchTokenBlocking() {
        final CountDownLatch latch  = new CountDownLatch(1);
        // A one-element array lets the anonymous callback hand the error back to the waiting
        // thread.
        final Throwable[]    errors = new Throwable[] {null};
        authenticate(new Callback<Token>() {

            @Override
            public void onSuccess(Token result) {
                applyToken(result);
                latch.countDown();
            }

            @Override
            public void onError(Throwable e) {
                flushQueueWithError(e);
                errors[0] = e;
                latch.countDown();
            }
        });
        try {
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {}
        if (errors[0] != null) {
            throw new RuntimeException(errors[0]);
        }
    }

    /**
     * Stores the new token, ends the handshake and sends, in queue order, everything that was
     * queued while it ran.
     */
    private void applyToken(Token result) {
        String token;
        Log.d(TAG, "received new token, flushing request queue");
        ArrayList<PendingRequest> requests;
        synchronized (queueLock) {
            this.token = result;
            this.authInProgress = false;
            token = this.token.getToken();
            requests = new ArrayList<>(pendingRequests);
            pendingRequests.clear();
        }
        sendPendingRequests(token, requests);
    }

    /**
     * Always queues the request first, then picks a path. During a handshake it just returns, and
     * applyToken will send the request. With a valid token it drains the queue now. Otherwise it
     * starts a handshake whose outcome drains or fails the queue.
     */
    private void enqueueRequest(JSONObject payload, Long timeout, Callback<JSONObject> callback) {
        String accessToken = null;
        synchronized (queueLock) {
            pendingRequests.add(new PendingRequest(payload, timeout, callback));
            if (authInProgress) {
                return;
            }
            if (this.token != null && this.token.isValid()) {
                accessToken = this.token.getToken();
            }
        }
        if (accessToken != null) {
            flushQueue();
        } else {
            authenticate(new Callback<Token>() {
                @Override
                public void onSuccess(Token result) {
                    applyToken(result);
                }

                @Override
                public void onError(Throwable e) {
                    flushQueueWithError(e);
                }
            });
        }
    }

    // Waits up to 10 seconds for a running handshake to finish
    private void waitForAuth() {
        long startTime = System.currentTimeMillis();
        // Polls every 100 ms. After 10 seconds it returns even if the flag is still set, and the
        // caller carries on.
        while (this.authInProgress && (System.currentTimeMillis() - startTime < 10_000)) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {}
        }
    }


    /**
     * Clears active so that stream retries stop, then closes the stream and resets the flags. With
     * no stream open it returns at once without telling the listener; otherwise the listener hears
     * the connection is down after the lock is released. Returns true on both paths.
     */
    @Override
    public boolean disconnect() {
        Log.w(TAG, "Disconnecting LTECommunicator...");
        synchronized (this.stateLock) {
            this.active = false;
            if (this.sseClient == null) {
                return true;
            }
            this.sseClient.close();
            this.sseClient = null;
            this.connected = false;
            this.connecting = false;

            Log.i(TAG, "Disconnecting LTECommunicator finished.");
        }
        notifyConnectionChanged(null, false);

        return true;
    }

    @Override
    public boolean isConnected() {
        synchronized (this.stateLock) {
            return this.connected;
        }
    }

    @Override
    public void addObserver(Listener<LoadingMessage> observer) {
        this.listeners.addListener(observer);
    }

    @Override
    public void removeObserver(Listener<LoadingMessage> observer) {
        this.listeners.removeListener(observer);
    }

    @Override
    public Transport.ConnectionType getTransportType() {
        return Transport.ConnectionType.LTE;
    }

    /**
     * The stream calls this on each failure, and the return value, whether the session is still
     * active, decides whether it retries. A 401 response fetches a new token synchronously so that
     * the next prepareRequest finds one.
     */
    @Override
    public boolean onFailure(WebSocket webSocket, Throwable t, Response response) {
        try {
            if (response != null) {
                int statusCode = response.code();
                Log.w(TAG, "onRetryError() SSE connection failure, status code: " + statusCode);
                try {
                    // Closing the failed response body releases its connection.
                    response.body().close();
                } catch (Throwable e) {
                    Log.e(TAG, "Exception while closing the response body!");
                }
                if (statusCode == 401) {
                    Log.w(TAG, "SSE authentication failed, will fetch a new token");
                    fetchTokenBlocking();
                }
            } else {
                Log.w(TAG, "onRetryError(): SSE connection failure: " + t.getMessage());
            }

            // Report the connection as lost from the third consecutive failure on
            boolean notify = false;
            synchronized (this.stateLock) {
                // For example, retryCount goes 0→1 on the first failure, 2 on the second and 3 on
                // the third, which notifies; each later failure notifies again until onResponse
                // resets the count.
                if ((++this.retryCount) >= 3) {
                    notify = true;
                }
            }
            if (notify) {
                notifyConnectionChanged(null, false);
            }
        } catch (Throwable e) {
            // An unexpected error also reports the connection as lost, but active is still
            // returned, so retrying goes on.
            Log.e(TAG, "Unexpected exception in onRetryError()", e);
            notifyConnectionChanged(null, false);
        }
        return this.active;
    }

    /**
     * These two counters are used only in log lines.
     */
    private int aaCallsCount = 0;
    private int connectedCount = 0;

    /**
     * Starts a session. It returns early if already connected or connecting; otherwise it marks
     * the session active and connecting, drops any old token and runs a handshake. On success the
     * token is applied, sending queued requests, and a new stream opens with it, replacing any
     * existing one. On failure queued requests fail and the session disconnects.
     */
    @Override
    public void tryConnect() {
        Log.i(TAG, "tryConnect(), machID: " + machId + ", called times: " + ++aaCallsCount);
        notifyStatus(R.string.comm_msg_lte_connect_start);
        synchronized (this.stateLock) {
            if (this.connected || this.connecting) {
                Log.i(TAG, "tryConnect() end: Already connecting or connected");
                return;
            }
            this.active = true;
            this.connecting = true;

            synchronized (this.queueLock) {
                token = null;
            }

            authenticate(new Callback<Token>() {

                @Override
                public void onSuccess(Token result) {

                    applyToken(result);
                    synchronized (stateLock) {
                        connecting = false;
                        connectedCount += 1;
                        Log.i(TAG, "tryConnect(), tried to connect times: " + ++connectedCount);


                        if (sseClient != null) {
                            sseClient.close();
                            sseClient = null;
                        }
                        Request request = buildSseRequest(result.getToken());
                        sseClient = sseFactory.newWebSocket(request, LteCommunicator.this);
                        Log.i(TAG, "tryConnect() end");
                    }
                }

                @Override
                public void onError(Throwable e) {
                    Log.e(TAG, "Failed to fetch the session token!");
                    flushQueueWithError(e);
                    synchronized (stateLock) {
                        connecting = false;
                        connectedCount += 1;
                        Log.i(TAG, "tryConnect(), tried to connect times: " + ++connectedCount);
                    }
                    LteCommunicator.this.disconnect();
                    Log.i(TAG, "tryConnect() end");
                }
            });
        }
    }

    @Override
    public ConnectionInfo.ConnectionState getState() {
        return new  ConnectionInfo.ConnectionState(this.connected, "LTE");
    }

    /**
     * Accepts every retry interval the server supplies.
     */
    @Override
    public boolean onRetryTime(WebSocket webSocket, long retryTime) {
        Log.i(TAG, "onRetryTime(): SSE retry set to: " + retryTime);
        return true;
    }


    /**
     * A closed stream ends the session through disconnect, which also stops further retries.
     */
    @Override
    public void onClosed(WebSocket webSocket) {
        Log.w(TAG, "onClosed(): SSE connection closed");
        disconnect();
    }

    /**
     * Only the data field is used: it is parsed as JSON and passed on with an empty id, and data
     * that is not a JSON object is logged and dropped.
     */
    @Override
    public void onEvent(WebSocket webSocket, String event, String type, String data) {
        Log.v(TAG, "SSE Event arrived: " + type + ",id " + event + ", message " + data);
        try {
            this.notifyMessage("", new JSONObject(data));
        } catch (Throwable e) {
            Log.e(TAG, "Exception while parsing SSE message!");
        }
    }

    @Override
    public void onComment(WebSocket webSocket, String text) {}

    /**
     * Wraps the payload as type ui-sys and queues it with no timeout value.
     */
    @Override
    public void sendCommand(JSONObject payload, Callback<JSONObject> callback) {
        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("type", "ui-sys");
            requestJson.put("payload", payload);
            this.enqueueRequest(requestJson,null,callback);
        } catch (Throwable e) {
            callback.onError(e);
        }
    }

    /**
     * Only one listener is held; setting a new one replaces the old.
     */
    @Override
    public void setListener(JsonEventListener pubSubMessageHandler) {
        this.messageHandler = pubSubMessageHandler;
    }

    /**
     * Called before the stream reconnects, to supply a request with a current token; the incoming
     * request is not used. createSseRequest may block on a handshake, and any failure yields null
     * instead of an exception.
     */
    @Override
    public Request prepareRequest(WebSocket webSocket, Request request) {
        try {
            Log.w(TAG, "SSE onPreRetry()");
            return createSseRequest(2);
        } catch (Throwable e) {
            Log.e(TAG, "Failed to construct an SSE request with token!");
        }
        return null;
    }

    @Override
    public void clearListener() {

        this.messageHandler = null;

    }

    /**
     * Handles the stream opening. If disconnect ran in the meantime, the stream is closed again;
     * otherwise the session is marked connected, the failure count is reset and the listener is
     * told.
     */
    @Override
    public void onResponse(WebSocket webSocket, Response response) {
        Log.i(TAG, "onOpen(): SSE connection is open.");
        synchronized (this.stateLock) {
            if (!this.active) {
                Log.e(TAG, "SSE opened, but should be closed!");
                this.disconnect();
                return;
            }
        }
        notifyStatus(R.string.comm_msg_lte_sse_opened);
        synchronized (this.stateLock) {
            this.connected = true;
            this.retryCount = 0;
        }
        notifyConnectionChanged(null, true);
    }

    /**
     * Sends a ui-req request with a fixed two-minute timeout (2 × 60 × 1000 = 120,000 ms).
     */
    @Override
    public void sendMessage(JSONObject payload, Callback<JSONObject> callback) {
        this.sendRequest(payload, 2 * 60 * 1000l, callback);
    }

    /**
     * Wraps the body as type ui-req and queues it; a JSON error is reported to the callback
     * instead of being thrown.
     */
    @Override
    public void sendRequest(JSONObject requestBody, Long timeout, Callback<JSONObject> callback) {
        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("type", "ui-req");
            requestJson.put("payload", requestBody);

            Log.i(TAG, "sending request through LTE: " + requestJson.toString());

            this.enqueueRequest(requestJson,timeout, callback);
        } catch (JSONException e) {
            callback.onError(e);
        }


    }

    /**
     * Pairs a token string with its absolute expiry in epoch milliseconds.
     */
    private class Token {

        private String token;
        private long expiresAt;

        public Token(String token, long expiresAt) {
            this.token = token;
            this.expiresAt = expiresAt;
        }

        public String getToken() {
            return this.token;
        }

        // A token counts as expired once less than 10 minutes of it remain
        public boolean isValid() {
            // For example, a token expiring 15 minutes from now is valid, while one with 10
            // minutes or less left is not.
            return expiresAt > System.currentTimeMillis() + 600_000;
        }
    }

    /**
     * Holds one queued request until a token is available: the wrapped payload, the HTTP timeout
     * (which may be null) and the caller's callback.
     */
    private class PendingRequest {

        private JSONObject        payload;
        private Long              timeout;
        private Callback<JSONObject> callback;

        public PendingRequest(JSONObject payload, Long timeout, Callback<JSONObject> callback) {
            this.payload  = payload;
            this.timeout  = timeout;
            this.callback = callback;
        }

        public Callback<JSONObject> getCallback() {
            return this.callback;
        }

        public JSONObject getPayload() {
            return this.payload;
        }

        public Long getTimeout() {
            return this.timeout;
        }
    }
}
