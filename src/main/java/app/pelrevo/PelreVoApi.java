/*
 * Turns app-level calls into PelreVoClient requests. Most methods put their arguments into a new
 * JSONObject under fixed keys and call one client method. Those wrapped in try/catch report any
 * throw from building or sending through callback.onError instead of throwing. A few methods pass
 * objects or arguments straight through with no catch. syncDevices is the only user of
 * MachRepository: it sends stored and pending-deleted devices, applies the server's add, update
 * and delete lists, then copies stored labels onto names. getLatestVersion and getAuthStatus
 * reshape the reply before passing it on.
 */
package app.pelrevo;

import android.util.Log;

import app.device3.Transport;

import codec.RetryPolicy;

import app.callback.ForwardingCallback;
import app.callback.ReflectCallback;
import app.callback2.Callback;
import logging2.LogcatLogger;
import app.model.Principal;
import app.model.RegisteredDevice;
import util.Pair;
import app.util.version.VersionUtils;
import app.utils.DeviceUtils;
import app.utils.MainThreadCallback;
import app.config.ReleaseChannel;
import com.misarex.app.database.MachRepository;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the JSON payloads for cloud calls and hands them to PelreVoClient; device sync also
 * reads and writes the local MachRepository.
 */
public class PelreVoApi {
    /**
     * Performs every remote call; each public method reaches one of its methods, directly or
     * through another method here.
     */
    private final PelreVoClient api;
    /**
     * Read and written only by syncDevices, both before the request is sent and inside its success
     * callback.
     */
    private final MachRepository database;

    public PelreVoApi(PelreVoClient api, MachRepository database) {
        this.api = api;
        this.database = database;
    }

    /**
     * No try/catch here, so anything thrown by the client call reaches the caller directly rather
     * than callback.
     */
    public void sendPayload(JSONObject data, Callback<JSONObject> callback) {
        api.logValue(data, callback);
    }

    public void requestToken(String accessToken, Callback<String> callback) {
        api.prepareAuthToken(accessToken, callback);
    }

    public void fetchReleaseInfo(String machId, ReleaseChannel option, Callback<JSONObject> callback) {
        // The catch is required because JSONObject.put declares the checked JSONException.
        // Catching Throwable also turns a null option (NullPointerException from toKey) or a
        // synchronous throw from the client into callback.onError.
        try {
            JSONObject payload = new JSONObject();
            payload.put("machId", machId);
            payload.put("releaseType", option.toKey());
            api.setReleaseType(payload, callback);
        } catch (Throwable t) {
            callback.onError(t);
        }
    }

    public void updateConfig(String machId, JSONObject config, Callback<JSONObject> callback) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("machId", machId);
            payload.put("config", config);

