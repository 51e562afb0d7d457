/*
 * Runs an authenticated, encrypted request/response session with a remote peer over a Transport. A
 * two-round-trip challenge-response handshake (performHandshake) proves that both sides hold the
 * shared key, and it yields a session token with an expiry. Every later request and incoming event
 * is wrapped as {token, cnt, payload} and passed through MacCipher, which adds an HMAC-SHA1 tag
 * and AES-encrypts the result, and it is checked against SessionState when it comes back. One lock
 * guards the flags and the two pending queues: while requestingToken is set, outgoing requests and
 * incoming events are parked, and the handshake that finishes drains them. clientConnected changes
 * only through the ByteEventListener that setListener installs, so until setListener is called
 * tryConnect can only start the transport.
 */
package app.comm;

import com.misarex.lib.misc.utils.misc.exceptions.AuthenticationFailedException;
import com.misarex.lib.misc.utils.misc.exceptions.MachendAuthenticationFailedException;
import com.misarex.lib.misc.utils.misc.exceptions.MalformedRequestException;
import com.misarex.lib.misc.utils.misc.exceptions.RequestFailedException;

import codec.HexUtil;
import app.account.Credentials;
import app.callback.ForwardingCallback;
import app.callback2.Callback;
import app.device3.ByteEventListener;
import app.device3.DeviceSession;
import app.device3.JsonEventListener;
import app.device3.Transport;
import app.logging2.PrefixedLogger;
import app.messages.LoadingMessage;
import logging2.LogcatLogger;
import logging2.LogcatLoggerFactory;
import logging3.Logger2;

import events.EventDispatcher;
import events.Listener;

import util.Pair;
import task.scheduler.AsyncTasks;
import task.scheduler.BoundedExecutor;
import app.crypto.CryptoAlgorithm;
import connection.ConnectionInfo;
import analytics.AppConstants;
import analytics.AppConstants.MessageType;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import misarex.com.machremote.R;

/**
 * Implements DeviceSession by layering the token session over a QueuedConnection wrapper of the
 * given transport. sendRequest and sendCommand carry encrypted session traffic, while sendMessage
 * sends plain JSON that needs no token.
 */
public class SessionCommunicator implements DeviceSession {

    /**
     * Guards requestingToken, connected, clientConnected and both pending lists, whose updates
     * must happen together; the code leaves this block before calling caller callbacks or
     * listeners.
     */
    private final Object                                           lock = new Object();
    private final Logger2                                          log;
    private final Transport connection;
    private final JsonEventListener                                defaultListener;
    /**
     * Current event target: setListener replaces it, clearListener restores defaultListener, and
     * flushMessages, incoming events and the tryConnect success path read it.
     */
    private JsonEventListener                                      listener;
    private final BoundedExecutor                     executor;
    /**
     * Supplies idA, the user id sent in both handshake messages and covered by both MACs.
     */
    private final Credentials identity;
    /**
     * The peer id the handshake reply must name as idB; any other id fails authentication.
     */
    private final String                                           machendId;
    private final String                                           deviceId;
    private final SessionState                                     session;
    /**
     * MacCipher over the same crypto and key; it wraps the handshake's deviceId payload and all
     * session traffic.
     */
    private final Cipher2 cipher;
    /**
     * Shared secret used both as the HMAC key and as the AES key.
     */
    private final byte[]                                           key;
    private final CryptoAlgorithm crypto;
    private final EventDispatcher<LoadingMessage, Listener<LoadingMessage>> stateEvents;

    /**
     * Set when a path decides to start a handshake and cleared when that handshake reports back;
     * while it is true, enqueueRequest parks new requests and incoming events are parked instead
     * of delivered.
     */
    private boolean                                                requestingToken;
    /**
     * Requests waiting for a usable token, in the order they were made; a successful handshake
     * sends them and failPendingRequests fails them.
     */
    private final List<PendingRequest>                             pendingRequests;
    /**
     * Incoming events, already decrypted and checked, that arrived while the session needed
     * refreshing; flushMessages replays them after the next successful handshake.
     */
    private final List<Pair<String, JSONObject>>                   pendingMessages;
    /**
     * Session-level connection flag returned by isConnected; it is set by the tryConnect handshake
     * and by handleConnectionResult, and cleared by disconnect and by failures.
     */
    private boolean                                                connected;
    /**
     * Last transport status reported to the installed ByteEventListener; it filters repeated
     * notifications and tells tryConnect whether the transport still has to be started.
     */
    private boolean                                                clientConnected;

    /**
     * Transport decorator that pushes every send through one SequentialQueue, so messages from
     * different threads go out one after another; all other calls pass straight to the delegate.
     */
    private static class QueuedConnection implements Transport {

        private final Transport                 delegate;
        private final AsyncTasks.SequentialQueue<byte[]> serialQueue;

        public QueuedConnection(final Transport delegate) {
            this.delegate = delegate;
            this.serialQueue = new AsyncTasks.SequentialQueue<>(new LogcatLogger("MachSessionCommunicator"));
        }

        /**
         * Turns a synchronous throw from the delegate into a callback error, so a failing send
         * ends in onError instead of escaping the queued task.
         */
        private void sendSafely(final byte[] message, final Long timeoutMSec, final Callback<byte[]> callback) {
            try {
                delegate.send(message, timeoutMSec, callback);
            } catch (Throwable exception) {
                callback.onError(exception);
            }
        }

        @Override
        public boolean disconnect() {
            return delegate.disconnect();
        }

