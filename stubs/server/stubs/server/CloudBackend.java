/*
 * Routes calls for three path families (backend, production database and policy pages) through
 * synchronized handlers, so every call on one instance runs one at a time. In handleBackend, the
 * four login endpoints run before any credential check, and deleteAccount checks the password
 * itself. Every other backend path needs "auth" to match an account. Those paths then try the
 * account-level endpoints, and the remaining ones need a "machId" in "payload" or "mach" naming a
 * controller whose users include the caller, unless the caller is a producer or admin.
 * registerDevice creates an unknown controller through produce and fills the users, pending and
 * denied sets that sync, credentials, decideAccess and deleteAccount read or change. Account ids
 * and sensor ids draw on one shared counter, so no id is repeated across the two.
 */
package stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import stubs.server.StandInServer.Call;
import stubs.server.StandInServer.Reply;

/**
 * Stands in for the cloud backend and the production database. State: accounts (the password is
 * checked on every call that carries "auth"), their consents and push tokens, pending password
 * resets, and the controllers' records (production data, shared secret, owner, users granted,
 * pending and denied, stored configurations, release type, sensors, messages held for the
 * controller). Every answer is computed from that state. The HW-LTE1 drivers config it hands out
 * is stubs/devices/hw-lte1-drivers.json.
 *
 * Signatures are HMAC-SHA256 in Base64: signed credentials with the controller's shared secret
 * over "machId|username|role|validUntilUTC"; signed commands with the backend's own key over the
 * command's JSON text, which is returned with "signedBy" and "signature" added.
 */
public class CloudBackend {

    /** An account; the username is its e-mail address, kept in lower case. */
    public static final class Account {
        public final String username;
        public final String userId;
        public String password;
        public String role = "user";
        public String firstName;
        public String lastName;
        public String lang;
        public boolean adult;
        public String resetToken;
        public final Set<String> consents = new LinkedHashSet<>();
        public final List<String> phoneTokens = new ArrayList<>();

        Account(String username, String password, String userId) {
            this.username = username;
            this.password = password;
            this.userId = userId;
        }
    }

    /** A controller as the production database and the backend know it. */
    public static final class Device {
        public final String machId;
        public String type;
        public String address;
        public String name;
        public String sharedSecret;
        public String serialNumber;
        public String qr;
        public String bluetoothPin;
        public String hardwareType;
        public long updateTimeUTC = System.currentTimeMillis();
        public String owner;
        public final Set<String> users = new LinkedHashSet<>();
        public final Set<String> pending = new LinkedHashSet<>();
        public final Set<String> denied = new LinkedHashSet<>();
        public JSONObject machConfig;
        public JSONObject basicConfig;
        public String releaseType = "PRODUCTION";
        public final Map<String, JSONObject> sensors = new LinkedHashMap<>();
        public final Map<String, JSONObject> messages = new LinkedHashMap<>();

        Device(String machId, String type, String address, String sharedSecret) {
            this.machId = machId;
            this.type = type;
            this.address = address;
            this.sharedSecret = sharedSecret;
            this.name = machId;
        }
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final List<JSONObject> productionSensors = new ArrayList<>();
    private final Map<String, String> policyPages = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final byte[] signingKey = new byte[32];
    /** The HW-LTE1 drivers config it hands out. */
    public JSONObject drivers;
    private int nextId = 1;

    public CloudBackend() {
        random.nextBytes(signingKey);
        try {
            // the project's directory: Maven's basedir in tests, the working directory when run by hand
            drivers = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("basedir", "."),
                    "stubs/devices/hw-lte1-drivers.json")), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
        policyPages.put("terms", "<html><body><h1>Terms of use</h1><p>Use of the MACH app and its cloud account.</p></body></html>");
        policyPages.put("privacy", "<html><body><h1>Privacy policy</h1><p>What the MACH cloud stores about you.</p></body></html>");
    }

    /* - - - state for tests and other stand-ins - - - */

    public synchronized Account addAccount(String username, String password, String role) {
        Account account = new Account(username.toLowerCase(), password, "u" + nextId++);
        account.role = role;
        accounts.put(account.username, account);
        return account;
    }

    public synchronized Account account(String username) {
        return accounts.get(username.toLowerCase());
    }

    /** A controller leaves production: its record, with the secret it was flashed with. */
    public synchronized Device produce(String machId, String type, String address, String sharedSecret) {
        Device device = new Device(machId, type, address, sharedSecret);
        devices.put(machId, device);
        return device;
    }

    public synchronized Device device(String machId) {
        return devices.get(machId);
    }

