/*
 * Connects the message router to a list of ApiDispatcher front ends. initialize() registers one
 * handler object per API name on every dispatcher. Each handler turns an incoming ConfigMap into a
 * typed request, routes it, and passes a per-request callback class that turns the typed response
 * back into a ConfigMap for the caller. In the other direction, events subscribed in
 * registerHandlers() become value or notification updates broadcast to every dispatcher, but only
 * after initialize() has set the started flag at its very end. shutdown() clears all registered
 * handlers, then reports through its callback whether every dispatcher passed the final check.
 */
package app.ui;

import com.misarex.lib.misc.utils.misc.exceptions.CompositeException;

import java.util.ArrayList;
import java.util.List;

import app.api.ApiDispatcher;
import events.Listener;
import app.callback.ForwardingCallback;
import app.callback2.Callback;
import app.config.ReleaseChannel;
import app.dispatch.MessageDispatcher;
import app.event.DeviceValueKeysChangedEvent;
import app.event.NotificationEvent;
import app.message.Command;
import app.message.Response;
import app.messages2.ClearCacheRequest;
import app.messages2.CancelRequest;
import app.messages2.DeleteRecordsRequest;
import app.messages2.DeviceListRequest;
import app.messages2.FindByNameRequest;
import app.messages2.GetStatusRequest;
import app.messages2.ListNamesRequest;
import app.messages2.SensorEventsRequest;
import app.messages2.RefreshRequest;
import app.messages2.RemoveRequest;
import app.messages2.RenameRequest;
import app.messages2.SaveSettingsRequest;
import app.messages2.SensorCommandRequest;
import app.messages2.SensorDataRequest;
import app.messages2.SetEnabledRequest;
import app.messages2.SetValueRequest;
import app.messages2.SyncRequest;
import app.net.MessageMapper;
import notification.Notification;
import config.ConfigList;
import config.ConfigMap;
import config.JsonValue;
import logging3.Logger2;
import logging3.LoggerFactory;
import messages.CountNotificationsResponse;
import messages.HistoryResponse;
import messages.SensorAckResponse;
import messages.SensorConfigResponse;
import messages.SensorDataResponse;
import messages.SensorEventsResponse;
import messages.SensorInfoResponse;
import messages.SensorNameListResponse;
import messages.SensorPayloadResponse;
import messages.SensorRecordResponse;
import messages.SensorResponse;
import messages.SensorStatesResponse;
import messages.SensorStatusResponse;
import messages.SensorUpdateResponse;
import messages.SensorValueResponse;
import messages.StatusResponse;
import messages.ToggleResponse;
import value.Value;

/**
 * Abstract; request() and initialize() override BaseController members. The state shared by all
 * inner classes is the router, the dispatcher list, the machId/version/releaseType/osReleaseDate
 * fields and the started flag.
 */
public abstract class MachUiController extends BaseController {

    /**
     * Turns each device-value change event into a value update and pushes it to every dispatcher
     * via pushDeviceValues.
     */
    private class DeviceEventHandler implements Listener<DeviceValueKeysChangedEvent> {
        @Override
        public void onEvent(DeviceValueKeysChangedEvent event) {
            // Events that arrive before initialize() completes are dropped, not queued.
            if (started) {
                // pushDeviceValues pairs keys and values by index, so the event's two lists must
                // line up entry for entry.
                pushDeviceValues(event.getKeys(), event.getValues());
            }
        }
    }

    /**
     * Relays notification events to all dispatchers. Like the device handler, it checks started,
     * so nothing is sent before initialize() finishes.
     */
    private class NotificationEventHandler implements Listener<NotificationEvent> {
        @Override
        public void onEvent(NotificationEvent event) {
            if (started) {
                // Any CompositeException thrown by sendNotifications is not caught here and leaves
                // onEvent.
                sendNotifications(event.getNotifications());
            }
        }
    }

    /**
     * Handles the `app` API. The nested `request` map and its appId go to the router as a
     * SensorDataRequest, and AppCallback returns the sensor map from the SensorResponse.
     */
    private class AppApiHandler implements ApiDispatcher.UiRequestHandler {

        private void process(ConfigMap request, Callback<ConfigMap> callback) {
            try {
                log.errorArgs("Received request for API `app` with content: {}", request.toString());
                // Both casts throw ClassCastException if the fields hold another type; the catch
                // below reports that through callback.onError.
                String appId = (String) request.get("appId");
                ConfigMap sensor = (ConfigMap) request.get("request");

                // The caller's callback is passed twice: as the ForwardingCallback target and as
                // the destination used by onSuccess.
                router.route(new SensorDataRequest(appId, sensor), new AppCallback(this, callback, callback));
            } catch (Throwable e) {
                callback.onError(e);
            }
        }

        @Override
        public void handle(ConfigMap request, Callback<ConfigMap> callback) {
            // Every UI handler in this class delegates its process method through runSafely with
            // the same callback it received.
            runSafely(() -> process(request, callback), callback);
        }
    }

    /**
     * Serves the `chart` API for one device: `getChart` asks for its history and
     * `getDeviceStatistics` for its statistics record.
     */
    private class ChartApiHandler implements ApiDispatcher.UiRequestHandler {

        private void process(ConfigMap message, Callback<ConfigMap> callback) {
            try {
                String data = message.get("method").toString();
                String devId = (String) message.get("device");
                // No default branch: a method other than these two routes nothing and never calls
                // the callback.
                switch (data) {
                    case "getChart":
                        // getChart is sent as a RemoveRequest. The device id is stored in
                        // ChartCallback so the reply can be tagged with it.
                        router.route(new RemoveRequest(devId), new ChartCallback(this, callback, devId, callback));
                        break;
                    case "getDeviceStatistics":
                        // getDeviceStatistics is sent as a CancelRequest, again keeping the device
                        // id for the reply.
                        router.route(new CancelRequest(devId), new DeviceStatisticsCallback(this, callback, devId, callback));
                        break;
                }
            } catch (Throwable e) {
                log.error("Exception while processing chart request!", e);
                callback.onError(e);
            }
        }