        @Override
        public boolean isAvailable() {
            return delegate.isAvailable();
        }

        @Override
        public void addObserver(final Listener<LoadingMessage> listener) {
            delegate.addObserver(listener);
        }

        @Override
        public void removeObserver(final Listener<LoadingMessage> listener) {
            delegate.removeObserver(listener);
        }

        @Override
        public Transport.ConnectionType getType() {
            return delegate.getType();
        }

        @Override
        public void start2() {
            delegate.start2();
        }

        @Override
        public ConnectionInfo.ConnectionState getState() {
            return delegate.getState();
        }

        @Override
        public void send(final byte[] message, final Long timeoutMSec, final Callback<byte[]> callback) {
            // Only send is queued. The task hands the queue-supplied callback cb to the delegate,
            // and the caller's callback is given to enqueue alongside the task.
            serialQueue.enqueue(cb -> sendSafely(message, timeoutMSec, cb), callback);
        }

        @Override
        public void clearListener() {
            delegate.clearListener();
        }

        @Override
        public void setListener(final ByteEventListener listener) {
            delegate.setListener(listener);
        }

    }

    /**
     * The same crypto and key feed both MacCipher and the handshake HMACs. Every line logged
     * through log carries a prefix produced by describeState.
     */
    public SessionCommunicator(
        final Transport               connection,
        final BoundedExecutor agentExecutor,
        final Credentials    credentials,
        final String                  machendId,
        final String                  deviceId,
        final CryptoAlgorithm crypto,
        final byte[]                  key
    ) {
        final SessionCommunicator self = this;

        this.log = new PrefixedLogger(new LogcatLogger("MachSessionCommunicator"), self::describeState);
        this.connection = new QueuedConnection(connection);
        // Used until setListener and again after clearListener; it only logs what it receives.
        this.defaultListener = new JsonEventListener() {

            @Override
            public void onError(final Throwable error, final boolean isConnected) {
                log.info("Connection changed, but no handler: " + isConnected);
            }

            @Override
            public void onEvent(final String event, final JSONObject message) {
                log.info("Message received, but no handler: " + message.toString());
            }

        };
        this.listener = defaultListener;
        this.executor = agentExecutor;
        this.identity = credentials;
        this.machendId = machendId;
        this.deviceId = deviceId;
        this.session = new SessionState();
        this.cipher = new MacCipher(crypto, key, log);
        this.key = key;
        this.crypto = crypto;
        // Dispatcher for LoadingMessage status updates posted by postStatus; addObserver registers
        // observers on it.
        this.stateEvents = new EventDispatcher<>(new LogcatLoggerFactory());

        // Initial state: no handshake running, nothing queued, and both connection flags false, so
        // the first request or connect starts a handshake.
        this.requestingToken = false;
        this.pendingRequests = new ArrayList<>();
        this.pendingMessages = new ArrayList<>();
        this.connected = false;
        this.clientConnected = false;
    }

