package stubs.devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import stubs.server.CloudBackend;
import stubs.server.LteRelay;

/**
 * Stands in for a FULL controller. Its configuration, values, notifications and the devices on its
 * buses come from stubs/devices/full-controller.json; it keeps them as state, answers the API
 * requests from them (info, configuration, user settings, values, notifications, settings, reboot,
 * release type, sampling intervals, the vehicle configurator's config requests, log fetches and
 * firmware updates) and pushes a "values" event for every value that changes. A tire whose
 * pressure (kPa) leaves its axle's limits or whose temperature (°C) reaches the limit, as the
 * app sets them, raises a tire warning: a stored notification, pushed as a "notifications" event.
 * While remote logging is on it logs each value change until a phone fetches the log. A firmware
 * update arrives as update-init, the files in update-batch chunks and update-mach, which installs
 * it: the controller then reports the new version.
 *
 * Phones reach it three ways:
 * - BLE, through Robolectric's Bluetooth shadows: service 13333333-…-3001 with …3002 (data in),
 *   …3003 (data out), …3004/…3005 (client id request and reply "androidId#clientId"),
 *   …3006/…3007 (PING in, PONG out); messages are cut into chunks
 *   clientId | messageId(2) | [length(4) in the first chunk] | data, a reply carries
 *   status(2) ‖ data under the request's message id, events go out under message id 0.
 * - WiFi: it serves its HTTP endpoint on loopback (a POST carries one message, the answer is the
 *   reply's data, a refusal an HTTP status) and publishes events to MACH/<machId> at its own MQTT
 *   broker (moquette).
 * - LTE: it attaches to the cloud's LTE relay, which forwards the phones' requests in the clear
 *   and its events to the phones.
 * Over BLE and WiFi a phone must first pass the AUTH1/AUTH2 handshake with the shared key; then
 * every request and event is {token, cnt, payload} sealed as IV ‖ AES-128-CBC(x ‖ HMAC-SHA1(x)).
 * Random values, MACs and the sealed AUTH2 payload travel as Base64 text. Backend-signed messages
 * (0x40) travel in the clear and are answered {payload}; credentials the backend signed with the
 * shared secret (0x30) are accepted when their signature holds. A message wrapped as "ui-quiet" is
 * answered by its inner message.
 */