        @Override
        public void handle(ConfigMap message, Callback<ConfigMap> callback) {
            runSafely(() -> process(message, callback), callback);
        }
    }

    /**
     * Serves the `device` API: reading all device values or selected ones, writing values, and
     * reading the mach configuration.
     */
    private class DeviceApiHandler implements ApiDispatcher.UiRequestHandler {

        /**
         * Unlike most handlers here, process has no try/catch. A bad cast or a missing field
         * escapes to runSafely in handle.
         */
        private void process(ConfigMap message, Callback<ConfigMap> callback) {
            String data = message.get("method").toString();
            // request is read as a JsonValue and later cast to a ConfigList whose element type
            // depends on the method: maps for setValue, strings for getValue.
            JsonValue request = (JsonValue) message.get("request");

            log.errorArgs("received http req for `device` method: " + data);

            switch (data) {
                case "getValuesAll":
                    log.debug("processing getValuesAll request at " + System.currentTimeMillis());
                    // Passes null instead of a list of ids; getValue below passes an explicit id
                    // list to the same request type.
                    ListNamesRequest req = new ListNamesRequest(null);
                    router.route(req, new DeviceValuesCallback(callback));
                    break;
                case "setValue":
                    log.debug("processing setValue request");
                    // names and values are filled in step, so index i of each comes from the same
                    // update entry. Example: [{valueId:"a",value:1},{valueId:"b",value:true}]
                    // gives names [a,b] and values [Value(1),Value(true)].
                    List<String> names = new ArrayList<>();
                    List<Value<?>> values = new ArrayList<>();
                    // The unchecked cast only checks for ConfigList at runtime; an element that is
                    // not a ConfigMap fails inside the loop with ClassCastException.
                    for (ConfigMap update : (ConfigList<ConfigMap>) request) {
                        names.add((String) update.get("valueId"));
                        values.add(new Value<>(update.get("value")));
                    }
                    router.route(new DeviceListRequest(names, values),
                            new ValuesSetCallback(this, callback, callback));
                    break;
                case "getValue":
                    log.debug("processing getValue request");
                    // Copies the incoming ids into a plain ArrayList sized to the incoming list
                    // before routing.
                    List<String> ids = new ArrayList<>(((ConfigList<String>) request).size());
                    for (String id : (ConfigList<String>) request) {
                        ids.add(id);
                    }
                    router.route(new ListNamesRequest(ids), new DeviceValuesCallback(callback));
                    break;
                case "getMachConfiguration":
                    log.debug("processing getMachConfiguration request");
                    // The method name itself, "getMachConfiguration", is the name given to
                    // FindByNameRequest.
                    router.route(new FindByNameRequest(data), new MachConfigCallback(this, callback, callback));
                    break;
                // Unknown methods fail through onError with an IllegalArgumentException that names
                // the method.
                default:
                    callback.onError(
                            new IllegalArgumentException("No such method in `device` handler: " + data)
                    );
            }
        }

        @Override
        public void handle(ConfigMap message, Callback<ConfigMap> callback) {
            runSafely(() -> process(message, callback), callback);
        }

        /**
         * Turns a name-list response into the same {values, type} message that pushDeviceValues
         * broadcasts, so a polled reply and a pushed update share one shape.
         */
        private class DeviceValuesCallback extends ForwardingCallback<SensorNameListResponse> {

            private final Callback<ConfigMap> callback;

            DeviceValuesCallback(Callback<ConfigMap> callback) {
                super(callback);
                this.callback = callback;
            }

            @Override
            public void onSuccess(SensorNameListResponse sensorResponse) {
                // The loop runs over values.size() and indexes keys with the same i, so getNames()
                // must have at least as many entries as getItems().
                List<Value<?>> values = sensorResponse.getItems();
                List<String> keys = sensorResponse.getNames();
                ConfigList<ConfigMap> valueUpdates = new ConfigList<>();
                for (int i = 0; i < values.size(); i++) {
                    // Example: names [t1,t2] with items [Value(21), a null value] give
                    // [{device:t1,status:21},{device:t2}], wrapped as
                    // {values:[...],type:"values"}.
                    valueUpdates.add(deviceEntry(keys.get(i), values.get(i)));
                }
                ConfigMap updates = buildValueUpdate(valueUpdates);

                callback.onSuccess(updates);
            }
        }
    }

    // Message handler registered for `device`; it adds no behaviour of its own.
    private class DeviceListener implements ApiDispatcher.MessageHandler {
    }

    /**
     * Answers `getMachUserSettings` with the acknowledgement's sensor map, unchanged.
     */
    class MachUserSettingsCallback extends ForwardingCallback<SensorAckResponse> {

        final SystemApiHandler handler;
        final Callback<ConfigMap> callback;

        MachUserSettingsCallback(SystemApiHandler handler, Callback<ConfigMap> target, Callback<ConfigMap> callback) {
            super(target);
            this.handler = handler;
            this.callback = callback;
        }

        @Override
        public void onSuccess(SensorAckResponse response) {
            callback.onSuccess(response.getSensor());
        }
    }

    /**
     * Answers `getMachInfo` with the acknowledged sensor map plus the machId, version, releaseType
     * and osReleaseDate fields.
     */
    class MachInfoCallback extends ForwardingCallback<SensorAckResponse> {

        final SystemApiHandler handler;
        final Callback<ConfigMap> callback;

