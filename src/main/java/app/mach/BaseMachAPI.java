/*
 * Sends requests to a device over a single CloudConnection and turns its JSON replies into Java
 * values for callbacks. Each request is a JSON body wrapped by wrapInMessage in an envelope of the
 * form {"type": ..., "content": ...}. Replies reach anonymous Callback objects, which parse them
 * and pass the result or the error to the caller's callback. The constructor also registers two
 * listeners on the connection: MessageHandler takes pushed value updates and notifications and
 * hands them to notifyValueEvents and notifyNewNotifications, and ConnectionHandler passes
 * enabled-state changes to updateConnectionState. Most methods catch any Throwable while building
 * or sending and report it through callback.onError instead of throwing.
 */
package app.mach;

import android.util.Log;

import connection.ConnectionInfo;
import app.callback2.Callback;
import app.pelrevo.CloudConnection;
import config.ConfigList;
import config.ConfigMap;
import app.device3.PropertyValue;
import app.callback.ForwardingCallback;
import events.Listener;
import app.messages.LoadingMessage;
import notification.Notification;
import notification.NotificationSubtype;
import notification.NotificationType;
import json.JsonParser;
import app.json.BoolResult;
import app.json.BoolResultListener;
import app.json.JsonResult;
import app.json.JsonResultListener;
import app.stats.DoubleMapLookup;
import util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one CloudConnection. Every request, listener registration and state query in this class
 * goes through it.
 */
abstract public class BaseMachAPI extends ConnectionInfo {
    /**
     * Assigned once in the constructor and never reassigned in this class.
     */
    private CloudConnection connection;

    /**
     * Receives pushed JSON messages. Field initializers run before the constructor body, so this
     * is already non-null when the constructor registers it.
     */
    private MessageHandler messageHandler = new MessageHandler();
    /**
     * Receives connection enabled/disabled events and forwards them to updateConnectionState.
     */
    private ConnectionHandler connectionHandler = new ConnectionHandler();

    /*
     * message types
     */
    private static final String MESSAGE_TYPE_APP = "app";
    /**
     * wrapInMessage puts each of these constants, together with MESSAGE_TYPE_APP above, into the
     * envelope's "type" field to select the request category.
     */
    private static final String MESSAGE_TYPE_SYSTEM_REQUEST = "systemRequest";
    private static final String MESSAGE_TYPE_DEVICE = "device";
    private static final String MESSAGE_TYPE_CHART = "chart";
    private static final String MESSAGE_TYPE_NOTIFICATION = "notification";
    private static final String MESSAGE_TYPE_GET_SETTINGS = "getSettings";
    private static final String MESSAGE_TYPE_SET_SETTINGS = "setSettings";

    /**
     * Registration happens once, here. The message listener goes through enqueueCommand and the
     * connection listener through enqueueEvent, so each receives only its own kind of traffic.
     */
    public BaseMachAPI(CloudConnection connection) {
        this.connection = connection;

        connection.enqueueCommand(messageHandler);
        connection.enqueueEvent(connectionHandler);
    }

    public CloudConnection getConnection() {
        return connection;
    }

    /**
     * wraps a given JSONObject in a message of the provided type.
     */
    public static JSONObject wrapInMessage(String type, JSONObject content) {
        // Builds {"type": type, "content": content}. For example, ("device",
        // {"method":"getValuesAll"}) gives {"type":"device","content":{"method":"getValuesAll"}}.
        // The checked JSONException from put is rethrown unchanged through sneakyThrow, so callers
        // need no throws clause.
        try {
            JSONObject json = new JSONObject();
            json.put("type", type);
            json.put("content", content);
            return json;
        } catch (Throwable e) { throw sneakyThrow(e); }
    }

    /**
     * creates a JSON request object to call a method.
     */
    private JSONObject createMethodRequest(String method) {
        // Returns {"method": method}. Callers may add more fields before wrapping it, as setValues
        // does with "request".
        try {
            JSONObject json = new JSONObject();
            json.put("method", method);
            return json;
        } catch (Throwable e) { throw sneakyThrow(e); }
    }