    /** The owner answers a user's pending request for the controller (the owner's own app has no screen for it here). */
    public synchronized void decideAccess(String machId, String username, boolean granted) {
        Device device = devices.get(machId);
        device.pending.remove(username);
        (granted ? device.users : device.denied).add(username);
    }

    public static String sign(byte[] key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /* - - - /backend/ - - - */

    synchronized Reply handleBackend(Call call) throws JSONException {
        JSONObject body = call.json();
        switch (call.path) {
            case "api/mobile/authenticate":
                return authenticate(body.getJSONObject("auth"));
            case "api/login/register":
                return register(body);
            case "api/login/prepareAuthToken":
                return prepareReset(body.getString("email"));
            case "api/login/deleteAccount":
                return deleteAccount(body.getString("username"), body.getString("password"));
        }
        Account account = check(body.optJSONObject("auth"));
        if (account == null) {
            return Reply.error(401, "invalid credentials");
        }
        JSONObject args = body.has("payload") ? body.getJSONObject("payload") : body.optJSONObject("mach");
        switch (call.path) {
            case "api/mobile/getConsents":
                JSONArray consents = new JSONArray();
                for (String id : account.consents) {
                    consents.put(new JSONObject().put("consentId", id));
                }
                return Reply.json(consents);
            case "api/mobile/overrideConsents":
                account.consents.clear();
                addAll(account.consents, args.getJSONArray("consentIds"));
                return Reply.empty();
            case "api/cloud-msg/postPhoneIdToken":
                account.phoneTokens.add(args.getString("phoneIdToken"));
                return success();
            case "api/mobile/syncData":
                return Reply.json(sync(account, args));
            case "api/accessControl/registerDevice":
                return registerDevice(account, args);
            case "api/producer/signCommand":
                if (!isProducer(account)) {
                    return Reply.error(403, "not a producer");
                }
                JSONObject signed = new JSONObject(args.toString());
                signed.put("signedBy", account.username).put("signature", sign(signingKey, args.toString()));
                return Reply.json(signed);
            case "api/mach-basic-lte/get-drivers-json":
                return Reply.json(drivers);
        }
        if (args == null) {
            return Reply.error(404, "no such endpoint: " + call.path);
        }
        Device device = devices.get(args.getString("machId"));
        if (device == null || !(device.users.contains(account.username) || isProducer(account))) {
            return Reply.error(403, "no access to this controller");
        }
        switch (call.path) {
            case "api/mobile/getSignedCredentials":
                return Reply.json(credentials(account, device));
            case "api/sensors/register":
                return registerSensor(device, args.getJSONObject("sensor"));
            case "api/producer/storeMachConfig":
                if (!isProducer(account)) {
                    return Reply.error(403, "not a producer");
                }
                device.machConfig = args.getJSONObject("config");
                return success();
            case "api/mach-basic/storeConfig":
                device.basicConfig = args.getJSONObject("config");
                return success();
            case "api/mach-basic/getConfig":
                return device.basicConfig == null ? Reply.error(404, "no config stored") : Reply.json(device.basicConfig);
            case "api/mach-basic/getReleaseType":
                return Reply.json(new JSONObject().put("releaseType", device.releaseType));
            case "api/mach-basic/setReleaseType":
                String releaseType = args.getString("releaseType");
                if (!releaseType.matches("INTERNAL|ALPHA|BETA|PRODUCTION")) {
                    return Reply.error(400, "unknown release type");
                }
                device.releaseType = releaseType;
                return success();
            case "api/mobile/getMachMessages":
                JSONArray messages = new JSONArray();
                for (Map.Entry<String, JSONObject> message : device.messages.entrySet()) {
                    messages.put(new JSONObject().put("id", message.getKey()).put("payload", message.getValue()));
                }
                return Reply.json(new JSONObject().put("messages", messages));
            case "api/mobile/confirmMachMessages":
                JSONArray ids = args.getJSONObject("payload").getJSONArray("ids");
                for (int i = 0; i < ids.length(); i++) {
                    device.messages.remove(ids.getString(i));
                }
                return success();
        }
        return Reply.error(404, "no such endpoint: " + call.path);
    }

    private Reply authenticate(JSONObject auth) throws JSONException {
        Account account = accounts.get(auth.optString("username").toLowerCase());
        JSONObject result = new JSONObject();
        if (account == null) {
            return Reply.json(result.put("authenticated", false).put("type", "invalid-username"));
        }
        if (!account.password.equals(auth.optString("password"))) {
            return Reply.json(result.put("authenticated", false).put("type", "invalid-password"));
        }
        JSONObject user = new JSONObject().put("role", account.role).put("userId", account.userId)
                .put("username", account.username).put("firstName", account.firstName).put("lastName", account.lastName);
        return Reply.json(result.put("authenticated", true).put("user", user));
    }

    private Reply register(JSONObject body) throws JSONException {
        JSONObject user = body.getJSONObject("user");
        String username = user.getString("username").toLowerCase();
        if (accounts.containsKey(username)) {
            return Reply.error(409, "usernameTakenMsgKey");
        }
        Account account = addAccount(username, user.getString("password"), "user");
        account.firstName = user.optString("firstName");
        account.lastName = user.optString("lastName");
        account.lang = user.optString("preferredLang");
        account.adult = user.optBoolean("isAdult");
        addAll(account.consents, body.getJSONArray("consentIds"));
        return Reply.empty();
    }

    /** The token goes out by e-mail: here it stays on the account. */
    private Reply prepareReset(String email) {
        Account account = accounts.get(email.toLowerCase());
        if (account == null) {
            return Reply.error(404, "no account for this e-mail");
        }
        byte[] token = new byte[16];
        random.nextBytes(token);
        account.resetToken = Base64.getUrlEncoder().withoutPadding().encodeToString(token);
        return Reply.empty();
    }

    private Reply deleteAccount(String username, String password) {
        Account account = accounts.get(username.toLowerCase());
        if (account == null || !account.password.equals(password)) {
            return Reply.error(401, "invalid credentials");
        }
        accounts.remove(account.username);
        for (Device device : devices.values()) {
            releaseAccess(device, account.username);
            device.pending.remove(account.username);
        }
        return Reply.empty();
    }

    private Account check(JSONObject auth) {
        if (auth == null) {
            return null;
        }
        Account account = accounts.get(auth.optString("username").toLowerCase());
        return account != null && account.password.equals(auth.optString("password")) ? account : null;
    }

    private static boolean isProducer(Account account) {
        return account.role.equals("producer") || account.role.equals("admin");
    }

    private static void releaseAccess(Device device, String username) {
        device.users.remove(username);
        if (username.equals(device.owner)) {
            device.owner = null;
        }
    }

    /**
     * The phone sends the controllers it keeps and those it dropped; the answer lists what it
     * lacks (add), what changed here since its copy (update) and what it may no longer keep
     * (delete).
     */
    private JSONObject sync(Account account, JSONObject request) throws JSONException {
        JSONArray dropped = request.getJSONArray("deleted");
        for (int i = 0; i < dropped.length(); i++) {
            Device device = devices.get(dropped.getJSONObject(i).getString("machId"));
            if (device != null) {
                releaseAccess(device, account.username);
            }
        }
        JSONArray add = new JSONArray();
        JSONArray update = new JSONArray();
        JSONArray delete = new JSONArray();
        Map<String, Long> onPhone = new HashMap<>();
        JSONArray current = request.getJSONArray("current");
        for (int i = 0; i < current.length(); i++) {
            JSONObject kept = current.getJSONObject(i);
            onPhone.put(kept.getString("machId"), kept.optLong("updateTimeUTC"));
        }
        for (Map.Entry<String, Long> kept : onPhone.entrySet()) {
            Device device = devices.get(kept.getKey());
            if (device == null || !device.users.contains(account.username)) {
                delete.put(new JSONObject().put("machId", kept.getKey()));
            } else if (device.updateTimeUTC > kept.getValue()) {
                update.put(describe(device));
            }
        }
        for (Device device : devices.values()) {
            if (device.users.contains(account.username) && !onPhone.containsKey(device.machId)) {
                add.put(describe(device).put("name", device.name));
            }
        }
        JSONObject changes = new JSONObject().put("add", add).put("update", update).put("delete", delete);
        return new JSONObject().put("devices", changes);
    }

    private static JSONObject describe(Device device) throws JSONException {
        JSONObject json = new JSONObject().put("machId", device.machId).put("address", device.address)
                .put("type", device.type).put("sharedSecret", device.sharedSecret).put("updateTimeUTC", device.updateTimeUTC);
        if (device.qr != null) {
            json.put("qr", device.qr);
        } else {
            json.put("device", "MACH");
        }
        if (device.bluetoothPin != null) {
            json.put("bluetooth_pin", device.bluetoothPin);
        }
        return json;
    }

    /**
     * The first user to register an unowned controller owns it; a controller the production
     * database does not know is activated with a new shared secret. Others wait for the owner.
     */
    private Reply registerDevice(Account account, JSONObject request) throws JSONException {
        String machId = request.getString("machId");
        Device device = devices.get(machId);
        if (device == null) {
            byte[] secret = new byte[16];
            random.nextBytes(secret);
            device = produce(machId, request.getString("type"), request.getString("address"), Base64.getEncoder().encodeToString(secret));
        }
        String user = account.username;
        JSONObject result = new JSONObject();
        if (device.denied.contains(user)) {
            return Reply.json(result.put("status", "denied").put("params", new JSONObject()));
        }
        if (device.owner == null) {
            device.owner = user;
            device.users.add(user);
        }
        if (device.users.contains(user)) {
            return Reply.json(result.put("status", "granted").put("params", new JSONObject().put("isOwner", user.equals(device.owner))));
        }
        device.pending.add(user);
        JSONArray owners = new JSONArray().put(new JSONObject().put("email", device.owner));
        return Reply.json(result.put("status", "pending").put("params", new JSONObject().put("owners", owners)));
    }

    private JSONObject credentials(Account account, Device device) throws JSONException {
        long validUntil = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
        String signed = device.machId + "|" + account.username + "|" + account.role + "|" + validUntil;
        return new JSONObject().put("machId", device.machId).put("username", account.username)
                .put("role", account.role).put("validUntilUTC", validUntil)
                .put("signature", sign(device.sharedSecret.getBytes(StandardCharsets.UTF_8), signed));
    }

    /** The same sensor (by its QR) registered again keeps its id. */
    private Reply registerSensor(Device device, JSONObject sensor) throws JSONException {
        for (Map.Entry<String, JSONObject> known : device.sensors.entrySet()) {
            if (known.getValue().getString("qr").equals(sensor.getString("qr"))) {
                return Reply.json(new JSONObject().put("sensorId", known.getKey()));
            }
        }
        String sensorId = "s" + nextId++;
        device.sensors.put(sensorId, sensor);
        return Reply.json(new JSONObject().put("sensorId", sensorId));
    }

    /* - - - /machdb/ - - - */

    synchronized Reply handleProductionDb(Call call) throws JSONException {
        JSONObject body = call.json();
        Account account = check(body.optJSONObject("auth"));
        if (account == null) {
            return Reply.error(401, "invalid credentials");
        }
        JSONObject args = body.getJSONObject("payload");
        switch (call.path) {
            case "api/machdb/getQrContent":
                for (Device device : devices.values()) {
                    if (args.getString("qr").equals(device.qr)) {
                        JSONObject content = new JSONObject().put("machId", device.machId).put("type", device.type)
                                .put("address", device.address).put("device", "MACH");
                        if (device.bluetoothPin != null) {
                            content.put("bluetooth_pin", device.bluetoothPin);
                        }
                        if (device.hardwareType != null) {
                            content.put("hardwareType", device.hardwareType);
                        }
                        return Reply.json(content);
                    }
                }
                return Reply.error(404, "unknown QR code");
        }
        if (!isProducer(account)) {
            return Reply.error(403, "not a producer");
        }
        switch (call.path) {
            case "api/machdb/query":
                JSONArray rows = new JSONArray();
                Device device = devices.get(args.getString("machId"));
                if (device != null && device.serialNumber != null) {
                    rows.put(new JSONObject().put("machId", device.machId).put("serialNumber", device.serialNumber)
                            .put("type", device.type));
                }
                return Reply.json(rows);
            case "api/sensors/register":
                for (JSONObject known : productionSensors) {
                    if (known.getString("serialNumber").equals(args.getString("serialNumber"))) {
                        return Reply.error(409, "serial number already registered");
                    }
                }
                productionSensors.add(args);
                return Reply.json(new JSONObject().put("success", true).put("id", productionSensors.size()));
        }
        return Reply.error(404, "no such endpoint: " + call.path);
    }

    public synchronized List<JSONObject> productionSensors() {
        return new ArrayList<>(productionSensors);
    }

    /* - - - /policy/ - - - */

    synchronized Reply handlePolicy(Call call) {
        String page = policyPages.get(call.path);
        return page == null ? Reply.error(404, "no such page") : Reply.text(200, "text/html; charset=utf-8", page);
    }

    private static Reply success() throws JSONException {
        return Reply.json(new JSONObject().put("success", true));
    }

    private static void addAll(Set<String> target, JSONArray ids) throws JSONException {
        for (int i = 0; i < ids.length(); i++) {
            target.add(ids.getString(i));
        }
    }
}