        MachInfoCallback(SystemApiHandler handler, Callback<ConfigMap> target, Callback<ConfigMap> callback) {
            super(target);
            this.handler = handler;
            this.callback = callback;
        }

        @Override
        public void onSuccess(SensorAckResponse response) {
            ConfigMap map = response.getSensor();

            // conf is the same reference as map, and no copy is made here, so the puts change the
            // object that getSensor returned.
            ConfigMap conf = map;
            conf.put("machId", machId);
            // type is "config", the same label that MachConfigCallback writes.
            conf.put("type", UpdateType.CONFIGURATION.label);
            conf.put("version", version);
            conf.put("releaseType", releaseType.toString());
            conf.put("osReleaseDate", osReleaseDate);

            callback.onSuccess(conf);
        }
    }

    /**
     * Same reshaping as MachInfoCallback, but created by the `device` handler for
     * `getMachConfiguration`. The two key sets are written separately, so a change to one does not
     * reach the other.
     */
    class MachConfigCallback extends ForwardingCallback<SensorAckResponse> {

        final DeviceApiHandler handler;
        final Callback<ConfigMap> callback;

        MachConfigCallback(DeviceApiHandler handler, Callback<ConfigMap> target, Callback<ConfigMap> callback) {
            super(target);
            this.handler = handler;
            this.callback = callback;
        }

        @Override
        public void onSuccess(SensorAckResponse response) {
            ConfigMap map = response.getSensor();

            ConfigMap conf = map;
            conf.put("machId", machId);
            conf.put("type", UpdateType.CONFIGURATION.label);
            conf.put("version", version);
            conf.put("releaseType", releaseType.toString());
            conf.put("osReleaseDate", osReleaseDate);

            callback.onSuccess(conf);
        }
    }

    /**
     * Serves `getSettings`: the `setting` name goes out as a RenameRequest, and SettingCallback
     * returns the sensor map from the reply.
     */
    private class GetSettingsApiHandler implements ApiDispatcher.UiRequestHandler {

        private void process(ConfigMap message, Callback<ConfigMap> callback) {
            try {
                log.errorArgs("Received request for API `getSettings`");
                String setting = (String) message.get("setting");
                router.route(new RenameRequest(setting), new SettingCallback(this, callback, callback));
            } catch (Throwable e) {
                callback.onError(e);
            }
        }

        @Override
        public void handle(ConfigMap message, Callback<ConfigMap> callback) {
            runSafely(() -> process(message, callback), callback);
        }
    }

    /**
     * Serves `setSettings`: the setting name and the `content` map go out as a SetValueRequest,
     * and the payload of the reply is returned.
     */
    private class SetSettingsApiHandler implements ApiDispatcher.UiRequestHandler {

        private void process(ConfigMap message, Callback<ConfigMap> callback) {
            try {
                log.errorArgs("Received request for API `setSettings`");
                String setting = (String) message.get("setting");
                // content must be a ConfigMap. Any other type throws ClassCastException, which the
                // catch below sends to onError.
                ConfigMap value = (ConfigMap) message.get("content");

                SetValueRequest request = new SetValueRequest(setting, value);
                router.route(request, new SetSettingsCallback(this, callback, callback));
            } catch (Throwable e) {
                callback.onError(e);
            }
        }

        @Override
        public void handle(ConfigMap message, Callback<ConfigMap> callback) {
            runSafely(() -> process(message, callback), callback);
        }
    }

    /**
     * Maps each notification with MessageMapper.toMap in response order and returns
     * {notifications:[...],type:"notifications"}. An empty event list gives an empty array.
     */
    class NotificationListCallback extends ForwardingCallback<SensorEventsResponse> {

        final NotificationApiHandler handler;
        final Callback<ConfigMap> callback;

        NotificationListCallback(NotificationApiHandler handler, Callback<ConfigMap> target, Callback<ConfigMap> callback) {
            super(target);
            this.handler = handler;
            this.callback = callback;
        }

        @Override
        public void onSuccess(SensorEventsResponse response) {
            List<Notification> notifications = response.getEvents();
            ConfigList<ConfigMap> docs = new ConfigList<>();

            for (Notification notification : notifications) {
                docs.add(MessageMapper.toMap(notification));
            }

            ConfigMap notificationsMap = new ConfigMap();
            notificationsMap.put("notifications", docs);
            // This reply puts the list under `notifications`, while sendNotifications pushes the
            // same kind of list under `content`.
            notificationsMap.put("type", UpdateType.NOTIFICATIONS.label);

            callback.onSuccess(notificationsMap);
        }
    }

    /**
     * Returns only {count:n}, without the type field that the list reply carries.
     */
    class NotificationCountCallback extends ForwardingCallback<CountNotificationsResponse> {

        final NotificationApiHandler handler;
        final Callback<ConfigMap> callback;

        NotificationCountCallback(NotificationApiHandler handler, Callback<ConfigMap> target, Callback<ConfigMap> callback) {
            super(target);
            this.handler = handler;
            this.callback = callback;
        }

        @Override
        public void onSuccess(CountNotificationsResponse response) {
            int count = response.getCount();
            ConfigMap notificationsMap = new ConfigMap();
            notificationsMap.put("count", count);
            callback.onSuccess(notificationsMap);
        }
    }

    /**
     * Builds {device, value, time}. value holds each history item's unwrapped value in order, and
     * time is the response's timestamp collection as returned.
     */
    class ChartCallback extends ForwardingCallback<HistoryResponse> {

        final ChartApiHandler handler;
        final String device;
        final Callback<ConfigMap> callback;

        ChartCallback(ChartApiHandler handler, Callback<ConfigMap> target, String device, Callback<ConfigMap> callback) {
            super(target);
            this.handler = handler;
            this.device = device;
            this.callback = callback;
        }