    /**
     * converts a JSON object representing a MACH notification into the internal Java representation.
     */
    private static Notification parseNotification(JSONObject jsonObject) {
        // Only "id" and "messageKey" are required: getLong and getString throw when either is
        // absent. Every other field has a default: an empty string for type, subtype and titleKey,
        // the parse time for timestamp, and empty arrays or an empty object for the parameters and
        // metadata.
        try {
            Long id = jsonObject.getLong("id");
            String messageKey = jsonObject.getString("messageKey");
            String type = jsonObject.has("type") ? jsonObject.getString("type") : "";
            String subtype = jsonObject.has("subtype") ? jsonObject.getString("subtype") : "";
            String titleKey = jsonObject.has("titleKey") ? jsonObject.getString("titleKey") : "";
            long timestamp = jsonObject.has("timestamp") ? jsonObject.getLong("timestamp") : System.currentTimeMillis();
            JSONArray messageParams = jsonObject.has("messageParams") ? jsonObject.getJSONArray("messageParams") : new JSONArray();
            JSONArray titleParams = jsonObject.has("titleParams") ? jsonObject.getJSONArray("titleParams") : new JSONArray();
            JSONObject metadata = jsonObject.has("metadata") ? jsonObject.getJSONObject("metadata") : new JSONObject();

            ConfigList messagePs = new ConfigList();
            // Copies the array elements in order into a ConfigList. The elements keep the types
            // org.json returned for them.
            for (int i = 0; i < messageParams.length(); i++)
                messagePs.add(messageParams.get(i));

            ConfigList titleParamList = new ConfigList();
            for (int i = 0; i < titleParams.length(); i++)
                titleParamList.add(titleParams.get(i));
            // Metadata is written back to JSON text and parsed again with JsonParser. The cast
            // expects a ConfigMap for object text, and a ClassCastException is wrapped below like
            // any other failure.
            JsonParser parser = new JsonParser();
            ConfigMap metadataMap = (ConfigMap) parser.parse(metadata.toString());
            // Any failure in this method becomes a RuntimeException. getNotifications catches it
            // per entry, while MessageHandler lets it abort the whole batch.
            return new Notification(id,
                    timestamp,
                    NotificationType.fromValue(type),
                    NotificationSubtype.fromValue(subtype),
                    titleKey,
                    titleParamList,
                    messageKey,
                    messagePs,
                    metadataMap);
        } catch (Throwable e) { throw new RuntimeException(e); }
    }

    @Override
    public void sendRequest(JSONObject payload, final Callback<JSONObject> callback) {
        // The payload goes to connection.request without an envelope. Exceptions thrown
        // synchronously by request are sent to callback.onError, so the caller sees one error
        // path.
        try{
            connection.request(payload, callback);
        }catch (Throwable e) {
            callback.onError(e);
        }
    }
    @Override
    public void postMessage(JSONObject payload, Callback<JSONObject> callback) {
        // No try block here, so anything thrown by connection.post reaches the caller directly.
        connection.post(payload, callback);
    }

    @Override
    public boolean isEnabled() {
        return connection.isEnabled();
    }

    @Override
    public boolean isConnected() {
        return connection.isEnabled();
    }

    @Override
    public void disconnect() {
        connection.close();
    }

    @Override
    public void reboot(final Callback<JSONObject> callback) {
        // Sends {"type":"systemRequest","content":{"method":"reboot"}} with plain send, without
        // the explicit timeout the getters use. Only onSuccess is overridden, to log and pass the
        // reply on. onError is left to ForwardingCallback.
        try {
            Log.i("BaseMachAPI", "Sending request for MACH reboot.");
            JSONObject request = createMethodRequest("reboot");
            JSONObject payload = wrapInMessage(MESSAGE_TYPE_SYSTEM_REQUEST, request);
            connection.send(payload, new ForwardingCallback<JSONObject>(callback) {
                @Override
                public void onSuccess(JSONObject result) {
                    Log.d("BaseMachAPI", "Received MACH info: " + result.toString());
                    callback.onSuccess(result);
                }
            });
        } catch (Throwable e) {
            callback.onError(e);
        }
    }

