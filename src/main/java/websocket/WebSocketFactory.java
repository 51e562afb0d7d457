package websocket;

import hg.a0_2;
import hg.b0_2;
import hg.z_2;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

public class WebSocketFactory {

    private final z_2 client;

    public WebSocketFactory(z_2 client) {
        // Builds a new client from the given one with the protocol list limited to HTTP_1_1;
        // sockets from this factory use that client.
        this.client = client.I()
          .O(Collections.singletonList(a0_2.HTTP_1_1))
          .b();
    }

    public WebSocketFactory() {
        this(new z_2.a_2().P(0L, TimeUnit.SECONDS).Q(true).b());
    }

    /**
     * Creates a new web socket and connects it with the client
     * @param request request
     * @param listener listener
     * @return web socket
     */
    public WebSocket newWebSocket(b0_2 request, WebSocket.Listener listener) {
        // connect is called before returning, so the caller receives a socket whose connection has
        // already been started.
        RealWebSocket webSocket = new RealWebSocket(request, listener);
        webSocket.connect(client);
        return webSocket;
    }

}
