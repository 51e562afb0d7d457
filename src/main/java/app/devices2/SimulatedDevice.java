/*
 * Simulates a device whose values come from local ValueSupplier samplers and from a remote
 * simulator service reached over HTTP. The constructor seeds each value id with an empty Value.
 * initialize then assigns initial values, builds a sampler for each read-only id that the remote
 * simulator does not control, and schedules sampleSimulatedValues at a fixed rate. Each run draws
 * fresh local samples and fetches remote-controlled values synchronously through readRemoteValues;
 * if the service rejects unknown ids, it posts their defaults through postRemoteValues. Writes
 * through request either update the local map or post to the service with delayed retries, which
 * need the scheduler that initialize creates and shutdown clears.
 */
package app.devices2;

import app.callback2.Callback;
import app.callback2.MessageSender;
import app.config.ValueConfigs;
import app.config.ValueConfigs.DeviceType;
import app.config.ValueConfigs.ValueId;
import app.device4.AbstractDevice;
import config.ConfigList;
import config.ConfigMap;
import json.JsonParser;
import logging3.Logger2;
import logging3.LoggerFactory;
import sampling.ConfigBackedSource;
import sampling.DateCurveSource;
import sampling.FallbackSource;
import sampling.FixedSource;
import sampling.HugeRandomSource;
import sampling.LargeRandomSource;
import sampling.RandomLongSource;
import sampling.RandomNarrowSource;
import sampling.RandomOffsetSource;
import sampling.RandomPickSource;
import sampling.RandomUnderTwentySource;
import sampling.RandomUnitSource;
import sampling.SecondFallbackSource;
import sampling.ValueSupplier;
import task.scheduler.AsyncTasks;
import task.scheduler.AsyncTasks.AsyncJob;
import task.scheduler.AsyncTasks.Transformer;
import task.scheduler.Scheduler;
import value.Value;
import codec.RetryPolicy;