    /**
     * Step 1 sends AUTH1 {rndA, idA}, where rndA is 8 fresh random bytes. The peer must echo idA
     * and rndA, name itself as idB, add its own nonce rndB, and prove the key with mac =
     * HMAC-SHA1(idB‖idA‖rndA‖rndB). Step 2 answers with HMAC-SHA1(idA‖rndB) plus deviceId inside
     * the cipher, and the encrypted reply carries the token and durationMSec. The callback
     * receives (token, absolute expiry in ms) or the error.
     */
    private void performHandshake(final Callback<Pair<String, Long>> callback) {
        try {
            final SecureRandom random = new SecureRandom();
            final String idA      = identity.getUserId();
            final byte[] rndA = new byte[8];
            random.nextBytes(rndA);
            final JSONObject mach1 = new JSONObject();
            mach1.put("rndA", new String(HexUtil.convertBytes(rndA)));
            mach1.put("idA", idA);
            final byte[] message1 = AppConstants.encodeJson(MessageType.AUTH1, mach1);
            log.errorArgs("initializing handshake with Machend");
            // Each handshake round trip has a 30000 ms timeout on the queued transport.
            connection.send(message1, 30000l, new Callback<byte[]>() {

                @Override
                public void onSuccess(final byte[] response1) {
                    try {
                        final String raw1    = new String(response1);
                        final JSONObject mobile1 = new JSONObject(raw1);
                        final String idA2    = mobile1.getString("idA");
                        final String rndA2   = mobile1.getString("rndA");
                        final String idB     = mobile1.getString("idB");
                        final String rndB    = mobile1.getString("rndB");
                        // HexUtil.compress turns the peer's text fields back into raw bytes, so
                        // the nonce and MAC can be compared byte for byte with rndA and the
                        // locally computed MAC.
                        final byte[] macMachBytes  = HexUtil.compress(mobile1.getString("mac").getBytes());
                        final byte[] rndA2Bytes    = HexUtil.compress(rndA2.getBytes());
                        final byte[] rndBBytes     = HexUtil.compress(rndB.getBytes());

                        // The MAC input is idB, idA, rndA, rndB in that order: the ids as their
                        // string bytes and the nonces as decoded bytes. It must match the peer's
                        // layout exactly, or every handshake fails.
                        final ByteArrayOutputStream macMachend = new ByteArrayOutputStream();
                        macMachend.write(idB.getBytes());
                        macMachend.write(idA2.getBytes());
                        macMachend.write(rndA2Bytes);
                        macMachend.write(rndBBytes);

                        final byte[] checkMac = crypto.hmacSha1( macMachend.toByteArray(), key );

                        // All four checks must pass. Any mismatch fails the handshake with
                        // MachendAuthenticationFailedException, which tryConnect() reports as a peer
                        // authentication failure.
                        final boolean idAMatch = idA.equals(idA2);
                        final boolean idBMatch = machendId.equals(idB);
                        // Checks that the echoed nonce is the one generated for this exchange, so
                        // a reply to an earlier challenge does not pass.
                        final boolean rndMatch = Arrays.equals(rndA, rndA2Bytes);
                        final boolean macMatch = Arrays.equals(checkMac, macMachBytes);

                        if ( !(idAMatch && idBMatch && rndMatch && macMatch) ) {
                            // Logs both MACs in hex; the message is the same whichever of the four
                            // checks failed.
                            log.info("MAC check failed! " + HexUtil.toHexString(checkMac) + " != " + HexUtil.toHexString(macMachBytes));
                            callback.onError(new MachendAuthenticationFailedException("Received invalid response to challenge!"));
                        } else {
                            log.debug(machendId + " authenticated! authenticating myself");

                            // This proof covers idA and the peer's own nonce rndB, answering the
                            // peer's challenge in the same way as the peer answered ours.
                            final ByteArrayOutputStream macAndroid = new ByteArrayOutputStream();
                            macAndroid.write(idA.getBytes());
                            macAndroid.write(rndBBytes);

                            final byte[] mac = crypto.hmacSha1(macAndroid.toByteArray(), key);

                            final String macAndroidStr = new String(HexUtil.convertBytes(mac));

                            final JSONObject jsonPayload = new JSONObject();
                            jsonPayload.put("deviceId", deviceId);
                            final byte[] rawPayload    = jsonPayload.toString().getBytes();
                            // deviceId travels only inside the cipher envelope (plaintext plus
                            // HMAC, then AES), never as a plain JSON field.
                            final byte[] encodedPayload = HexUtil.convertBytes(cipher.encrypt(rawPayload));

                            final JSONObject jsonMessage2 = new JSONObject();
                            jsonMessage2.put("rndB",    rndB);
                            jsonMessage2.put("idA",     idA);
                            jsonMessage2.put("mac",     macAndroidStr);
                            jsonMessage2.put("payload", new String(encodedPayload));
                            final byte[] message2 = AppConstants.encodeJson(MessageType.AUTH2, jsonMessage2);
                            connection.send(message2, 30000l, new Callback<byte[]>() {
                                @Override
                                public void onSuccess(final byte[] response2) {
                                    try {
                                        // The step-2 reply is a cipher envelope: it is
                                        // AES-decrypted and its tag checked before the token is
                                        // parsed, and a failed check throws into the catch below.
                                        final byte[]     tokenString = cipher.decrypt(response2);
                                        final String     jsonObject  = new String(tokenString);
                                        final JSONObject response    = new JSONObject(jsonObject);
                                        final String     token       = response.getString("token");
                                        // Turns the relative duration into an absolute wall-clock
                                        // expiry. For example, durationMSec 7200000 received at
                                        // time T gives T+7200000, which SessionState compares with
                                        // currentTimeMillis.
                                        final long       timeMSec    = response.getLong("durationMSec") + System.currentTimeMillis();

                                        log.errorArgs("handshake successful! starting session");
                                        callback.onSuccess(new Pair<>(token, timeMSec));
                                    } catch (Throwable exception) {
                                        // Decryption, MAC and JSON failures all go to the caller's
                                        // onError through this callback.
                                        onError(exception);
                                    }
                                }

                                @Override
                                public void onError(final Throwable exception) {
                                    callback.onError(exception);
                                }
                            });
                        }
                    } catch (Throwable exception) {
                        // Step-1 parse and check failures go through the onError below, which also
                        // logs that step 1 failed.
                        onError(exception);
                    }
                }

                @Override
                public void onError(final Throwable exception) {
                    log.info("Authentication step 1 failed!");
                    callback.onError(exception);
                }

            });
        } catch (Throwable exception) {
            // Failures before the first send, such as JSON or encoding errors, reach the same
            // callback, so callers handle errors in one place.
            callback.onError(exception);
        }
    }

    /**
     * Publishes a LoadingMessage carrying a string resource id to the stateEvents observers.
     */
    private void postStatus(final int resId) {
        stateEvents.dispatch(new LoadingMessage(resId));
    }

    /**
     * Replays parked events, in the order they arrived, to the listener that is current when the
     * call is made; it runs without the lock.
     */
    private void flushMessages(final List<Pair<String, JSONObject>> list) {
        // Reading the field once keeps the whole replay on one listener even if setListener runs
        // in the meantime.
        final JsonEventListener target = this.listener;
        for (final Pair<String, JSONObject> pair: list) {
            log.traceArgs("flushing message");
            target.onEvent(pair.getFirst(), pair.getSecond());
        }
    }

    /**
     * Empties both queues and clears requestingToken under the lock, then fails each copied
     * request outside it; parked incoming events are dropped without being delivered.
     */
    private void failPendingRequests(final Throwable error) {
        final List<PendingRequest> failedCallbacks;

        synchronized ( this.lock ) {
            // Copying lets the callbacks run after the lock is released, so no caller code runs
            // while it is held.
            failedCallbacks = new ArrayList<>(this.pendingRequests);
            this.pendingRequests.clear();
            this.pendingMessages.clear();
            this.requestingToken = false;
        }

        for ( final PendingRequest pending: failedCallbacks ) {
            pending.getCallback().onError(error);
        }
    }