    @Override
    public void getMachInfo(final Callback<JSONObject> callback) {
       // Delegates with a fixed timeout of 30000, the same value getMachUserSettings and
       // getMachConfiguration pass to sendWithTimeout.
       getMachInfo(30000L, callback);
    }
    @Override
    public void getMachInfo(final long timeout, final  Callback<JSONObject> callback) {
        // Same systemRequest envelope as reboot, with method "getMachInfo", but it uses the
        // caller's timeout.
        try {
            Log.i("BaseMachAPI", "fetching MACH config update timestamp");
            JSONObject request = createMethodRequest("getMachInfo");
            JSONObject payload = wrapInMessage(MESSAGE_TYPE_SYSTEM_REQUEST, request);
            connection.sendWithTimeout(payload, timeout, new ForwardingCallback<JSONObject>(callback) {
                @Override
                public void onSuccess(JSONObject result) {
                    Log.d("BaseMachAPI", "Received MACH info: " + result.toString());
                    callback.onSuccess(result);
                }
            });
        } catch (Throwable e) {
            callback.onError(e);
        }
    }

    @Override
    public void getMachUserSettings(final Callback<JSONObject> callback) {
        // Sends method "getMachUserSettings" as a systemRequest with the fixed 30000 timeout.
        try {
            Log.i("BaseMachAPI", "fetching MACH user settings");
            JSONObject request = createMethodRequest("getMachUserSettings");
            JSONObject payload = wrapInMessage(MESSAGE_TYPE_SYSTEM_REQUEST, request);
            connection.sendWithTimeout(payload, 30000, new ForwardingCallback<JSONObject>(callback) {
                @Override
                public void onSuccess(JSONObject result) {
                    Log.d("BaseMachAPI", "Received user settings from MACH: " + result.toString());
                    callback.onSuccess(result);
                }
            });
        } catch (Throwable e) {
            callback.onError(e);
        }
    }

    @Override
    public void getMachConfiguration(final Callback<JSONObject> callback) {
        try {
            Log.i("BaseMachAPI", "fetching MACH configuration");
            JSONObject request = createMethodRequest("getMachConfiguration");
            // This request uses the "device" type, not "systemRequest", although it follows the
            // same pattern as the other getters.
            JSONObject payload = wrapInMessage(MESSAGE_TYPE_DEVICE, request);
            connection.sendWithTimeout(payload, 30000, new Callback<JSONObject>(){

                @Override
                public void onSuccess(JSONObject value) {
                    // The try guards only the caller's onSuccess. If it throws, the raw reply is
                    // logged with the error and the error is passed to callback.onError.
                    try{
                        Log.d("BaseMachAPI", "Received MACH configuration.");
                        callback.onSuccess(value);
                    }catch(Throwable e){
                        Log.e("BaseMachAPI", "getMachConfig err. Response was: '" + value.toString() +"'", e);
                        callback.onError(e);
                    }
                }

                @Override
                public void onError(Throwable error) {
                    callback.onError(error);
                }

            });
        } catch (Throwable e) {
            callback.onError(e);
        }
    }
    @Override
    public void sendSystemRequest(JSONObject payload, final Callback<JSONObject> callback) {
        try {
            // The caller's payload is wrapped as given. No "method" field is added, so the payload
            // must carry its own.
            JSONObject message = wrapInMessage(MESSAGE_TYPE_SYSTEM_REQUEST, payload);
            connection.send(message, callback);
        } catch (Throwable e) {
            // only JSON construction errors are handled here
            if (!(e instanceof JSONException)) {
                // Any other throwable, including unchecked ones from connection.send, is rethrown
                // to the caller instead of reaching the callback.
                throw sneakyThrow(e);
            }
            Log.e("BaseMachAPI", "Error constructing system request in JSON format.", e);
        }
    }


    @Override
    public void sendAppRequest(String appId, JSONObject payload, final Callback<JSONObject> callback) {
        // Builds {"appId": appId, "request": payload}. The payload parameter is then reused to
        // hold the envelope. For example, appId "x" with {"a":1} is sent as
        // {"type":"app","content":{"appId":"x","request":{"a":1}}}.
        try {
            JSONObject message = new JSONObject();
            message.put("appId", appId);
            message.put("request", payload);

            payload = wrapInMessage(MESSAGE_TYPE_APP, message);
            connection.send(payload, callback);
        }catch(Throwable e){ callback.onError(e); }
    }

