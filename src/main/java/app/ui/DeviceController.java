/*
 * Builds one device channel per configured id and serves typed requests against those channels. It
 * also samples timed devices on a schedule and queues delayed writes per device. The constructor
 * creates the channels, registerHandlers maps each request class to an inner handler, and request
 * dispatches through that map. initialize wires listeners into each device, starts sampling and
 * can start an initial scan. A scan first tears everything down with stopDevices, runs the
 * scanner, then calls initialize again. The scanning flag is shared by most handlers, and
 * pendingWriteQueues is only touched while synchronized on the map itself.
 */
package app.ui;

import com.misarex.lib.mach.devices.error.RequestFailedException;

import app.callback2.Callback;
import app.callback.ForwardingCallback;
import app.device4.DeviceChannel;
import app.device4.DeviceChannelFactory;
import app.device4.TimedDeviceChannel;
import app.config.ValueConfigs;
import app.devices.DeviceScanner;
import app.dispatch.MessageDispatcher;
import app.event.DeviceValueChangedEvent;
import app.message.Command;
import app.message.Response;
import app.messages2.ClearCacheRequest;
import app.messages2.DeviceNameRequest;
import app.messages2.FetchNamesRequest;
import app.messages2.ListSensorsRequest;
import app.messages2.MappingRequest;
import app.messages2.ResetRequest;
import app.messages2.SelectRequest;
import app.messages2.SetEnabledRequest;
import app.messages2.SetMappingRequest;
import app.messages2.SetSettingRequest;
import app.messages2.StopRequest;
import app.messages2.TimestampedRequest;
import messages.ActivationResponse;
import messages.ConfirmResponse;
import messages.OptionalFlagResponse;
import messages.SensorAddressSetResponse;
import messages.SensorArrayResponse;
import messages.SensorBatchResponse;
import messages.SensorDataResponse;
import messages.SensorInfoResponse;
import messages.SensorItemsResponse;
import messages.SensorLevelResponse;
import messages.SensorStateListResponse;
import messages.SilencedResponse;
import config.ConfigList;
import config.ConfigMap;
import logging3.Logger2;
import logging3.LoggerFactory;
import numeric.Backoff;
import app.event.DeviceErrorEvent;
import events.EventListener;
import events.CommandListener;
import events.ValueListener;
import events.ValueUpdate;
import util.Pair;
import task.scheduler.AsyncTasks;
import task.scheduler.BoundedExecutor;
import task.scheduler.Cancellable;
import task.scheduler.MultiThreadScheduler;
import task.scheduler.Scheduler;
import value.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Relies on the inherited execute, publish and runSafely; the handlers and listeners below are
 * inner classes so they can reach this controller's maps, flags and executors directly.
 */
public abstract class DeviceController extends BaseController {

    /**
     * Set when a scan starts and cleared after it finishes or fails; most handlers answer with an
     * error while it is true.
     */
    boolean scanning = false;
    /**
     * Set after any scan completes, successful or not; once true, scanDevicesInitially returns
     * without scanning.
     */
    boolean scanFinished = false;
    /**
     * Holds the configuration from the last successful scan; it stays null until a scan succeeds.
     */
    ConfigMap detectedConfig = null;
    /**
     * Only read when a scan ends: while it is set, the scan does not call initialize again.
     */
    final AtomicBoolean shuttingDown = new AtomicBoolean(false);

    /**
     * Created in initialize, so it is null until then; the write handler checks for that before
     * queuing anything.
     */
    private BoundedExecutor writeExecutor;
    /**
     * Replaced on each initialize call and shut down by stopDevices; runs sampling tasks, restored
     * sampling schedules and delayed dequeues.
     */
    private MultiThreadScheduler scheduler;
    final Logger2 logger;
    final DeviceScanner notifier;
    private final LoggerFactory loggerFactory;
    private final MessageDispatcher requestBus;

    /**
     * Only ids whose channel was created without an exception are present; a failed id has no
     * channel, config or write queue.
     */
    private final Map<String, DeviceChannel> devicesById;
    /**
     * Keyed by the device type string, not by the device id, so two ids of the same type share one
     * entry and the later one in listIds order wins.
     */
    private final Map<String, ConfigMap> configsById;
    /**
     * Holds only timed devices whose sampling interval is positive, and always in step with
     * scheduledFutures: both are replaced together for an id.
     */
    private final Map<String, SamplingTask> samplingTasks;
    private final Map<String, Cancellable> scheduledFutures;
    /**
     * One delayed execution per timed device, whatever its interval; restarting it postpones the
     * return to the default sampling rate.
     */
    private final Map<String, AsyncTasks.DelayedExecution> dequeueTasks;
    private final Scheduler pollScheduler;
    /**
     * Each queue keeps write tasks in non-decreasing due-time order, which dequeue depends on;
     * every read or change happens inside synchronized (pendingWriteQueues).
     */
    private final Map<String, LinkedList<WriteTask>> pendingWriteQueues;
    private final ScanHandler scanHandler;
    private final boolean startScanOnInit;
    private final long initialDelay;
    /**
     * Allows one task, so the initial scan runs off the thread that calls initialize.
     */
    private final BoundedExecutor initialScanExecutor;

    /**
     * These statistics are only incremented and never reset or read in this class.
     */
    private long writeRequestCount;
    private long queuedWriteCount;
    private long readRequestCount;
    private long configRequestCount;
    private long sampleErrorCount;
    private long writeErrorCount;
    private long configErrorCount;
    private long shutdownCount;
    private long successfulShutdownCount;