        @Override
        public void onSuccess(HistoryResponse response) {
            List<Object> values = new ArrayList<>();
            // Unwrapping means the list carries plain values rather than Value objects.
            for (Value<?> value : response.getItems()) {
                values.add(value.getValue());
            }
            ConfigMap map = new ConfigMap();
            map.put("device", device);
            map.put("value", values);
            map.put("time", response.getTimestamps());
            callback.onSuccess(map);
        }
    }

    /**
     * Tags the statistics record with the requested device id, so the reply is {device,
     * statistics}.
     */
    class DeviceStatisticsCallback extends ForwardingCallback<SensorRecordResponse> {

        final ChartApiHandler handler;
        final String device;
        final Callback<ConfigMap> callback;

        DeviceStatisticsCallback(ChartApiHandler handler, Callback<ConfigMap> target, String device, Callback<ConfigMap> callback) {
            super(target);
            this.handler = handler;
            this.device = device;
            this.callback = callback;
        }

        @Override
        public void onSuccess(SensorRecordResponse response) {
            ConfigMap map = new ConfigMap();
            map.put("device", device);
            map.put("statistics", response.getRecord());
            callback.onSuccess(map);
        }
    }

    /**
     * Returns the response's config map unchanged as the dismissal result.
     */
    class DismissNotificationsCallback extends ForwardingCallback<SensorConfigResponse> {

        final NotificationApiHandler handler;
        final Callback<ConfigMap> callback;

        DismissNotificationsCallback(NotificationApiHandler handler, Callback<ConfigMap> target, Callback<ConfigMap> callback) {
            super(target);
            this.handler = handler;
            this.callback = callback;
        }

        @Override
        public void onSuccess(SensorConfigResponse response) {
            callback.onSuccess(response.getConfig());
        }
    }

    /**
     * Serves the `notification` API with three methods: paged listing, counting and dismissal.
     */
    private class NotificationApiHandler implements ApiDispatcher.UiRequestHandler {

        private void process(ConfigMap message, Callback<ConfigMap> callback) {
            try {
                String method = message.get("method").toString();

                // No default branch: an unrecognised method routes nothing and the callback is
                // never called.
                switch (method) {
                    case "getNotifications":
                        ConfigMap params = (ConfigMap) message.get("params");
                        // These casts unbox boxed Long values only. A limit stored as an Integer
                        // throws ClassCastException, which the catch reports through onError.
                        // setSamplingInterval goes through Number.longValue() instead.
                        long limit = (long) params.get("limit");
                        long offset = (long) params.get("offset");

                        router.route(new SensorEventsRequest(limit, offset), new NotificationListCallback(this, callback, callback));
                        break;
                    case "countNotifications":
                        // Counting sends a RefreshRequest with no parameters; `params` is not read
                        // for this method.
                        router.route(new RefreshRequest(), new NotificationCountCallback(this, callback, callback));
                        break;
                    case "dismissNotifications":
                        ConfigMap data = (ConfigMap) message.get("params");
                        // ids stays null when `ids` is absent, while an empty `ids` list becomes
                        // an empty ArrayList, so the two cases reach DeleteRecordsRequest
                        // differently.
                        List<Long> ids = null;
                        if (data.containsKey("ids")) {
                            ids = new ArrayList<Long>();
                            for (Long id : (ConfigList<Long>) data.get("ids")) {
                                ids.add(id);
                            }
                        }

                        router.route(new DeleteRecordsRequest(ids), new DismissNotificationsCallback(this, callback, callback));
                        break;
                }
            } catch (Throwable e) {
                log.error("Exception while processing notification request!", e);
                callback.onError(e);
            }
        }

        @Override
        public void handle(ConfigMap message, Callback<ConfigMap> callback) {
            runSafely(() -> process(message, callback), callback);
        }
    }

    /**
     * Serves the `config` API: mach history, storing the vehicle configuration, starting the
     * device scanner, and reading detected devices or the devices JSON.
     */
    private class ConfigApiHandler implements ApiDispatcher.UiRequestHandler {

        /**
         * No try/catch here; failures such as a `request` that is not a map go to runSafely.
         */
        private void process(ConfigMap message, Callback<ConfigMap> callback) {
            String data = message.get("method").toString();

            log.errorArgs("received http req for `device` method: " + data);

            switch (data) {
                case "getMachHistory":
                    SyncRequest syncRequest;

                    log.errorArgs("processing getMachHistory request");
                    syncRequest = new SyncRequest();

                    router.route(syncRequest, new MachHistoryCallback(this, callback, callback));

                    break;
                case "storeVehicleConfig":
                    log.errorArgs("processing storeVehicleConfig request");
                    ConfigMap vehicleConfig = (ConfigMap) message.get("request");
                    // The vehicle configuration map is forwarded whole. StoreVehicleConfigCallback
                    // reduces the reply to a success flag.
                    router.route(new SaveSettingsRequest(vehicleConfig), new StoreVehicleConfigCallback(this, callback, callback));

                    break;
                case "startDeviceScanner":
                    log.errorArgs("processing startDeviceScanner request");
                    // extendedScan defaults to true when the key is absent. If it is present it
                    // must be a Boolean, because the cast unboxes it. Example:
                    // {method:"startDeviceScanner"} sends SetEnabledRequest(true).
                    boolean extendedScan = message.containsKey("extendedScan") ? (boolean) message.get("extendedScan") : true;
                    SetEnabledRequest detectDevices = new SetEnabledRequest(extendedScan);

                    router.route(detectDevices, new DeviceScannerCallback(this, callback, callback));

                    break;
                case "getDetectedDevices":
                    log.errorArgs("fetching getDetectedDevices request");
                    // getDetectedDevices and getDevicesJson carry no parameters; the request type
                    // alone selects what the router returns.
                    ClearCacheRequest getScanned = new ClearCacheRequest();
                    router.route(getScanned, new DetectedDevicesCallback(this, callback, callback));

                    break;
                case "getDevicesJson":
                    log.errorArgs("fetching getDevicesJson request");
                    GetStatusRequest getStatus = new GetStatusRequest();
                    router.route(getStatus, new DevicesJsonCallback(this, callback, callback));

                    break;
                default:
                    callback.onError(
                            new IllegalArgumentException("No such method in `config` handler: " + data)
                    );
            }
        }