    /**
     * Sends each request without waiting for the previous one. The token is read once for the
     * batch and each request gets its own counter. The reply must be an envelope with the same
     * token and the same cnt. For example, requests numbered 3 and 4 must come back with cnt 3 and
     * 4; which reply arrives first doesn't matter, because each callback compares against its own
     * captured counter.
     */
    private void sendRequests(final List<PendingRequest> pendingRequestList) {
        final String sessionToken = session.getToken();
        for ( final PendingRequest pending: pendingRequestList ) {
            final MessageType type = pending.getType();
            final JSONObject    payload    = pending.getPayload();
            final Long       timeout    = pending.getTimeout();
            final Callback<JSONObject> callback   = pending.getCallback();

            // The counter is taken before the try, so it is used up even if encoding fails, and
            // the response check captures this value.
            final long counter = session.nextCounter();
            try {
                final JSONObject jsonRequest = new JSONObject();
                jsonRequest.put("token",   sessionToken);
                jsonRequest.put("cnt",     counter);
                jsonRequest.put("payload", payload);
                log.traceArgs("Sending request with token");

                // The envelope JSON is encrypted by the cipher and then prefixed with the
                // request's MessageType by encodeWithType.
                final byte[] encryptedRequest = AppConstants.encodeWithType(type, cipher.encrypt(jsonRequest.toString().getBytes()));
                connection.send(encryptedRequest, timeout, new Callback<byte[]>() {
                    @Override
                    public void onSuccess(final byte[] result) {
                        try {
                            final JSONObject    jsonResponse  = new JSONObject(new String(cipher.decrypt(result)));
                            final String        receivedToken = jsonResponse.getString("token");
                            final long          receivedCnt   = jsonResponse.getLong("cnt");

                            // Compared with the session's token at reply time, so a handshake that
                            // completes between the send and the reply makes the older reply fail
                            // here.
                            if ( ! session.matchesToken(receivedToken) ) {
                                throw new MachendAuthenticationFailedException("MACH responded with an invalid sessionId: {} != {}");
                            }
                            if ( receivedCnt != counter ) {
                                throw new MachendAuthenticationFailedException("MACH responded with an invalid counter! Could be a replay attack!");
                            }

                            // Only the inner payload reaches the caller; token and cnt are
                            // stripped.
                            callback.onSuccess(jsonResponse.getJSONObject("payload"));
                        } catch ( Throwable exception ) {
                            // Decryption, MAC, parse and check failures all go through the onError
                            // below to the caller's callback.
                            onError(exception);
                        }
                    }
                    @Override
                    public void onError(final Throwable exception) {
                        if ( exception instanceof RequestFailedException ) {
                            final int statusCode = ((RequestFailedException) exception).getStatusCode();
                            // A 401 from the transport resets the session: expiry becomes 0,
                            // isTokenFresh then returns true, and the next enqueueRequest starts a
                            // handshake. The failed request itself is not retried.
                            if ( statusCode == 401 ) {
                                log.info("not authorized, invalidating session!");
                                synchronized ( lock ) {
                                    session.reset();
                                }
                            } else {
                                log.trace("Received HTTP request error in callback with status code " + statusCode);
                            }
                        }
                        callback.onError(exception);
                    }
                });
            } catch ( final Throwable exception ) {
                // An encoding or send error fails only this request, and the loop goes on with the
                // rest.
                callback.onError(exception);
            }
        }
    }

    /**
     * Turns a connection or handshake outcome into state. A RequestFailedException posts one
     * status (401 or any other code), other error types post nothing, connected takes the result,
     * and target.onError(error, result) is called, with a null error on success.
     */
    private void handleConnectionResult(final JsonEventListener target, Pair<Throwable, Boolean> outcome) {
        final Throwable error = outcome.getFirst();
        final Boolean result = outcome.getSecond();

        if ( error != null && error instanceof RequestFailedException ) {
            final int statusCode = ((RequestFailedException) error).getStatusCode();

            if ( statusCode == 401 ) {
                postStatus(R.string.comm_msg_session_cannot_authenticate_client);
            } else {
                postStatus(R.string.comm_msg_session_handshake_request_failed);
            }
        }

        // connected is written under the lock, but the listener is called after the lock is
        // released.
        synchronized ( lock ) {
            connected = result;
        }
        target.onError(error, result);
    }

    /**
     * Builds the state prefix used for log lines.
     */
    private String describeState() {
        return "[isClientConnected: " + clientConnected + ", isConnected: " + connected + ", isRequestingToken: " + requestingToken + "] ";
    }

    /**
     * Runs on the executor and has three outcomes under the lock. While a handshake is running,
     * the request is parked. If there is no token or it expires within an hour, the request is
     * parked, requestingToken is set and a handshake starts. Otherwise this request is sent
     * together with any parked ones. For example, a token expiring in 30 minutes makes
     * isTokenFresh true, so a handshake starts.
     */
    private void enqueueRequest(
        final MessageType                     type,
        final JSONObject                         payload,
        final Long                            timeout,
        final Callback<JSONObject> callback
    ) {
        try {
            final boolean              needsToken;
            final PendingRequest pending      = new PendingRequest(type, payload, timeout, callback);
            // Sized for the usual case of a single request with nothing parked.
            final List<PendingRequest> actions = new ArrayList<>(1);

            synchronized ( lock ) {
                if ( requestingToken ) {
                    pendingRequests.add(pending);
                    // Returning inside the synchronized block releases the lock; the running
                    // handshake sends this request when it finishes.
                    return;
                }
                if ( session.hasToken() && !session.isTokenFresh() ) {
                    needsToken = false;
                } else {
                    needsToken = true;
                }
                if ( needsToken ) {
                    log.errorArgs("session inactive, will initialize handshake");
                    requestingToken = true;
                    pendingRequests.add(pending);
                } else {
                    // Parked requests go ahead of the new one, so requests leave in the order they
                    // were made.
                    actions.addAll(pendingRequests);
                    actions.add(pending);
                    pendingRequests.clear();
                }
            }

            // The handshake starts outside the lock because performHandshake sends on the
            // transport and its callbacks take the lock.
            if (needsToken) {
                refreshSessionToken();
                return;
            }
            sendRequests(actions);
        } catch (Throwable exception) {
            // Only this request's callback is failed here.
            callback.onError(exception);
        }
    }

