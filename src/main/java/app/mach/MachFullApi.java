/*
 * Wraps a DeviceSession in a private CloudConnection adapter and hands it to BaseMachAPI, so the
 * base class's connect, send, request, post and listener calls all become session calls.
 * Connection state and transport type are read straight from the adapter on every call, never
 * cached.
 */
package app.mach;

import app.callback2.Callback;
import app.device3.DeviceSession;
import app.device3.JsonEventListener;
import app.device3.Transport;
import app.json.BoolResult;
import app.json.JsonResult;
import app.messages.LoadingMessage;
import app.pelrevo.CloudConnection;
import connection.ConnectionInfo;
import events.Listener;

import org.json.JSONObject;

/**
 * API of a FULL controller: BaseMachAPI's JSON messages travel through a DeviceSession, which is
 * the authenticated session over BLE or WiFi (SessionCommunicator) or the cloud relay over LTE
 * (MachCommunicator). Plain requests go as client requests, system requests as session commands
 * and backend-signed messages as session messages; pushed events and connection changes come back
 * through the session's listener.
 */
public class MachFullApi extends BaseMachAPI {

    public MachFullApi(DeviceSession session) {
        super(new SessionConnection(session));
    }

    @Override
    public ConnectionState getConnectionStatus() {
        return getConnection().getState();
    }

    @Override
    public Transport.ConnectionType getConnectionType() {
        return getConnection().getType();
    }

    /**
     * Adapts the session to CloudConnection as BaseMachAPI uses it: isEnabled tells whether the
     * session is up.
     */
    private static class SessionConnection extends CloudConnection {
        private final DeviceSession session;

        SessionConnection(DeviceSession session) {
            this.session = session;
            // Registered once at construction: a pushed event goes into commandQueue as a
            // JsonResult, and an error goes into eventQueue as a BoolResult holding only the
            // session's connected flag, not the throwable.
            session.setListener(new JsonEventListener() {
                @Override
                public void onEvent(String event, JSONObject msg) {
                    commandQueue.dispatch(new JsonResult(msg));
                }

                @Override
                public void onError(Throwable throwable, boolean isConnected) {
                    eventQueue.dispatch(new BoolResult(isConnected));
                }
            });
        }

        @Override
        public void connect() {
            // connect and startConnecting both do the same thing, a call to tryConnect.
            session.tryConnect();
        }

        @Override
        public boolean close() {
            // The listener is cleared before disconnecting, so nothing the session reports
            // afterwards reaches the queues; the return value is the session's own disconnect
            // result.
            session.clearListener();
            return session.disconnect();
        }

        @Override
        public ConnectionInfo.ConnectionState getState() {
            return session.getState();
        }

        @Override
        public Transport.ConnectionType getType() {
            return session.getTransportType();
        }

        @Override
        public boolean isEnabled() {
            // Enabled means connected right now, so the value can change between two calls.
            return session.isConnected();
        }

        @Override
        public void sendWithTimeout(JSONObject payload, long timeout, Callback<JSONObject> callback) {
            // send below uses the same session call with a null timeout, while this one passes the
            // caller's.
            session.sendRequest(payload, timeout, callback);
        }

        @Override
        public void send(JSONObject message, Callback<JSONObject> callback) {
            session.sendRequest(message, null, callback);
        }

        @Override
        public void request(JSONObject jsonData, Callback<JSONObject> callback) {
            // request becomes a session command and post a session message, while send and
            // sendWithTimeout are client requests.
            session.sendCommand(jsonData, callback);
        }

        @Override
        public void addListener(Listener<LoadingMessage> listener) {
            // Listeners are attached to the session itself, not to this adapter.
            session.addObserver(listener);
        }

        @Override
        public void post(JSONObject message, Callback<JSONObject> callback) {
            session.sendMessage(message, callback);
        }

        @Override
        public void removeListener(Listener<LoadingMessage> listener) {
            session.removeObserver(listener);
        }

        @Override
        public void startConnecting() {
            session.tryConnect();
        }
    }
}