        @Override
        public void handle(ConfigMap message, Callback<ConfigMap> callback) {
            runSafely(() -> process(message, callback), callback);
        }
    }

    /**
     * Serves `systemRequest`. Most methods become a SensorCommandRequest with an Action and a
     * params map, while getMachInfo and getMachUserSettings become name lookups.
     */
    private class SystemApiHandler implements ApiDispatcher.UiRequestHandler {

        private void process(ConfigMap message, Callback<ConfigMap> callback) {
            try {
                log.errorArgs("Received request for API `systemSettings`");
                String method = message.get("method").toString();
                // commandRequest and params are declared once and reassigned in each case; each
                // case that needs params builds a fresh map.
                SensorCommandRequest commandRequest;
                ConfigMap params;
                switch (method) {
                    case "changeReleaseType":
                        ConfigMap releaseParams = (ConfigMap) message.get("params");
                        SensorCommandRequest.Action changeReleaseCommand = SensorCommandRequest.Action.CHANGE_RELEASE_TYPE_REQUEST;
                        // The incoming params map is passed on as is for this action. The other
                        // commands instead copy only selected keys into a new map.
                        commandRequest = new SensorCommandRequest(changeReleaseCommand, releaseParams);

                        router.route(commandRequest, new ChangeReleaseTypeCallback(this, callback, callback));
                        break;
                    case "resetDeviceErrors":
                        ConfigMap resetDeviceErrorParams = (ConfigMap) message.get("params");
                        String deviceIdToReset = (String) resetDeviceErrorParams.get("deviceId");

                        // Only deviceId is copied into the new map, so other keys in the incoming
                        // params are not forwarded.
                        params = new ConfigMap();
                        params.put("deviceId", deviceIdToReset);
                        SensorCommandRequest.Action resetDeviceErrorCommand = SensorCommandRequest.Action.RESET_DEVICE_ERROR_REQUEST;
                        commandRequest = new SensorCommandRequest(resetDeviceErrorCommand, params);

                        router.route(commandRequest, new ResetDeviceErrorCallback(this, callback, callback));
                        break;
                    case "sampleDevices":
                        ConfigMap sampleParams = (ConfigMap) message.get("params");
                        // A missing deviceIds key becomes an empty list. The cast to List<String>
                        // is unchecked, so element types are not verified here.
                        List<String> deviceIds = sampleParams.containsKey("deviceIds") ? (List<String>) sampleParams.get("deviceIds") : new ArrayList<String>();

                        params = new ConfigMap();
                        params.put("deviceIds", deviceIds);
                        SensorCommandRequest.Action sampleDevicesCommand = SensorCommandRequest.Action.SAMPLE_DEVICE_REQUEST;
                        commandRequest = new SensorCommandRequest(sampleDevicesCommand, params);

                        router.route(commandRequest, new SampleDevicesCallback(this, callback, callback));
                        break;
                    case "setSamplingInterval":
                        ConfigMap samplingIntervalParams = (ConfigMap) message.get("params");

                        String deviceId = (String) samplingIntervalParams.get("deviceId");
                        // Number.longValue() accepts any numeric type: 1500 as an Integer or
                        // 1500.7 as a Double both become 1500L. The key is renamed from `interval`
                        // to `intervalMSec` in the forwarded params.
                        long intervalMSec = ((Number) samplingIntervalParams.get("interval")).longValue();

                        params = new ConfigMap();
                        params.put("deviceId", deviceId);
                        params.put("intervalMSec", intervalMSec);
                        SensorCommandRequest.Action changeSamplingRateCommand = SensorCommandRequest.Action.CHANGE_DEVICE_SAMPLING_RATE;
                        commandRequest = new SensorCommandRequest(changeSamplingRateCommand, params);

                        router.route(commandRequest, new SamplingIntervalCallback(this, callback, callback));
                        break;
                    case "reboot":
                        SensorCommandRequest.Action rebootCommand = SensorCommandRequest.Action.REBOOT_MACH;
                        // reboot is the only command built without a params map.
                        commandRequest = new SensorCommandRequest(rebootCommand);

                        router.route(commandRequest, new SystemRebootCallback(this, callback, callback));
                        break;
                    case "getMachInfo":
                        // The method name is the lookup name. getMachUserSettings reuses the same
                        // variable with its own method name.
                        FindByNameRequest find = new FindByNameRequest(method);

                        router.route(find, new MachInfoCallback(this, callback, callback));
                        break;
                    case "getMachUserSettings":
                        find = new FindByNameRequest(method);

                        router.route(find, new MachUserSettingsCallback(this, callback, callback));
                        break;
                    default:
                        // default routes nothing and reports an IllegalArgumentException naming
                        // the method.
                        callback.onError(
                                new IllegalArgumentException("No such method in `systemRequest` handler: " + method)
                        );
                        break;
                }
            } catch (Throwable e) {
                callback.onError(e);
            }
        }

        @Override
        public void handle(ConfigMap message, Callback<ConfigMap> callback) {
            runSafely(() -> process(message, callback), callback);
        }
    }

    /**
     * Answers setValue with {successes:[...]}, holding the response's states list copied in its
     * order.
     */
    class ValuesSetCallback extends ForwardingCallback<SensorStatesResponse> {