            // Same {machId, config} shape as saveConfig; only the client method differs,
            // storeMachBasicConfig here and storeMachConfig there.
            api.storeMachBasicConfig(payload, callback);
        } catch (Throwable t) {
            callback.onError(t);
        }
    }

    public void saveConfig(String machId, JSONObject newConfig, Callback<JSONObject> callback) {
        try {
            JSONObject request = new JSONObject();
            request.put("machId", machId);
            request.put("config", newConfig);

            api.storeMachConfig(request, callback);
        } catch (Throwable e) {
            callback.onError(e);
        }
    }

    /**
     * Runs in two phases. First it sends {current:[stored device JSON], deleted:[{machId,
     * deletedTimeUTC}]} with syncData. Then onSuccess parses the reply's devices.add, update and
     * delete lists completely, writes them to the database and reconciles names with labels.
     * callback gets onSuccess(null) after all writes, or onError with the first failure. A failure
     * while parsing happens before any write, so the store stays unchanged.
     */
    public void syncDevices(Callback<Void> callback) {
        try {
            Log.d("PelreVo", "fetching stored devices");
            List<RegisteredDevice> storedDevices = database.getAllPages();
            // Only principals of type MACH are collected; their getCreatedAt value is what gets
            // sent as deletedTimeUTC below.
            List<Principal> deletedDevices = database.getPendingSync(Principal.PrincipalType.MACH.toString());

            JSONArray currentDevices = new JSONArray();
            for (RegisteredDevice device : storedDevices) {
                currentDevices.put(device.toJson());
            }
            JSONArray removeDevices = new JSONArray();
            for (Principal device : deletedDevices) {
                JSONObject payload = new JSONObject();
                payload.put("machId", device.getPrincipalId());
                payload.put("deletedTimeUTC", device.getCreatedAt());
                removeDevices.put(payload);
            }

            JSONObject syncRequest = new JSONObject();
            syncRequest.put("current", currentDevices);
            syncRequest.put("deleted", removeDevices);
            Log.i("PelreVo", "Synchronizing device data with the backend... Message: " + syncRequest.toString());

            // Only onSuccess is overridden; a failed request is handled by ForwardingCallback,
            // which is given callback.
            api.syncData(syncRequest, new ForwardingCallback<JSONObject>(callback) {
                @Override
                public void onSuccess(JSONObject result) {
                    try {
                        // the response carries shared secrets, so its content is not logged
                        Log.i("PelreVo", "Received updates from the backend");

                        // These getters throw when a key is missing. A reply without devices, or
                        // without any of add, update or delete, therefore fails the whole sync
                        // through the catch at the end of onSuccess, before anything is written.
                        JSONObject devicePayload = result.getJSONObject("devices");
                        JSONArray addedDevices = devicePayload.getJSONArray("add");
                        JSONArray updatedDevices = devicePayload.getJSONArray("update");
                        JSONArray removedDevices = devicePayload.getJSONArray("delete");

                        List<RegisteredDevice> devicesToAdd = new ArrayList<>(addedDevices.length());
                        List<RegisteredDevice> devicesToUpdate = new ArrayList<>(updatedDevices.length());
                        List<String> devicesToRemove = new ArrayList<>(removedDevices.length());

                        // Add devices
                        for (int i = 0; i < addedDevices.length(); i++) {
                            JSONObject deviceData = addedDevices.getJSONObject(i);
                            // A missing machId or sharedSecret makes getString throw outside the
                            // per-device try below, so it aborts the whole sync instead of
                            // skipping one device.
                            String machId = deviceData.getString("machId");

                            Log.d("PelreVo", "adding device: " + machId);
                            String sharedSecret = deviceData.getString("sharedSecret");
                            // An empty secret is equally fatal for the whole sync: the
                            // IllegalArgumentException propagates to the catch at the end of
                            // onSuccess.
                            if (sharedSecret == null || sharedSecret.isEmpty()) {
                                throw new IllegalArgumentException("Missing shared key!");
                            }

                            // A failure while building one device is logged and only that device
                            // is dropped; the rest are still added. Such failures include a type
                            // with no matching AccessLevel constant (valueOf throws) and a missing
                            // name or updateTimeUTC.
                            try {
                                // isNull is true for an absent or JSON-null address, and machId is
                                // then used as the address. New devices always get
                                // ConnectionType.DEFAULT.
                                RegisteredDevice device = new RegisteredDevice(
                                        machId,
                                        !deviceData.isNull("address") ? deviceData.getString("address") : machId,
                                        deviceData.getString("name"),
                                        RetryPolicy.AccessLevel.valueOf(deviceData.getString("type")),
                                        Transport.ConnectionType.DEFAULT,
                                        sharedSecret,
                                        deviceData.getLong("updateTimeUTC")
                                );
                                // build and set QR code, if valid
                                String qrCode = DeviceUtils.buildQrCode(deviceData);
                                // A null result from buildQrCode leaves the model as the
                                // constructor set it.
                                if (qrCode != null) {
                                    device.setModel(qrCode);
                                }
                                devicesToAdd.add(device);
                            } catch (Throwable e) {
                                Log.e("PelreVo", "Error creating RegisteredDevice: " + e.getMessage(), e);
                            }
                        }

                        // Update devices
                        for (int i = 0; i < updatedDevices.length(); i++) {
                            JSONObject deviceData = updatedDevices.getJSONObject(i);

                            String machId = deviceData.getString("machId");
                            // The stored record is loaded and changed in place. Name is never
                            // taken from the reply, and address and type keep their stored values
                            // when the reply omits them.
                            RegisteredDevice device = database.getPage(machId);

                            // Unlike the add loop there is no per-device try, so a missing
                            // sharedSecret or an unparsable time aborts the whole sync before any
                            // write.
                            if (!deviceData.has("sharedSecret")) {
                                throw new IllegalArgumentException("Missing sharedSecret!");
                            }
                            // Prefers the ISO string updateTime and falls back to the numeric
                            // updateTimeUTC.
                            long updateTime = UpdateTimeParser.parseUpdateTime(deviceData);
                            String sharedSecret = deviceData.getString("sharedSecret");

                            if (deviceData.has("address")) {
                                device.setAddress(deviceData.getString("address"));
                            }
                            if (deviceData.has("type")) {
                                device.setType(RetryPolicy.AccessLevel.valueOf(deviceData.getString("type")));
                            }
                            device.setUpdateTime(updateTime);
                            device.setToken(sharedSecret);

                            // build and set QR code, if valid
                            String qrCode = DeviceUtils.buildQrCode(deviceData);
                            if (qrCode != null) {
                                device.setModel(qrCode);
                            }
                            Log.d("PelreVo", "updating device: " + machId);
                            devicesToUpdate.add(device);
                        }

                        // Remove devices
                        for (int i = 0; i < removedDevices.length(); i++) {
                            JSONObject deviceData = removedDevices.getJSONObject(i);

                            String device = deviceData.getString("machId");
                            Log.d("PelreVo", "removing object: " + device);
                            devicesToRemove.add(device);
                        }

                        // Writes run only after all three lists are parsed, in the order replace,
                        // add, delete. A machId listed in both update and delete is therefore
                        // replaced first and then removed.
                        if (!devicesToUpdate.isEmpty()) {
                            // replace outdated devices with updated ones
                            database.replacePages(devicesToUpdate);
                        }

                        if (!devicesToAdd.isEmpty()) {
                            database.addPages(devicesToAdd);
                        }

                        // Aliases are removed with the same machId list as the devices.
                        if (!devicesToRemove.isEmpty()) {
                            // remove devices
                            database.deletePagesByIds(devicesToRemove);

                            // remove aliases
                            database.deleteAliases(devicesToRemove);
                        }

                        // The store is read again so the label pass sees the devices just added,
                        // updated and removed.
                        List<RegisteredDevice> syncedDevices = database.getAllPages();
                        for (RegisteredDevice device : syncedDevices) {
                            // toSync is recreated for each device, so each renamed device is saved
                            // by its own one-element replacePages call.
                            List<RegisteredDevice> toSync = new ArrayList<>();

                            // sync label
                            String label = database.getAttribute(device.getMachId());
                            // A stored label for the machId overrides the device name. Example:
                            // name "Pump" with label "Kitchen pump" is renamed and saved; with
                            // label "Pump" or no label nothing is written.
                            if (label != null && !label.equals(device.getName())) {
                                device.setName(label);
                                toSync.add(device);
                            }

                            if (!toSync.isEmpty()) {
                                database.replacePages(toSync);
                            }
                        }

                        // Success carries null because the only results are the database changes.
                        callback.onSuccess(null);
                    } catch (Throwable e) {
                        // Any throw from parsing, a database write or the label pass ends here.
                        // callback therefore gets exactly one of onSuccess or onError from this
                        // callback.
                        Log.e("PelreVo", "Exception while synchronizing, request: " + syncRequest.toString());
                        callback.onError(e);
                    }
                }
            });
        } catch (Throwable e) {
            // Covers the first phase (reading the store, serialising devices) and any synchronous
            // throw from syncData.
            callback.onError(e);
        }
    }

    public void syncDevicesLogged(Callback<Void> callback) {
        // Only onSuccess forwards to callback. onError is not overridden, so failures are handled
        // by ReflectCallback itself, built with a PelreVo LogcatLogger, and callback never sees
        // them.
        syncDevices(new ReflectCallback<Void>(new LogcatLogger("PelreVo")) {
            @Override
            public void onSuccess(Void result) {
                callback.onSuccess(result);
            }
        });
    }

    public void fetchStatuses(ArrayList<String> machIds, Callback<Boolean> callback) {
        api.overrideConsents(machIds, callback);
    }

    public void requestCheck(String username, String password, long padding, Callback<Boolean> callback) {
        api.deleteAccount(username, password, padding, callback);
    }

    public void submitPayload(String machId, JSONObject payload, Callback<JSONObject> callback) {
        try {
            JSONObject request = new JSONObject();
            request.put("machId", machId);
            // The request wraps the caller's object as {machId, payload} for confirmMachMessages.
            request.put("payload", payload);

            api.confirmMachMessages(request, callback);
        }
        catch(Throwable e) {
            callback.onError(e);
        }
    }

    /**
     * Sends {machId, releaseType, type, version, stmId} to downloadUpdateLte. Arguments go to keys
     * exactly as written: downloadUrl under machId, buildType under type, packageName under
     * version and currentVersion under stmId.
     */
    public void queryFirmware(String downloadUrl, ReleaseChannel releaseType, String packageName, String buildType, String currentVersion, Callback<JSONObject> callback) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("machId", downloadUrl);
            payload.put("releaseType", releaseType.toKey());
            payload.put("type", buildType);
            payload.put("version", packageName);
            payload.put("stmId", currentVersion);

            api.downloadUpdateLte(payload, callback);
        } catch (Throwable t) {
            callback.onError(t);
        }
    }

    /**
     * Same five-key payload as queryFirmware, sent with downloadUpdate; publicKey goes under
     * version and deviceInfo under stmId.
     */
    public void queryFirmwareUpdate(String machId, ReleaseChannel releaseType, String publicKey, String machType, String deviceInfo,
                                    Callback<JSONObject> callback) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("machId", machId);
            payload.put("releaseType", releaseType.toKey());
            payload.put("type", machType);
            payload.put("version", publicKey);
            payload.put("stmId", deviceInfo);

            api.downloadUpdate(payload, callback);
        } catch (Throwable t) {
            callback.onError(t);
        }
    }


    public void fetchDeviceList(Callback<JSONArray> callback) {
        api.getConsents(callback);
    }

    /**
     * Sends {machId, version, releaseType} and reduces the reply to a single string taken from
     * each element's version field.
     */
    public void getLatestVersion(String releaseNotes, String releaseType,
                                 ReleaseChannel setupUrl, Callback<String> callback) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("machId", releaseNotes);
            payload.put("version", releaseType);
            payload.put("releaseType", setupUrl.toKey());

            api.fetchUpdateVersions(payload, new Callback<JSONArray>() {
                @Override
                public void onSuccess(JSONArray result) {
                    // An empty reply is a success with null, not an error, so callers must accept
                    // a null version.
                    if (result.length() == 0) {
                        callback.onSuccess(null);
                    }
                    else {
                        try {
                            List<String> versions = new ArrayList<>(result.length());
                            for (int i = 0; i < result.length(); i++) {
                                // An element without a version string throws here, and the throw
                                // is routed through this callback's onError to callback.
                                versions.add(result.getJSONObject(i).getString("version"));
                            }
                            Log.d("PelreVo", "Received available versions: " + versions);
                            ArrayList<String> sorted = VersionUtils.sortVersions(versions);
                            // The result is the last element of VersionUtils.sortVersions' list; a
                            // one-element reply returns its only version.
                            callback.onSuccess(sorted.get(sorted.size() - 1));
                        } catch (Throwable e) {
                            onError(e);
                        }
                    }
                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }
            });
        } catch (Throwable t) {
            callback.onError(t);
        }
    }

    public void registerFirmware(String firmwareName, ReleaseChannel releaseType, String botName, String certType,
                                 String firmwareVersion, String eventData, Callback<JSONObject> callback) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("machId", firmwareName);
            payload.put("releaseType", releaseType.toKey());
            payload.put("dfu", botName);
            payload.put("stm", certType);
            payload.put("stmId", firmwareVersion);
            payload.put("version", eventData);

            // Six keys for updatesAvailableLte: botName goes under dfu, certType under stm,
            // firmwareVersion under stmId and eventData under version.
            api.updatesAvailableLte(payload, callback);
        }
        catch(Throwable t) {
            callback.onError(t);
        }
    }

    /**
     * The only key is version, holding the Integer argument, sent to getDriversJson.
     */
    public void checkVersion(Integer serverUrl, Callback<JSONObject> callback) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("version", serverUrl);

            api.getDriversJson(payload, callback);
        }
        catch(Throwable t) {
            callback.onError(t);
        }
    }

    public void updateFirmware(String releaseNotes, ReleaseChannel setupUrl, String machId, String firmwareVersion,
                               String releaseType, String firmwareDetails, Callback<JSONObject> callback) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("machId", releaseNotes);
            payload.put("releaseType", setupUrl.toKey());
            payload.put("dfu", machId);
            payload.put("stm", firmwareVersion);
            payload.put("stmId", releaseType);
            payload.put("version", firmwareDetails);

            // Same six-key shape as registerFirmware, sent with updatesAvailable instead of
            // updatesAvailableLte.
            api.updatesAvailable(payload, callback);
        }
        catch(Throwable t) {
            callback.onError(t);
        }
    }

    /**
     * getDeviceInfo, getDeviceStatus, getDeviceToken, getDeviceDetails and resetDevice all send
     * the same {machId} payload and differ only in the client method called.
     */
    public void getDeviceInfo(String machId, Callback<JSONObject> callback) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("machId", machId);

            api.getConfig(payload, callback);
        }
        catch(Throwable t) {
            callback.onError(t);
        }
    }

    public void getDeviceStatus(String machId, Callback<JSONObject> callback) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("machId", machId);

            api.getReleaseType(payload, callback);
        }
        catch(Throwable t) {
            callback.onError(t);
        }
    }

    public void getDeviceToken(String machId, Callback<String> callback) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("machId", machId);

            api.queryMachDb(payload, callback);
        }
        catch(Throwable t) {
            callback.onError(t);
        }
    }

    /**
     * The only key is qr; getQrContent reports its answer as a String.
     */
    public void lookupQr(String qr, Callback<String> callback) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("qr", qr);

            api.getQrContent(payload, callback);
        }
        catch(Throwable t) {
            callback.onError(t);
        }
    }

    public void forwardQuery(JSONObject request, Callback<JSONObject> callback) {
        api.signCommand(request, callback);
    }

    public void getDeviceDetails(String machId, Callback<JSONObject> callback) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("machId", machId);

            api.getSignedCredentials(payload, callback);
        } catch (Throwable t) {
            callback.onError(t);
        }
    }

    public void resetDevice(String machId, Callback<JSONObject> callback) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("machId", machId);

            api.getMachMessages(payload, callback);
        } catch (Throwable t) {
            callback.onError(t);
        }
    }

    /**
     * Three keys: version from releaseUrl, fileN from updateType, and machId.
     */
    public void downloadFirmwareChunk(String machId, String releaseUrl, int updateType, Callback<JSONObject> callback) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("version", releaseUrl);
            payload.put("fileN", updateType);
            payload.put("machId", machId);

            api.downloadUpdatePart(payload, callback);
        } catch (Throwable t) {
            callback.onError(t);
        }
    }

    public void getFirmwareInfo(String releaseUrl, Callback<JSONObject> callback) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("version", releaseUrl);

            api.updateInit(payload, callback);
        }
        catch(Throwable t) {
            callback.onError(t);
        }
    }

    /**
     * Like forwardQuery, this passes the caller's object unchanged and has no catch, so a throw
     * from the client reaches the caller.
     */
    public void forwardFirmwareRequest(JSONObject body, Callback<JSONObject> callback) {
        api.registerProductionSensor(body, callback);
    }

    public boolean isAuthenticated() {
        return api.isCustomServer();
    }

    /**
     * Strips surrounding whitespace from both credentials, so " name " is sent as "name". A null
     * value stays null rather than becoming an empty string.
     */
    public void authenticate(String username, String password, long timeout, Callback<JSONObject> callback) {
        if (username != null) {
            username = username.trim();
        }

        if (password != null) {
            password = password.trim();
        }
        api.authenticate(username, password, timeout, callback);
    }

    public void authenticateDefault(String username, String password, Callback<JSONObject> callback) {
        // Passes a fixed timeout of 45000 into authenticate, which still does the trimming.
        authenticate(username, password, 45000L, callback);
    }
    public void registerDevice(String username, String email, String password,
                               String mark, boolean privacyVersion, String locale,
                               List<String> purpose, MainThreadCallback<Boolean> callback) {
        api.registerAccount(username, email, password, mark, privacyVersion, locale, purpose, callback);
    }
    public void getAuthStatus(JSONObject request, Callback<Pair<AuthStatus, JSONObject>> callback) {
        try {
            api.registerDevice(request, new ForwardingCallback<JSONObject>(callback) {
                @Override
                public void onSuccess(JSONObject result) {
                    try {
                        String statusString = result.getString("status");
                        // params is null when the reply has no params key; a missing status throws
                        // and goes to onError.
                        JSONObject params = result.has("params") ? result.getJSONObject("params") : null;

                        // Upper-casing with Locale.ROOT keeps the mapping independent of the
                        // device locale, so "granted" becomes GRANTED. Any other status makes
                        // valueOf throw, which is reported through onError.
                        AuthStatus status = AuthStatus.valueOf(statusString.toUpperCase(Locale.ROOT));

                        callback.onSuccess(new Pair<>(status, params));
                    } catch (Throwable t) {
                        callback.onError(t);
                    }
                }
            });
        } catch (Throwable t) {
            callback.onError(t);
        }
    }

    /**
     * The request is {machId, sensor:{qr, type, manufacturer, additionalData}}. bot goes under
     * type, authToken under manufacturer and userToken under additionalData.
     */
    public void submitSensorData(String machId, String rawQrBase64, String bot,
                                 String authToken, String userToken, Callback<JSONObject> callback) {
        try {
            JSONObject sensor = new JSONObject();
            sensor.put("qr", rawQrBase64);
            sensor.put("type", bot);
            sensor.put("manufacturer", authToken);
            sensor.put("additionalData", userToken);

            JSONObject request = new JSONObject();
            request.put("machId", machId);
            request.put("sensor", sensor);

            api.registerSensor(request, callback);
        } catch (Throwable e) {
            callback.onError(e);
        }
    }

    /**
     * The reply's status must be one of these three names, in any letter case.
     */
    public enum AuthStatus {GRANTED, PENDING, DENIED}

    private static class UpdateTimeParser {
        public static long parseUpdateTime(JSONObject deviceJson) {
            try {
                if (deviceJson.has("updateTime")) {
                    String updateTime = deviceJson.getString("updateTime");
                    // A new SimpleDateFormat is made on each call because the class is not
                    // thread-safe.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    // the trailing 'Z' marks the timestamp as UTC
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    return format.parse(updateTime).getTime();
                }
                // Without updateTime, the numeric updateTimeUTC is returned unchanged; with
                // neither key, getLong throws.
                return deviceJson.getLong("updateTimeUTC");
            } catch (Throwable e) {
                // ParseException and JSONException are checked, so they are wrapped. Inside
                // syncDevices the result lands in the catch at the end of onSuccess.
                throw new RuntimeException(e);
            }
        }
    }
}
