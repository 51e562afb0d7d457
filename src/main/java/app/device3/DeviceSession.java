/*
 * Contract for a JSON-level device session. It covers connecting and disconnecting, state and
 * transport-type queries, and observers for loading messages. It also sends requests (with a
 * nullable timeout), commands and plain messages, each answered through a JSONObject callback.
 * Incoming events go to a JsonEventListener installed with setListener and removed with
 * clearListener.
 */
package app.device3;

import events.Listener;
import app.callback2.Callback;
import app.messages.LoadingMessage;
import connection.ConnectionInfo;

import org.json.JSONObject;

public interface DeviceSession {

    boolean disconnect();

    boolean isConnected();

    void addObserver(Listener<LoadingMessage> loadingMessageListener);

    void removeObserver(Listener<LoadingMessage> loadingMessageListener);

    Transport.ConnectionType getTransportType();

    void tryConnect();

    ConnectionInfo.ConnectionState getState();

    /**
     * Perform request
     *
     * @param msg                message
     * @param timeout            nullable timeout
     * @param resultCallback callback
     */
    void sendRequest(JSONObject msg, Long timeout, Callback<JSONObject> resultCallback);

    /**
     * Perform command
     *
     * @param msg                message
     * @param resultCallback callback
     */
    void sendCommand(JSONObject msg, Callback<JSONObject> resultCallback);

    /**
     * Events arrive here as an event name plus a JSONObject, whereas Transport listeners receive
     * raw bytes.
     */
    void setListener(JsonEventListener jsonEventListener);

    void clearListener();

    void sendMessage(JSONObject msg, Callback<JSONObject> resultCallback);
}