        final DeviceApiHandler handler;
        final Callback<ConfigMap> callback;

        ValuesSetCallback(DeviceApiHandler handler, Callback<ConfigMap> target, Callback<ConfigMap> callback) {
            super(target);
            this.handler = handler;
            this.callback = callback;
        }

        @Override
        public void onSuccess(SensorStatesResponse response) {
            ConfigMap request = new ConfigMap();
            ConfigList<Boolean> successes = new ConfigList<>();
            successes.addAll(response.getStates());

            request.put("successes", successes);

            callback.onSuccess(request);
        }
    }

    /**
     * Returns the sensor map of the update response unchanged for `getSettings`.
     */
    class SettingCallback extends ForwardingCallback<SensorUpdateResponse> {

        final GetSettingsApiHandler handler;
        final Callback<ConfigMap> callback;

        SettingCallback(GetSettingsApiHandler handler, Callback<ConfigMap> target, Callback<ConfigMap> callback) {
            super(target);
            this.handler = handler;
            this.callback = callback;
        }

        @Override
        public void onSuccess(SensorUpdateResponse response) {
            callback.onSuccess(response.getSensor());
        }
    }

    /**
     * Returns the reply's payload map unchanged for `setSettings`.
     */
    class SetSettingsCallback extends ForwardingCallback<SensorPayloadResponse> {

        final SetSettingsApiHandler handler;
        final Callback<ConfigMap> callback;

        SetSettingsCallback(SetSettingsApiHandler handler, Callback<ConfigMap> target, Callback<ConfigMap> callback) {
            super(target);
            this.handler = handler;
            this.callback = callback;
        }

        @Override
        public void onSuccess(SensorPayloadResponse response) {
            callback.onSuccess(response.getPayload());
        }
    }

    /**
     * Returns the sensor map of the SensorResponse unchanged for the `app` API.
     */
    class AppCallback extends ForwardingCallback<SensorResponse> {

        final AppApiHandler handler;
        final Callback<ConfigMap> callback;

        AppCallback(AppApiHandler handler, Callback<ConfigMap> target, Callback<ConfigMap> callback) {
            super(target);
            this.handler = handler;
            this.callback = callback;
        }

        @Override
        public void onSuccess(SensorResponse response) {
            callback.onSuccess(response.getSensor());
        }
    }

    /**
     * Returns the sensor map of the status response unchanged for `getDevicesJson`.
     */
    class DevicesJsonCallback extends ForwardingCallback<SensorStatusResponse> {

        final ConfigApiHandler handler;
        final Callback<ConfigMap> callback;

        DevicesJsonCallback(ConfigApiHandler handler, Callback<ConfigMap> target, Callback<ConfigMap> callback) {
            super(target);
            this.handler = handler;
            this.callback = callback;
        }

        @Override
        public void onSuccess(SensorStatusResponse response) {
            callback.onSuccess(response.getSensor());
        }
    }

    /**
     * Returns the response's data map unchanged for `getDetectedDevices`.
     */
    class DetectedDevicesCallback extends ForwardingCallback<SensorDataResponse> {

        final ConfigApiHandler handler;
        final Callback<ConfigMap> callback;

        DetectedDevicesCallback(ConfigApiHandler handler, Callback<ConfigMap> target, Callback<ConfigMap> callback) {
            super(target);
            this.handler = handler;
            this.callback = callback;
        }

        @Override
        public void onSuccess(SensorDataResponse response) {
            callback.onSuccess(response.getData());
        }
    }

    /**
     * Returns the response's info map unchanged for `startDeviceScanner`.
     */
    class DeviceScannerCallback extends ForwardingCallback<SensorInfoResponse> {

        final ConfigApiHandler handler;
        final Callback<ConfigMap> callback;

        DeviceScannerCallback(ConfigApiHandler handler, Callback<ConfigMap> target, Callback<ConfigMap> callback) {
            super(target);
            this.handler = handler;
            this.callback = callback;
        }

        @Override
        public void onSuccess(SensorInfoResponse response) {
            callback.onSuccess(response.getInfo());
        }
    }

    /**
     * Returns the value map of the response unchanged for `getMachHistory`.
     */
    class MachHistoryCallback extends ForwardingCallback<SensorValueResponse> {

        final ConfigApiHandler handler;
        final Callback<ConfigMap> callback;

        MachHistoryCallback(ConfigApiHandler handler, Callback<ConfigMap> target, Callback<ConfigMap> callback) {
            super(target);
            this.handler = handler;
            this.callback = callback;
        }

        @Override
        public void onSuccess(SensorValueResponse response) {
            ConfigMap map = response.getValue();
            callback.onSuccess(map);
        }
    }

    /**
     * Wraps the response status as {success: status} for `storeVehicleConfig`.
     */
    class StoreVehicleConfigCallback extends ForwardingCallback<StatusResponse> {

        final ConfigApiHandler handler;
        final Callback<ConfigMap> callback;

        StoreVehicleConfigCallback(ConfigApiHandler handler, Callback<ConfigMap> target, Callback<ConfigMap> callback) {
            super(target);
            this.handler = handler;
            this.callback = callback;
        }

        @Override
        public void onSuccess(StatusResponse response) {
            ConfigMap response_ = new ConfigMap();
            response_.put("success", response.getStatus());
            callback.onSuccess(response_);
        }
    }

    /**
     * This class and the four ToggleResponse callbacks below all answer {success: getEnabled()};
     * they differ only in which system method creates them.
     */
    class ResetDeviceErrorCallback extends ForwardingCallback<ToggleResponse> {

        final SystemApiHandler handler;
        final Callback<ConfigMap> callback;