    /**
     * Assumes that {@link #requestingToken} is true!
     */
    private void refreshSessionToken() {
        // On success, stores the token and drains both queues: requests are sent on the executor
        // and events are replayed on this thread. On failure, every parked request fails with the
        // same exception. Unlike the tryConnect path, this path never changes connected.
        try {
            log.errorArgs("fetching a new token");
            performHandshake(new Callback<Pair<String, Long>>() {

                private void sendPending(final List<PendingRequest> pendingRequests) { sendRequests(pendingRequests); }

                @Override
                public void onSuccess(final Pair<String, Long> pair) {
                    try {
                        final String token = pair.getFirst();
                        final long timeMSec = pair.getSecond();
                        final List<PendingRequest> pendingActions;
                        final List<Pair<String, JSONObject>> pendingMessages2;

                        synchronized ( lock ) {
                            requestingToken = false;
                            session.setToken(token, timeMSec);
                            pendingActions = new ArrayList<>(pendingRequests);
                            pendingRequests.clear();
                            pendingMessages2 = new ArrayList<>(pendingMessages);
                            pendingMessages.clear();
                        }

                        log.debug("token refreshed!");

                        // Requests go to the executor while events replay here, so the sends don't
                        // run on the handshake's callback thread.
                        executor.execute(() -> sendPending(pendingActions));
                        flushMessages(pendingMessages2);
                    } catch (Throwable exception) {
                        onError(exception);
                    }
                }

                @Override
                public void onError(final Throwable exception) {
                    synchronized ( lock ) {
                        requestingToken = false;
                    }
                    log.error("Error getting assigned token! Error: ", exception);
                    failPendingRequests(exception);
                }

            });
        } catch (final Throwable exception) {
            // A synchronous throw from performHandshake gets the same cleanup as an asynchronous
            // failure.
            synchronized ( lock ) {
                requestingToken = false;
            }
            failPendingRequests(exception);
        }
    }

    /**
     * Moves the lock work and any handshake start onto the executor instead of the caller's
     * thread.
     */
    private void scheduleRequest(
        final MessageType                     type,
        final JSONObject                         payload,
        final Long                            timeout,
        final Callback<JSONObject> callback
    ) {
        final SessionCommunicator self = this;

        executor.execute(() -> self.enqueueRequest(type, payload, timeout, callback));
    }

    /**
     * Clears connected only if the transport reports a successful disconnect; clientConnected and
     * the session token are left unchanged.
     */
    @Override
    public boolean disconnect() {
        final boolean disconnected = this.connection.disconnect();
        if ( disconnected ) {
            synchronized ( this.lock ) {
                this.connected = false;
            }
        }
        return disconnected;
    }

    /**
     * Transport availability is checked first, and an unavailable transport forces connected to
     * false; otherwise the session flag alone decides.
     */
    @Override
    public boolean isConnected() {
        if ( !this.connection.isAvailable() ) {
            synchronized ( this.lock ) {
                this.connected = false;
            }
            return false;
        }
        return this.connected;
    }

    /**
     * Registers the observer both with this class's status dispatcher and with the transport, so
     * one observer sees status from both.
     */
    @Override
    public void addObserver(final Listener<LoadingMessage> listener) {
        stateEvents.addListener(listener);
        connection.addObserver(listener);
    }

    @Override
    public void removeObserver(final Listener<LoadingMessage> listener) {
        stateEvents.removeListener(listener);
        connection.removeObserver(listener);
    }

    @Override
    public Transport.ConnectionType getTransportType() {
        return this.connection.getType();
    }

