/*
 * Byte-level transport contract used beneath a session. It offers availability, type and state
 * queries, start2 to begin, loading-message observers, and sending raw bytes with an optional
 * timeout and a byte callback. Incoming events go to a ByteEventListener set with setListener and
 * removed with clearListener.
 */
package app.device3;

import events.Listener;
import app.callback2.Callback;
import app.messages.LoadingMessage;
import connection.ConnectionInfo;

public interface Transport {
    boolean disconnect();

    enum ConnectionType {
        BLUETOOTH,
        WIFI,
        LTE;

        /**
         * DEFAULT aliases BLUETOOTH, so comparisons against DEFAULT and BLUETOOTH behave
         * identically.
         */
        public static final ConnectionType DEFAULT = BLUETOOTH;
    }

    boolean isAvailable();

    void addObserver(Listener<LoadingMessage> loadingMessageListener);

    void removeObserver(Listener<LoadingMessage> loadingMessageListener);

    ConnectionType getType();

    void start2();

    ConnectionInfo.ConnectionState getState();

    void send(byte[] bytes, Long timeout, Callback<byte[]> resultCallback);

    void clearListener();

    void setListener(ByteEventListener byteEventListener);
}