        ResetDeviceErrorCallback(SystemApiHandler handler, Callback<ConfigMap> target, Callback<ConfigMap> callback) {
            super(target);
            this.handler = handler;
            this.callback = callback;
        }

        @Override
        public void onSuccess(ToggleResponse response) {
            ConfigMap response_ = new ConfigMap();
            response_.put("success", response.getEnabled());
            callback.onSuccess(response_);
        }
    }

    class SamplingIntervalCallback extends ForwardingCallback<ToggleResponse> {

        final SystemApiHandler handler;
        final Callback<ConfigMap> callback;

        SamplingIntervalCallback(SystemApiHandler handler, Callback<ConfigMap> target, Callback<ConfigMap> callback) {
            super(target);
            this.handler = handler;
            this.callback = callback;
        }

        @Override
        public void onSuccess(ToggleResponse response) {
            ConfigMap response_ = new ConfigMap();
            response_.put("success", response.getEnabled());
            callback.onSuccess(response_);
        }
    }

    class ChangeReleaseTypeCallback extends ForwardingCallback<ToggleResponse> {

        final SystemApiHandler handler;
        final Callback<ConfigMap> callback;

        ChangeReleaseTypeCallback(SystemApiHandler handler, Callback<ConfigMap> target, Callback<ConfigMap> callback) {
            super(target);
            this.handler = handler;
            this.callback = callback;
        }

        @Override
        public void onSuccess(ToggleResponse response) {
            ConfigMap response_ = new ConfigMap();
            response_.put("success", response.getEnabled());
            callback.onSuccess(response_);
        }
    }

    class SystemRebootCallback extends ForwardingCallback<ToggleResponse> {

        final SystemApiHandler handler;
        final Callback<ConfigMap> callback;

        SystemRebootCallback(SystemApiHandler handler, Callback<ConfigMap> target, Callback<ConfigMap> callback) {
            super(target);
            this.handler = handler;
            this.callback = callback;
        }

        @Override
        public void onSuccess(ToggleResponse response) {
            ConfigMap response_ = new ConfigMap();
            response_.put("success", response.getEnabled());
            callback.onSuccess(response_);
        }
    }

    class SampleDevicesCallback extends ForwardingCallback<ToggleResponse> {

        final SystemApiHandler handler;
        final Callback<ConfigMap> callback;

        SampleDevicesCallback(SystemApiHandler handler, Callback<ConfigMap> target, Callback<ConfigMap> callback) {
            super(target);
            this.handler = handler;
            this.callback = callback;
        }

        @Override
        public void onSuccess(ToggleResponse response) {
            ConfigMap response_ = new ConfigMap();
            response_.put("success", response.getEnabled());
            callback.onSuccess(response_);
        }
    }

    /**
     * Holds the router after wrapRouter. Every handler routes through this field, and
     * registerHandlers subscribes on it.
     */
    private final MessageRouter router;
    /**
     * Serves request() only and is separate from router.
     */
    private final MessageDispatcher requestDispatcher;
    /**
     * Every dispatcher gets the same handler registrations and every broadcast. The constructor
     * stores the list by reference without copying it.
     */
    private final List<ApiDispatcher> uis;
    /**
     * Labels written into the `type` field of outgoing maps: "values", "config" and
     * "notifications".
     */
    private enum UpdateType {
        VALUE_UPDATE("values"),
        CONFIGURATION("config"),
        NOTIFICATIONS("notifications");

        public final String label;

        UpdateType(String label) {
            this.label = label;
        }
    }

    /**
     * machId, version, releaseType and osReleaseDate are added to the getMachInfo and
     * getMachConfiguration replies.
     */
    final String machId;
    final String version;
    final ReleaseChannel releaseType;
    final String osReleaseDate;


    private final Logger2 log;
    /**
     * Set only at the end of initialize(); both event handlers check it before pushing anything.
     * shutdown() does not reset it.
     */
    private boolean started;
    /**
     * shutdownCount counts every shutdown call. successfulShutdowns counts only those where every
     * dispatcher reported true.
     */
    private long shutdownCount;
    private long successfulShutdowns;

    public MachUiController(MessageRouter router, List<ApiDispatcher> apiDispatchers, String machId,
                            String version, String osReleaseDate,  ReleaseChannel releaseType, LoggerFactory loggerFactory) {
        super("UiController", loggerFactory);
        // The router is wrapped before it is stored, so handlers and subscriptions use the wrapped
        // instance, not the one passed in.
        this.router = wrapRouter(router, loggerFactory);
        this.requestDispatcher = new MessageDispatcher();
        this.uis = apiDispatchers;

        this.machId = machId;
        this.version = version;
        this.releaseType = releaseType;
        this.osReleaseDate = osReleaseDate;

        this.log = loggerFactory.getLogger(MachUiController.class);

        started = false;
        shutdownCount = 0;
        successfulShutdowns = 0;
    }

    /**
     * Wraps entries as {values:[...],type:"values"}. Both pushed updates and DeviceValuesCallback
     * replies use it, so they share one shape.
     */
    private ConfigMap buildValueUpdate(List<ConfigMap> values) {
        ConfigMap request = new ConfigMap();
        ConfigList byList = new ConfigList<>();
        byList.addAll(values);
        request.put("values", byList);
        request.put("type", UpdateType.VALUE_UPDATE.label);
        return request;
    }