    /**
     * Already connected means an immediate return. If the transport hasn't reported a connection
     * yet, start2 is called and the installed listener's onError(…, true) later runs the
     * handshake. If it has and no handshake is running, the handshake starts here. If one is
     * already running, nothing more happens.
     */
    @Override
    public void tryConnect() {
        final boolean startConnection;
        final boolean getToken;

        log.errorArgs("tryConnect()");

        synchronized ( lock ) {
            // isConnected() takes the same lock. Java monitors are reentrant, so this doesn't block.
            if ( isConnected() ) {
                log.errorArgs("tryConnect() - is already connected!");
                return;
            }
            startConnection = clientConnected;
            // Examples: clientConnected false gives start2 and no handshake; clientConnected true
            // with requestingToken false gives a handshake; both true gives nothing.
            getToken        = (startConnection && ! requestingToken);
            if ( getToken ) {
                requestingToken = true;
            }
        }

        if ( ! startConnection ) {
            this.connection.start2();
        }
        if ( getToken ) {
            log.debug("tryConnect() - will initialize handshake");
            performHandshake(new Callback<Pair<String, Long>>() {
                private void sendPending(final List<PendingRequest> pendingRequests) { sendRequests(pendingRequests); }
                @Override
                public void onSuccess(final Pair<String, Long> pair) {
                    final String token = pair.getFirst();
                    final long timeMSec = pair.getSecond();
                    final List<PendingRequest> pendingActions;
                    final List<Pair<String, JSONObject>> pendingMessages2;

                    synchronized ( lock ) {
                        requestingToken = false;
                        session.setToken(token, timeMSec);
                        // Only this handshake path and handleConnectionResult set connected to
                        // true.
                        connected = true;
                        pendingActions = new ArrayList<>(pendingRequests);
                        pendingRequests.clear();
                        pendingMessages2 = new ArrayList<>(pendingMessages);
                        pendingMessages.clear();
                    }

                    executor.execute(() -> sendPending(pendingActions));
                    flushMessages(pendingMessages2);
                    final JsonEventListener current = listener;
                    if ( current != null ) {
                        // Success is announced through onError(null, true), the same signal
                        // handleConnectionResult uses for a change in connection state.
                        current.onError(null, true);
                    }
                }
                @Override
                public void onError(final Throwable exception) {
                    // Posts a status that depends on the failure: a RequestFailedException by its
                    // status code, a failed peer check, or anything else. It then fails the parked
                    // requests and disconnects the transport.
                    log.error("tryConnect() - Error while refreshing the session token!", exception);
                    synchronized ( lock ) {
                        requestingToken = false;
                        connected = false;
                    }
                    if ( exception instanceof RequestFailedException ) {
                        final int statusCode = ((RequestFailedException) exception).getStatusCode();
                        if ( statusCode == 401 ) {
                            postStatus(R.string.comm_msg_session_cannot_authenticate_client);
                        } else {
                            postStatus(R.string.comm_msg_session_handshake_request_failed);
                        }
                    } else if ( exception instanceof MachendAuthenticationFailedException ) {
                        postStatus(R.string.comm_msg_session_cannot_authenticate_machend);
                    } else {
                        postStatus(R.string.comm_msg_session_handshake_failed);
                    }
                    failPendingRequests(exception);
                    disconnect();
                }
            });
        }
    }

    @Override
    public ConnectionInfo.ConnectionState getState() {
        return this.connection.getState();
    }

    /**
     * Session request of type CLIENT_REQUEST using the caller's timeout.
     */
    @Override
    public void sendRequest(final JSONObject request, final Long timeout, final Callback<JSONObject> callback) {
        log.debug("sending request: "+request.toString());
        scheduleRequest(MessageType.CLIENT_REQUEST, request, timeout, callback);
    }

    /**
     * Session request of type SYSTEM_REQUEST with a fixed 45000 ms timeout.
     */
    @Override
    public void sendCommand(final JSONObject request, final Callback<JSONObject> callback) {
        log.debug("sending system request");
        scheduleRequest(MessageType.SYSTEM_REQUEST, request, 45000l, callback);
    }

