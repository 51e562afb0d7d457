/*
 * Connects hardware drivers to a graph of virtual devices and answers client requests about them.
 * A physical value is a (driver device id, value id) pair: its latest reading sits in a cache, one
 * or more raw-output virtual devices read it, and composite virtual devices take other virtual
 * devices as inputs. initialize() must run first, building raw devices from driver-reported values
 * and then composites. registerHandlers() then subscribes to driver events and binds a handler to
 * each request class. Driver events, refreshes and write responses all go through
 * collectChangedValues, which updates the cache, walks the dependency graph and hands the changed
 * virtual ids to publishValueChanges; shutdown() clears every map.
 */
package app.mach2;

import com.misarex.lib.misc.utils.misc.exceptions.CompositeException;

import app.callback.ForwardingCallback;
import app.callback2.Callback;
import app.config.ValueConfigs;
import app.devicestore.SyncResult;
import app.dispatch.MessageDispatcher;
import app.event.DeviceErrorEvent;
import events.Listener;
import app.event.DeviceValueChangedEvent;
import app.event.DeviceValueKeysChangedEvent;
import app.event.NotificationEvent;
import app.fridge.model.StatusMarker;
import app.message.Command;
import app.message.Message;
import app.message.Response;
import app.messages2.ClearCacheRequest;
import app.messages2.DeleteRecordsRequest;
import app.messages2.DeviceListRequest;
import app.messages2.DeviceNameRequest;
import app.messages2.FetchNamesRequest;
import app.messages2.FindByNameRequest;
import app.messages2.GetStatusRequest;
import app.messages2.ListNamesRequest;
import app.messages2.MappingRequest;
import app.messages2.SensorEventsRequest;
import app.messages2.PingRequest;
import app.messages2.RefreshRequest;
import app.messages2.RenameRequest;
import app.messages2.ResetRequest;
import app.messages2.SelectRequest;
import app.messages2.SensorCommandRequest;
import app.messages2.SetActiveRequest;
import app.messages2.SetEnabledRequest;
import app.messages2.SetMappingRequest;
import app.messages2.SetValueRequest;
import app.messages2.StopRequest;
import app.messages2.SyncRequest;
import app.messages2.TimestampedRequest;
import notification.Notification;
import notification.NotificationSubtype;
import notification.NotificationType;
import app.telemetry.upload.LogUploader;
import app.ui.BaseController;
import app.ui.MessageRouter;
import app.ui.TaskExecutor;
import config.ConfigList;
import config.ConfigMap;
import devicesettings.DeviceSettingsHandler;
import logging3.Logger2;
import logging3.LoggerFactory;
import mapping.RawWrapper;
import mapping.VirtualDevice;
import messages.ActivationResponse;
import messages.ConfirmResponse;
import messages.CountNotificationsResponse;
import messages.ReadingResponse;
import messages.SensorAckResponse;
import messages.SensorArrayResponse;
import messages.SensorBatchResponse;
import messages.SensorConfigResponse;
import messages.SensorDataResponse;
import messages.SensorEventsResponse;
import messages.SensorInfoResponse;
import messages.SensorItemsResponse;
import messages.SensorLevelResponse;
import messages.SensorNameListResponse;
import messages.SensorNamesResponse;
import messages.SensorPayloadResponse;
import messages.SensorStateListResponse;
import messages.SensorStatesResponse;
import messages.SensorStatusResponse;
import messages.SensorUpdateResponse;
import messages.SensorValueResponse;
import messages.SilencedResponse;
import messages.ToggleResponse;
import task.scheduler.AsyncTasks;
import task.scheduler.BoundedExecutor;
import util.Pair;
import value.CachedValue;
import value.Value;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MachController extends BaseController {
    private final String machId;
    private final Logger2 logger;
    private final TaskExecutor executor;
    private final DeviceSettingsHandler userSettings;
    private final ConfigMap machInfo;
    private final ConfigMap systemInfo;
    private final ValueConfigs deviceConfig;
    /**
     * Latest reading of each physical value, keyed by (driver device id, value id). Filled from
     * driver responses during initialization and updated when a changed reading arrives. The
     * raw-output devices hold these same CachedValue objects, so updating an entry here is what a
     * device later reads.
     */
    private final Map<Pair<String, ValueConfigs.ValueId>, CachedValue> valueCache;
    /**
     * Physical value to the raw virtual names mapped onto it. Several names may share one physical
     * value, so each entry is a list in config order.
     */
    private final Map<Pair<String, ValueConfigs.ValueId>, List<String>> virtualIdsByDriver;
    /**
     * Reverse of virtualIdsByDriver: each raw virtual name maps to exactly one physical value. The
     * write path uses it to turn the base ids from collectWriteValues into driver writes.
     */
    private final Map<String, Pair<String, ValueConfigs.ValueId>> physicalIdByVirtual;
    /**
     * All virtual devices by id, both raw outputs and composites. Handlers read from it; shutdown
     * empties it.
     */
    private final Map<String, VirtualDevice> virtualDevices;
    /**
     * Dependency edges: input id to the devices that list it as an input. A raw device is
     * registered with its own name as its input, so it also appears in its own list, which the
     * graph walk in applyValueChange relies on to skip it.
     */
    private final Map<String, List<VirtualDevice>> dependentSensors;
    private final MessageDispatcher messageDispatcher;
    private final MessageRouter driverRouter;
    private final MessageRouter notificationRouter;
    private final LogUploader eventSink;
    private final LoggerFactory context;

    public MachController(String machId,
                          ValueConfigs deviceConfig,
                          MessageRouter driverRouter,
                          MessageRouter notificationRouter,
                          DeviceSettingsHandler userSettings,
                          ConfigMap machInfo,
                          ConfigMap systemInfo,
                          LogUploader eventSink,
                          BoundedExecutor executor,
                          LoggerFactory context) {
        // The routers are wrapped through the base class before use. The device maps stay empty
        // until initialize() runs.
        super("MACH", context);
        this.machId = machId;
        this.logger = context.getLogger(MachController.class);
        this.context = context;
        this.eventSink = eventSink;
        this.executor = new TaskExecutor("MACH", executor, context);
        this.driverRouter = wrapRouter(driverRouter, context);
        this.notificationRouter = wrapRouter(notificationRouter, context);
        this.userSettings = userSettings;
        this.machInfo = machInfo;
        this.systemInfo = systemInfo;
        this.deviceConfig = deviceConfig;
        this.valueCache = new HashMap<>();
        this.virtualIdsByDriver = new HashMap<>();
        this.physicalIdByVirtual = new HashMap<>();
        this.virtualDevices = new HashMap<>();
        this.dependentSensors = new HashMap<>();
        this.messageDispatcher = new MessageDispatcher();
    }

    /**
     * Returns a fresh empty list when nothing depends on the id, but otherwise the live list
     * stored in dependentSensors. A caller that appends to the result must copy it first, as
     * applyValueChange does, or it would grow the graph itself.
     */
    private Collection<VirtualDevice> getAffectedSensors(String physicalId) {
        if (!dependentSensors.containsKey(physicalId)) {
            return new ArrayList<>(0);
        } else {
            logger.traceArgs("sensors affected by `{}`: `{}`", physicalId, dependentSensors.get(physicalId));
            return dependentSensors.get(physicalId);
        }
    }

    /**
     * Returns null for a physical value that no virtual name maps to, for example a reading the
     * driver sends that no config names. collectChangedValues checks for null before using the
     * result.
     */
    private List<String> getVirtualIds(Pair<String, ValueConfigs.ValueId> physicalId) {
        return virtualIdsByDriver.get(physicalId);
    }

    /**
     * Adds the device to each input's dependents list, creating the list on first use. A second
     * device with the same virtual id replaces the first in virtualDevices, but the first stays in
     * the dependents lists.
     */
    private void registerVirtualDevice(VirtualDevice device, List<String> inputs) {
        logger.debug("indexing virtual device `{}`", device.getVirtualId());
        virtualDevices.put(device.getVirtualId(), device);
        for (String input : inputs) {
            if (!dependentSensors.containsKey(input)) {
                dependentSensors.put(input, new ArrayList<>());
            }

            dependentSensors.get(input).add(device);
        }
    }

    /**
     * Builds the raw layer in three phases. It maps each configured value name to its physical
     * value, then asks every driver device for its value configs and fills valueCache, then
     * creates one raw-output device per value name over the cached value. It blocks until all
     * driver replies are in.
     */
    private void initDeviceStructures() {
        logger.debug("initializing device structures");
        List<String> deviceNames = new ArrayList<>(deviceConfig.listIds());
        List<String> valueNames = new ArrayList<>(deviceConfig.listNames());
        List<Pair<ValueConfigs.DeviceType, String>> deviceConfigs = new ArrayList<>();
        List<AsyncTasks.AsyncJob<List<ConfigMap>>> sensorConfigs = new ArrayList<>();

        for (String name : valueNames) {
            ConfigMap wrapperConfig = deviceConfig.getConfigById(name);
            // Two names whose configs resolve to the same device id and value id end up in the
            // same list, and both are later driven by one cached value.
            Pair<String, ValueConfigs.ValueId> physicalId = RawWrapper.parseRawWrapperConfig(wrapperConfig, logger);
            if (!virtualIdsByDriver.containsKey(physicalId)) {
                virtualIdsByDriver.put(physicalId, new ArrayList<>());
            }

            virtualIdsByDriver.get(physicalId).add(name);
            physicalIdByVirtual.put(name, physicalId);
        }

        for (String name : deviceNames) {
            deviceConfigs.add(deviceConfig.getDeviceRef(name));
            final String id = name;
            // The id is copied into a final local so that each job captures its own device id for
            // the lambda.
            sensorConfigs.add(callback -> readDeviceValue(id, callback));
        }

        // The loop below pairs results with deviceNames and deviceConfigs by index, so the i-th
        // result must belong to the i-th device name.
        List<List<ConfigMap>> cachedValueConfigs = AsyncTasks.awaitAll(sensorConfigs);

        for (int i = 0; i < deviceNames.size(); ++i) {
            String id = deviceNames.get(i);
            Pair<ValueConfigs.DeviceType, String> deviceRef = deviceConfigs.get(i);
            List<ConfigMap> configs = cachedValueConfigs.get(i);

            List<ValueConfigs.ValueId> cachedValues = new ArrayList<>();
            for (ConfigMap config : configs) {
                // Each driver-reported config carries its value id as a string under "id", and
                // ValueId.valueOf turns it into the typed key.
                cachedValues.add(ValueConfigs.ValueId.valueOf((String) config.get("id")));
            }

            logger.traceArgs("found value ids for driver `{}`: `{}`", deviceRef, cachedValues);
            for (int j = 0; j < cachedValues.size(); ++j) {
                ValueConfigs.ValueId valueId = cachedValues.get(j);
                // This key has the same shape as the physical ids parsed from the wrapper configs.
                // A virtual value finds its cache entry only when its wrapper config names the
                // same device id and value id that the driver reported.
                Pair<String, ValueConfigs.ValueId> key = new Pair<>(id, valueId);
                CachedValue cachedValue = CachedValue.fromConfig(configs.get(j));
                valueCache.put(key, cachedValue);
            }
        }

        // Runs after the cache is filled so that each raw device can be built over an existing
        // CachedValue.
        for (String name : valueNames) {
            Pair<String, ValueConfigs.ValueId> physicalId = physicalIdByVirtual.get(name);
            logger.debug("initializing virtual value `{}`", name);
            ConfigMap config = deviceConfig.getConfigById(name);
            CachedValue value = valueCache.get(physicalId);
            // A missing config or a driver value that was never reported aborts initialization
            // with an unchecked exception, and the maps stay partly filled.
            if (config == null) {
                throw new RuntimeException("Could not find config for virtual sensor " + name);
            } else if (value == null) {
                throw new RuntimeException("Could not find a cached value for virtual sensor " + name);
            }

            Map<String, CachedValue> values = new HashMap<>();
            // The map shares the CachedValue object with valueCache rather than a copy of its
            // reading. Later cache updates therefore reach this device.
            values.put(name, value);
            VirtualDevice virtualDevice = VirtualDevice.createRawOutput(config, values, context);
            // Using the device's own name as its only input is what lets the graph walk in
            // applyValueChange start from a raw name.
            registerVirtualDevice(virtualDevice, Collections.singletonList(name));
        }
    }

    /**
     * Builds composite devices in the order given by listDeviceNames. Each input must already be
     * in virtualDevices, so a composite may only take raw values or composites listed before it.
     * An unknown input stops initialization with IllegalArgumentException.
     */
    private void initVirtualDevices() {
        logger.errorArgs("initializing virtual devices");

        for (String virtualName : new ArrayList<>(deviceConfig.listDeviceNames())) {
            logger.debug("initializing virtual device `{}`", virtualName);
            ConfigMap config = deviceConfig.getConfigById(virtualName);
            Collection<String> inputIds = VirtualDevice.getInputIds(config);
            logger.traceArgs("extracted inputs for `{}`: `{}`", virtualName, inputIds);
            Map<String, VirtualDevice> inputMap = new HashMap<>();
            for (String virtualId : inputIds) {
                logger.traceArgs("processing input virtualId: `{}`", virtualId);
                VirtualDevice input = virtualDevices.get(virtualId);
                if (input == null) {
                    throw new IllegalArgumentException("Could not find a VirtualDevice for virtualId: " + virtualId);
                }

                inputMap.put(virtualId, input);
            }

            logger.traceArgs("creating virtual device with config: {}", config.toJsonString());
            VirtualDevice virtualDevice = VirtualDevice.createDevice(config, inputMap, context);
            // The device is indexed under the resolved input ids, so a change to any of them
            // reaches it in the graph walk.
            registerVirtualDevice(virtualDevice, new ArrayList<>(inputMap.keySet()));
        }
    }

    /**
     * Sends a DeviceNameRequest for one driver device and completes the callback with the list of
     * value configs from the response. Only onSuccess is overridden here; the ForwardingCallback
     * wraps the same callback for everything else.
     */
    private void readDeviceValue(String deviceId, Callback<List<ConfigMap>> callback) {
        DeviceNameRequest deviceNameRequest = new DeviceNameRequest(deviceId);
        driverRouter.route(deviceNameRequest, new ForwardingCallback<SensorBatchResponse>(callback) {
            @Override
            public void onSuccess(SensorBatchResponse result) {
                List<ConfigMap> sensors = result.getSensors();
                callback.onSuccess(sensors);
            }
        });
    }

    /**
     * Does nothing when the list is empty, so neither subscribers nor the uploader see empty
     * change sets. The event and the upload log both use the same id and value lists.
     */
    private void publishValueChanges(List<String> virtualIds, List<Value<?>> values) {
        if (!virtualIds.isEmpty()) {
            publish(new DeviceValueKeysChangedEvent(virtualIds, values));
            eventSink.logValueChanges(machId, virtualIds, values);
        }
    }

    /**
     * Applies one new reading for a physical value and fills the two empty output lists with the
     * visible virtual ids it changed and their new values. If the reading equals the cached one,
     * nothing is updated and the lists stay empty. A null reading for a value that differs from
     * the cache throws.
     */
    private void applyValueChange(List<String> dependentIds,
                                  CachedValue value,
                                  Value<?> newValue,
                                  List<String> changedIds,
                                  List<Value<?>> changedValues) {
        // The caller must pass fresh lists, because the contents of changedIds are reported as
        // exactly this call's changes.
        if (!changedIds.isEmpty()) {
            throw new IllegalArgumentException("Expecting empty result placeholder!");
        }

        if (!value.getValue().equals(newValue)) {
            logger.debug("value changed {}: {}", value.toString(), newValue);
            if (newValue.isNull()) {
                throw new IllegalArgumentException(
                        "Cannot set an initialized value to uninitialized: " + value.toString() + "!"
                );
            }

            // dependentIds are the raw names mapped onto this physical value. A raw device that
            // reports it is unaffected is skipped, together with everything behind it.
            for (String dependentId : dependentIds) {
                VirtualDevice dependentDevice = virtualDevices.get(dependentId);
                if (!dependentDevice.isAffectedBy(dependentId, newValue)) {
                    continue;
                }

                // The visited set is rebuilt for each raw name, so a composite reachable from two
                // raw names can be listed twice here. collectChangedValues removes such
                // duplicates.
                Set<VirtualDevice> visitedDevices = new HashSet<>();
                List<VirtualDevice> affectedDevices = new ArrayList<>();
                visitedDevices.add(dependentDevice);
                if (!dependentDevice.isHidden()) {
                    changedIds.add(dependentId);
                }

                // breadth-first walk over every device that depends on the changed one
                List<VirtualDevice> affectedSensors = new ArrayList<>(getAffectedSensors(dependentId));
                // The list grows while it is being read, so the size check each round picks up
                // devices appended by earlier rounds. The visited set stops cycles from repeating.
                for (int i = 0; i < affectedSensors.size(); ++i) {
                    VirtualDevice device = affectedSensors.get(i);
                    String deviceId = device.getVirtualId();
                    if (!device.isAffectedBy(dependentId, newValue)) {
                        continue;
                    } else if (visitedDevices.contains(device)) {
                        continue;
                    }

                    affectedSensors.addAll(getAffectedSensors(deviceId));
                    affectedDevices.add(device);
                    visitedDevices.add(device);
                    if (!device.isHidden()) {
                        changedIds.add(device.getVirtualId());
                    }
                }
            }

            // The walk runs before the update, so isAffectedBy is asked against the old state. The
            // current values are read after the update, so they already reflect the new reading
            // through the shared CachedValue.
            value.update(newValue);
            for (String id : changedIds) {
                Value<?> changedValue = virtualDevices.get(id).getCurrentValue();
                logger.debug("value of `{}` changed to `{}`", id, changedValue);
                changedValues.add(changedValue);
            }
        }
    }

    /**
     * Applies parallel lists of physical ids and readings. Each changed virtual id appears in the
     * output once, with the value taken when it first changed. Example: physical a and b both feed
     * "sum". a's change reports sum with the value after a's update; b's change finds sum already
     * listed and skips it, so the output keeps the earlier value.
     */
    final void collectChangedValues(List<Pair<String, ValueConfigs.ValueId>> physicalIds,
                                    List<Value<?>> values,
                                    List<String> changedIds,
                                    List<Value<?>> changedValues) {
        Set<String> cachedIds = new HashSet<>();
        for (int i = 0; i < physicalIds.size(); ++i) {
            Pair<String, ValueConfigs.ValueId> physicalId = physicalIds.get(i);
            List<String> virtualIds = getVirtualIds(physicalId);
            Value<?> newValue = values.get(i);
            // Readings for physical values that no virtual name uses are ignored without error.
            if (virtualIds != null) {
                logger.traceArgs("received new value for {}: {}", physicalId.toString(), newValue);
                CachedValue value = valueCache.get(physicalId);
                // A mapped physical value missing from the cache means initialization did not
                // complete. The exception aborts the rest of the batch, and any cache updates
                // already made remain.
                if (value == null) {
                    throw new IllegalArgumentException("Value `" + physicalId.toString() + "` is not in the cache!");
                }

                List<String> tempIds = new ArrayList<>();
                List<Value<?>> tempValues = new ArrayList<>();

                applyValueChange(virtualIds, value, newValue, tempIds, tempValues);
                for (int j = 0; j < tempIds.size(); ++j) {
                    String id = tempIds.get(j);
                    if (!cachedIds.contains(id)) {
                        cachedIds.add(id);
                        changedIds.add(id);
                        changedValues.add(tempValues.get(j));
                    }
                }
            }
        }
    }

    /**
     * A DEVICE_RESPONSE notification is published locally with a zero timestamp and never reaches
     * the notification store. Every other type is sent as a SetActiveRequest, marked active for
     * ALWAYS_SEND, and published once the store answers.
     */
    private void sendNotification(final Notification notification) {
        final NotificationType type = notification.getType();
        if (type == NotificationType.NOTIFICATION_TYPE_DEVICE_RESPONSE) {
            notification.setTimestamp(0L);
            publish(new NotificationEvent(notification));
        } else {
            SetActiveRequest changeRequest = new SetActiveRequest(notification);
            if (type == NotificationType.ALWAYS_SEND) {
                changeRequest.setActive(true);
            }

            notificationRouter.route(changeRequest, new Callback<ReadingResponse>() {
                @Override
                public void onSuccess(ReadingResponse result) {
                    // The id the store returns under the reading's timestamp becomes the
                    // notification id.
                    SyncResult sentNotification = result.getReading();
                    notification.setId(sentNotification.getTimestamp());
                    // An incomplete sync result is published. A complete one is published only for
                    // ALWAYS_SEND.
                    if (!sentNotification.isComplete() || type == NotificationType.ALWAYS_SEND) {
                        publish(new NotificationEvent(notification));
                    }
                }

                @Override
                public void onError(Throwable e) {
                    // The store's failure is rethrown unchecked on whatever thread completes the
                    // callback; it is not reported to any caller.
                    throw new RuntimeException(e);
                }
            });
        }
    }

    /**
     * Handles a driver event carrying parallel lists of physical ids and new readings. It
     * publishes only the visible virtual values that actually changed.
     */
    private class DeviceStateChangedHandler implements Listener<DeviceValueChangedEvent> {
        @Override
        public void onEvent(DeviceValueChangedEvent event) {
            List<Pair<String, ValueConfigs.ValueId>> physicalIds = event.getValues();
            List<Value<?>> values = event.getChanges();
            // The lists are sized from the event, but they only receive what collectChangedValues
            // adds.
            List<String> virtualIds = new ArrayList<>(physicalIds.size());
            List<Value<?>> virtualValues = new ArrayList<>(values.size());
            collectChangedValues(physicalIds, values, virtualIds, virtualValues);
            logger.debug("device state changed `{}` values `{}`", virtualIds, virtualValues);
            publishValueChanges(virtualIds, virtualValues);
        }
    }

    /**
     * Turns a driver error event into a device-error notification. Device and value ids go into
     * the parameters only when present, and the device id list is left empty.
     */
    private class DeviceErrorHandler implements Listener<DeviceErrorEvent> {
        @Override
        public void onEvent(DeviceErrorEvent event) {
            long timestamp = System.currentTimeMillis();
            List<String> deviceIds = new ArrayList<>();
            String driverId = event.getDeviceId();
            ValueConfigs.ValueId valueId = event.getValueId();
            ConfigMap params = new ConfigMap();
            if (driverId != null) {
                params.put("deviceId", driverId);
            }
            if (valueId != null) {
                params.put("valueId", valueId.toString());
            }
            final String MESSAGE_KEY = "genericDeviceErrorTitle";
            String message = event.getName();
            List<String> valueIds = event.getNames();
            Notification notification = new Notification(
                    timestamp,
                    event.getNotificationType(),
                    NotificationSubtype.NOTIFICATION_SUBTYPE_DEVERR,
                    MESSAGE_KEY,
                    deviceIds,
                    message,
                    valueIds,
                    params
            );
            sendNotification(notification);
        }
    }

    /**
     * Returns the current value of each requested virtual id, in request order. A null name list
     * means all devices, in map iteration order.
     */
    private class GetDeviceValuesHandler extends MessageDispatcher.RequestHandler<ListNamesRequest, SensorNameListResponse> {
        @Override
        public void handle(ListNamesRequest request, Callback<SensorNameListResponse> callback) {
            List<String> names = request.getNames();
            if (names == null) {
                names = new ArrayList<>(virtualDevices.keySet());
            }

            List<Value<?>> values = new ArrayList<>(names.size());
            for (String valueId : names) {
                try {
                    // An unknown id gives a null device, and the failure when reading it is
                    // rethrown wrapped. It is not sent to the callback.
                    VirtualDevice device = virtualDevices.get(valueId);
                    values.add(device.getCurrentValue());
                } catch (Throwable e) {
                    throw new RuntimeException("Failed to get value of " + valueId, e);
                }
            }
            callback.onSuccess(new SensorNameListResponse(request, names, values));
        }
    }

    /**
     * Writes client-supplied values to virtual devices. Each target is checked, expanded into raw
     * base values, mapped to physical values and merged, and everything is sent to the drivers in
     * one MappingRequest. The reply updates the cache and decides a success flag per requested id.
     */
    private class SetDeviceValuesHandler extends MessageDispatcher.RequestHandler<DeviceListRequest, SensorStatesResponse> {
        /**
         * The raw Callback type lets the AsyncTasks job callback be passed straight to the router.
         */
        private void sendToDevices(List<Pair<String, ValueConfigs.ValueId>> physicalIds,
                                   List<Pair<Value<?>, Long>> values,
                                   Callback callback) {
            MappingRequest request = new MappingRequest(physicalIds, values);
            driverRouter.route(request, callback);
        }

        @Override
        public void handle(DeviceListRequest request, Callback<SensorStatesResponse> callback) {
            // allValueIds keeps the full request so the response has one entry per requested id.
            // Only the copies below are trimmed as targets are rejected.
            final List<String> allValueIds = request.getSensorIds();
            final List<String> targetIds = new ArrayList<>(allValueIds);
            final List<Value<?>> targetValues = new ArrayList<>(request.getDevices());
            try {
                Map<Pair<String, ValueConfigs.ValueId>, Pair<Value<?>, Long>> valueMap = new HashMap<>();
                List<Pair<String, ValueConfigs.ValueId>> physicalIds = new ArrayList<>();
                Iterator<String> idIt = targetIds.iterator();
                // Ids and values are read as parallel lists. A value list shorter than the id list
                // makes next() throw, and the catch below reports that to the callback.
                Iterator<Value<?>> valIt = targetValues.iterator();
                Map<String, List<String>> affectedVirtualIds = new HashMap<>();
                CompositeException composite = null;
                Throwable rethrow = null;
                while (idIt.hasNext()) {
                    String valueId = idIt.next();
                    Value<?> targetValue = valIt.next();

                    logger.traceArgs("setting sensor `{}` to `{}`", valueId, targetValue);
                    VirtualDevice virtualDevice = virtualDevices.get(valueId);
                    if (virtualDevice == null) {
                        String message = "Trying to use ValueId not specified in config files: " + valueId;
                        logger.trace(message);
                        // Rejected targets do not stop the loop. Their causes are collected in one
                        // CompositeException, which is reported instead of a response after the
                        // valid writes finish.
                        if (composite == null) {
                            rethrow = composite = new CompositeException();
                        }

                        composite.addCause(new IllegalArgumentException(message));
                        idIt.remove();
                        valIt.remove();
                        continue;
                    } else if (targetValue.isNull()) {
                        String message = "Tried to set a value to NULL: " + valueId;
                        logger.trace(message);
                        if (composite == null) {
                            rethrow = composite = new CompositeException();
                        }

                        composite.addCause(new IllegalArgumentException(message));
                        idIt.remove();
                        valIt.remove();
                        continue;
                    } else if (virtualDevice.isWriteBlocked(targetValue)) {
                        Pair<String, List<String>> errorDetails = virtualDevice.getWriteError(targetValue);
                        logger.errorArgs("cannot set `{}`, because writing is blocked!", valueId);
                        ConfigMap context2 = new ConfigMap();
                        context2.put("valueId", valueId);
                        final NotificationType type = NotificationType.NOTIFICATION_TYPE_SYSERR;
                        final NotificationSubtype subtype = NotificationSubtype.NOTIFICATION_SUBTYPE_DEVERR;
                        final String MESSAGE_KEY = "genericDeviceErrorTitle";
                        Notification notification = new Notification(
                                System.currentTimeMillis(),
                                type,
                                subtype,
                                MESSAGE_KEY,
                                new ArrayList<>(),
                                errorDetails.getFirst(),
                                errorDetails.getSecond(),
                                context2
                        );
                        sendNotification(notification);
                        idIt.remove();
                        valIt.remove();
                        continue;
                    } else if (!virtualDevice.isReadable()) {
                        logger.info("cannot set `{}`", valueId);
                        Pair<String, List<String>> errorDetails = virtualDevice.getWriteError(targetValue);
                        ConfigMap context2 = new ConfigMap();
                        context2.put("valueId", valueId);
                        final NotificationType type = NotificationType.NOTIFICATION_TYPE_SYSERR;
                        final NotificationSubtype subtype = NotificationSubtype.NOTIFICATION_SUBTYPE_DEVERR;
                        final String MESSAGE_KEY = "genericDeviceErrorTitle";
                        Notification notification = new Notification(
                                type,
                                subtype,
                                MESSAGE_KEY,
                                new ArrayList<>(),
                                errorDetails.getFirst(),
                                errorDetails.getSecond(),
                                context2
                        );
                        sendNotification(notification);

                        if (composite == null) {
                            rethrow = composite = new CompositeException();
                        }

                        composite.addCause(new IllegalArgumentException("Cannot set value `" + valueId + "`"));
                        idIt.remove();
                        valIt.remove();
                        continue;
                    }

                    logger.debug("setting `{}` to `{}`", valueId, targetValue);
                    List<String> baseIds = new ArrayList<>();
                    List<Value<?>> baseValues = new ArrayList<>();
                    List<Long> baseTimestamps = new ArrayList<>();
                    // The device fills three parallel lists with the raw virtual ids, values and
                    // timestamps its target value resolves to. A raw device would usually yield
                    // itself, while a composite may yield several inputs.
                    virtualDevice.collectWriteValues(targetValue, baseIds, baseValues, baseTimestamps);

                    // Naming the same virtual id twice in one request throws, which fails the
                    // whole request through the outer catch before anything is sent.
                    if (affectedVirtualIds.containsKey(valueId)) {
                        throw new IllegalArgumentException("Cannot write the same value twice in a request: " + valueId);
                    }

                    affectedVirtualIds.put(valueId, baseIds);
                    for (int i = 0; i < baseIds.size(); ++i) {
                        String baseId = baseIds.get(i);
                        Value<?> baseValue = baseValues.get(i);
                        Long baseTimestamp = baseTimestamps.get(i);
                        Pair<Value<?>, Long> newValue = new Pair<>(baseValue, baseTimestamp);
                        if (!physicalIdByVirtual.containsKey(baseId)) {
                            throw new IllegalStateException("Something went wrong while setting up the structures! A virtual valueId is not associated with a physical one!");
                        }

                        Pair<String, ValueConfigs.ValueId> physicalId = physicalIdByVirtual.get(baseId);

                        // Two targets may reach the same physical value only with an equal (value,
                        // timestamp) pair. Otherwise the request fails before sending.
                        if (valueMap.containsKey(physicalId) && !newValue.equals(valueMap.get(physicalId))) {
                            throw new IllegalArgumentException(
                                    "Tried to set valueId " + baseId + " to two different values: "
                                            + baseValue.toString() + " != " + valueMap.get(physicalId).toString()
                            );
                        }

                        // physicalIds keeps first-seen order without duplicates. valueMap holds
                        // the single merged write for each.
                        if (!valueMap.containsKey(physicalId)) {
                            physicalIds.add(physicalId);
                        }

                        valueMap.put(physicalId, newValue);
                    }
                }

                final int allCount = physicalIds.size();
                // realIds and realValues are parallel and are the only lists sent. The driver
                // reply is expected to use the same order and length.
                final List<Pair<String, ValueConfigs.ValueId>> realIds = physicalIds;
                final List<Pair<Value<?>, Long>> realValues = new ArrayList<>(physicalIds.size());
                for (Pair<String, ValueConfigs.ValueId> value : physicalIds) {
                    realValues.add(valueMap.get(value));
                }

                // Captured in a final local for use in the async callback. It is null when every
                // target passed validation.
                final Throwable compositeException = rethrow;
                List<AsyncTasks.AsyncJob<SensorStateListResponse>> setActions = new ArrayList<>();
                // A single job goes through collectAll, so the result list has one element, read
                // with get(0).
                setActions.add(callbackJob -> sendToDevices(realIds, realValues, callbackJob));
                AsyncTasks.collectAll(setActions, new Callback<List<SensorStateListResponse>>() {
                    @Override
                    public void onSuccess(List<SensorStateListResponse> result) {
                        try {
                            List<String> changedIds = new ArrayList<>();
                            List<Value<?>> changedValues = new ArrayList<>();
                            // Maps each virtual id reached from a written physical value to
                            // whether its write succeeded. A failure stores false unconditionally,
                            // while success stores true only when no entry exists, so any failure
                            // wins whatever the order.
                            Map<String, Boolean> targetIdsSet = new HashMap<>();

                            SensorStateListResponse singleResponse = result.get(0);
                            List<Boolean> itemSuccess = singleResponse.getStates();
                            List<Value<?>> actualValues = singleResponse.getItems();
                            logger.traceArgs("received device values `{}` `{}` when setting", realIds, actualValues);
                            // Changes reported by the drivers go through the normal change path
                            // first, so dependents are recomputed and published just as for a
                            // driver event.
                            collectChangedValues(realIds, actualValues, changedIds, changedValues);
                            for (int i = 0; i < allCount; ++i) {
                                if (itemSuccess.get(i)) {
                                    Pair<String, ValueConfigs.ValueId> baseId = realIds.get(i);
                                    List<String> baseValueIdList = getVirtualIds(baseId);
                                    Value<?> newValue = actualValues.get(i);
                                    CachedValue cachedValue = valueCache.get(baseId);
                                    for (String virtualId : baseValueIdList) {
                                        // The dependents of a raw name include the raw device
                                        // itself, so raw base ids get their own flag here. The
                                        // per-request check below looks up exactly those ids.
                                        for (VirtualDevice virtualDevice : getAffectedSensors(virtualId)) {
                                            String virtualDeviceId = virtualDevice.getVirtualId();
                                            if (!targetIdsSet.containsKey(virtualDeviceId)) {
                                                targetIdsSet.put(virtualDeviceId, true);
                                            }
                                        }
                                    }

                                    cachedValue.update(newValue);
                                } else {
                                    Pair<String, ValueConfigs.ValueId> baseId = realIds.get(i);
                                    List<String> baseValueIdList = getVirtualIds(baseId);
                                    for (String virtualId : baseValueIdList) {
                                        for (VirtualDevice affectedDevice : getAffectedSensors(virtualId)) {
                                            targetIdsSet.put(affectedDevice.getVirtualId(), false);
                                        }
                                    }
                                }
                            }

                            List<Value<?>> responseValues = new ArrayList<>(targetIds.size());
                            List<Boolean> results = new ArrayList<>(targetIds.size());
                            // A requested id succeeds only if it produced base ids and every one
                            // of them is flagged true. Example: "mix" expands to [r1, r2]; r1 is
                            // written and r2 fails, so mix gets false. Rejected ids have no entry
                            // and get false.
                            for (int i = 0; i < allValueIds.size(); ++i) {
                                String valueId = allValueIds.get(i);
                                List<String> outputIdList = affectedVirtualIds.get(valueId);
                                boolean succeeded = outputIdList != null && !outputIdList.isEmpty();
                                if (outputIdList != null) {
                                    for (String id : outputIdList) {
                                        if (!targetIdsSet.containsKey(id) || !targetIdsSet.get(id)) {
                                            succeeded = false;
                                            break;
                                        }
                                    }
                                }
                                logger.debug("successfully set {}: {}", valueId, succeeded);

                                VirtualDevice responseDevice = virtualDevices.get(valueId);
                                // Unknown ids get a null value in the response so the list stays
                                // aligned with the request.
                                responseValues.add(responseDevice != null ? responseDevice.getCurrentValue() : null);
                                results.add(succeeded);
                            }

                            // Changes are published even when the request is then answered with
                            // the collected error, so a partly valid request still updates
                            // subscribers and the cache.
                            publishValueChanges(changedIds, changedValues);
                            if (compositeException != null) {
                                callback.onError(compositeException);
                            } else {
                                SensorStatesResponse response = new SensorStatesResponse(request, results, responseValues);
                                callback.onSuccess(response);
                            }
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
    }

    /**
     * Answers with the current value of every virtual device. It sends a ListNamesRequest through
     * this controller's own dispatcher, which reaches the value handler above, and pairs the
     * captured id list with the returned values.
     */
    private class GetStateHandler extends MessageDispatcher.RequestHandler<PingRequest, SensorNamesResponse> {
        @Override
        public void handle(PingRequest request, Callback<SensorNamesResponse> callback) {
            final List<String> ids = new ArrayList<>(virtualDevices.keySet());
            final ListNamesRequest namesRequest = new ListNamesRequest(ids);
            request(namesRequest, new ForwardingCallback<SensorNameListResponse>(callback) {
                @Override
                public void onSuccess(SensorNameListResponse names) {
                    List<Value<?>> names2 = names.getItems();
                    final SensorNamesResponse response = new SensorNamesResponse(request, ids, names2);
                    callback.onSuccess(response);
                }
            });
        }
    }

    /**
     * Looks up a user setting named by the request. The result or error is handed to this
     * controller's task executor, so the caller's callback runs there rather than on the thread
     * the settings handler used.
     */
    private class ExecuteActionHandler extends MessageDispatcher.RequestHandler<RenameRequest, SensorUpdateResponse> {
        @Override
        public void handle(RenameRequest request, Callback<SensorUpdateResponse> callback) {
            final String key = request.getName();
            userSettings.getSetting(key, request, new Callback<SensorUpdateResponse>() {
                private void deliverSuccess(Callback target, SensorUpdateResponse result) {
                    target.onSuccess(result);
                }

                private void deliverError(Callback target, Throwable error) {
                    target.onError(error);
                }

                @Override
                public void onSuccess(SensorUpdateResponse result) {
                    runTask(() -> deliverSuccess(callback, result), callback);
                }

                @Override
                public void onError(Throwable e) {
                    runTask(() -> deliverError(callback, e), callback);
                }
            });
        }
    }

    /**
     * Stores a user setting from the request's key and ConfigMap value. Success is moved onto the
     * task executor like ExecuteActionHandler; errors are left to the ForwardingCallback wrapper.
     */
    private class SetUserSettingsHandler extends MessageDispatcher.RequestHandler<SetValueRequest, SensorPayloadResponse> {
        @Override
        public void handle(SetValueRequest request, Callback<SensorPayloadResponse> callback) {
            String key = request.getKey();
            ConfigMap value = request.getValue();
            userSettings.handleRequest(key, value, request, new ForwardingCallback<SensorPayloadResponse>(callback) {
                private void deliverSuccess(Callback target, SensorPayloadResponse result) {
                    target.onSuccess(result);
                }

                @Override
                public void onSuccess(SensorPayloadResponse result) {
                    runTask(() -> deliverSuccess(callback, result), callback);
                }
            });
        }
    }

    /**
     * Maps each system action to one driver request and reports its boolean answer as a
     * ToggleResponse. Payload entries are cast without checks, so a missing or mistyped entry
     * throws from handle itself rather than through the callback.
     */
    private class SystemRequestHandler extends MessageDispatcher.RequestHandler<SensorCommandRequest, ToggleResponse> {
        @Override
        public void handle(final SensorCommandRequest request, final Callback<ToggleResponse> callback) {
            final SensorCommandRequest.Action action = request.getAction();

            switch (action) {
                case RESET_DEVICE_ERROR_REQUEST: {
                    Map<String, Object> payload = request.getPayload();
                    final String id = (String) payload.get("deviceId");
                    SelectRequest msg = new SelectRequest(id);
                    driverRouter.route(msg, new ForwardingCallback<ConfirmResponse>(callback) {
                        @Override
                        public void onSuccess(ConfirmResponse result) {
                            callback.onSuccess(new ToggleResponse(request, result.getConfirmed()));
                        }
                    });
                    break;
                }
                case SAMPLE_DEVICE_REQUEST: {
                    Map<String, Object> payload = request.getPayload();
                    List<String> ids = (List<String>) payload.get("deviceIds");
                    FetchNamesRequest msg = new FetchNamesRequest(ids);
                    driverRouter.route(msg, new ForwardingCallback<ActivationResponse>(callback) {
                        @Override
                        public void onSuccess(ActivationResponse enabled) {
                            callback.onSuccess(new ToggleResponse(request, enabled.getActive()));
                        }
                    });
                    break;
                }
                case CHANGE_DEVICE_SAMPLING_RATE: {
                    Map<String, Object> payload = (Map<String, Object>) request.getPayload();
                    String id = (String) payload.get("deviceId");
                    // The interval may arrive as any Number and is narrowed to milliseconds as a
                    // long. A missing entry throws when longValue() is called on null.
                    long sampleRateMsec = ((Number) payload.get("intervalMSec")).longValue();
                    TimestampedRequest msg = new TimestampedRequest(id, sampleRateMsec);
                    driverRouter.route(msg, new ForwardingCallback<SilencedResponse>(callback) {
                        @Override
                        public void onSuccess(SilencedResponse enabled) {
                            callback.onSuccess(new ToggleResponse(request, enabled.getSilenced()));
                        }
                    });
                    break;
                }
                default: {
                    // An action without a case is reported to the callback as
                    // IllegalArgumentException.
                    callback.onError(new IllegalArgumentException("Unhandled system request type: " + action));
                }
            }
        }
    }

    /**
     * Answers configuration queries selected by the request's name string. A null name makes the
     * switch throw before any branch runs.
     */
    private class ConfigurationRequestHandler extends MessageDispatcher.RequestHandler<FindByNameRequest, SensorAckResponse> {
        @Override
        public void handle(final FindByNameRequest request, final Callback<SensorAckResponse> callback) {
            String key = request.getName();
            switch (key) {
                case "getMachUserSettings":
                    HashMap<String, Object> userMachSettings = userSettings.getSettings();
                    callback.onSuccess(new SensorAckResponse(request, new ConfigMap(userMachSettings)));
                    break;
                case "getMachConfiguration":
                    // Each device's config is wrapped as {id, config}. A device without a config
                    // throws synchronously, before the driver is asked for anything.
                    Collection<String> ids = virtualDevices.keySet();
                    final List<ConfigMap> configs = new ArrayList<>(ids.size());
                    for (String id : ids) {
                        VirtualDevice device = virtualDevices.get(id);
                        ConfigMap config = device.getConfig();
                        ConfigMap wrapped = new ConfigMap();
                        if (config == null) {
                            throw new IllegalArgumentException("Could not find config for: " + id);
                        }

                        wrapped.put("id", id);
                        wrapped.put("config", config);
                        configs.add(wrapped);
                    }

                    // Driver configs come from the drivers' response and are merged with the local
                    // config into one map under the keys system, storage, values, driverConfigs
                    // and devices.
                    driverRouter.route(new ResetRequest(), new Callback<SensorArrayResponse>() {
                        @Override
                        public void onSuccess(SensorArrayResponse result) {
                            ConfigMap machConfig = new ConfigMap();
                            machConfig.put("system", systemInfo);
                            final ConfigMap storageInfo = new ConfigMap();
                            machConfig.put("storage", storageInfo);
                            machConfig.put("values", configs);
                            machConfig.put("driverConfigs", result.getSensors());
                            Collection<String> deviceIds = deviceConfig.listIds();
                            List<String> typedDeviceIds = new ConfigList();
                            for (String id : deviceIds) {
                                // For each configured device id, only the name of its device type
                                // is listed.
                                typedDeviceIds.add(deviceConfig.getDeviceRef(id).getFirst().name());
                            }
                            machConfig.put("devices", typedDeviceIds);
                            callback.onSuccess(new SensorAckResponse(request, machConfig));
                        }

                        @Override
                        public void onError(Throwable error) {
                            logger.trace("Error processing GetDriverConfigsRequest!");
                            callback.onError(error);
                        }
                    });
                    break;
                case "getMachInfo":
                    StopRequest statusRequest = new StopRequest();
                    driverRouter.route(statusRequest, new ForwardingCallback<SensorLevelResponse>(callback) {
                        @Override
                        public void onSuccess(SensorLevelResponse result) {
                            callback.onSuccess(new SensorAckResponse(request, result.getLevel()));
                        }
                    });
                    break;
                default:
                    callback.onError(new IllegalStateException("GetConfigurationRequest does not support method key: " + request.getName()));
            }
        }
    }

    /**
     * On a refresh marker, re-reads every cached physical value from the drivers and publishes
     * whatever changed. This covers readings the drivers never pushed as events.
     */
    private class RefreshDevicesHandler implements MessageDispatcher.MessageHandler<StatusMarker> {
        /**
         * The raw callback receives a Pair of changed ids and values, not the driver response, to
         * match the job type used in handle.
         */
        private void refresh(Callback callback) {
            try {
                // The id list is a snapshot copy of the cache keys, so removing entries below does
                // not touch valueCache.
                List<Pair<String, ValueConfigs.ValueId>> physicalIds = new ArrayList<>(valueCache.keySet());
                SetMappingRequest request = new SetMappingRequest(physicalIds);
                driverRouter.route(request, new ForwardingCallback<SensorItemsResponse>(callback) {
                    @Override
                    public void onSuccess(SensorItemsResponse result) {
                        List<Value<?>> values = result.getItems();
                        Iterator<Value<?>> valIt = values.iterator();
                        Iterator<Pair<String, ValueConfigs.ValueId>> idIt = physicalIds.iterator();
                        // drop values the drivers could not read
                        while (idIt.hasNext()) {
                            Value<?> newValue = valIt.next();
                            Pair<String, ValueConfigs.ValueId> physicalId = idIt.next();
                            // Unreadable entries are removed from both lists together so they stay
                            // aligned. Without this, a null reading would reach applyValueChange,
                            // which throws when asked to clear a cached value. Both lists must be
                            // mutable and of equal length.
                            if (newValue == null || newValue.isNull()) {
                                valIt.remove();
                                idIt.remove();
                            }
                        }

                        List<String> changedIds = new ArrayList<>();
                        List<Value<?>> changedValues = new ArrayList<>();
                        collectChangedValues(physicalIds, values, changedIds, changedValues);
                        callback.onSuccess(new Pair<>(changedIds, changedValues));
                    }
                });
            } catch (Throwable e) {
                callback.onError(e);
            }
        }

        @Override
        public void handle(final StatusMarker message) {
            logger.debug("Event came: RefreshDeviceMessage!");

            // One job goes through collectAll; the merge loop still accepts any number of results.
            final List<AsyncTasks.AsyncJob<Pair<List<String>, List<Value<?>>>>> refreshJobs = new ArrayList<>();
            refreshJobs.add(this::refresh);
            AsyncTasks.collectAll(refreshJobs, new Callback<List<Pair<List<String>, List<Value<?>>>>>() {
                @Override
                public void onSuccess(List<Pair<List<String>, List<Value<?>>>> result) {
                    List<String> changedIds = new ArrayList<>();
                    List<Value<?>> changedValues = new ArrayList<>();
                    for (int i = 0; i < result.size(); ++i) {
                        Pair<List<String>, List<Value<?>>> pair = result.get(i);
                        List<String> ids = pair.getFirst();
                        List<Value<?>> values = pair.getSecond();

                        changedIds.addAll(ids);
                        changedValues.addAll(values);
                    }

                    final List<Value<?>> values = new ArrayList<>(virtualDevices.size());
                    final List<String> ids = new ArrayList<>(virtualDevices.size());
                    for (String virtualId : virtualDevices.keySet()) {
                        Value<?> currentValue = virtualDevices.get(virtualId).getCurrentValue();
                        ids.add(virtualId);
                        values.add(currentValue);
                    }

                    // Publishes the same event and upload log as publishValueChanges, and only
                    // when something changed.
                    if (!changedIds.isEmpty()) {
                        publish(new DeviceValueKeysChangedEvent(changedIds, changedValues));
                        eventSink.logValueChanges(machId, changedIds, changedValues);
                    }
                }

                @Override
                public void onError(Throwable error) {
                    logger.error("Unexpected exception!", error);
                    // A failed refresh is logged and rethrown unchecked. No caller receives it.
                    throw new RuntimeException(error);
                }
            });
        }
    }

    /**
     * Forwards a time-range query to the notification store and returns the events, with the
     * response bound to the rebuilt request. Exceptions thrown while sending are wrapped and
     * rethrown, not passed to the callback.
     */
    private class NotificationHistoryHandler extends MessageDispatcher.RequestHandler<SensorEventsRequest, SensorEventsResponse> {
        @Override
        public void handle(SensorEventsRequest request, Callback<SensorEventsResponse> callback) {
            try {
                long from = request.getFrom();
                long to = request.getTo();
                final SensorEventsRequest newRequest = new SensorEventsRequest(from, to);
                notificationRouter.route(newRequest, new ForwardingCallback<SensorEventsResponse>(callback) {
                    @Override
                    public void onSuccess(SensorEventsResponse response) {
                        SensorEventsResponse response2 = new SensorEventsResponse(newRequest, response.getEvents());
                        callback.onSuccess(response2);
                    }
                });
            } catch (Throwable e) {
                throw new RuntimeException("Exception while fetching notification history", e);
            }
        }
    }


    /**
     * Forwards the request and callback to the notification store unchanged. Only a synchronous
     * failure is wrapped here.
     */
    private class NotificationFetchHandler extends MessageDispatcher.RequestHandler<RefreshRequest, CountNotificationsResponse> {
        
        @Override
        public void handle(RefreshRequest request, Callback<CountNotificationsResponse> callback) {
        try {
            notificationRouter.route(request, callback);
        } catch (Throwable e) {
            throw new RuntimeException("Exception while fetching notification history", e);
        }
    }
    }

    /**
     * Sends the given ids to the notification store for deletion and rebuilds the response around
     * the copied request.
     */
    private class NotificationDismissHandler extends MessageDispatcher.RequestHandler<DeleteRecordsRequest, SensorConfigResponse> {
        @Override
        public void handle(DeleteRecordsRequest request, Callback<SensorConfigResponse> callback) {
            try {
                List<Long> timestamps = request.getIds();
                final DeleteRecordsRequest newRequest = new DeleteRecordsRequest(timestamps);
                notificationRouter.route(newRequest, new ForwardingCallback<SensorConfigResponse>(callback) {
                    @Override
                    public void onSuccess(SensorConfigResponse response) {
                        SensorConfigResponse response2 = new SensorConfigResponse(newRequest, response.getConfig());
                        callback.onSuccess(response2);
                    }
                });
            } catch (Throwable e) {
                throw new RuntimeException("Exception while dismissing notification request", e);
            }
        }
    }
    
    /**
     * Forwards the request to the drivers and rebuilds the response so it references the original
     * request.
     */
    private class PassThroughHandler extends MessageDispatcher.RequestHandler<SetEnabledRequest, SensorInfoResponse> {

        @Override
        public void handle(SetEnabledRequest request, Callback<SensorInfoResponse> callback) {
            driverRouter.route(request, new ForwardingCallback<SensorInfoResponse>(callback) {
                @Override
                public void onSuccess(SensorInfoResponse result) {
                    callback.onSuccess(new SensorInfoResponse(request, result.getInfo()));
                }
            });
        }
    }

    /**
     * Same pass-through as PassThroughHandler, for driver data instead of info.
     */
    private class DeviceFetchHandler extends MessageDispatcher.RequestHandler<ClearCacheRequest, SensorDataResponse> {

        @Override
        public void handle(ClearCacheRequest message, Callback<SensorDataResponse> callback) {
            driverRouter.route(message, new ForwardingCallback<SensorDataResponse>(callback) {
                @Override
                public void onSuccess(SensorDataResponse result) {
                    callback.onSuccess(new SensorDataResponse(message, result.getData()));
                }
            });
        }
    }

    /**
     * Always answers with an empty ConfigMap; the request contents are not used.
     */
    private class GetSettingsHandler extends MessageDispatcher.RequestHandler<SyncRequest, SensorValueResponse> {
        @Override
        public void handle(SyncRequest request, Callback<SensorValueResponse> callback) {
            callback.onSuccess(new SensorValueResponse(request, new ConfigMap()));
        }
    }

    /**
     * Returns the machine info ConfigMap given to the constructor as it is.
     */
    private class GetSystemInfoHandler extends MessageDispatcher.RequestHandler<GetStatusRequest, SensorStatusResponse> {
        @Override
        public void handle(GetStatusRequest request, Callback<SensorStatusResponse> callback) {
            callback.onSuccess(new SensorStatusResponse(request, machInfo));
        }
    }

    /**
     * For one-way messages such as the refresh marker. Requests that expect a reply go through
     * request().
     */
    public <Msg extends Message> void processMessage(Msg message) {
        logger.debug("processing message: " + message.getClass().getSimpleName());
        messageDispatcher.dispatchMessage(message);
    }

    /**
     * Driver events are subscribed on the driver router; every other message type gets one
     * dispatcher handler. Events that arrive before initialize() find no mapping and are skipped.
     */
    public void registerHandlers() {
        driverRouter.subscribe(this, DeviceValueChangedEvent.class, new DeviceStateChangedHandler());
        driverRouter.subscribe(this, DeviceErrorEvent.class, new DeviceErrorHandler());
        messageDispatcher.registerRequestHandler(ListNamesRequest.class, new GetDeviceValuesHandler());
        messageDispatcher.registerRequestHandler(DeviceListRequest.class, new SetDeviceValuesHandler());
        messageDispatcher.registerRequestHandler(PingRequest.class, new GetStateHandler());
        messageDispatcher.registerRequestHandler(RenameRequest.class, new ExecuteActionHandler());
        messageDispatcher.registerRequestHandler(SetValueRequest.class, new SetUserSettingsHandler());
        messageDispatcher.registerRequestHandler(SensorCommandRequest.class, new SystemRequestHandler());
        messageDispatcher.registerRequestHandler(FindByNameRequest.class, new ConfigurationRequestHandler());
        messageDispatcher.registerMessageHandler(StatusMarker.class, new RefreshDevicesHandler());
        messageDispatcher.registerRequestHandler(SensorEventsRequest.class, new NotificationHistoryHandler());
        messageDispatcher.registerRequestHandler(RefreshRequest.class, new NotificationFetchHandler());
        messageDispatcher.registerRequestHandler(DeleteRecordsRequest.class, new NotificationDismissHandler());
        messageDispatcher.registerRequestHandler(SetEnabledRequest.class, new PassThroughHandler());
        messageDispatcher.registerRequestHandler(ClearCacheRequest.class, new DeviceFetchHandler());
        messageDispatcher.registerRequestHandler(SyncRequest.class, new GetSettingsHandler());
        messageDispatcher.registerRequestHandler(GetStatusRequest.class, new GetSystemInfoHandler());
    }

    /**
     * Only empties the maps and reports true. Subscriptions stay in place, so later driver events
     * are ignored for lack of mappings and value requests for named ids fail.
     */
    public void shutdown(Callback<Boolean> callback) {
        logger.errorArgs("shutting down Mach");
        valueCache.clear();
        virtualIdsByDriver.clear();
        physicalIdByVirtual.clear();
        dependentSensors.clear();
        virtualDevices.clear();
        callback.onSuccess(true);
    }

    @Override
    public <Req extends Command, Res extends Response> void request(Req command, Callback<Res> callback) {
        logger.debug("processing request: " + command.getClass().getSimpleName());
        messageDispatcher.dispatchRequest(command, callback);
    }

    @Override
    public void initialize() {
        logger.errorArgs("initializing Mach");
        initDeviceStructures();
        initVirtualDevices();
    }

    @Override
    protected void runTask(Runnable body, Callback callback) {
        executor.execute(body, callback);
    }
}
