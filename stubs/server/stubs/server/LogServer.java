/*
 * Appends each posted entry to an in-memory list under its client id (logValue) or user id
 * (logMobile) and answers success; only logValue entries can be read back, as a copy.
 */
package stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.server.StandInServer.Call;
import stubs.server.StandInServer.Reply;

/**
 * Stands in for the log server: keeps the controllers' value-change logs (logValue, by client id)
 * and the app's usage events (logMobile, by user id) that were posted to it.
 */
public class LogServer implements StandInServer.Service {

    private final Map<String, List<JSONObject>> valueLogs = new HashMap<>();
    private final Map<String, List<JSONObject>> mobileEvents = new HashMap<>();

    @Override
    public synchronized Reply handle(Call call) throws JSONException {
        JSONObject body = call.json();
        switch (call.path) {
            case "logValue":
                store(valueLogs, body.getString("client_id"), body.getJSONArray("content"));
                break;
            case "logMobile":
                store(mobileEvents, body.getString("user_id"), body.getJSONArray("events"));
                break;
            default:
                return Reply.error(404, "no such endpoint: " + call.path);
        }
        return Reply.json(new JSONObject().put("success", true));
    }

    private static void store(Map<String, List<JSONObject>> logs, String id, JSONArray entries) throws JSONException {
        List<JSONObject> kept = logs.computeIfAbsent(id, key -> new ArrayList<>());
        for (int i = 0; i < entries.length(); i++) {
            kept.add(entries.getJSONObject(i));
        }
    }

    public synchronized List<JSONObject> valueLogs(String clientId) {
        return new ArrayList<>(valueLogs.getOrDefault(clientId, new ArrayList<>()));
    }
}
