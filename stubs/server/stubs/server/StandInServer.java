package stubs.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the servers the app talks to, on loopback only: the cloud backend (/backend/),
 * the production database (/machdb/), the log server (/logger/), the user-manual server
 * (/manuals/), the POI server (/poi/), the policy pages (/policy/), the vehicle maker's ERP
 * (/erp/), the firmware update server (/updates/) and the LTE relay to FULL controllers (/lte/).
 * One JDK HTTP server; each service keeps its own state and answers from it.
 *
 * The app's URL strings name port 8480. Start for a run: StandInServer.main("8480"); in tests:
 * new StandInServer(0) takes a free port, and url(appUrl) moves an app URL onto it.
 */
public class StandInServer {

    /** One request as a service sees it: the path below the service's prefix, query and body. */
    public static final class Call {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Headers headers;
        public final byte[] body;

        Call(String method, String path, Map<String, String> query, Headers headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The body as a JSON object; an empty body reads as {}. */
        public JSONObject json() throws JSONException {
            String text = text().trim();
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        }

        /** The body as an HTML form (application/x-www-form-urlencoded). */
        public Map<String, String> form() {
            return parseQuery(text());
        }
    }

    /** A service's answer. */
    public static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        /** 200 with a JSON object or array (or any value whose toString is JSON). */
        public static Reply json(Object value) {
            return json(200, value);
        }

        public static Reply json(int status, Object value) {
            return new Reply(status, "application/json; charset=utf-8", String.valueOf(value).getBytes(StandardCharsets.UTF_8));
        }

        public static Reply text(int status, String contentType, String text) {
            return new Reply(status, contentType, text.getBytes(StandardCharsets.UTF_8));
        }

        /** 200 with an empty body: what the backend answers when it has nothing to say. */
        public static Reply empty() {
            return new Reply(200, "text/plain", new byte[0]);
        }

        /** An error status with {"message": message}. */
        public static Reply error(int status, String message) {
            try {
                return json(status, new JSONObject().put("message", message));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A service: answers a Call. A JSONException (bad request body) becomes 400. */
    public interface Service {
        Reply handle(Call call) throws Exception;
    }

    public final CloudBackend backend = new CloudBackend();
    public final LogServer logs = new LogServer();
    public final ManualServer manuals = new ManualServer();
    public final PoiDirectory pois = new PoiDirectory();
    public final VehicleErp erp = new VehicleErp();
    public final LteRelay relay = new LteRelay(backend);
    public final UpdateServer updates = new UpdateServer(backend);

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        route("/backend/", backend::handleBackend);
        route("/machdb/", backend::handleProductionDb);
        route("/policy/", backend::handlePolicy);
        route("/logger/", logs);
        route("/manuals/", manuals);
        route("/poi/", pois);
        route("/erp/", erp);
        route("/updates/", updates);
        route("/lte/", relay);
        server.createContext("/lte/clientSSE", relay::stream);
        server.start();
    }

    /** Serves every path under prefix (which ends with "/") by service. */
    public void route(String prefix, Service service) {
        server.createContext(prefix, exchange -> answer(exchange, prefix, service));
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** An app URL string (http://127.0.0.1:8480/...) with this server's port in its place. */
    public String url(String appUrl) {
        return appUrl.replaceFirst("^http://127\\.0\\.0\\.1:\\d+", "http://127.0.0.1:" + port());
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private static void answer(HttpExchange exchange, String prefix, Service service) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath().substring(prefix.length());
            Call call = new Call(exchange.getRequestMethod(), path, parseQuery(exchange.getRequestURI().getRawQuery()),
                    exchange.getRequestHeaders(), exchange.getRequestBody().readAllBytes());
            reply = service.handle(call);
        } catch (JSONException e) {
            reply = Reply.error(400, "malformed request: " + e.getMessage());
        } catch (Exception e) {
            reply = Reply.error(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return query;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    /** Runs the stand-in with sample content until the process ends; args: [port], 8480 by default. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8480;
        StandInServer server = new StandInServer(port);
        server.manuals.publishSample(ManualServer.ANY_MODEL);
        server.pois.addSamples();
        System.out.println("Stand-in servers on http://127.0.0.1:" + server.port() + "/");
    }
}