    /**
     * Stores the listener and installs a ByteEventListener on the transport. That listener
     * decrypts and checks incoming events, tracks the transport connection and starts handshakes
     * when needed.
     */
    @Override
    public void setListener(final JsonEventListener listener) {
        this.listener = listener;
        final SessionCommunicator self = this;
        // Bound to the listener passed here rather than the field, so connection results reach
        // this listener.
        final AsyncTasks.ValueConsumer<Pair> consumer = result -> self.handleConnectionResult(listener, result);

        this.connection.setListener(new ByteEventListener() {

            // A refresh started by an incoming event failed: the flag is cleared, parked requests
            // fail and the transport is disconnected.
            private void handleRefreshError(final Throwable error) {
                synchronized ( lock ) {
                    requestingToken = false;
                }
                log.error("Error while refreshing the session token! Disconnecting!", error);
                failPendingRequests(error);
                disconnect();
            }

            // Each event is decrypted and its token and counter checked; it is then delivered at
            // once or parked while the token is refreshed.
            @Override
            public void onEvent(final String type, final byte[] payload) {
                try {
                    final JSONObject jsonMessage = new JSONObject(new String(cipher.decrypt(payload)));
                    final String messageToken    = jsonMessage.getString("token");
                    final long messageCnt        = jsonMessage.getLong("cnt");
                    final JSONObject message    = jsonMessage.getJSONObject("payload");

                    log.traceArgs("message CNT " + messageCnt + ": " + message.toString());

                    final boolean deliverMessage;
                    final boolean refreshToken;

                    synchronized ( lock ) {
                        if ( !session.matchesToken(messageToken) ) {
                            throw new MachendAuthenticationFailedException("Received a message with an invalid sessionId!");
                        }
                        // The counter must be above the last accepted one and at most 5 higher
                        // (see checkCounter). It advances even when the message is then parked.
                        session.checkCounter(messageCnt);

                        // Delivers only when no handshake is running and the token isn't within
                        // its last hour.
                        if ( !requestingToken && !session.isTokenFresh() ) {
                            deliverMessage = true;
                            refreshToken = false;
                        } else {
                            log.debug("Message received while session expired. Adding to pending.");
                            deliverMessage = false;
                            // A parked message has already been checked against the current token,
                            // and flushMessages replays it without checking again.
                            pendingMessages.add(new Pair<>(type, message));
                            boolean refreshToken2 = false;
                            if (!requestingToken) {
                                log.debug("Will request new token.");
                                requestingToken = true;
                                refreshToken2   = true;
                            }
                            refreshToken = refreshToken2;
                        }
                    }

                    if ( deliverMessage ) {
                        // Uses the listener field as it is at delivery time.
                        listener.onEvent(type, message);
                        return;
                    } else if ( !refreshToken ) {
                        return;
                    }

                    // One handler serves both an asynchronous handshake failure and a synchronous
                    // throw.
                    final AsyncTasks.ValueConsumer<Throwable> failure = error -> handleRefreshError(error);

                    try {
                        performHandshake(new Callback<Pair<String, Long>>() {
                            private void sendPending(final List<PendingRequest> pendingRequests) { sendRequests(pendingRequests); }
                            @Override
                            public void onSuccess(final Pair<String, Long> pair) {
                                final String  token         = pair.getFirst();
                                final long    timeMSec      = pair.getSecond();

                                log.debug("Session refreshed!");

                                final List<PendingRequest>           pendingActions;
                                final List<Pair<String, JSONObject>> pendingMessages2;

                                synchronized ( lock ) {
                                    requestingToken = false;
                                    session.setToken(token, timeMSec);
                                    pendingActions   = new ArrayList<>(pendingRequests);
                                    pendingRequests.clear();
                                    pendingMessages2 = new ArrayList<>(pendingMessages);
                                    pendingMessages.clear();
                                }

                                executor.execute(() -> sendPending(pendingActions));
                                flushMessages(pendingMessages2);
                            }
                            @Override
                            public void onError(final Throwable exception) {
                                failure.accept(exception);
                            }
                        });
                    } catch (Throwable exception) {
                        failure.accept(exception);
                    }
                } catch (AuthenticationFailedException exception) {
                    log.info("MACH send an unauthenticated message: {}", exception.getMessage());
                } catch (Throwable exception) {
                    log.error("Exception while parsing message!", exception);
                }
            }

            // Acts only when the connection value changes. A connect starts a handshake and
            // reports the result through consumer; a disconnect reports (error, false).
            @Override
            public void onError(final Throwable error, final boolean isConnected) {
                log.errorArgs("client connection changed: {}", isConnected);
                final boolean changed;
                synchronized ( lock ) {
                    log.debug("received connection event, connected: "+isConnected+", prev value: "+clientConnected);
                    changed  = (isConnected != clientConnected);
                    clientConnected = isConnected;
                }
                if ( !changed ) { return; }

                if ( isConnected ) {
                    try {
                        synchronized ( lock ) {
                            // The flag is set without checking for a handshake already in
                            // progress.
                            requestingToken = true;
                        }
                        log.errorArgs("requesting token");
                        performHandshake(new Callback<Pair<String, Long>>() {
                            @Override
                            public void onSuccess(final Pair<String, Long> pair) {
                                try {
                                    final String token = pair.getFirst();
                                    final long   timeMSec = pair.getSecond();

                                    final List<PendingRequest> pendingActions;
                                    final List<Pair<String, JSONObject>> pendingMessages2;

                                    synchronized ( lock ) {
                                        session.setToken(token, timeMSec);
                                        requestingToken = false;
                                        pendingActions = new ArrayList<>(pendingRequests);
                                        pendingRequests.clear();
                                        pendingMessages2 = new ArrayList<>(pendingMessages);
                                        pendingMessages.clear();
                                    }

                                    log.debug("received token");
                                    // The consumer runs before the drain, so connected is already
                                    // true when parked events are replayed.
                                    consumer.accept(new Pair<>(null, true));
                                    executor.execute(() -> sendRequests(pendingActions));
                                    flushMessages(pendingMessages2);
                                } catch (Throwable exception) {
                                    // Failures after the token is stored take the error path,
                                    // which reports connected false and fails the parked requests.
                                    onError(exception);
                                }
                            }

                            @Override
                            public void onError(final Throwable exception) {
                                synchronized ( lock ) {
                                    requestingToken = false;
                                }
                                consumer.accept(new Pair<>(exception, false));
                                failPendingRequests(exception);
                            }
                        });
                    } catch (Throwable exception) {
                        synchronized ( lock ) {
                            requestingToken = false;
                        }
                        consumer.accept(new Pair<>(exception, false));
                        failPendingRequests(exception);
                    }
                    return;
                }

                // Transport down: connected becomes false and the listener gets the transport's
                // error; the session token is kept.
                consumer.accept(new Pair<>(error, false));
            }

        });
    }

    /**
     * Restores the logging listener and detaches the byte listener from the transport.
     */
    @Override
    public void clearListener() {
        this.listener = this.defaultListener;
        this.connection.clearListener();
    }

    /**
     * Bypasses the session: no token, counter or cipher. The request goes out as plain encodeJson
     * of type BACKEND_SIGNED_REQUEST with a 120000 ms timeout, and the reply's payload object is
     * returned. It does not wait for a handshake.
     */
    @Override
    public void sendMessage(final JSONObject request, final Callback<JSONObject> callback) {
        final byte[] message = AppConstants.encodeJson(MessageType.BACKEND_SIGNED_REQUEST, request);
        connection.send(message, 120000l, new ForwardingCallback<byte[]>(callback) {
            @Override
            public void onSuccess(final byte[] result) {
                try {
                    final JSONObject response = new JSONObject(new String(result));
                    callback.onSuccess(response.getJSONObject("payload"));
                } catch (Throwable exception) {
                    onError(exception);
                }
            }
        });
    }

    /**
     * Token, expiry and both counters for one session; its methods synchronize on the instance
     * itself, not on the outer lock.
     */
    public static class SessionState {