    /**
     * initialDelay is unboxed when stored, so passing null throws a NullPointerException here.
     */
    public DeviceController(ValueConfigs valueConfigs, DeviceChannelFactory channelFactory, DeviceScanner notifier,
                            Scheduler pollScheduler, boolean startScanOnInit, Long initialDelay, LoggerFactory loggerFactory) {
        super("DeviceController", loggerFactory);
        this.logger = loggerFactory.getLogger(DeviceController.class);
        pendingWriteQueues = new HashMap<String, LinkedList<WriteTask>>();

        this.notifier = notifier;
        this.loggerFactory = loggerFactory;

        this.requestBus = new MessageDispatcher();
        this.devicesById = new HashMap<String, DeviceChannel>();
        this.configsById = new HashMap<String, ConfigMap>();
        this.samplingTasks = new HashMap<String, SamplingTask>();
        this.scheduledFutures = new HashMap<String, Cancellable>();
        this.dequeueTasks = new HashMap<String, AsyncTasks.DelayedExecution>();
        this.pollScheduler = pollScheduler;
        this.scanHandler = new ScanHandler();
        this.startScanOnInit = startScanOnInit;
        this.initialDelay = initialDelay;
        this.initialScanExecutor = new BoundedExecutor(1L);

        this.writeRequestCount = 0;
        this.queuedWriteCount = 0;
        this.readRequestCount = 0;
        this.configRequestCount = 0;
        this.sampleErrorCount = 0;
        this.writeErrorCount = 0;
        this.configErrorCount = 0;
        this.shutdownCount = 0;
        this.successfulShutdownCount = 0;

        // Each id is handled on its own, so one bad configuration is logged and skipped instead of
        // aborting construction.
        for (String deviceId : valueConfigs.listIds()) {
            ConfigMap config = valueConfigs.getConfig(deviceId);
            Pair<ValueConfigs.DeviceType, String> devRef = valueConfigs.getDeviceRef(deviceId);
            try {
                DeviceChannel device = channelFactory.create(deviceId, devRef.getFirst(), devRef.getSecond(), config);

                this.configsById.put(devRef.getFirst().toString(), config);
                this.devicesById.put(deviceId, device);
                // Every stored device gets an empty queue here, because enqueueWrite and dequeue
                // assume the queue exists.
                this.pendingWriteQueues.put(deviceId, new LinkedList<WriteTask>());
            } catch (Throwable t) {
                logger.warn("Error initializing device from deviceId {}, driverId {} and version {}.", deviceId, devRef.getFirst().toString(), devRef.getSecond());
            }
        }
    }

    /**
     * Sends the request straight to scanHandler instead of through requestBus, so it works even if
     * registerHandlers has not run; false becomes the enabled flag handed to notifier.scan.
     */
    private void scanDevicesInitially() {
        if (scanFinished) {
            return;
        }
        SetEnabledRequest req = new SetEnabledRequest(false);
        scanHandler.handle(req, new Callback<SensorInfoResponse>() {
            @Override
            public void onSuccess(SensorInfoResponse sensorInfoResponse) {
                DeviceController.this.logger.errorArgs("Successful initial device scan.");
            }

            @Override
            public void onError(Throwable throwable) {
                DeviceController.this.logger.error("Initial device scan failed.", throwable);
            }
        });
    }

    /**
     * Pushes each changed value to every device that listens on that value id. Devices with no
     * active channels are skipped. Example: values {A:1, B:2} and a device whose active set is {B}
     * receives update(B, 2) only.
     */
    private void applyDeviceValues(ValueUpdate event) {
        HashMap<ValueConfigs.ValueId, Value> values = event.getValues();

        for (DeviceChannel devChan : devicesById.values()) {
            Set<ValueConfigs.ValueId> chans = devChan.getActiveChannels();
            if (chans.isEmpty()) {
                continue;
            }
            for (ValueConfigs.ValueId ch : values.keySet()) {
                if (chans.contains(ch)) {
                    devChan.update(ch, values.get(ch));
                }
            }
        }
    }

    /**
     * Only raises the flag; nothing is stopped here, and the flag only takes effect when a scan
     * ends.
     */
    public void requestShutdown() {
        shuttingDown.set(true);
    }

    /**
     * Handlers are chosen by request class. This must be called before request, or
     * requests find no handler.
     */
    public void registerHandlers() {

        requestBus.registerRequestHandler(SetMappingRequest.class, new SampleValuesHandler());
        requestBus.registerRequestHandler(MappingRequest.class, new WriteValuesHandler());
        requestBus.registerRequestHandler(DeviceNameRequest.class, new GetConfigHandler());
        requestBus.registerRequestHandler(TimestampedRequest.class, new SetPollingIntervalHandler());
        requestBus.registerRequestHandler(FetchNamesRequest.class, new SampleDevicesHandler());
        requestBus.registerRequestHandler(ClearCacheRequest.class, new GetDetectedDevicesHandler());
        requestBus.registerRequestHandler(StopRequest.class, new GetTimestampHandler());
        requestBus.registerRequestHandler(SetEnabledRequest.class, scanHandler);
        requestBus.registerRequestHandler(ListSensorsRequest.class, new GetDeviceIdsHandler());
        requestBus.registerRequestHandler(ResetRequest.class, new GetDeviceConfigsHandler());
        requestBus.registerRequestHandler(SetSettingRequest.class, new UpdateConfigHandler());
        requestBus.registerRequestHandler(SelectRequest.class, new ResetDeviceErrorsHandler());
    }

