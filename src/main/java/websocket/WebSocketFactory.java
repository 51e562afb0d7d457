package websocket;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

public class WebSocketFactory {

    private final OkHttpClient client;

    public WebSocketFactory(OkHttpClient client) {
        // Builds a new client from the given one with the protocol list limited to HTTP_1_1;
        // sockets from this factory use that client.
        this.client = client.newBuilder()
          .protocols(Collections.singletonList(Protocol.HTTP_1_1))
          .build();
    }

    public WebSocketFactory() {
        this(new OkHttpClient.Builder().readTimeout(0L, TimeUnit.SECONDS).retryOnConnectionFailure(true).build());
    }

    /**
     * Creates a new web socket and connects it with the client
     * @param request request
     * @param listener listener
     * @return web socket
     */
    public WebSocket newWebSocket(Request request, WebSocket.Listener listener) {
        // connect is called before returning, so the caller receives a socket whose connection has
        // already been started.
        RealWebSocket webSocket = new RealWebSocket(request, listener);
        webSocket.connect(client);
        return webSocket;
    }

}
