package websocket;

import hg.b0_2;
import hg.d0_2;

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
        b0_2 prepareRequest(WebSocket webSocket, b0_2 request);


        /**
         * Invoked when the web socket has been opened.
         */
        void onOpen2(WebSocket webSocket);

        /**
         * Invoked when a text message has been received.
         */
        void onMessage(WebSocket webSocket, String text);

        /**
         * Invoked when the web socket is closing.
         */
        void onClosing(WebSocket webSocket, String code, String reason, String exceptionText);

        /**
         * Receives the response for the socket; it is the only callback here with no Javadoc of
         * its own.
         */
        void onResponse(WebSocket ws, d0_2 response);

        /**
         * Invoked when the web socket has failed.
         */
        boolean onFailure(WebSocket webSocket, Throwable t, d0_2 response);

        /**
         * Invoked on a timeout.
         */
        boolean onTimeout(WebSocket webSocket, long t);
    }

    /**
     * Only close is exposed; sending goes through implementations.
     */
    void close();
}
