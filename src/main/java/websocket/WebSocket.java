package websocket;

import okhttp3.Request;
import okhttp3.Response;

public interface WebSocket {

    /**
     * Every callback receives the socket it concerns, so one listener can serve several sockets.
     */
    interface Listener {

        /**
         * Returns the request to be used; implementations may modify the
         * given request, e.g. to add headers.
         *
         * @param webSocket    ws
         * @param request   request
         * @return request to use
         */
        Request prepareRequest(WebSocket webSocket, Request request);


        /**
         * Invoked when the web socket has been closed and no retry follows.
         */
        void onClosed(WebSocket webSocket);

        /**
         * Invoked for each comment line (":" prefix) of the stream.
         */
        void onComment(WebSocket webSocket, String text);

        /**
         * Invoked for each event received on the stream (id, event name, data).
         */
        void onEvent(WebSocket webSocket, String id, String event, String data);

        /**
         * Receives the response for the socket; it is the only callback here with no Javadoc of
         * its own.
         */
        void onResponse(WebSocket ws, Response response);

        /**
         * Invoked when the web socket has failed.
         */
        boolean onFailure(WebSocket webSocket, Throwable t, Response response);

        /**
         * Invoked for a "retry:" field; returning true makes it the delay before the next attempt.
         */
        boolean onRetryTime(WebSocket webSocket, long retryMillis);
    }

    /**
     * Only close is exposed; sending goes through implementations.
     */
    void close();
}