    /**
     * Requires initialize to have run, because it dereferences scheduler and writeExecutor.
     * Execution is stopped before the devices, so no sampling or write runs on a device while it
     * shuts down. The callback always gets onSuccess, carrying the combined result.
     */
    public void stopDevices(Callback<Boolean> callback) {
        long startTime = System.currentTimeMillis();
        logger.errorArgs("shutdown DeviceController started at {}", startTime);
        shutdownCount++;

        logger.debug("terminating write operations");
        // Uses the non-short-circuit &, so writeExecutor is shut down even when the scheduler
        // reports failure.
        boolean success = scheduler.shutdownAndAwait() & writeExecutor.shutdownAndAwait();

        logger.debug("shutting down devices");
        for (Map.Entry<String, DeviceChannel> entry : devicesById.entrySet()) {
            boolean shutdown = entry.getValue().shutdown();
            if (!shutdown) {
                logger.info("failed to shutdown device `{}`", entry.getKey());
            }
            success &= shutdown;
        }

        logger.debug("clearing pending tasks");
        // Queues are emptied, not removed, so writes can be enqueued again after the next
        // initialize; the callbacks of discarded tasks are not called here.
        synchronized (pendingWriteQueues) {
            for (LinkedList<WriteTask> writeQueue : pendingWriteQueues.values()) {
                writeQueue.clear();
            }
        }
        // Sampling entries are dropped because their futures belong to the scheduler stopped
        // above; initialize rebuilds them.
        samplingTasks.clear();
        scheduledFutures.clear();
        dequeueTasks.clear();

        if (success) {
            successfulShutdownCount++;
        }
        logger.errorArgs("shutdown took {} ms", System.currentTimeMillis() - startTime);
        callback.onSuccess(success);
    }

    @Override
    public <Req extends Command, Res extends Response> void request(Req request, Callback<Res> callback) {
        // The dispatcher picks the handler by the request's class, so a request whose class was
        // never registered in registerHandlers has no handler.
        requestBus.dispatchRequest(request, callback);
    }