    @Override
    public void getAllValues(final Callback<Map<String, PropertyValue>> callback) {
        try {
            // Chaining works because JSONObject.put returns the same object. The body sent is
            // {"method":"getValuesAll"}.
            JSONObject sendMsg = wrapInMessage(MESSAGE_TYPE_DEVICE, new JSONObject().put("method", "getValuesAll"));
            connection.send(sendMsg, new Callback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        // A missing "values" array throws, and the catch below reports it through
                        // onError.
                        JSONArray machValues = response.getJSONArray("values");
                        HashMap<String, PropertyValue> values = new HashMap<>();
                        for (int i = 0; i < machValues.length(); i++) {
                            JSONObject value = machValues.getJSONObject(i);
                            // Entries without "status" are skipped. A later entry for the same
                            // device overwrites an earlier one. For example,
                            // [{"device":"a","status":1},{"device":"b"}] yields {a:
                            // PropertyValue(1)}. Array statuses are passed on as JSONArray, not
                            // converted to a List as MessageHandler does.
                            if (value.has("status")) {
                                Object status = value.get("status");
                                String device = value.getString("device");
                                values.put(device, new PropertyValue(status));
                            }
                        }
                        callback.onSuccess(values);
                    } catch (Throwable e) {
                        // This also catches anything thrown by callback.onSuccess, which then
                        // reaches callback.onError as well.
                        callback.onError(e);
                    }
                }

                @Override
                public void onError(Throwable error) {
                    callback.onError(error);
                }
            });

        } catch (Throwable e) {
            callback.onError(e);
        }
    }

    @Override
    public void sendCustomDeviceRequest(JSONObject jsonPayload, Callback<JSONObject> callback) {
        try {
            // The caller supplies the whole content, including its method. It is only wrapped with
            // the "device" type.
            Log.i("BaseMachAPI", "sendCustomDeviceRequest() called with payload " + jsonPayload);
            JSONObject message = wrapInMessage(MESSAGE_TYPE_DEVICE, jsonPayload);
            connection.send(message, new Callback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        Log.d("BaseMachAPI", "Sending custom request to MACH succeeded.");
                        // The try guards only the caller's onSuccess, turning a throw there into
                        // onError.
                        callback.onSuccess(response);
                    } catch (Throwable e) {
                        Log.e("BaseMachAPI", "Sending custom request to MACH failed.");
                        callback.onError(e);
                    }
                }

                @Override
                public void onError(Throwable error) {
                    callback.onError(error);
                }
            });
        } catch (Throwable e) {
            callback.onError(e);
        }
    }
    @Override
    public void dismissNotifications(Collection<Long> ids, Callback<JSONObject> callback) {
        try {
            JSONObject params = new JSONObject();
            // With null ids the request carries "params": {} and no "ids" key. An empty collection
            // instead sends "ids": [].
            if (ids != null) {
                JSONArray idsArray = new JSONArray();
                for (Long id : ids)
                    idsArray.put(id);
                params.put("ids", idsArray);
            }
            JSONObject request = new JSONObject();
            request.put("method", "dismissNotifications");
            request.put("params", params);

            JSONObject message = wrapInMessage(MESSAGE_TYPE_NOTIFICATION, request);
            connection.send(message, callback);
        } catch (Throwable err) {
            callback.onError(err);
        }
    }

    @Override
    public void countNotifications(final Callback<Integer> callback) {
        try {
            JSONObject request = new JSONObject();
            request.put("method", "countNotifications");
            // An empty params object is sent. The reply must hold a "count" field.
            request.put("params", new JSONObject());

            JSONObject message = wrapInMessage(MESSAGE_TYPE_NOTIFICATION, request);

            connection.send(message, new Callback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        Log.d("BaseMachAPI", "received notification count response: " + response.toString());
                        // getInt throws if "count" is missing or cannot be coerced to an int. The
                        // catch routes that to callback.onError.
                        int count = response.getInt("count");
                        callback.onSuccess(count);
                    } catch (Throwable err) {
                        // Calls this anonymous callback's own onError, which forwards to the
                        // caller's callback.
                        onError(err);
                    }
                }

                @Override
                public void onError(Throwable error) {
                    callback.onError(error);
                }
            });
        } catch (Throwable err) {
            callback.onError(err);
        }
    }

    @Override
    public void getNotifications(long numberToSkip, long maxResults, final Callback<List<Notification>> callback) {
        try {
            JSONObject params = new JSONObject();
            // limit is maxResults and offset is numberToSkip. For example, the third page of 20 is
            // requested as skip 40, max 20, which gives {"limit":20,"offset":40}.
            params.put("limit", maxResults);
            params.put("offset", numberToSkip);

            JSONObject request = new JSONObject();
            request.put("method", "getNotifications");
            request.put("params", params);

            JSONObject message = wrapInMessage(MESSAGE_TYPE_NOTIFICATION, request);
            connection.send(message, new Callback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        JSONArray jsonNotifications = response.getJSONArray("notifications");
                        List<Notification> notifications = new ArrayList<>();
                        for (int i = 0; i < jsonNotifications.length(); i++) {
                            JSONObject jsonNotification = jsonNotifications.getJSONObject(i);
                            // Each entry is parsed on its own. A malformed one is logged and
                            // dropped, and the rest are still delivered, so the list can be
                            // shorter than the array.
                            try {
                                Notification notification = parseNotification(jsonNotification);
                                notifications.add(notification);
                            } catch (Throwable err2) {
                                Log.e("BaseMachAPI", "Error constructing MachNotification from JSON: " + jsonNotification.toString());
                            }
                        }
                        // A missing "notifications" array, or an entry that is not an object,
                        // skips this call and goes to onError.
                        callback.onSuccess(notifications);
                    } catch (Throwable err) {
                        onError(err);
                    }
                }

                @Override
                public void onError(Throwable error) {
                    callback.onError(error);
                }
            });
        } catch (Throwable err) {
            callback.onError(err);
        }
    }
    @Override
    public void tryConnect() {
        Log.i("BaseMachAPI", "BaseMachAPI.tryConnect()");
        connection.startConnecting();
    }

    /**
     * Sends value changes to the MACH device.
     */
    @Override
    public void setValues(Map<String, PropertyValue> changes, final Callback<Map<String, Boolean>> callback) {
        try {
            JSONArray jsonChanges = new JSONArray();
            // Each map entry becomes {"valueId": key, "value": value.getValue()} in keySet
            // iteration order. The reply is later matched against this same order. A null value in
            // the map throws here and is reported through onError.
            for (String setting : changes.keySet()) {
                PropertyValue value = changes.get(setting);
                JSONObject jsonSetting = new JSONObject()
                        .put("valueId", setting)
                        .put("value", value.getValue());
                jsonChanges.put(jsonSetting);
            }

            // The body is {"method":"setValue","request":[...]}. It is logged before the "device"
            // envelope is added.
            JSONObject payload = createMethodRequest("setValue");
            payload.put("request", jsonChanges);

            Log.i("BaseMachAPI", "sending request: " + payload.toString());
            payload = wrapInMessage(MESSAGE_TYPE_DEVICE, payload);

            connection.send(payload, new Callback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        JSONArray successes = response.getJSONArray("successes");
                        // An empty successes array is reported as an IllegalStateException rather
                        // than as an empty result map.
                        if (successes.length() == 0) {
                            callback.onError(new IllegalStateException("json array successes shouldn't be empty!"));
                            return;
                        }
                        Map<String, Boolean> responses = new HashMap<>();
                        // Replies are matched by position: successes[i] belongs to the i-th sent
                        // entry. For example, sent [a,b] with successes [true,false] gives
                        // {a:true, b:false}. If successes is shorter, getBoolean throws and no
                        // partial map is delivered. Extra entries are ignored.
                        for (int i = 0; i < jsonChanges.length(); i++) {
                            String valueId = jsonChanges.getJSONObject(i).getString("valueId");
                            boolean state = successes.getBoolean(i);
                            responses.put(valueId, state);
                        }
                        callback.onSuccess(responses);
                    } catch (Throwable e) {
                        callback.onError(e);
                    }
                }

                @Override
                public void onError(Throwable err) {
                    callback.onError(err);
                }
            });
        } catch (Throwable e) {
            callback.onError(e);
        }
    }

    @Override
    public void getDeviceStatistics(String frequency, boolean isTimeChart, final Callback<DoubleMapLookup> callback) {
        try {
            // The frequency argument is sent as the "device" field of a getDeviceStatistics chart
            // request.
            JSONObject message = wrapInMessage(MESSAGE_TYPE_CHART, new JSONObject()
                    .put("method", "getDeviceStatistics")
                    .put("device", frequency));
            connection.send(message, new Callback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject result) {
                    try {
                        JSONObject stats = result.getJSONObject("statistics");
                        // Selects the "time" sub-object when isTimeChart is true, otherwise
                        // "percentage". The same key is read from lastDay, lastWeek and lastMonth.
                        String unit = isTimeChart ? "time" : "percentage";
                        JSONObject dayObj = stats.getJSONObject("lastDay").getJSONObject(unit);
                        JSONObject weekObj = stats.getJSONObject("lastWeek").getJSONObject(unit);
                        JSONObject monthObj = stats.getJSONObject("lastMonth").getJSONObject(unit);

                        Map<String, Double> day, week, month;
                        day = new HashMap<>();
                        week = new HashMap<>();
                        month = new HashMap<>();
                        String name;
                        // Every value must be a JSON number. A string or a JSON null fails the
                        // Number cast, and the error goes to onError.
                        for (Iterator<String> names = dayObj.keys(); names.hasNext(); ) {
                            name = names.next();
                            day.put(name, ((Number) dayObj.get(name)).doubleValue());
                        }
                        for (Iterator<String> names = weekObj.keys(); names.hasNext(); ) {
                            name = names.next();
                            week.put(name, ((Number) weekObj.get(name)).doubleValue());
                        }
                        for (Iterator<String> names = monthObj.keys(); names.hasNext(); ) {
                            name = names.next();
                            month.put(name, ((Number) monthObj.get(name)).doubleValue());
                        }
                        // The maps are passed in day, week, month order.
                        DoubleMapLookup lookup = new DoubleMapLookup(day, week, month);
                        callback.onSuccess(lookup);
                    } catch (Throwable e) {
                        onError(e);
                    }
                }

                @Override
                public void onError(Throwable error) {
                    callback.onError(error);
                }
            });
        } catch (Throwable e) {
            callback.onError(e);
        }
    }

    @Override
    public void getChart(final String identifier, final Callback<List<Pair<Long, Double>>> callback) {
        try {
            JSONObject chartRequest = new JSONObject()
                    .put("method", "getChart")
                    .put("device", identifier);

            JSONObject request = wrapInMessage(MESSAGE_TYPE_CHART, chartRequest);
            connection.send(request, new Callback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject result) {
                    try {
                        JSONArray times, values;

                        // "time" and "value" are parallel arrays paired by index, with the length
                        // taken from "time". For example, time [1000,2000] with value [1.5,2]
                        // gives [(1000,1.5),(2000,2.0)]. A shorter value array throws and goes to
                        // onError, and extra values are ignored.
                        times = result.getJSONArray("time");
                        values = result.getJSONArray("value");

                        List<Pair<Long, Double>> map = new ArrayList<>(times.length());
                        for (int i = 0; i < times.length(); i++) {
                            Long time = times.getLong(i);
                            Double value = ((Number) values.get(i)).doubleValue();
                            map.add(new Pair(time, value));
                        }

                        callback.onSuccess(map);

                    } catch (Throwable e) {
                        callback.onError(e);
                    }
                }

                @Override
                public void onError(Throwable error) {
                    callback.onError(error);
                }
            });

        } catch (Throwable e) {
            callback.onError(e);
        }
    }

    /**
     * Handles message content types.
     */
    private class MessageHandler implements JsonResultListener {
        @Override
        public void onEvent(JsonResult eventToHandle) {

            // Pushed messages are dispatched on their top-level "type". Value updates read the
            // top-level "values" array, while notifications read "content".
            JSONObject jsonObject = eventToHandle.getJson();

            try {
                String type = jsonObject.getString("type");

                switch (type) {
                    case "values":
                        JSONArray contentArray = jsonObject.getJSONArray("values");
                        List<Pair<String, PropertyValue>> values = new ArrayList<>(contentArray.length());
                        for (int i = 0; i < contentArray.length(); i++) {
                            JSONObject jsonValue = contentArray.getJSONObject(i);

                            // The cast throws if "device" is not a string, and that aborts the
                            // whole update.
                            String device = (String) jsonValue.get("device");
                            // A missing status becomes PropertyValue(null), so the device still
                            // appears in the update.
                            Object status = jsonValue.has("status") ? jsonValue.get("status") : null;

                            // Array statuses are copied element by element into a List, so
                            // listeners receive a List instead of a JSONArray.
                            if (status instanceof JSONArray) {
                                JSONArray array = (JSONArray) status;

                                List<Object> list = new ArrayList<>(array.length());
                                for (int j = 0; j < array.length(); j++) {
                                    list.add(array.get(j));
                                }
                                values.add(new Pair<>(device, new PropertyValue(list)));
                            } else {
                                values.add(new Pair<>(device, new PropertyValue(status)));
                            }
                        }

                        Log.i("BaseMachAPI", "Received values update: " + values.toString());

                        // notifyValueEvents and notifyNewNotifications are not declared in this
                        // class, so they come from ConnectionInfo. Each receives the whole batch
                        // at once.
                        notifyValueEvents(values);
                        break;
                    case "notifications":
                        JSONArray jsonNotifications = jsonObject.getJSONArray("content");
                        List<Notification> notifications = new ArrayList<>(jsonNotifications.length());
                        for (int i = 0; i < jsonNotifications.length(); i++) {
                            JSONObject jsonNotification = jsonNotifications.getJSONObject(i);
                            // Unlike getNotifications, one malformed entry throws and aborts the
                            // batch, so none of its notifications are delivered.
                            notifications.add(parseNotification(jsonNotification));
                        }
                        notifyNewNotifications(notifications);
                        break;
                    default:
                        // Unknown types go to the catch below like any parse failure.
                        throw new IllegalArgumentException("Wrong type of message: " + type);
                }
            } catch (Throwable e) {
                // Every failure is logged with the full message and rethrown as
                // IllegalArgumentException to whoever invoked onEvent.
                String error = "Error while parsing. Data: " + jsonObject.toString() + ", Err: " + e.getMessage();
                Log.e("BaseMachAPI", error, e);
                throw new IllegalArgumentException(error, e);
            }

        }

    }

    /**
     * Handles connection info updates.
     */
    private class ConnectionHandler implements BoolResultListener {

        @Override
        public void onEvent(BoolResult newConnData) {
            Log.d("BaseMachAPI", "Received connection event in BashMachAPI: " + newConnData.getEnabled());
            // Passes null as the first argument and only the enabled flag from the event.
            updateConnectionState(null, newConnData.getEnabled());
        }
    }

    @Override
    public void getSettings(String key, final Callback<JSONObject> callback) {
        try {
            // Sends {"type":"getSettings","content":{"setting": key}}. The reply goes to the
            // caller unparsed.
            JSONObject message = new JSONObject()
                    .put("setting", key);
            message = wrapInMessage(MESSAGE_TYPE_GET_SETTINGS, message);
            connection.send(message, callback);
        } catch (Throwable e) {
            callback.onError(e);
        }
    }

    @Override
    public void setSettings(String key, JSONObject value, final Callback<JSONObject> callback) {
        try {
            // Sends {"type":"setSettings","content":{"setting": key, "content": value}}, so the
            // value is nested one level below the setting key.
            JSONObject message = new JSONObject()
                    .put("setting", key)
                    .put("content", value);
            message = wrapInMessage(MESSAGE_TYPE_SET_SETTINGS, message);
            connection.send(message, callback);
        } catch (Throwable e) {
            callback.onError(e);
        }
    }

    @Override
    public void addLoadingListener(Listener<LoadingMessage> listener) {
        // Loading listeners are kept by the connection, not by this object.
        connection.addListener(listener);
    }

    @Override
    public void removeLoadingListener(Listener<LoadingMessage> listener) {
        connection.removeListener(listener);
    }

    /**
     * Rethrows the given throwable unchanged without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At call sites T is inferred as RuntimeException, so the compiler treats the throwable as
        // unchecked. The cast is erased at runtime, so the original object is thrown. The
        // RuntimeException return type is never returned; it only lets callers write throw
        // sneakyThrow(e).
        throw (T) thrown;
    }
}
