package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stands in for the cloud's LTE relay (under /lte/): phones sign in with their cloud account
 * (POST auth: {username, password} → {token, durationMSec}), send requests for a controller
 * (POST all: {token, machId, payload:{type, payload}} → {status, payload}) and read the
 * controller's events from a server-sent events stream (GET clientSSE, headers mach and token).
 * Controllers that are online over LTE attach themselves; the relay forwards each request to the
 * controller and each event the controller pushes to the phones reading its stream, and tells
 * those phones whether the controller is connected and in which power regime since when
 * ("bcknd-msg" / "mach-conn"). Access follows
 * the cloud backend's accounts and device users.
 */
public class LteRelay implements StandInServer.Service {

    /** A controller online at the relay: answers what a phone sends it ("ui-req" or "ui-sys"). */
    public interface Mach {
        JSONObject answer(String type, JSONObject payload) throws Exception;

        /** The power regime it runs in (PowerMode's names). */
        String powerRegime();
    }

    public static final long TOKEN_DURATION_MSEC = 2 * 60 * 60 * 1000L;
    private static final String CLOSE = "";

    private final CloudBackend backend;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Long> tokenExpiry = new ConcurrentHashMap<>();
    private final Map<String, Mach> machs = new ConcurrentHashMap<>();
    private final Map<String, Long> regimeChanges = new ConcurrentHashMap<>();
    private final Map<String, CopyOnWriteArrayList<BlockingQueue<String>>> streams = new ConcurrentHashMap<>();
    private volatile boolean down = false;

    public LteRelay(CloudBackend backend) {
        this.backend = backend;
    }

    /** The controller came online over LTE. */
    public void attach(String machId, Mach mach) {
        machs.put(machId, mach);
        push(machId, connectionReport(machId));
    }

    /** The controller's power regime changed now: the phones reading its stream hear of it. */
    public void powerRegimeChanged(String machId) {
        regimeChanges.put(machId, System.currentTimeMillis());
        push(machId, connectionReport(machId));
    }

    /** An event from the controller, to every phone reading its stream. */
    public void publish(String machId, JSONObject event) {
        try {
            push(machId, new JSONObject().put("type", "mach-msg").put("payload", event));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The relay loses its network: open streams end and new ones are refused. */
    public void cut() {
        down = true;
        for (CopyOnWriteArrayList<BlockingQueue<String>> queues : streams.values()) {
            for (BlockingQueue<String> queue : queues) {
                queue.add(CLOSE);
            }
        }
    }

    @Override
    public StandInServer.Reply handle(StandInServer.Call call) throws Exception {
        if (down) {
            return StandInServer.Reply.error(503, "relay unavailable");
        }
        switch (call.path) {
            case "auth":
                return auth(call.json());
            case "all":
                return forward(call.json());
            default:
                return StandInServer.Reply.error(404, "no such relay endpoint: " + call.path);
        }
    }

    private StandInServer.Reply auth(JSONObject body) throws JSONException {
        CloudBackend.Account account = backend.account(body.getString("username"));
        if (account == null || !account.password.equals(body.getString("password"))) {
            return StandInServer.Reply.error(401, "invalid credentials");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, account.username);
        tokenExpiry.put(token, System.currentTimeMillis() + TOKEN_DURATION_MSEC);
        return StandInServer.Reply.json(new JSONObject().put("token", token).put("durationMSec", TOKEN_DURATION_MSEC));
    }

    private String user(String token) {
        Long expiry = token == null ? null : tokenExpiry.get(token);
        if (expiry == null || expiry < System.currentTimeMillis()) {
            return null;
        }
        return tokens.get(token);
    }

    private boolean mayUse(String username, String machId) {
        CloudBackend.Device device = backend.device(machId);
        return device != null && device.users.contains(username);
    }

    private StandInServer.Reply forward(JSONObject body) throws JSONException {
        String username = user(body.optString("token", null));
        if (username == null) {
            return StandInServer.Reply.error(401, "invalid token");
        }
        String machId = body.getString("machId");
        JSONObject result = new JSONObject();
        if (!mayUse(username, machId)) {
            return StandInServer.Reply.json(result.put("status", 403).put("payload", new JSONObject().put("message", "no access to " + machId)));
        }
        Mach mach = machs.get(machId);
        if (mach == null) {
            return StandInServer.Reply.json(result.put("status", 504).put("payload", new JSONObject().put("message", machId + " is not connected")));
        }
        JSONObject request = body.getJSONObject("payload");
        try {
            JSONObject answer = mach.answer(request.getString("type"), request.getJSONObject("payload"));
            return StandInServer.Reply.json(result.put("status", 200).put("payload", answer));
        } catch (Exception e) {
            return StandInServer.Reply.json(result.put("status", 400).put("payload", new JSONObject().put("message", String.valueOf(e.getMessage()))));
        }
    }

    private JSONObject connectionReport(String machId) {
        try {
            JSONObject report = new JSONObject()
                    .put("initialized", backend.device(machId) != null)
                    .put("connected", machs.containsKey(machId))
                    .putOpt("powerRegimeId", machs.containsKey(machId) ? machs.get(machId).powerRegime() : null)
                    .putOpt("regimeChangeUTC", regimeChanges.get(machId))
                    .put("totalClients", streams.getOrDefault(machId, new CopyOnWriteArrayList<>()).size());
            return new JSONObject().put("type", "bcknd-msg")
                    .put("payload", new JSONObject().put("type", "mach-conn").put("payload", report));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void push(String machId, JSONObject event) {
        for (BlockingQueue<String> queue : streams.getOrDefault(machId, new CopyOnWriteArrayList<>())) {
            queue.add(event.toString());
        }
    }

    /** GET clientSSE: the controller's events for one phone, until the phone or the relay ends it. */
    public void stream(HttpExchange exchange) throws IOException {
        String machId = exchange.getRequestHeaders().getFirst("mach");
        String username = user(exchange.getRequestHeaders().getFirst("token"));
        int status = down ? 503 : username == null ? 401 : machId == null || !mayUse(username, machId) ? 403 : 200;
        if (status != 200) {
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        CopyOnWriteArrayList<BlockingQueue<String>> queues = streams.computeIfAbsent(machId, id -> new CopyOnWriteArrayList<>());
        queues.add(queue);
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            // Phones retry a lost stream after 200 ms.
            write(out, "retry: 200\n\n");
            write(out, "data: " + connectionReport(machId) + "\n\n");
            while (true) {
                String event = queue.take();
                if (CLOSE.equals(event)) {
                    break;
                }
                write(out, "data: " + event + "\n\n");
            }
        } catch (InterruptedException | IOException e) {
            // the phone went away, or the server stops
        } finally {
            queues.remove(queue);
            exchange.close();
        }
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