    @Override
    public void initialize() {
        // Fresh executors are created on every call, because stopDevices shuts the previous ones
        // down before a scan calls initialize again.
        writeExecutor = new BoundedExecutor(60L, 20);
        this.scheduler = new MultiThreadScheduler("DeviceRWScheduler", 3, loggerFactory);

        int deviceCount = devicesById.size();
        int index = 0;
        for (final String deviceId : devicesById.keySet()) {
            DeviceChannel device = devicesById.get(deviceId);
            // Listeners are attached before device.initialize so that events raised during
            // initialization are already routed.
            device.setScanListener(new ScanDeviceListener(deviceId));
            device.setNotificationSink(new NotificationListener(deviceId));
            device.setRequestSink(new RequestListener(deviceId));
            try {
                logger.debug("initializing device `{}`", deviceId);
                // A failing initialize is only logged; the device keeps its listeners, and a timed
                // device still gets its sampling scheduled.
                device.initialize();
            } catch (Throwable t) {
                logger.error("Failed to initialize device `" + (deviceId != null ? deviceId : "NULL") + "`", t);
            }

            if (device instanceof TimedDeviceChannel) {
                TimedDeviceChannel timedDevice = (TimedDeviceChannel) device;
                SamplingTask task = new SamplingTask(timedDevice, logger);
                final long interval = task.getInterval();
                // spread the first samples of the devices over one interval
                long startDelay = (long) ((double) interval * (index + 1) / deviceCount);
                // With an interval of zero or less nothing is scheduled or stored, so later
                // interval changes or sample requests for this device find no task.
                if (interval > 0) {
                    logger.debug("scheduling sampling of {}", timedDevice.getDeviceType());
                    Cancellable future = scheduler.scheduleAtFixedRate(task, startDelay, interval);
                    scheduledFutures.put(deviceId, future);
                    samplingTasks.put(deviceId, task);
                }

                // restores the default sampling interval 60 s after it was last changed
                dequeueTasks.put(deviceId, new AsyncTasks.DelayedExecution(new Runnable() {
                    @Override
                    public void run() {
                        // Runs 60000 ms after creation or the last restart, on pollScheduler; the
                        // swap itself is passed to the inherited execute.
                        execute(new Runnable() {
                            @Override
                            public void run() {
                                Cancellable future = scheduledFutures.get(deviceId);
                                SamplingTask task = samplingTasks.get(deviceId);

                                if (future != null) {
                                    future.cancel();
                                }

                                if (task == null) {
                                    logger.warn("Scheduled task for device ID {} doesn't exist!!!", deviceId);
                                    return;
                                }

                                // The rebuilt task reads the interval from the device again, but
                                // the schedule uses the interval captured when initialize ran,
                                // both as first delay and as period.
                                TimedDeviceChannel timedDevChannel = task.getDevice();
                                SamplingTask newTask = new SamplingTask(timedDevChannel, logger);
                                Cancellable newFuture = scheduler.scheduleAtFixedRate(newTask, interval, interval);
                                scheduledFutures.put(deviceId, newFuture);
                                samplingTasks.put(deviceId, newTask);
                            }
                        });
                    }
                }, 60000L, pollScheduler, logger));
            }
            index++;
        }

        // The scan calls stopDevices and then initialize again itself, so it must not run inline
        // while this method is still setting things up.
        if (startScanOnInit) {
            initialScanExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    scanDevicesInitially();
                }
            });
        }

        logger.errorArgs("DeviceController initialized!");
    }

    /* handlers for user interactions start here*/

    private class ScanHandler extends MessageDispatcher.RequestHandler<SetEnabledRequest, SensorInfoResponse> {

        /**
         * Marks the scan finished even on failure, so the initial scan is not retried. Because
         * stopDevices may already have torn everything down, initialize runs again unless a
         * shutdown was requested. scanning is cleared before the caller hears of the error.
         */
        private void onScanFailed(Throwable t, long scanStartTime, Callback<SensorInfoResponse> callback) {

            logger.error("Error starting device scanner.", t);
            scanFinished = true;
            long endTime = System.currentTimeMillis();
            logger.errorArgs("Device scan failed after {} ms", (endTime - scanStartTime));

            if (!shuttingDown.get()) {
                initialize();
            }

            scanning = false;

            callback.onError(t);
        }

        private void scheduleScanFailure(final long scanStartTime, final Callback<SensorInfoResponse> callback, final Throwable t) {
            runSafely(new Runnable() {
                @Override
                public void run() {
                    ScanHandler.this.onScanFailed(t, scanStartTime, callback);
                }
            }, callback);
        }

        /**
         * Steps run strictly in order: reject if a scan is active, stop all devices, run
         * notifier.scan, then store the result and call initialize. An error at either
         * asynchronous step goes to the same failure path.
         */
        @Override
        public void handle(final SetEnabledRequest request, final Callback<SensorInfoResponse> callback) {
            logger.errorArgs("Request for starting device scanner arrived in DeviceController.");
            if (scanning) {
                callback.onError(new RequestFailedException("Device scanner is running!"));
                return;
            }

            scanning = true;
            final long scanStartTime = System.currentTimeMillis();
            logger.errorArgs("Device scan started at {}", scanStartTime);

            // Shared by the stop step and the scan step, so both failures reach onScanFailed with
            // the same start time and callback.
            final ValueConsumer<Throwable> scanFailureHandler = new ValueConsumer<Throwable>() {
                @Override
                public void accept(final Throwable t) {
                    scheduleScanFailure(scanStartTime, callback, t);
                }
            };

            stopDevices(new Callback<Boolean>() {

                @Override
                public void onSuccess(Boolean shutdownCleanly) {
                    notifier.scan(request.isEnabled(), new Callback<ConfigMap>() {

                        // detectedConfig is stored before initialize, and scanning is cleared only
                        // afterwards, so other handlers stay blocked until the devices are running
                        // again.
                        private void finishScan(ConfigMap config, long scanStartTime, Callback cb, SetEnabledRequest req) {

                            scanFinished = true;
                            detectedConfig = config;

                            long endTime = System.currentTimeMillis();
                            logger.errorArgs("Device scan finished after {} ms", (endTime - scanStartTime));

                            if (!shuttingDown.get()) {
                                initialize();
                            }

                            scanning = false;
                            cb.onSuccess(new SensorInfoResponse(req, config));
                        }

                        @Override
                        public void onSuccess(final ConfigMap config) {
                            runSafely(new Runnable() {
                                @Override
                                public void run() {
                                    finishScan(config, scanStartTime, callback, request);
                                }
                            }, callback);
                        }

                        @Override
                        public void onError(Throwable t) {
                            scanFailureHandler.accept(t);
                        }
                    });
                }

                @Override
                public void onError(Throwable t) {
                    scanFailureHandler.accept(t);
                }
            });
        }
    }

    // reading current devices' values
    private class SampleValuesHandler extends MessageDispatcher.RequestHandler<SetMappingRequest, SensorItemsResponse> {

        /**
         * Reads the values in request order. Any failure fails the whole request and discards the
         * values already read; for an unknown device id, get returns null and getValue throws,
         * which lands in the catch.
         */
        @Override
        public void handle(SetMappingRequest request, Callback<SensorItemsResponse> callback) {
            if (scanning) {
                callback.onError(new IllegalStateException("Cannot sample values while scanning!"));
                return;
            }
            List<Pair<String, ValueConfigs.ValueId>> entries = request.getMappings();
            List<Value<?>> values = new ArrayList<Value<?>>(entries.size());
            try {
                for (Pair<String, ValueConfigs.ValueId> entry : entries) {
                    String deviceId = entry.getFirst();
                    ValueConfigs.ValueId channel = entry.getSecond();
                    logger.traceArgs("getting value of {}", channel); // curly braces are placeholders for arguments
                    DeviceChannel device = devicesById.get(deviceId);
                    Value<?> value = device.getValue(channel);
                    values.add(value);
                }

                callback.onSuccess(new SensorItemsResponse(request, values));
            } catch (Throwable t) {
                sampleErrorCount++;
                callback.onError(t);
            }
        }
    }

    private class WriteValuesHandler extends MessageDispatcher.RequestHandler<MappingRequest, SensorStateListResponse> {

        /**
         * A delay of zero or less runs dequeue at once on the calling thread; anything later goes
         * to the scheduler.
         */
        private void scheduleDequeue(final String deviceId, long millis) {
            logger.traceArgs("scheduling dequeue procedure for {} after {}ms", deviceId, millis);

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    dequeue(deviceId);
                }
            };

            if (millis <= 0) {
                runnable.run();
            } else {
                scheduler.schedule(runnable, millis);
            }
        }

        /**
         * Takes every due task out of the queue under the lock, then runs them on writeExecutor
         * outside the lock. Because due times never decrease along the queue, the head is the
         * earliest remaining task. Example: dues [100, 150] at time 120 run the first now and
         * schedule the next pass in 30 ms.
         */
        private void dequeue(String deviceId) {
            List<WriteTask> tasksToExecute = new ArrayList<WriteTask>();

            Long nextExecutionTime;

            long executionTime = System.currentTimeMillis();


            synchronized (pendingWriteQueues) {
                LinkedList<WriteTask> writeTasks = pendingWriteQueues.get(deviceId);
                Iterator<WriteTask> it = writeTasks.iterator();
                while (it.hasNext()) {
                    WriteTask task = it.next();
                    if (task.getDueTime() <= executionTime) {
                        tasksToExecute.add(task);
                        it.remove();
                    }
                }

                // An empty queue ends the chain; the next write into the empty queue starts a new
                // one in enqueueWrite.
                if (writeTasks.isEmpty()) {
                    nextExecutionTime = null;
                } else {
                    nextExecutionTime = writeTasks.getFirst().getDueTime();
                }
            }

            logger.traceArgs("dequeued {} tasks, executing", tasksToExecute.size());

            for (WriteTask task : tasksToExecute) {
                writeExecutor.execute(task);
            }
            if (nextExecutionTime != null) {
                long nextScheduledTime = nextExecutionTime - executionTime;
                logger.traceArgs("scheduling new dequeue task in {}ms", nextScheduledTime);
                scheduleDequeue(deviceId, nextScheduledTime);
            }

        }

        /**
         * Success is reported only after the channel's request calls back, paired with the value
         * read back from the channel at that moment. An exception thrown by the call itself counts
         * as a write error.
         */
        private void writeAsync(final DeviceChannel channel, final ValueConfigs.ValueId channelId, final Value value, final Callback callback) {
            try {
                queuedWriteCount++;
                channel.request(channelId, value, new ForwardingCallback<Boolean>(callback) {
                    @Override
                    public void onSuccess(Boolean success) {
                        try {
                            Value returnedValue = channel.getValue(channelId);
                            callback.onSuccess(new Pair<Boolean, Value<?>>(success, returnedValue));
                        } catch (Throwable t) {
                            callback.onError(t);
                        }

                    }
                });
            } catch (Throwable t) {
                writeErrorCount++;
                callback.onError(t);
            }
        }

        /**
         * This path never calls request(). It writes the value through writeValue and reports its
         * result together with the value the channel then holds.
         */
        private void writeSync(final DeviceChannel channel, final ValueConfigs.ValueId channelId, final Value value, final Callback callback) {
            // Runs on the writeExecutor thread that took the WriteTask, which stays blocked until
            // writeValue returns.
            try {
                readRequestCount++;
                boolean written = channel.writeValue(channelId, value);
                Value returnedValue = channel.getValue(channelId);
                callback.onSuccess(new Pair<Boolean, Value<?>>(written, returnedValue));
            } catch (Throwable t) {
                writeErrorCount++;
                callback.onError(t);
            }
        }

        /**
         * A new due time is raised to the last queued due time, so one device's writes run in
         * arrival order. Example: last due 1500 and a new write at 1000 with delta 200 is queued
         * for 1500, not 1200. Only a write into an empty queue schedules a dequeue; otherwise the
         * running chain will reach it.
         */
        private void enqueueWrite(long issueTime, long timeDelta, String deviceId, WriteAction action, Callback callback) {
            long dueTime = issueTime + timeDelta;
            boolean scheduleDequeue = false;
            synchronized (pendingWriteQueues) {
                LinkedList<WriteTask> writeQueue = pendingWriteQueues.get(deviceId);
                logger.traceArgs("enqueuing device write task for {}", deviceId);
                if (!writeQueue.isEmpty()) {
                    WriteTask lastTask = writeQueue.getLast();
                    long lastDueTime = lastTask.getDueTime();
                    writeQueue.add(new WriteTask(action, Math.max(dueTime, lastDueTime), callback));
                } else {
                    writeQueue.add(new WriteTask(action, dueTime, callback));
                    scheduleDequeue = true;
                }
            }

            if (scheduleDequeue) {
                // dueTime minus issueTime is the delta, which the caller has already clamped to
                // zero or more.
                long dequeueTime = Math.max(0, dueTime - issueTime);
                logger.traceArgs("scheduling write task dequeue operation in {}ms", dequeueTime);
                scheduleDequeue(deviceId, dequeueTime);
            }
        }

        /**
         * entries and timestamps are matched by index, so timestamps must be at least as long as
         * entries. Each entry must name a known device, because a missing channel makes
         * isWriteAsync throw before anything is queued.
         */
        @Override
        public void handle(final MappingRequest request, final Callback<SensorStateListResponse> callback) {
            if (scanning) {
                callback.onError(new RequestFailedException("Device scanner is running!"));
                return;
            }

            if (writeExecutor == null) {
                callback.onError(new RequestFailedException("writeExecutor is null!"));
                return;
            }

            // each entry names a device and a value id
            final List<Pair<String, ValueConfigs.ValueId>> entries = request.getEntries();
            // each value comes with a write delay in milliseconds
            final List<Pair<Value<?>, Long>> timestamps = request.getTimestamps();
            final List<AsyncTasks.AsyncJob<Pair<Boolean, Value<?>>>> writes = new ArrayList<AsyncTasks.AsyncJob<Pair<Boolean, Value<?>>>>();

            for (int i = 0; i < entries.size(); i++) {
                Pair<String, ValueConfigs.ValueId> entry = entries.get(i);

                final String deviceId = entry.getFirst();
                final ValueConfigs.ValueId channelId = entry.getSecond();

                Pair<Value<?>, Long> timestampedValue = timestamps.get(i);

                final Value value = timestampedValue.getFirst();

                // Negative delays are clamped to zero, which means write at once.
                long offset = Math.max(0, timestampedValue.getSecond());

                logger.errorArgs("setting {} to {} in {} millis", entry, value, offset);

                // the device should have been initialized in initialize() beforehand
                final DeviceChannel channel = devicesById.get(deviceId);

                logger.traceArgs("found device: {}", channel);

                // Taken separately for each entry, so the delays count from when that entry was
                // processed.
                final long issueTime = System.currentTimeMillis();

                // the device decides whether the write completes asynchronously or synchronously
                WriteAction action;
                if (channel.isWriteAsync()) {
                    action = new WriteAction() {
                        @Override
                        public void accept(Callback<Pair<Boolean, Value<?>>> callback) {
                            writeAsync(channel, channelId, value, callback);
                        }
                    };
                } else {
                    action = new WriteAction() {
                        @Override
                        public void accept(Callback<Pair<Boolean, Value<?>>> callback) {
                            writeSync(channel, channelId, value, callback);
                        }
                    };
                }

                // Nothing is queued yet; PendingWrite calls enqueueWrite only when collectAll
                // executes it.
                writes.add(new PendingWrite(this, issueTime, offset, deviceId, action));

                writeRequestCount++;
            }

            AsyncTasks.collectAll(writes, new ForwardingCallback<List<Pair<Boolean, Value<?>>>>(callback) {

                // Splits each pair of handled flag and read-back value into two parallel lists;
                // entries only sets their starting capacity.
                private void buildResponse(List<Pair<String, ValueConfigs.ValueId>> entries,
                                           List<Pair<Boolean, Value<?>>> results, MappingRequest request, Callback callback) {
                    List<Boolean> handledFlags = new ArrayList<Boolean>(entries.size());
                    List<Value<?>> writtenValues = new ArrayList<Value<?>>(entries.size());
                    for (Pair<Boolean, Value<?>> result : results) {
                        handledFlags.add(result.getFirst());
                        writtenValues.add(result.getSecond());
                    }

                    callback.onSuccess(new SensorStateListResponse(request, handledFlags, writtenValues));
                }

                @Override
                public void onSuccess(final List<Pair<Boolean, Value<?>>> results) {
                    // The response is built through runSafely, so a failure while building it
                    // reaches callback.onError.
                    runSafely(new Runnable() {
                        @Override
                        public void run() {
                            buildResponse(entries, results, request, callback);
                        }
                    }, callback);
                }
            });
        }
    }

    /**
     * Returns one config per channel of the device. An unknown id leaves device null, so iterating
     * its channels throws; that exception is logged, counted and reported.
     */
    private class GetConfigHandler extends MessageDispatcher.RequestHandler<DeviceNameRequest, SensorBatchResponse> {
        @Override
        public void handle(DeviceNameRequest request, Callback<SensorBatchResponse> callback) {
            if (scanning) {
                callback.onError(new RuntimeException("Cannot get config while scanning!"));
                return;
            }

            final String deviceId = request.getName();

            try {
                configRequestCount++;
                final DeviceChannel device = devicesById.get(deviceId);
                final List<ConfigMap> configs = new ArrayList<ConfigMap>();
                for (ValueConfigs.ValueId channel : device.getChannels()) {
                    configs.add(device.getConfig(channel));
                }
                callback.onSuccess(new SensorBatchResponse(request, configs));
            } catch (Throwable t) {
                logger.error("Exception while fetching device config: " + deviceId, t);
                configErrorCount++;
                callback.onError(t);
            }
        }
    }

    /**
     * Replaces the device's sampling schedule with the requested period for a while. Example: 200
     * ms samples first after 200 ms, then every 200 ms, until the delayed execution restores the
     * default 60 s after the last change.
     */
    private class SetPollingIntervalHandler extends MessageDispatcher.RequestHandler<TimestampedRequest, SilencedResponse> {
        @Override
        public void handle(TimestampedRequest request, Callback<SilencedResponse> callback) {
            logger.errorArgs("Request for changing polling interval arrived in DeviceController.");

            if (scanning) {
                callback.onError(new RuntimeException("Cannot change polling interval while scanning devices!"));
                return;
            }

            String deviceId = request.getLabel();
            long sampleIntervalMillis = request.getTimestamp();

            if (deviceId == null) {
                callback.onError(new IllegalArgumentException("Device ID is null. Cannot set sampling interval to " + sampleIntervalMillis + "."));
                return;
            }

            // Intervals below 50 ms are refused.
            if (sampleIntervalMillis < 50) {
                callback.onError(new IllegalArgumentException("Polling interval shouldn't be less than 50 ms."));
                return;
            }

            // The old schedule is cancelled before the task is checked, so an id with a future but
            // no task ends with no sampling at all.
            Cancellable future = scheduledFutures.get(deviceId);
            SamplingTask task = samplingTasks.get(deviceId);

            if (future != null) {
                future.cancel();
            }

            if (task == null) {
                logger.warn("Scheduled task for device ID {} doesn't exist!!!", deviceId);
                callback.onError(new Throwable("Scheduled task for device ID " + deviceId + " doesn't exist!"));
                return;
            }

            TimedDeviceChannel timedDevChannel = task.getDevice();
            // The new task takes its interval from the device, so its over-interval and slow
            // checks use the device's interval rather than the requested period.
            task = new SamplingTask(timedDevChannel, logger);

            future = scheduler.scheduleAtFixedRate(task, sampleIntervalMillis, sampleIntervalMillis);

            scheduledFutures.put(deviceId, future);
            samplingTasks.put(deviceId, task);
            // A task here implies a timed device, and initialize gave every timed device a delayed
            // execution, so this lookup finds one.
            AsyncTasks.DelayedExecution dequeueTask = dequeueTasks.get(deviceId);
            dequeueTask.restart(); // restart the countdown to the default sampling interval

            callback.onSuccess(new SilencedResponse(request, true));
        }

    }

    /**
     * Runs sampling on the caller's thread, outside the schedule. A null or empty list means every
     * device with a task. Otherwise it stops at the first id without a task, so ids before it have
     * already been sampled when the error is reported.
     */
    private class SampleDevicesHandler extends MessageDispatcher.RequestHandler<FetchNamesRequest, ActivationResponse> {
        @Override
        public void handle(FetchNamesRequest request, Callback<ActivationResponse> callback) {
            logger.errorArgs("Request for sampling devices arrived in DeviceController.");
            if (scanning) {
                callback.onError(new RuntimeException("Cannot execute device sample while scanning devices!"));
                return;
            }
            List<String> devIDs = request.getNames();

            if (devIDs == null || devIDs.isEmpty()) {
                for (SamplingTask task : samplingTasks.values()) { // run tasks for all devices
                    if (task == null) {
                        logger.debug("Map sampleTasksMap has a task with value NULL. Skipping device sample.");
                        continue;
                    }
                    task.run();
                }
            } else {
                for (String devID : devIDs) { // run tasks for provided device IDs only
                    SamplingTask task = samplingTasks.get(devID);

                    if (task == null) {
                        callback.onError(new Throwable("Scheduled task for device ID " + devID + " doesn't exist!"));
                        return;
                    }
                    task.run();
                }
            }

            ActivationResponse response = new ActivationResponse(request, true);
            callback.onSuccess(response);
        }
    }

    /**
     * Answers with null until a scan has succeeded.
     */
    private class GetDetectedDevicesHandler extends MessageDispatcher.RequestHandler<ClearCacheRequest, SensorDataResponse> {
        @Override
        public void handle(ClearCacheRequest request, Callback<SensorDataResponse> callback) {
            logger.errorArgs("Request for fetching detected devices arrived in DeviceController.");
            callback.onSuccess(new SensorDataResponse(request, detectedConfig));
        }
    }

    /**
     * Reports the constructor's initialDelay under the key timestamp.
     */
    private class GetTimestampHandler extends MessageDispatcher.RequestHandler<StopRequest, SensorLevelResponse> {
        @Override
        public void handle (StopRequest request, Callback<SensorLevelResponse> callback) {
            ConfigMap config = new ConfigMap();
            config.put("timestamp", initialDelay);
            callback.onSuccess(new SensorLevelResponse(request, config));
        }
    }

    /**
     * Collects device type strings, not the ids used as keys, so devices of the same type appear
     * once.
     */
    private class GetDeviceIdsHandler extends MessageDispatcher.RequestHandler<ListSensorsRequest, SensorAddressSetResponse> {

        @Override
        public void handle (ListSensorsRequest request, Callback<SensorAddressSetResponse> callback) {
            HashSet<String> deviceIds = new HashSet<String>();
            for (String k : devicesById.keySet()) {
                DeviceChannel channel = devicesById.get(k);
                ValueConfigs.DeviceType devType = channel.getDeviceType();
                deviceIds.add(devType.toString());
            }
            callback.onSuccess(new SensorAddressSetResponse(request, deviceIds));
        }
    }

    /**
     * Returns one config per distinct device type key; the order follows the HashMap's iteration
     * order.
     */
    private class GetDeviceConfigsHandler extends MessageDispatcher.RequestHandler<ResetRequest, SensorArrayResponse> {

        @Override
        public void handle (ResetRequest request, Callback<SensorArrayResponse> callback) {
            ConfigList devParams = new ConfigList();
            for (String k : configsById.keySet()) {
                ConfigMap devConfig = configsById.get(k);
                devParams.add(devConfig);
            }
            callback.onSuccess(new SensorArrayResponse(request, devParams));
        }
    }

    /**
     * Only replaces an entry whose type key already exists, and never adds one. The flag is true
     * when the key existed and its config was replaced, and false when nothing was stored.
     * Channels are not reconfigured.
     */
    private class UpdateConfigHandler extends MessageDispatcher.RequestHandler<SetSettingRequest, OptionalFlagResponse> {

        @Override
        public void handle (SetSettingRequest request, Callback<OptionalFlagResponse> callback) {
            if (configsById.containsKey(request.getKey())) {
                configsById.put(request.getKey(), request.getValue());
            }
            callback.onSuccess(new OptionalFlagResponse(request, configsById.containsKey(request.getKey())));
        }
    }

    private class ResetDeviceErrorsHandler extends MessageDispatcher.RequestHandler<SelectRequest, ConfirmResponse> {

        /**
         * Checks that the id is present and then that its stored channel is not null; the response
         * carries whatever reset returns.
         */
        @Override
        public void handle(SelectRequest request, Callback<ConfirmResponse> callback) {
            String deviceId = request.getName();
            logger.errorArgs("Received ResetDeviceErrorsRequest for {}", deviceId);
            if (!devicesById.containsKey(deviceId)) {
                logger.warn("deviceId {} not present in MACH configuration!", deviceId);
                callback.onError(new IllegalArgumentException("Cannot delete errors for deviceId " + deviceId + ", because its not present in configuration!"));
                return;
            }
            DeviceChannel device = devicesById.get(deviceId);

            if (device == null) {
                callback.onError(new IllegalStateException("Device instance is NULl for " + deviceId));
                return;
            }

            boolean errorsCleared = device.reset();
            callback.onSuccess(new ConfirmResponse(request, errorsCleared));
        }

    }

    /* handlers for controller logic start here*/

    private class ScanDeviceListener implements ValueListener {
        private final String deviceId;

        public ScanDeviceListener(String deviceId) {
            this.deviceId = deviceId;
        }

        /**
         * Pushes the values to the matching devices first, then publishes them tagged with this
         * listener's device id. entries and values are filled in the same loop, so equal indices
         * belong together.
         */
        private void forwardScan(final ValueUpdate event) {
            applyDeviceValues(event);
            List<Pair<String, ValueConfigs.ValueId>> entries = new ArrayList<Pair<String, ValueConfigs.ValueId>>();
            List<Value<?>> values = new ArrayList<Value<?>>();

            for (Map.Entry<ValueConfigs.ValueId, Value> stateEntry : event.getValues().entrySet()) {
                entries.add(new Pair<String, ValueConfigs.ValueId>(deviceId, stateEntry.getKey()));
                values.add(stateEntry.getValue());
            }

            publish(new DeviceValueChangedEvent(entries, values));

        }

        /**
         * Forwarding is deferred through execute instead of being done within the device's own
         * notification call.
         */
        @Override
        public void onValueChanged(final ValueUpdate event) {
            execute(new Runnable() {
                @Override
                public void run() {
                    forwardScan(event);
                }
            });
        }
    }

    private class NotificationListener implements EventListener {
        private final String deviceId;

        public NotificationListener(String deviceId) {
            this.deviceId = deviceId;
        }

        /**
         * Republishes the event with this listener's device id in place of whatever the device put
         * there; state, names, value id and notification type are carried over.
         */
        private void forwardNotification(DeviceErrorEvent event) {
            String state = event.getName();
            List<String> extraArgs = event.getNames();
            ValueConfigs.ValueId channelId = event.getValueId();
            logger.traceArgs("Received new notification from device: <{}, {}>", deviceId, state);
            // forward the notification tagged with this device's id
            publish(new DeviceErrorEvent(state, extraArgs, deviceId, channelId, event.getNotificationType()));
        }

        @Override
        public void onEvent(final DeviceErrorEvent event) {
            execute(new Runnable() {
                @Override
                public void run() {
                    forwardNotification(event);
                }
            });
        }
    }

    private class RequestListener implements CommandListener {
        private final String deviceId;

        RequestListener(String deviceId) {
            this.deviceId = deviceId;
        }

        /**
         * Commands raised by a device go through the same dispatcher and handlers as outside
         * requests, including their scanning checks.
         */
        private void forwardRequest(Command request, Callback<Response> callback) {
            logger.debug("Received request for device {}", deviceId);
            request(request, callback);
        }

        @Override
        public void onCommand(final Command request, final Callback<Response> callback) {
            execute(new Runnable() {
                @Override
                public void run() {
                    forwardRequest(request, callback);
                }
            });
        }
    }

    private interface ValueConsumer<T> {
        void accept(T value);
    }

    private interface WriteAction extends ValueConsumer<Callback<Pair<Boolean, Value<?>>>> {
    }

    /**
     * The due time is fixed when the task is created; enqueueWrite may already have raised it to
     * keep the queue ordered.
     */
    private class WriteTask implements Runnable {
        private WriteAction action;
        private long dueTime;
        private Callback<Pair<Boolean, Value<?>>> callback;

        public WriteTask(WriteAction action, long dueTime, Callback<Pair<Boolean, Value<?>>> callback) {
            this.action = action;
            this.dueTime = dueTime;
            this.callback = callback;
        }

        public long getDueTime() {
            return dueTime;
        }

        @Override
        public void run() {
            action.accept(callback);
        }
    }

    /**
     * One write of a request; when collectAll runs it, the write is queued for its device to run
     * offset milliseconds after issueTime.
     */
    private class PendingWrite implements AsyncTasks.AsyncJob<Pair<Boolean, Value<?>>> {
        private final WriteValuesHandler handler;
        private final long issueTime;
        private final long offset;
        private final String deviceId;
        private final WriteAction action;

        PendingWrite(WriteValuesHandler handler, long issueTime, long offset, String deviceId, WriteAction action) {
            this.handler = handler;
            this.issueTime = issueTime;
            this.offset = offset;
            this.deviceId = deviceId;
            this.action = action;
        }

        @Override
        public void execute(Callback<Pair<Boolean, Value<?>>> callback) {
            handler.enqueueWrite(issueTime, offset, deviceId, action, callback);
        }
    }

    /**
     * Captures the device's sample interval when built, so its thresholds do not follow later
     * interval changes; its counters start from zero each time the task is replaced.
     */
    private static class SamplingTask implements Runnable {

        private final TimedDeviceChannel device;
        private final ValueConfigs.DeviceType deviceType;
        private final long intervalMs;
        private final long slowThresholdMs;
        private final Logger2 logger;

        private long runCount;
        private long overIntervalCount;
        private long slowCount;
        private long consecutiveOverInterval;

        public SamplingTask(TimedDeviceChannel device, Logger2 logger) {
            this.device = device;
            this.deviceType = device.getDeviceType();
            this.intervalMs = device.getSampleInterval();
            // A run counts as slow above five intervals, for example above 5000 ms with a 1000 ms
            // interval.
            this.slowThresholdMs = intervalMs * 5;
            this.logger = logger;

            runCount = 0;
            overIntervalCount = 0;
            slowCount = 0;
            consecutiveOverInterval = 0;
        }

        public TimedDeviceChannel getDevice() {
            return device;
        }

        public long getInterval() {
            return intervalMs;
        }

        @Override
        public void run() {
            runCount++;
            logger.traceArgs("sampling device {}", deviceType);

            long startTs = System.currentTimeMillis();

            device.sample();

            long timeTaken = System.currentTimeMillis() - startTs;

            // Dividing by 1e3 turns milliseconds into seconds for the log message.
            logger.traceArgs("sampling took {}s for {}", timeTaken / 1e3, deviceType);

            if (timeTaken > slowThresholdMs) {
                slowCount++;
                logger.info("sampling {} took longer than {}s", deviceType, slowThresholdMs / 1.e3);
            }

            if (timeTaken > intervalMs) {
                overIntervalCount++;
                consecutiveOverInterval++;
                // Runs over the interval in a row are counted. From the third one on, a message is
                // logged only for counts where Backoff.factor returns a whole number.
                double power = Backoff.factor(consecutiveOverInterval);
                if (consecutiveOverInterval >= 3 && Math.floor(power) == power) {
                    logger.info("{} sampling took over {} for {} consecutive times", deviceType, intervalMs / 1.e3, consecutiveOverInterval);
                }
            } else {
                // Any run that finishes within the interval resets the streak.
                consecutiveOverInterval = 0;
            }
        }
    }
}