public class FullController {
    public static final UUID SERVICE = UUID.fromString("13333333-3333-3333-3333-333333333001");
    private static final UUID DATA_IN = UUID.fromString("13333333-3333-3333-3333-333333333002");
    private static final UUID DATA_OUT = UUID.fromString("13333333-3333-3333-3333-333333333003");
    private static final UUID ID_IN = UUID.fromString("13333333-3333-3333-3333-333333333004");
    private static final UUID ID_OUT = UUID.fromString("13333333-3333-3333-3333-333333333005");
    private static final UUID PING_IN = UUID.fromString("13333333-3333-3333-3333-333333333006");
    private static final UUID PING_OUT = UUID.fromString("13333333-3333-3333-3333-333333333007");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    private static final int CHUNK_SIZE = 182;
    private static final byte[] PING = "PING".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] PONG = "PONG".getBytes(StandardCharsets.US_ASCII);
    // the PIN it pairs with
    private static final byte[] PIN = "0000".getBytes(StandardCharsets.US_ASCII);

    // first byte of a message
    private static final byte AUTH1 = 0x00;
    private static final byte AUTH2 = 0x01;
    private static final byte CLIENT_REQUEST = 0x10;
    private static final byte SYSTEM_REQUEST = 0x20;
    private static final byte PUT_CREDENTIALS = 0x30;
    private static final byte BACKEND_SIGNED_REQUEST = 0x40;

    private static final long TOKEN_DURATION_MSEC = 2 * 60 * 60 * 1000L;

    /** A message the controller refuses, with the status the transport reports. */
    private static class Refused extends Exception {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One phone's session: its token, its event counter and where its events go. */
    private static class Session {
        final String token;
        final Consumer<byte[]> events;
        long counter = 0;

        Session(String token, Consumer<byte[]> events) {
            this.token = token;
            this.events = events;
        }
    }

    private final String machId;
    private final byte[] sharedKey;
    private long timestamp;
    private long bootTime = System.currentTimeMillis();
    private final JSONObject config;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final List<JSONObject> notifications = new ArrayList<>();
    private final Set<String> tireWarnings = new HashSet<>();
    private long lastNotificationId;
    private final Map<String, byte[]> challenges = new HashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final List<JSONObject> log = new ArrayList<>();
    private final JSONArray bus;
    private JSONArray vehicleDevices = new JSONArray();
    private JSONObject history = new JSONObject();
    private JSONObject detected = new JSONObject();
    // the update being transferred: {versionInfo, files: {fileN: {chunkN: buffer}}, totals: {fileN: totalChunks}}
    private JSONObject update;

    // BLE
    private final ScheduledExecutorService air = Executors.newSingleThreadScheduledExecutor();
    private final Map<String, Byte> clientIds = new HashMap<>();
    private final Set<UUID> subscribed = new HashSet<>();
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private String address;
    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private BluetoothGattService service;
    private int incomingLength;
    private short incomingId;

    // WiFi
    private HttpServer http;
    private MqttClient mqtt;
    private Server broker;

    // LTE
    private LteRelay relay;

    public FullController(String machId, byte[] sharedKey) throws IOException, JSONException {
        this.machId = machId;
        this.sharedKey = sharedKey;
        JSONObject file = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("basedir"), "stubs/devices/full-controller.json")), StandardCharsets.UTF_8));
        this.timestamp = file.getLong("timestamp");
        this.config = file.getJSONObject("config").put("machId", machId);
        JSONObject status = file.getJSONObject("status");
        for (Iterator<String> ids = status.keys(); ids.hasNext(); ) {
            String id = ids.next();
            values.put(id, status.get(id));
        }
        JSONArray stored = file.getJSONArray("notifications");
        for (int i = 0; i < stored.length(); i++) {
            notifications.add(stored.getJSONObject(i));
            lastNotificationId = Math.max(lastNotificationId, stored.getJSONObject(i).getLong("id"));
        }
        // the vehicle's devices are those of the bus the configuration names
        this.bus = file.getJSONArray("bus");
        String configured = config.getJSONArray("devices").toString();
        for (int i = 0; i < bus.length(); i++) {
            if (configured.contains("\"" + bus.getJSONObject(i).getString("id") + "\"")) {
                vehicleDevices.put(bus.getJSONObject(i));
            }
        }
    }

    /** The firmware the controller runs, as flashed before it left the factory or by an update. */
    public synchronized void flash(String version) throws JSONException {
        config.put("version", version);
        timestamp = System.currentTimeMillis();
    }

    /** A value changed on the controller: stored and pushed to every phone. */
    public synchronized void changeValue(String valueId, Object value) throws JSONException {
        values.put(valueId, value);
        logChange(valueId);
        pushValues(List.of(valueId));
        checkTires();
    }

    /** A value changed on the controller that it sends no event for: phones see it when they next read it. */
    public synchronized void changeValueUnannounced(String valueId, Object value) {
        values.put(valueId, value);
    }

    /* - - - messages from phones (BLE and WiFi) - - - */

    /** One message, type byte ‖ payload; returns the reply's data. events carries this phone's events. */
    private synchronized byte[] receive(byte[] message, Consumer<byte[]> events) throws Refused {
        if (message.length == 0) {
            throw new Refused(400, "empty message");
        }
        byte[] payload = Arrays.copyOfRange(message, 1, message.length);
        try {
            switch (message[0]) {
                case AUTH1:
                    return challenge(new JSONObject(new String(payload, StandardCharsets.UTF_8)));
                case AUTH2:
                    return authenticate(new JSONObject(new String(payload, StandardCharsets.UTF_8)), events);
                case CLIENT_REQUEST:
                case SYSTEM_REQUEST:
                    return request(payload);
                case PUT_CREDENTIALS:
                    checkCredentials(new JSONObject(new String(payload, StandardCharsets.UTF_8)));
                    return new byte[0];
                case BACKEND_SIGNED_REQUEST:
                    return new JSONObject().put("payload", answer(new JSONObject(new String(payload, StandardCharsets.UTF_8))))
                            .toString().getBytes(StandardCharsets.UTF_8);
                default:
                    throw new Refused(400, "unsupported message type " + message[0]);
            }
        } catch (JSONException e) {
            throw new Refused(400, "malformed message: " + e.getMessage());
        }
    }

    // signed by the backend with the shared secret (its Base64 text) over "machId|username|role|validUntilUTC"
    private void checkCredentials(JSONObject credentials) throws JSONException, Refused {
        String signed = credentials.getString("machId") + "|" + credentials.getString("username") + "|"
                + credentials.getString("role") + "|" + credentials.getLong("validUntilUTC");
        if (!credentials.getString("machId").equals(machId) || !credentials.getString("signature")
                .equals(CloudBackend.sign(Base64.getEncoder().encodeToString(sharedKey).getBytes(StandardCharsets.UTF_8), signed))) {
            throw new Refused(401, "credentials not signed for " + machId);
        }
    }

    // AUTH1 {rndA, idA} → {idA, rndA, idB, rndB, mac = HMAC(idB ‖ idA ‖ rndA ‖ rndB)}
    private byte[] challenge(JSONObject auth1) throws JSONException {
        String idA = auth1.getString("idA");
        byte[] rndA = Base64.getDecoder().decode(auth1.getString("rndA"));
        byte[] rndB = new byte[8];
        random.nextBytes(rndB);
        challenges.put(idA, rndB);
        byte[] mac = hmac(concat(machId.getBytes(StandardCharsets.UTF_8), idA.getBytes(StandardCharsets.UTF_8), rndA, rndB));
        return new JSONObject()
                .put("idA", idA)
                .put("rndA", auth1.getString("rndA"))
                .put("idB", machId)
                .put("rndB", Base64.getEncoder().encodeToString(rndB))
                .put("mac", Base64.getEncoder().encodeToString(mac))
                .toString().getBytes(StandardCharsets.UTF_8);
    }

    // AUTH2 {rndB, idA, mac = HMAC(idA ‖ rndB), payload = sealed {deviceId}} → sealed {token, durationMSec}
    private byte[] authenticate(JSONObject auth2, Consumer<byte[]> events) throws JSONException, Refused {
        String idA = auth2.getString("idA");
        byte[] rndB = challenges.remove(idA);
        if (rndB == null || !Arrays.equals(rndB, Base64.getDecoder().decode(auth2.getString("rndB")))) {
            throw new Refused(401, "no challenge for " + idA);
        }
        byte[] mac = Base64.getDecoder().decode(auth2.getString("mac"));
        if (!Arrays.equals(mac, hmac(concat(idA.getBytes(StandardCharsets.UTF_8), rndB)))) {
            throw new Refused(401, "wrong MAC from " + idA);
        }
        new JSONObject(new String(unseal(Base64.getDecoder().decode(auth2.getString("payload"))), StandardCharsets.UTF_8)).getString("deviceId");
        Session session = new Session(UUID.randomUUID().toString(), events);
        sessions.put(session.token, session);
        return seal(new JSONObject().put("token", session.token).put("durationMSec", TOKEN_DURATION_MSEC)
                .toString().getBytes(StandardCharsets.UTF_8));
    }

    // sealed {token, cnt, payload} → sealed {token, cnt, payload = answer}
    private byte[] request(byte[] sealed) throws JSONException, Refused {
        JSONObject request = new JSONObject(new String(unseal(sealed), StandardCharsets.UTF_8));
        Session session = sessions.get(request.getString("token"));
        if (session == null) {
            throw new Refused(401, "unknown session");
        }
        JSONObject reply = new JSONObject()
                .put("token", session.token)
                .put("cnt", request.getLong("cnt"))
                .put("payload", answer(request.getJSONObject("payload")));
        return seal(reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    /* - - - the API - - - */

    // {type, content: {method, …}}, or {type, payload} for wrapped, log and update messages → the answer's content
    private JSONObject answer(JSONObject message) throws JSONException, Refused {
        String type = message.getString("type");
        switch (type) {
            case "ui-quiet":
                return answer(message.getJSONObject("payload"));
            case "fetch-logs":
                return fetchLogs(message.getJSONObject("payload").getInt("count"));
            case "update-query":
            case "update-init":
            case "update-batch":
            case "update-mach":
            case "update-cancel":
                return new JSONObject().put("success", true).putOpt("payload", update(type, message.optJSONObject("payload")));
            case "getSettings":
                return getSetting(message.getJSONObject("content").getString("setting"));
            case "setSettings": {
                JSONObject content = message.getJSONObject("content");
                setSetting(content.getString("setting"), content.getJSONObject("content"));
                return new JSONObject().put("success", true);
            }
        }
        JSONObject content = message.getJSONObject("content");
        String method = content.optString("method");
        switch (type + "/" + method) {
            case "systemRequest/getMachInfo":
                return new JSONObject()
                        .put("timestamp", timestamp)
                        .put("machId", machId)
                        .put("version", config.getString("version"))
                        .put("releaseType", config.getString("releaseType"))
                        .put("osReleaseDate", config.getString("osReleaseDate"))
                        .put("bootTime", bootTime);
            case "systemRequest/getMachUserSettings":
                return config.getJSONObject("userSettings");
            case "systemRequest/reboot":
                bootTime = System.currentTimeMillis();
                return new JSONObject().put("success", true);
            case "systemRequest/changeReleaseType":
                config.put("releaseType", content.getJSONObject("params").getString("releaseType"));
                timestamp = System.currentTimeMillis();
                return new JSONObject().put("success", true);
            case "systemRequest/setSamplingInterval":
                return new JSONObject().put("success", true);
            case "device/getMachConfiguration":
                return config;
            case "device/getValuesAll":
                return new JSONObject().put("values", valueList(values.keySet()));
            case "device/setValue":
                return setValues(content.getJSONArray("request"));
            case "notification/countNotifications":
                return new JSONObject().put("count", notifications.size());
            case "notification/getNotifications": {
                JSONObject params = content.getJSONObject("params");
                int offset = params.getInt("offset");
                int end = Math.min(notifications.size(), offset + params.getInt("limit"));
                return new JSONObject().put("notifications", new JSONArray(notifications.subList(Math.min(offset, end), end)));
            }
            case "notification/dismissNotifications": {
                JSONArray ids = content.getJSONObject("params").optJSONArray("ids");
                int before = notifications.size();
                // without "ids" every notification is dismissed, as the phone's own store does
                if (ids == null) {
                    notifications.clear();
                }
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    long id = ids.getLong(i);
                    notifications.removeIf(n -> n.optLong("id") == id);
                }
                return new JSONObject().put("dismissed", before - notifications.size());
            }
            case "config/getMachHistory":
                return history;
            case "config/getDevicesJson":
                return new JSONObject().put("devices", vehicleDevices);
            case "config/startDeviceScanner":
                // every device on the buses answers the scan
                detected = new JSONObject().put("devices", bus).put("timestamp", System.currentTimeMillis());
                return detected;
            case "config/getDetectedDevices":
                return detected;
            case "config/storeVehicleConfig": {
                JSONObject request = content.getJSONObject("request");
                JSONObject device = request.getJSONObject("device");
                vehicleDevices = device.getJSONArray("devices");
                JSONArray ids = new JSONArray();
                for (int i = 0; i < vehicleDevices.length(); i++) {
                    ids.put(vehicleDevices.getJSONObject(i).getString("id"));
                }
                config.put("system", device.getJSONObject("system")).put("devices", ids);
                history = request.getJSONObject("history");
                timestamp = System.currentTimeMillis();
                return new JSONObject().put("success", true);
            }
            default:
                throw new Refused(400, "unknown request " + type + "/" + method);
        }
    }

    // user settings; "wifiPassword" carries the SSID too, "auxName" its name, "remoteLogging" whether to log
    private void setSetting(String key, JSONObject content) throws JSONException {
        JSONObject settings = config.getJSONObject("userSettings");
        switch (key) {
            case "wifiPassword":
                settings.put("wifiSsid", content.getString("ssid")).put("wifiPassword", content.getString("password"));
                break;
            case "auxName":
                settings.put(key, content.getString("name"));
                break;
            case "remoteLogging":
                settings.put(key, content.getBoolean("enable"));
                break;
            default:
                settings.put(key, content.get("value"));
        }
        timestamp = System.currentTimeMillis();
    }

    private JSONObject getSetting(String key) throws JSONException, Refused {
        Object value = config.getJSONObject("userSettings").opt(key);
        if (value == null) {
            throw new Refused(404, "no setting " + key);
        }
        return new JSONObject().put("value", value);
    }

    private void logChange(String valueId) throws JSONException {
        if (config.getJSONObject("userSettings").optBoolean("remoteLogging")) {
            log.add(new JSONObject().put("message_type", "value_change").put("valueId", valueId)
                    .put("value", values.get(valueId)).put("timestamp", System.currentTimeMillis()));
        }
    }

    // the oldest count log messages, which leave the log
    private JSONObject fetchLogs(int count) throws JSONException {
        List<JSONObject> taken = log.subList(0, Math.min(count, log.size()));
        JSONObject answer = new JSONObject().put("count", taken.size()).put("content", new JSONArray(taken));
        taken.clear();
        return answer;
    }

    // the payload of an update message's answer
    private JSONObject update(String type, JSONObject request) throws JSONException, Refused {
        switch (type) {
            case "update-query": {
                boolean initialized = update != null && update.getJSONObject("versionInfo").getString("version").equals(request.getString("version"));
                return (initialized ? progress() : new JSONObject().put("fileCount", 0).put("chunkCount", 0)).put("initialized", initialized);
            }
            case "update-init":
                update = new JSONObject().put("versionInfo", request.getJSONObject("versionInfo"))
                        .put("files", new JSONObject()).put("totals", new JSONObject());
                return null;
            case "update-batch": {
                if (update == null || !update.getJSONObject("versionInfo").getString("version").equals(request.getString("version"))) {
                    throw new Refused(409, "no update to " + request.getString("version") + " begun");
                }
                String file = String.valueOf(request.getInt("fileN"));
                JSONObject chunk = request.getJSONObject("payload");
                JSONObject files = update.getJSONObject("files");
                if (!files.has(file)) {
                    files.put(file, new JSONObject());
                }
                files.getJSONObject(file).put(String.valueOf(chunk.getInt("chunkN")), chunk.getString("buffer"));
                update.getJSONObject("totals").put(file, request.getInt("totalChunks"));
                return null;
            }
            case "update-mach": {
                if (update == null || progress().getInt("fileCount") < update.getJSONObject("versionInfo").getInt("nfiles")) {
                    throw new Refused(409, "no complete update to install");
                }
                flash(update.getJSONObject("versionInfo").getString("version"));
                update = null;
                return null;
            }
            default:
                update = null;
                return null;
        }
    }

    // each change is applied when the value exists and is writable; the answer lists the outcomes
    private JSONObject setValues(JSONArray changes) throws JSONException {
        JSONArray successes = new JSONArray();
        List<String> changed = new ArrayList<>();
        for (int i = 0; i < changes.length(); i++) {
            JSONObject change = changes.getJSONObject(i);
            String id = change.getString("valueId");
            boolean applied = isWritable(id);
            if (applied) {
                values.put(id, change.get("value"));
                logChange(id);
                changed.add(id);
            }
            successes.put(applied);
        }
        pushValues(changed);
        checkTires();
        return new JSONObject().put("successes", successes);
    }

    private boolean isWritable(String id) throws JSONException {
        JSONArray configured = config.getJSONArray("values");
        for (int i = 0; i < configured.length(); i++) {
            JSONObject value = configured.getJSONObject(i);
            if (value.getString("id").equals(id)) {
                return value.getJSONObject("config").optBoolean("writable");
            }
        }
        return false;
    }

    private JSONArray valueList(Iterable<String> ids) throws JSONException {
        JSONArray list = new JSONArray();
        for (String id : ids) {
            list.put(new JSONObject().put("device", id).put("status", values.get(id)));
        }
        return list;
    }

    // one event per session, sealed with its token and its next counter; LTE phones get it through the relay
    private void pushValues(List<String> ids) throws JSONException {
        if (ids.isEmpty()) {
            return;
        }
        push(new JSONObject().put("type", "values").put("values", valueList(ids)));
        if (relay != null && ids.contains("SYSTEM_POWER_REGIME")) {
            relay.powerRegimeChanged(machId);
        }
    }

    private void push(JSONObject event) throws JSONException {
        for (Session session : sessions.values()) {
            JSONObject sealed = new JSONObject().put("token", session.token).put("cnt", session.counter++).put("payload", event);
            session.events.accept(seal(sealed.toString().getBytes(StandardCharsets.UTF_8)));
        }
        if (relay != null) {
            relay.publish(machId, event);
        }
    }

    // how far the transfer got: the first file not complete and how many of its chunks arrived
    private JSONObject progress() throws JSONException {
        int files = update.getJSONObject("versionInfo").getInt("nfiles");
        for (int file = 0; file < files; file++) {
            JSONObject received = update.getJSONObject("files").optJSONObject(String.valueOf(file));
            int chunks = received == null ? 0 : received.length();
            if (chunks < update.getJSONObject("totals").optInt(String.valueOf(file), Integer.MAX_VALUE)) {
                return new JSONObject().put("fileCount", file).put("chunkCount", chunks);
            }
        }
        return new JSONObject().put("fileCount", files).put("chunkCount", 0);
    }

    // tires 1-6, two to an axle; a warning is raised once when its condition starts
    private void checkTires() throws JSONException {
        for (int tire = 1; tire <= 6; tire++) {
            int axle = (tire + 1) / 2;
            Object pressure = values.get("TIRE_" + tire + "_PRESSURE");
            warn(tire, "tirePressureTooLow", pressure, values.get("AXLE_" + axle + "_PRESSURE_LIMIT_LOW"), true);
            warn(tire, "tirePressureTooHigh", pressure, values.get("AXLE_" + axle + "_PRESSURE_LIMIT_HIGH"), false);
            warn(tire, "tireTemperatureTooHigh", values.get("TIRE_" + tire + "_TEMPERATURE"), values.get("TIRE_TEMPERATURE_LIMIT"), false);
        }
    }

    // low limits are crossed below the limit, high ones at it; the parameters are tire, value, limit
    private void warn(int tire, String key, Object value, Object limit, boolean low) throws JSONException {
        if (!(value instanceof Number) || !(limit instanceof Number)) {
            return;
        }
        double reading = ((Number) value).doubleValue();
        double bound = ((Number) limit).doubleValue();
        if (!(low ? reading < bound : reading >= bound)) {
            tireWarnings.remove(key + tire);
        } else if (tireWarnings.add(key + tire)) {
            JSONObject notification = new JSONObject()
                    .put("id", ++lastNotificationId)
                    .put("type", "NOTIFICATION_TYPE_DEVICE_ERROR")
                    .put("messageKey", key)
                    .put("messageParams", new JSONArray().put(String.valueOf(tire))
                            .put(String.valueOf(Math.round(reading))).put(String.valueOf(Math.round(bound))))
                    .put("timestamp", System.currentTimeMillis());
            notifications.add(notification);
            push(new JSONObject().put("type", "notifications").put("content", new JSONArray().put(notification)));
        }
    }

    /* - - - BLE - - - */

    /**
     * Puts the controller in range at address: the phone's LE scan finds it, the phone can pair
     * with it and a GATT connection to its address reaches it.
     */
    public void advertise(String address) {
        this.address = address;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::onGattOpened);
        PhonePairing.inRange(device, () -> PIN);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, System.nanoTime()));
    }

    /** The radio link breaks: the phone's GATT client hears the disconnection. */
    public void dropBleLink() {
        air.execute(() -> shadowOf(gatt).notifyDisconnection(address));
    }

    private BluetoothGattCharacteristic characteristic(UUID uuid, boolean notifies) {
        BluetoothGattCharacteristic characteristic = notifies
                ? new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
                : new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (notifies) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    private void onGattOpened(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(DATA_IN, false);
        characteristic(ID_IN, false);
        characteristic(PING_IN, false);
        for (UUID uuid : new UUID[]{DATA_OUT, ID_OUT, PING_OUT}) {
            shadow.allowCharacteristicNotification(characteristic(uuid, true));
        }
        shadow.addDiscoverableService(service);
        subscribed.clear();
        incoming.reset();

        this.gatt = gatt;
        this.phone = shadow.getGattCallback();
        shadow.setGattCallback(new Radio());
        deliver(gatt, () -> shadow.notifyConnection(address));
    }

    private void deliver(BluetoothGatt g, Runnable callback) {
        PhonePairing.deliver(air, g, callback);
    }

    /**
     * What the phone's GATT client hears. Like a real stack, every callback arrives later on the
     * controller's thread, never inside the call that caused it (see deliver).
     */
    private class Radio extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            deliver(g, () -> phone.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            deliver(g, () -> phone.onMtuChanged(g, mtu, status));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            deliver(g, () -> phone.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            UUID uuid = descriptor.getCharacteristic().getUuid();
            boolean enabled = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            deliver(g, () -> {
                if (enabled) {
                    subscribed.add(uuid);
                }
                phone.onDescriptorWrite(g, descriptor, status);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue().clone();
            UUID uuid = characteristic.getUuid();
            deliver(g, () -> {
                phone.onCharacteristicWrite(g, characteristic, status);
                if (uuid.equals(ID_IN)) {
                    assignClientId(new String(value, StandardCharsets.UTF_8));
                } else if (uuid.equals(PING_IN)) {
                    answerPing(value);
                } else if (uuid.equals(DATA_IN)) {
                    receiveChunk(value);
                }
            });
        }
    }

    private void notifyPhone(UUID uuid, byte[] value) {
        if (subscribed.contains(uuid) && !shadowOf(gatt).isClosed()) {
            phone.onCharacteristicChanged(gatt, service.getCharacteristic(uuid), value);
        }
    }

    // "androidId" → "androidId#clientId"; a phone keeps its id
    private void assignClientId(String androidId) {
        byte clientId = clientIds.computeIfAbsent(androidId, id -> (byte) (clientIds.size() + 1));
        notifyPhone(ID_OUT, (androidId + "#" + clientId).getBytes(StandardCharsets.UTF_8));
    }

    private void answerPing(byte[] chunk) {
        if (chunk.length >= 7 && Arrays.equals(Arrays.copyOfRange(chunk, 7, chunk.length), PING)) {
            notifyPhone(PING_OUT, chunks(chunk[0], (short) 0, PONG).get(0));
        }
    }

    private void receiveChunk(byte[] chunk) {
        ByteBuffer buffer = ByteBuffer.wrap(chunk);
        byte clientId = buffer.get();
        short messageId = buffer.getShort();
        if (incoming.size() == 0 || messageId != incomingId) {
            incomingId = messageId;
            incomingLength = buffer.getInt();
            incoming.reset();
        }
        incoming.write(chunk, buffer.position(), buffer.remaining());
        if (incoming.size() < incomingLength) {
            return;
        }
        byte[] message = incoming.toByteArray();
        incoming.reset();
        int status = 200;
        byte[] data;
        try {
            data = receive(message, event -> air.execute(() -> sendBle(clientId, (short) 0, event)));
        } catch (Refused refused) {
            status = refused.status;
            data = refused.getMessage().getBytes(StandardCharsets.UTF_8);
        }
        sendBle(clientId, messageId, ByteBuffer.allocate(2 + data.length).putShort((short) status).put(data).array());
    }

    private void sendBle(byte clientId, short messageId, byte[] content) {
        for (byte[] chunk : chunks(clientId, messageId, content)) {
            notifyPhone(DATA_OUT, chunk);
        }
    }

    // clientId | messageId | length (first chunk only) | data, at most CHUNK_SIZE bytes each
    private static List<byte[]> chunks(byte clientId, short messageId, byte[] content) {
        List<byte[]> chunks = new ArrayList<>();
        int offset = 0;
        do {
            int header = chunks.isEmpty() ? 7 : 3;
            int size = Math.min(CHUNK_SIZE - header, content.length - offset);
            ByteBuffer chunk = ByteBuffer.allocate(header + size).put(clientId).putShort(messageId);
            if (chunks.isEmpty()) {
                chunk.putInt(content.length);
            }
            chunks.add(chunk.put(content, offset, size).array());
            offset += size;
        } while (offset < content.length);
        return chunks;
    }

    /* - - - WiFi - - - */

    /**
     * Opens its WiFi: serves its HTTP endpoint on loopback port (0: any free one), runs its MQTT
     * broker on loopback brokerPort and publishes its events there to MACH/machId. Returns the
     * endpoint's URL.
     */
    public String joinWifi(int port, int brokerPort) throws IOException, MqttException {
        Properties properties = new Properties();
        properties.setProperty("host", "127.0.0.1");
        properties.setProperty("port", String.valueOf(brokerPort));
        properties.setProperty("websocket_port", "disabled");
        properties.setProperty("persistence_enabled", "false");
        properties.setProperty("allow_anonymous", "true");
        properties.setProperty("telemetry_enabled", "false");
        broker = new Server();
        broker.startServer(new MemoryConfig(properties));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/mach", this::onHttp);
        http.start();
        mqtt = new MqttClient("tcp://127.0.0.1:" + brokerPort, "FULL-" + machId, new MemoryPersistence());
        mqtt.connect();
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/mach";
    }

    /** Its WiFi goes off: the endpoint and the broker stop. */
    public void leaveWifi() throws MqttException {
        if (http != null) {
            http.stop(0);
        }
        if (mqtt != null && mqtt.isConnected()) {
            mqtt.disconnect();
        }
        if (broker != null) {
            broker.stopServer();
            broker = null;
        }
    }

    private void onHttp(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] data;
        try {
            data = receive(exchange.getRequestBody().readAllBytes(), this::publish);
        } catch (Refused refused) {
            status = refused.status;
            data = refused.getMessage().getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private void publish(byte[] event) {
        try {
            mqtt.publish("MACH/" + machId, event, 0, false);
        } catch (MqttException e) {
            // no broker: the event is lost, as on a real network
        }
    }

    /* - - - LTE - - - */

    /** Comes online at the cloud's LTE relay. */
    public void goOnline(LteRelay relay) {
        this.relay = relay;
        relay.attach(machId, new LteRelay.Mach() {
            @Override
            public JSONObject answer(String type, JSONObject payload) throws Exception {
                return answerRelayed(payload);
            }

            @Override
            public String powerRegime() {
                return FullController.this.powerRegime();
            }
        });
    }

    private synchronized JSONObject answerRelayed(JSONObject payload) throws JSONException, Refused {
        return answer(payload);
    }

    private synchronized String powerRegime() {
        return String.valueOf(values.get("SYSTEM_POWER_REGIME"));
    }

    /* - - - crypto - - - */

    private byte[] hmac(byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(sharedKey, "HmacSHA1"));
            return mac.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // IV(16) ‖ AES-128-CBC/PKCS5( data ‖ HMAC-SHA1(data) )
    private byte[] seal(byte[] data) {
        try {
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sharedKey, "AES"), new IvParameterSpec(iv));
            return concat(iv, cipher.doFinal(concat(data, hmac(data))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] unseal(byte[] sealed) throws Refused {
        byte[] plain;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sharedKey, "AES"), new IvParameterSpec(sealed, 0, 16));
            plain = cipher.doFinal(sealed, 16, sealed.length - 16);
        } catch (Exception e) {
            throw new Refused(401, "cannot decrypt: " + e.getMessage());
        }
        if (plain.length < 20) {
            throw new Refused(401, "sealed message too short");
        }
        byte[] data = Arrays.copyOf(plain, plain.length - 20);
        if (!Arrays.equals(hmac(data), Arrays.copyOfRange(plain, data.length, plain.length))) {
            throw new Refused(401, "MAC check failed");
        }
        return data;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
