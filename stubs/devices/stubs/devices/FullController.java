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
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import stubs.server.LteRelay;

/**
 * Stands in for a FULL controller. Its configuration, values and notifications come from
 * stubs/devices/full-controller.json; it keeps them as state, answers the API requests from them
 * (getMachInfo, getValuesAll, getMachConfiguration, getMachUserSettings, setValue, the
 * notification requests) and pushes a "values" event for every value that changes. A tire whose
 * pressure (kPa) leaves its axle's limits or whose temperature (°C) reaches the limit, as the
 * app sets them, raises a tire warning: a stored notification, pushed as a "notifications" event.
 *
 * Phones reach it three ways:
 * - BLE, through Robolectric's Bluetooth shadows: service 13333333-…-3001 with …3002 (data in),
 *   …3003 (data out), …3004/…3005 (client id request and reply "androidId#clientId"),
 *   …3006/…3007 (PING in, PONG out); messages are cut into chunks
 *   clientId | messageId(2) | [length(4) in the first chunk] | data, a reply carries
 *   status(2) ‖ data under the request's message id, events go out under message id 0.
 * - WiFi: it serves its HTTP endpoint on loopback (a POST carries one message, the answer is the
 *   reply's data, a refusal an HTTP status) and publishes events to MACH/<machId> at an MQTT
 *   broker.
 * - LTE: it attaches to the cloud's LTE relay, which forwards the phones' requests in the clear
 *   and its events to the phones.
 * Over BLE and WiFi a phone must first pass the AUTH1/AUTH2 handshake with the shared key; then
 * every request and event is {token, cnt, payload} sealed as IV ‖ AES-128-CBC(x ‖ HMAC-SHA1(x)).
 * Random values, MACs and the sealed AUTH2 payload travel as Base64 text.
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
    private static final long INTERVAL_MILLIS = 15;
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
    private final long timestamp;
    private final JSONObject config;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final List<JSONObject> notifications = new ArrayList<>();
    private final Set<String> tireWarnings = new HashSet<>();
    private long lastNotificationId;
    private final Map<String, byte[]> challenges = new HashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final List<JSONObject> credentials = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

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
    }

    /** A value changed on the controller: stored and pushed to every phone. */
    public synchronized void changeValue(String valueId, Object value) throws JSONException {
        values.put(valueId, value);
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
                    credentials.add(new JSONObject(new String(payload, StandardCharsets.UTF_8)));
                    return new byte[0];
                default:
                    throw new Refused(400, "unsupported message type " + message[0]);
            }
        } catch (JSONException e) {
            throw new Refused(400, "malformed message: " + e.getMessage());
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

    // {type, content: {method, …}} → the answer's content
    private JSONObject answer(JSONObject message) throws JSONException, Refused {
        String type = message.getString("type");
        JSONObject content = message.getJSONObject("content");
        String method = content.optString("method");
        switch (type + "/" + method) {
            case "systemRequest/getMachInfo":
                return new JSONObject()
                        .put("timestamp", timestamp)
                        .put("machId", machId)
                        .put("version", config.getString("version"))
                        .put("releaseType", config.getString("releaseType"))
                        .put("osReleaseDate", config.getString("osReleaseDate"));
            case "systemRequest/getMachUserSettings":
                return config.getJSONObject("userSettings");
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
            default:
                throw new Refused(400, "unknown request " + type + "/" + method);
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

    /**
     * Hands a callback to the phone's GATT client as its stack does: one connection interval after
     * the call that caused it has returned, on another thread; a closed client hears nothing more.
     */
    private void deliver(BluetoothGatt g, Runnable callback) {
        air.schedule(() -> {
            if (!shadowOf(g).isClosed()) {
                callback.run();
            }
        }, INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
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
     * Joins the WiFi: serves its HTTP endpoint on loopback and publishes its events to MACH/machId
     * at the MQTT broker brokerUri. Returns the endpoint's URL.
     */
    public String joinWifi(String brokerUri) throws IOException, MqttException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/mach", this::onHttp);
        http.start();
        mqtt = new MqttClient(brokerUri, "FULL-" + machId, new MemoryPersistence());
        mqtt.connect();
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/mach";
    }

    public void leaveWifi() throws MqttException {
        if (http != null) {
            http.stop(0);
        }
        if (mqtt != null && mqtt.isConnected()) {
            mqtt.disconnect();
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
        relay.attach(machId, (type, payload) -> answerRelayed(payload));
    }

    private synchronized JSONObject answerRelayed(JSONObject payload) throws JSONException, Refused {
        return answer(payload);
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