import com.misarex.lib.misc.utils.misc.exceptions.CompositeException;
import com.misarex.lib.misc.utils.misc.exceptions.HttpRequestFailedException;
import com.misarex.lib.misc.utils.misc.exceptions.RequestFailedException;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SimulatedDevice extends AbstractDevice {

    // values that are read from and written to the remote simulator
    private static final Set<ValueId> remoteControlled = new HashSet<>(Arrays.asList(
        ValueId.INTERNAL_LIGHT_VALUE,
        ValueId.EXTERNAL_LIGHT_VALUE,
        ValueId.PANEL_VALUE,
        ValueId.AUX_VALUE,
        ValueId.WATER_PUMP_VALUE,
        ValueId.HELLA_BATTERY_SOC,
        ValueId.LIVING_BATTERY_SOC,
        ValueId.MAINS_SUPPLY_VALUE,
        ValueId.ENGINE_RELAY_VALUE,
        ValueId.HELLA_BATTERY_VOLTAGE,
        ValueId.AC_WORKING,
        ValueId.ACC_WORKING,
        ValueId.AIR_HEATER_WORKING,
        ValueId.LIGHT_NOTIFICATION,
        ValueId.WATER_NOTIFICATION,
        ValueId.HEATER_NOTIFICATION,
        ValueId.AIR_CONDITIONING_NOTIFICATION,
        ValueId.ENERGY_NOTIFICATION,
        ValueId.FRIDGE_NOTIFICATION
    ));
    Logger2 log;
    private String machId;
    private MessageSender httpClient;
    private LoggerFactory loggerFactory;
    /**
     * Current value per id, written by the scheduled sampling task and by request callbacks; its
     * key set is fixed by the constructor and serves as the channel list.
     */
    private ConcurrentHashMap<ValueId, Value<?>> values;
    private Map<ValueId, String> remoteIds;
    /**
     * Reverse of remoteIds, filled in the constructor; if two ids share a remote id, the later id
     * in the constructor's list wins.
     */
    private Map<String, ValueId> valueIdsByRemoteId;
    /**
     * Filled by initialize only for read-only ids outside remoteControlled; an entry here means
     * the id is sampled locally on each run.
     */
    private Map<ValueId, ValueSupplier> simulators;
    /**
     * Null until initialize and again after shutdown; both shutdown and the retry path in
     * postRemoteValues dereference it.
     */
    private Scheduler scheduler;

    public SimulatedDevice(String machId, DeviceType deviceType, List<ValueId> valueIds,
                           Map<ValueId, String> remoteIds, ConfigMap config,
                           MessageSender httpClient, LoggerFactory loggerFactory) {
        super(deviceType, config, loggerFactory.getLogger(SimulatedDevice.class));
        log = loggerFactory.getLogger(SimulatedDevice.class);
        log.errorArgs("Creating Simulated device: {}", deviceType);
        this.machId = machId;
        this.httpClient = httpClient;
        this.loggerFactory = loggerFactory;
        this.values = new ConcurrentHashMap<>();
        this.remoteIds = remoteIds;
        this.valueIdsByRemoteId = new HashMap<>();
        this.simulators = new HashMap<>();
        this.scheduler = null;
        // Every id starts as a Value holding null until initialize assigns a real one.
        // valueIdsByRemoteId is the reverse lookup used when the simulator reports remote ids it
        // does not know.
        for (int i = 0; i < valueIds.size(); i++) {
            ValueId valueId = valueIds.get(i);
            Value<?> value = new Value<>(null);
            String remoteId = remoteIds.get(valueId);
            log.traceArgs("initializing simulated device with <{}, {}>", valueId, value);
            values.put(valueId, value);
            valueIdsByRemoteId.put(remoteId, valueId);
        }
    }

    /**
     * Posts the params as JSON to the endpoint that RetryPolicy resolves under the getValues name;
     * JsonResponseHandler parses the reply into a map for the callback.
     */
    private void fetchValues(ConfigMap params, Callback<ConfigMap> callback) {
        String url = RetryPolicy.resolveUrl("https://device-simulator.example/api/values", "getValues");
        httpClient.send(url, params.toJsonString(),
            new JsonResponseHandler(this, callback)
        );
    }

    /**
     * Blocks until the simulator answers, then wraps each element of the reply's values array in a
     * Value, keeping reply order; sampleSimulatedValues pairs result i with requested id i.
     */
    private List readRemoteValues(List valueIds) {
        List remoteValueIds = new ConfigList();
        for (ValueId valueId : (List<ValueId>) valueIds) {
            String remoteId = remoteIds.get(valueId);
            remoteValueIds.add(remoteId);
        }
        ConfigMap mach = new ConfigMap();
        mach.put("machId", machId);
        ConfigMap params = new ConfigMap();
        params.put("mach", mach);
        // The request body has the shape {"mach":{"machId":...},"valueIds":[remote ids]}.
        params.put("valueIds", remoteValueIds);
        // awaitAll blocks on the single fetch job, and entry 0 of its result list is taken as the
        // parsed response map.
        List machTable = AsyncTasks.awaitAll(Arrays.asList(
                (AsyncJob) (callback) -> { this.fetchValues(params, callback); }
        ));
        ConfigList values = (ConfigList) ((ConfigMap) machTable.get(0)).get("values");
        List processed = new ArrayList<>(values.size());
        for (int i = 0; i < values.size(); i++) {
            Object data = values.get(i);
            processed.add(new Value<>(data));
        }
        return processed;
    }

    /**
     * Sends a single post with zero retries; CompletionAdapter turns its Boolean completion into a
     * null success for the awaitAll job callback.
     */
    private void initializeValues(List valueIds, List values, Callback<ConfigMap> callback) {
        postRemoteValues(valueIds, values, 0, new CompletionAdapter(this, callback));
    }

    @Override
    public ConfigMap getDeviceConfig() {
        return new ConfigMap();
    }

    @Override
    public void initialize() {
        super.initialize();
        // Calling initialize again shuts down the previous scheduler and its periodic task before
        // a new one is created.
        if (scheduler != null) {
            scheduler.shutdown();
        }
        scheduler = new Scheduler(loggerFactory);
        // Read-only local ids get a sampler and its first sample, remote-controlled ids start
        // empty whether writable or not, and writable local ids get a random value from their
        // config.
        for (ValueId valueId : values.keySet()) {
            ConfigMap config = getConfig(valueId);
            Value<?> value;
            if (!isWritable(config)) {
                ValueSupplier sim;
                if (!remoteControlled.contains(valueId)) {
                    // The sampler is chosen by id, and any read-only local id not named below
                    // falls back to ConfigBackedSource built from its config.
                    if (valueId == ValueId.GAS_BOTTLE_LEVEL) {
                        sim = new DateCurveSource();
                    } else if (valueId == ValueId.LIVING_BATTERY_SOH || valueId == ValueId.HELLA_BATTERY_SOH) {
                        sim = new RandomLongSource();
                    } else if (valueId == ValueId.LIVING_BATTERY_CURRENT || valueId == ValueId.CAR_BATTERY_SOLAR_CURRENT) {
                        sim = new RandomUnderTwentySource();
                    } else if (valueId == ValueId.CAR_BATTERY_VOLTAGE) {
                        sim = new RandomNarrowSource();
                    } else if (valueId == ValueId.LIVING_BATTERY_TEMPERATURE ||
                               valueId == ValueId.LIVING_MEASURED_TEMPERATURE ||
                               valueId == ValueId.ACTUAL_TEMPERATURE_BED_SENSOR ||
                               valueId == ValueId.OUTSIDE_MEASURED_TEMPERATURE) {
                        sim = new RandomOffsetSource();
                    }
                    else if (valueId == ValueId.FRESH_WATER_LEVEL ||
                               valueId == ValueId.WASTE_WATER_LEVEL) {
                        sim = new RandomPickSource(Arrays.asList(0, 25, 50, 75, 100));
                    } else if (valueId == ValueId.SYSTEM_CPU) {
                        sim = new RandomUnitSource();
                    } else if (valueId == ValueId.SYSTEM_JVM_MEM) {
                        sim = new LargeRandomSource();
                    } else if (valueId == ValueId.SYSTEM_FS_DISK) {
                        sim = new HugeRandomSource();
                    } else if (valueId == ValueId.GPS_LATITUDE) {
                        sim = new FallbackSource();
                    } else if (valueId == ValueId.GPS_LONGITUDE) {
                        sim = new SecondFallbackSource();
                    } else if (valueId == ValueId.HELLA_BATTERY_SENSOR_WORKING) {
                        sim = new FixedSource<>(new Value<>("on"));
                    }
                    else {
                        sim = new ConfigBackedSource(config);
                    }
                    // The first sample becomes the initial value, and the sampler is kept for the
                    // periodic draws.
                    value = sim.next();
                    simulators.put(valueId, sim);
                } else {
                    value = new Value<>(null);
                }
            } else if (remoteControlled.contains(valueId)) {
                value = new Value<>(null);
            } else {
                value = ValueConfigs.getRandomValue(config);
            }
            values.put(valueId, value);
            log.traceArgs("initialized <{}, {}>", valueId, values.get(valueId));
        }
        try {
            SimulatedDevice self = this;
            // Lets the scheduled task call readRemoteValues through the Transformer interface.
            Transformer<List, List> readRemoteValues = (valueIds) -> {
                return self.readRemoteValues(valueIds);
            };
            Collection keys = values.keySet();
            Collection simulated = new ArrayList();
            List remoted = new ArrayList();
            // Ids with a sampler are sampled locally, and remote-controlled ids are fetched only
            // when they have a remote id mapping; unmapped remote-controlled ids keep their empty
            // value because no run refreshes them.
            for (Object key : keys) {
                ValueId valueId = (ValueId) key;
                if (simulators.containsKey(valueId)) {
                    simulated.add(valueId);
                } else if (remoteControlled.contains(valueId) && remoteIds.containsKey(valueId)) {
                    remoted.add(valueId);
                }
            }
            // Both the initial delay and the period are 10000; the simulated and remoted lists are
            // built once here and reused by every run.
            scheduler.scheduleAtFixedRate(() -> sampleSimulatedValues(simulated, readRemoteValues, remoted), 10000L, 10000L);
        } catch (Throwable e) {
            log.error("Unknown exception while sampling simulated values!", e);
        }
    }

    /**
     * Local samples are published on every run even if unchanged, whereas remote values are
     * published only when they differ from the cached one. Exceptions are logged rather than
     * propagated, except failures while posting defaults, which are rethrown as RuntimeException.
     */
    private void sampleSimulatedValues(Collection simulated, Transformer sampler, List remoted) {
        try {
            log.traceArgs("changing read-only values");
            for (Object key : simulated) {
                ValueId valueId = (ValueId) key;
                ValueSupplier valueSupplier = simulators.get(valueId);
                Value<?> value = valueSupplier.next();
                log.traceArgs("sampled <{}, {}>", valueId, value);
                values.put(valueId, value);
                publishValue(valueId, value);
            }
            log.debug("sampling simulator values");
            // Blocks on the remote fetch; the returned list is in the same order as remoted.
            List simulatedValues = (List) sampler.apply(remoted);
            for (int i = 0; i < remoted.size(); i++) {
                ValueId valueId = (ValueId) remoted.get(i);
                Value value = (Value<?>) simulatedValues.get(i);
                log.debug("received value <{}, {}> from simulator", valueId, value);
                Value<?> remoteValue = values.get(valueId);
                values.put(valueId, value);
                // The comparison uses the value held before the put above, so the new value is
                // always stored but published only if it changed.
                if (!value.equals(remoteValue)) {
                    log.errorArgs("value changed: <{}, {}>", valueId, value);
                    publishValue(valueId, value);
                }
            }
        } catch (CompositeException e) {
            Throwable cause = e.getCause();
            if (cause instanceof UnknownHostException || cause instanceof ConnectException || cause instanceof SocketException) {
                log.info("Failed to sample simulated values! The network is down!");
            } else if (cause instanceof HttpRequestFailedException) {
                RequestFailedException http = (HttpRequestFailedException) cause;
                if (http.getStatusCode() == 400) {
                    try {
                        String body = http.getDetail();
                        ConfigMap error = (ConfigMap) new JsonParser().parse(body);
                        // Only an error body whose type is invalid-valueId starts initialization,
                        // and its metadata is read as the list of remote ids the simulator
                        // rejected.
                        if ("invalid-valueId".equals((String) error.get("type"))) {
                            // the simulator does not know these values yet: initialize them with defaults
                            log.errorArgs("MACH Simulator is not setup, setting problematic values to default!");
                            ConfigList problematic = (ConfigList) error.get("metadata");
                            List remoteIds = new ArrayList();
                            List values = new ArrayList();
                            for (int i = 0; i < problematic.size(); i++) {
                                String remoteId = (String) problematic.get(i);
                                // Each rejected remote id is mapped back to a local id through
                                // valueIdsByRemoteId so its configured default can be looked up.
                                ValueId valueId = valueIdsByRemoteId.get(remoteId);
                                ConfigMap config = getConfig(valueId);
                                Value<?> value = ValueConfigs.getDefaultValue(config);
                                remoteIds.add(remoteId);
                                values.add(value);
                            }
                            SimulatedDevice self = this;
                            // Blocks until the defaults are posted; this run does not fetch again,
                            // so fresh remote values come from a later run.
                            AsyncTasks.awaitAll(Arrays.asList(
                                (AsyncJob) (callback) -> {
                                    self.initializeValues(remoteIds, values, callback);
                                }
                            ));
                            log.errorArgs("ValueIds successfully initialized!");
                        } else {
                            log.error("Failed to sample values! Bad request", http);
                        }
                    } catch (Throwable e1) {
                        // A throw from inside this catch clause is not caught by the sibling catch
                        // blocks, so any failure during recovery, including a failed post, escapes
                        // the run.
                        throw new RuntimeException(e1);
                    }
                } else {
                    log.error("HTTP request failed!", e);
                }
            } else {
                log.error("Failed to sample the values!", e);
            }
        } catch (Throwable e) {
            log.error("Failed to sample the values!", e);
        }
    }

    /**
     * Validates the id and value, then either sends a remote-controlled write to the simulator
     * with up to 3 retries or updates the local map directly. Synchronous failures, including
     * validation errors, reach callback.onError instead of being thrown.
     */
    @Override
    public void request(final ValueId valueId, final Value<?> value, final Callback<Boolean> callback) {
        try {
            validateValue(valueId, value);
            if (!values.containsKey(valueId)) {
                throw new IllegalArgumentException("Invalid valueId: " + valueId);
            }
            log.errorArgs("setting value in device `{}`: <{}, {}>", getDeviceType(), valueId, value);
            if (remoteControlled.contains(valueId)) {
                String remoteId = remoteIds.get(valueId);
                // The local copy is updated and published only after the simulator confirms the
                // write; postRemoteValues reports success only as true.
                setRemoteValue(remoteId, value, 3, new Callback<Boolean>(){
                    @Override
                    public void onSuccess(Boolean success) {
                        if (success) {
                            values.put(valueId, value);
                            publishValue(valueId, value);
                        }
                        callback.onSuccess(success);
                    }
                    @Override
                    public void onError(Throwable e) {
                        callback.onError(e);
                    }
                });
            } else {
                // A local write publishes only when the value changes but always reports success.
                Value<?> current = getValue(valueId);
                if (!value.equals(current)) {
                    values.put(valueId, value);
                    publishValue(valueId, value);
                }
                callback.onSuccess(true);
            }
        } catch (Throwable e) {
            callback.onError(e);
        }
    }

    /**
     * Wraps a single id and value as one-element lists for postRemoteValues.
     */
    private void setRemoteValue(String remoteId, Value<?> value, int maxRetries, Callback<Boolean> callback) {
        List<String> remoteIds = Arrays.asList(remoteId);
        List<Value<?>> values = Arrays.asList(value);
        postRemoteValues(remoteIds, values, maxRetries, callback);
    }

    /**
     * Posts {"mach":{"machId":...},"values":{remoteId: raw value}} to the endpoint resolved under
     * setValues, pairing remoteIds and values by index. On failure it reschedules itself after
     * 7500 with one fewer retry, so maxRetries 3 allows four attempts (3, 2, 1, 0) before
     * callback.onError.
     */
    private void postRemoteValues(final List<String> remoteIds, final List<Value<?>> values, final int maxRetries, final Callback<Boolean> callback) {
        ConfigMap mach = new ConfigMap();
        mach.put("machId", machId);
        ConfigMap simulatedValues = new ConfigMap();
        for (int i = 0; i < remoteIds.size(); i++) {
            simulatedValues.put(remoteIds.get(i), values.get(i).getValue());
        }
        ConfigMap params = new ConfigMap();
        params.put("mach", mach);
        params.put("values", simulatedValues);
        log.errorArgs("posting request to simulator: {}", params.toJsonString());
        String url = RetryPolicy.resolveUrl("https://device-simulator.example/api/values", "setValues");
        httpClient.send(url, params.toJsonString(), new Callback<String>(){
            @Override
            public void onSuccess(String data) {
                callback.onSuccess(true);
            }
            @Override
            public void onError(Throwable e) {
                // retry after a delay while retries are left
                if (maxRetries > 0) {
                    log.info("failed to set value, retryN: {}", maxRetries);
                    // Retries need scheduler, which exists only from initialize until
                    // shutdown.
                    scheduler.schedule(() -> {
                        retryPost(remoteIds, values, maxRetries, callback);
                    }, 7500L);
                } else {
                    log.error("Failed to set " + remoteIds.toString() + "!", e);
                    callback.onError(e);
                }
            }
            // Each resend decrements the count; a failure at 0 goes to callback.onError.
            private void retryPost(List<String> remoteIds, List<Value<?>> values, int retryN, Callback<Boolean> callback) {
                postRemoteValues(remoteIds, values, retryN-1, callback);
            }
        });
    }

    /**
     * Returns the cached value without contacting the simulator; remote-controlled ids hold what
     * the last sample or confirmed write stored.
     */
    @Override
    public Value<?> getValue(ValueId valueId) {
        log.errorArgs("Getting value {} from simulated device {}", valueId, deviceType);
        checkValueId(valueId);
        Value<?> value = values.get(valueId);
        log.errorArgs("simulated device returning value <{}, {}>", valueId, value);
        return value;
    }

    @Override
    public Set<ValueId> getChannels() {
        // Returns the live key set view of the concurrent map, not a copy.
        return values.keySet();
    }

    @Override
    public boolean shutdown() {
        // Needs the scheduler created by initialize; after shutdown it is null.
        scheduler.shutdown();
        scheduler = null;
        return super.shutdown();
    }

    /**
     * Reads nothing and only sleeps: usually r.nextInt(100) plus 10, i.e. 10 to 109 ms, and 3000
     * ms when Math.random() is at most 0.01, about one call in a hundred.
     */
    @Override
    protected void readValues() {
        try {
            Random r = new Random();
            long delay = 3000;
            if (Math.random() > 0.01) {
                int big = r.nextInt(100);
                delay = big + 10;
            }
            log.debug("Delaying polling for {}ms", delay);
            Thread.sleep(delay);
        } catch (Throwable e) {
            log.error("Exception while polling SimulatedDevice!", e);
        }
    }

    @Override
    public boolean isConnected2() {
        return true;
    }

    public boolean isSimulated() {
        return true;
    }
}