        private String token;
        private long   expiresAt;
        /**
         * The highest incoming cnt accepted so far; starting at -1, the first accepted message may
         * carry 0 to 4.
         */
        private long   lastCounter;
        /**
         * The next outgoing cnt; each request takes one value.
         */
        private long   nextCounter;

        public SessionState() {
            token       = null;
            expiresAt   = 0;
            lastCounter = -1;
            nextCounter = 0;
        }

        /**
         * Zeroes the expiry and both counters but keeps the token. hasToken and matchesToken still
         * accept it, while isTokenFresh now returns true, so the next request or event starts a
         * handshake.
         */
        public void reset() {
            synchronized ( this ) {
                this.expiresAt   = 0;
                this.nextCounter = 0;
                this.lastCounter = -1;
            }
        }

        /**
         * Returns true once the token expires within the next hour.
         */
        public boolean isTokenFresh() {
            // Example: expiresAt = T+7200000 returns false until T+3600000 and true from then on.
            // An expiry of 0 is always true.
            return (System.currentTimeMillis() >= this.expiresAt - 3600 * 1000);
        }

        public String getToken() {
            return this.token;
        }

        public boolean hasToken() {
            return (this.token != null);
        }

        public boolean matchesToken(final String messageToken) {
            synchronized ( this ) {
                return (this.token != null && this.token.equals(messageToken));
            }
        }

        /**
         * reset inside setToken restarts the counters, so a new session sends from cnt 0 and
         * accepts incoming 0 to 4.
         */
        public void setToken(final String token, final long timeMSec) {
            synchronized ( this ) {
                this.reset();
                this.token     = token;
                this.expiresAt = timeMSec;
            }
        }

        /**
         * Accepts only lastCounter+1 to lastCounter+5. For example, with lastCounter 7, the values
         * 8 to 12 pass, while 7 or 13 throws and leaves lastCounter unchanged.
         */
        void checkCounter(final long messageCnt) {
            synchronized ( this ) {
                if ( messageCnt <= this.lastCounter || messageCnt > this.lastCounter + 5) {
                    throw new MachendAuthenticationFailedException("Received invalid counter: " + messageCnt + " instead of (" + lastCounter + ")! Could be a replay attach!");
                }
                this.lastCounter = messageCnt;
            }
        }

        /**
         * Post-increment hands out 0, 1, 2, … under the instance's monitor, so concurrent senders
         * never share a value.
         */
        public long nextCounter() {
            synchronized ( this ) {
                return (this.nextCounter++);
            }
        }

    }

    /**
     * Tags then encrypts: the plaintext gets HMAC-SHA1(plaintext, key) appended and the result is
     * AES-encrypted with the same key. For example, 50 bytes of JSON become 70 bytes before AES.
     */
    private static class MacCipher implements Cipher2 {

        private final CryptoAlgorithm crypto;
        private final byte[]                  key;
        private final Logger2                  logger;

        public MacCipher(final CryptoAlgorithm crypto, final byte[] key, final Logger2 logger) {
            this.crypto = crypto;
            this.key    = key;
            this.logger = logger;
        }

        @Override
        public byte[] encrypt(final byte[] jsonString) {
            try {
                final byte[] mac = crypto.hmacSha1(jsonString, key);
                final byte[] message = new byte[ jsonString.length + mac.length ];
                System.arraycopy(jsonString, 0, message, 0, jsonString.length);
                System.arraycopy(mac, 0, message, jsonString.length, mac.length);
                return crypto.encryptAes(message, key);
            } catch (Throwable exception) {
                // Every failure is rethrown as an unchecked RuntimeException that wraps the cause.
                throw new RuntimeException(exception);
            }
        }

        @Override
        public byte[] decrypt(final byte[] message) {
            try {
                final byte[] bytes = crypto.decryptAes(message, key);
                // 20 bytes is the HMAC-SHA1 output length; the last 20 decrypted bytes are the
                // tag.
                final byte[] mac    = new byte[20];
                // Decrypted data shorter than 20 bytes gives a negative array size and throws,
                // which the catch below wraps.
                final byte[] payload = new byte[ bytes.length - mac.length ];
                System.arraycopy(bytes, 0,           payload, 0, payload.length);
                System.arraycopy(bytes, payload.length, mac,     0, mac.length);
                // MessageDigest.isEqual compares the whole tag and throws on any difference, so no
                // payload is returned unchecked.
                if ( !MessageDigest.isEqual(mac, crypto.hmacSha1(payload, key)) ) {
                    throw new MalformedRequestException("MAC check failed!");
                }
                return payload;
            } catch (Throwable exception) {
                throw new RuntimeException(exception);
            }
        }

    }

    /**
     * Holds one request while it waits for a usable token, along with the callback that receives
     * its result or its failure.
     */
    private class PendingRequest {

        private final MessageType                     type;
        private final JSONObject                         payload;
        private final Long                            timeout;
        private final Callback<JSONObject> callback;

        public PendingRequest(final MessageType                     type,
                              final JSONObject                         payload,
                              final Long                            timeout,
                              final Callback<JSONObject> callback) {
            this.type     = type;
            this.payload  = payload;
            this.timeout  = timeout;
            this.callback = callback;
        }

        public Callback<JSONObject> getCallback() { return callback; }

        public JSONObject getPayload() {
            return payload;
        }

        public MessageType getType() {
            return type;
        }

        public Long getTimeout() {
            return timeout;
        }

    }

}