    /**
     * Maps each notification and sends one {type:"notifications",content:[...]} message to every
     * dispatcher.
     */
    private void sendNotifications(List<Notification> notifications) {
        ConfigList<ConfigMap> docs = new ConfigList<>();
        for (Notification n : notifications) {
            docs.add(MessageMapper.toMap(n));
        }

        ConfigMap request = new ConfigMap();
        request.put("type", UpdateType.NOTIFICATIONS.label);
        request.put("content", docs);
        // Errors are collected instead of thrown at once, so a failing dispatcher doesn't stop
        // delivery to the rest. After the loop, one CompositeException holding every cause is
        // thrown. Example: with three dispatchers where the second throws, the first and third
        // still get the message, then one exception with one cause follows.
        CompositeException errors = null;
        for (ApiDispatcher ui : uis) {
            try {
                ui.handleMessage(request);
            } catch (Throwable e) {
                if (errors == null) {
                    errors = new CompositeException();
                }
                errors.addCause(e);
            }
        }
        if (errors != null) {
            throw errors;
        }
    }

    /**
     * Sends one value-update message to every dispatcher, collecting failures into a single
     * CompositeException the same way sendNotifications does.
     */
    private void broadcast(List<ConfigMap> values) {
        ConfigMap request = buildValueUpdate(values);
        CompositeException errors = null;
        for (ApiDispatcher ui : uis) {
            try {
                ui.handleMessage(request);
            } catch (Throwable e) {
                if (errors == null) {
                    errors = new CompositeException();
                }
                errors.addCause(e);
            }
        }
        if (errors != null) {
            throw errors;
        }
    }

    /**
     * The loop is driven by keys.size(), so values must have at least as many entries. Example:
     * keys [p1] and values [Value(3)] broadcast {values:[{device:p1,status:3}],type:"values"}.
     */
    private void pushDeviceValues(List<String> keys, List<Value<?>> values) {
        List<ConfigMap> byList = new ArrayList<>();
        for (int i = 0; i < keys.size(); i++) {
            String deviceId = keys.get(i);
            Value<?> value = values.get(i);
            log.debug("pushing <{}, {}>", deviceId, value);
            byList.add(deviceEntry(deviceId, value));
        }
        broadcast(byList);
    }

    /**
     * For a null value, the `status` key is left out entirely instead of being written as null, so
     * receivers see only {device:id}.
     */
    private ConfigMap deviceEntry(String deviceId, Value<?> value) {
        ConfigMap byMap = new ConfigMap();
        byMap.put("device", deviceId);
        if (!value.isNull()) {
            byMap.put("status", value.getValue());
        }
        return byMap;
    }

    @Override
    public <Req extends Command, Res extends Response> void request(Req request, Callback<Res> callback) {
        requestDispatcher.dispatchRequest(request, callback);
    }

    @Override
    public void initialize() {
        // super.initialize() runs first, before any handler is created or registered.
        super.initialize();

        // One instance of each handler is created here and shared by all dispatchers.
        AppApiHandler appApiHandler = new AppApiHandler();
        ChartApiHandler chartApiHandler = new ChartApiHandler();
        DeviceApiHandler deviceApiHandler = new DeviceApiHandler();
        GetSettingsApiHandler getSettingsApiHandler = new GetSettingsApiHandler();
        SetSettingsApiHandler setSettingsApiHandler = new SetSettingsApiHandler();
        NotificationApiHandler notificationApiHandler = new NotificationApiHandler();
        DeviceListener deviceListener = new DeviceListener();
        ConfigApiHandler configApiHandler = new ConfigApiHandler();
        SystemApiHandler systemApiHandler = new SystemApiHandler();

        // Handlers are registered on every dispatcher before any onStart call, so no UI starts
        // before its handlers are in place.
        for (ApiDispatcher ui : uis) {
            ui.registerUiHandler("app", appApiHandler);
            ui.registerUiHandler("chart", chartApiHandler);
            ui.registerUiHandler("notification", notificationApiHandler);
            ui.registerUiHandler("device", deviceApiHandler);
            ui.registerUiHandler("getSettings", getSettingsApiHandler);
            ui.registerUiHandler("setSettings", setSettingsApiHandler);
            ui.registerUiHandler("systemRequest", systemApiHandler);
            ui.registerUiHandler("config", configApiHandler);

            // `device` is registered twice: as a UI request handler and as a message handler.
            ui.registerMessageHandler("device", deviceListener);
        }

        for (ApiDispatcher ui : uis) {
            ui.onStart();
        }

        // started is set only after every dispatcher has started. Events that arrive earlier are
        // dropped by the handlers.
        started = true;
    }

    public void registerHandlers() {
        // Subscriptions are independent of initialize(). If this runs first, the events are received
        // but discarded until started is true.
        router.subscribe(this, DeviceValueKeysChangedEvent.class, new DeviceEventHandler());
        router.subscribe(this, NotificationEvent.class, new NotificationEventHandler());
    }

    /**
     * Clears both handler kinds on every dispatcher, then checks each one. The callback always
     * gets onSuccess, with true only when every isConnected4() call returned true.
     */
    public void shutdown(Callback<Boolean> callback) {
        log.errorArgs("shutting down MachUiController");
        shutdownCount++;
        log.debug("unregistering UI handlers");

        // Clearing finishes for all dispatchers before any of them is checked.
        for (ApiDispatcher handler : uis) {
            handler.clearUiHandlers();
            handler.clearMessageHandlers();
        }
        log.debug("shutting down MachUIs");

        // &= keeps the loop going after a false, so every dispatcher is checked and logged, and an
        // empty list gives true. Example: results true, false, true give false; shutdownCount
        // grows by one and successfulShutdowns stays the same.
        boolean everythingClean = true;
        for (ApiDispatcher ui : uis) {
            boolean clean = ui.isConnected4();
            if (!clean) {
                log.info("failed to shutdown one of the UIs");
            }
            everythingClean &= clean;
        }
        log.debug("unregistering UI handlers");
        if (everythingClean) {
            successfulShutdowns++;
        }
        // There is no error path: a failed check is reported as onSuccess(false).
        callback.onSuccess(everythingClean);
    }
}
