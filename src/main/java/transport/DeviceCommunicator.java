/*
 * Declares one link with connection control, two outgoing paths and three incoming handlers.
 * System requests go through sendMessage and raw MUX frames through sendBytes, and both report the
 * outcome to a Callback of Boolean. Incoming traffic is split by kind across the event listener,
 * the data handler and the message handler. The blocked, events-blocked and write-in-progress
 * flags are set from outside through their setters.
 */
package transport;

import app.callback2.Callback;
import app.protocol.Request;
import app.uart.callback.ConnectCallback;
import app.uart.callback.DataCallback;
import app.uart.callback.NamedDataCallback;
import app.uart.callback.UuidDataCallback;

/**
 * The link to a BASIC controller's IO board: raw bytes for the MUX layer, system requests for the
 * board's own characteristics, and the handlers that receive what the board sends back.
 */
public interface DeviceCommunicator {

    /**
     * connect, disconnect and isConnected act on the same link whose changes reach the callback
     * passed to setListener.
     */
    boolean connect();

    boolean disconnect();

    boolean isConnected();

    /**
     * Receives connection changes of the link.
     */
    void setListener(ConnectCallback listener);

    void close();

    /**
     * Sends a system request to the characteristic it names.
     */
    void sendMessage(Request message, Callback<Boolean> callback);

    /**
     * Sends raw bytes (MUX frames) to the board.
     */
    void sendBytes(byte[] data, Callback<Boolean> callback);

    boolean isBlocked();

    void clearMessageHandler();

    void clearDataHandlers();

    void resetState();

    /**
     * Receives answers to system requests, tagged with their characteristic.
     */
    void setEventListener(UuidDataCallback eventListener);

    /**
     * Receives the raw bytes the board sends (MUX frames).
     */
    void setDataHandler(NamedDataCallback dataHandler);

    /**
     * Receives the sender id the board assigns.
     */
    void setMessageHandler(DataCallback messageHandler);

    void setWriteInProgress(boolean inProgress);

    void setBlocked(boolean isBlocked);

    void setEventsBlocked(boolean isBlocked);

    /**
     * The largest packet the link takes, in bytes.
     */
    int getMaxPacketSize();

    void disconnectNotify();
}
