package app.device4;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.devicestore.DeviceStore;
import app.devicestore.StoreHelper;
import app.callback2.Callback;
import app.message.Command;
import app.message.Response;
import config.ConfigList;
import config.ConfigMap;
import app.config.ValueConfigs.DeviceType;
import app.config.ValueConfigs.ValueId;
import app.config.ValueConfigs.ValueType;
import events.CommandListener;
import app.event.DeviceErrorEvent;
import events.EventListener;
import events.ValueListener;
import events.ValueUpdate;
import logging3.Logger2;
import notification.NotificationType;
import value.Value;

/**
 * Base for devices: it keeps per-value configs, publishes only changed values to listeners, tracks
 * error transitions, and polls through Sampler on each sample call.
 */
public abstract class AbstractDevice implements TimedDeviceChannel {

    protected final DeviceType deviceType;
    protected Logger2 logger;

    /**
     * Last published value per ValueId, used by the update methods to drop unchanged readings.
     * Equality uses the boxed type stored, so Integer 5 and Long 5 differ, and switching methods
     * for one id republishes.
     */
    protected ConcurrentHashMap<ValueId, Object> lastValues = new ConcurrentHashMap<>();

    /**
     * Listener list to notify. This is the recipient of readings from the device when
     * they are ready. Only registered listeners will receive the new values.
     */
    private final Set<ValueListener> valueListeners = new HashSet<ValueListener>();

    /**
     * Listener list for event listeners that listen to events from this device.
     */
    private final Set<EventListener> eventListeners = new HashSet<>();

    /**
     * Listener list for command listeners of this device.
     */
    private final Set<CommandListener> stateListeners = new HashSet<>();

    /**
     * An event listener implementation that publishes device events
     * to the listeners registered to listen to events.
     */
    private final EventListener eventForwarder = new EventForwarder();

    /**
     * Last error flag seen per property name in this process; a name not yet seen counts as false.
     */
    private final HashMap<String, Boolean> errorStates = new HashMap<>();

    /**
     * While false, failed reads never lengthen the polling period.
     */
    private boolean backoffEnabled = false;

    /**
     * List of supported values managed by this device.
     */
    private final Set<ValueId> valueIds = new HashSet<>();

    // TODO: do we need both this and valueIds???
    private final Map<ValueId, ConfigMap> configs;

    /**
     * Polling frequency.
     */
    private long pollIntervalMs;

    /**
     * Handles polling of device data.
     */
    private final Sampler sampler;


    /**
     * Generic constructor. Creates the object used for sampling of new data.
     *
     */
    protected AbstractDevice(DeviceType deviceType, ConfigMap config, Logger2 logger) {
        this.deviceType = deviceType;
        this.logger = logger;
        // Default poll interval in milliseconds until setPollInterval changes it.
        this.pollIntervalMs = 1000;
        this.sampler = new Sampler();
        this.configs = new EnumMap<>(ValueId.class);

        // Without a config no value has a configuration, and getConfig throws for every id.
        if (config != null) {
            final ConfigMap valuesConfig = (ConfigMap) config.get("values");
            // Outer keys are used only for lookup. Each entry's "id" field must name a ValueId
            // constant or valueOf throws, and a repeated id keeps the last entry.
            for (final Object valueId : valuesConfig.keySet()) {
                logger.traceArgs("fetching config for value: " + valueId.toString());
                final ConfigMap valueConfig = (ConfigMap) valuesConfig.get(valueId);

                logger.traceArgs("got config: " + ((valueConfig != null) ? valueConfig.toJsonString() : "NULL"));
                configs.put(ValueId.valueOf((String) valueConfig.get("id")), valueConfig);
            }
        }
    }

    /**
     * Returns whether the configured value is writable.
     */
    public static boolean isWritable(ConfigMap config) {
        // A present "writable" entry must be a Boolean, or the cast throws.
        if (!config.containsKey("writable")) return true; // if not in the list, it is writable by default
        return (Boolean) config.get("writable");
    }

    /**
     * Returns a {@code categoryId} corresponding to a {@code categoryN} from the configuration
     *
     * @param categoryN The index of the category id.
     * @throws IllegalArgumentException If {@code categoryN} is incorrect (<0 or >={@code categories.size}).
     */
    public static String categoryIdAt(int categoryN, ConfigMap config) {
        final ConfigList categories = (ConfigList) config.get("categories");

        // The index is zero-based; with categories [off, low, high], 1 yields "low".
        if (categoryN < 0 || categoryN >= categories.size()) {
            throw new IllegalArgumentException("Invalid categoryN: " + categoryN);
        }

        return (String) ((ConfigMap) categories.get(categoryN)).get("id");
    }

    /**
     * Returns the zero-based index of the given {@code categoryId} in the configuration.
     *
     * @param categoryId The categoryId to search for.
     * @throws IllegalArgumentException If category id is not known in this {@code config}.
     */
    public static int categoryIndexOf(String categoryId, ConfigMap config) {
        final ConfigList categories = (ConfigList) config.get("categories");

        // Linear search; the first category with a matching id wins.
        for (int i = 0; i < categories.size(); i++) {
            final String id = (String) ((ConfigMap) categories.get(i)).get("id");
            if (id.equals(categoryId)) {
                return i;
            }
        }

        throw new IllegalArgumentException("Unknown value `" + categoryId + "` for configuration: " + config.toJsonString());
    }

    /**
     * Returns the numeric value, mapping the off-state marker to 0 when the configuration has an off state.
     *
     * @param value Value to normalize
     * @param config configuration ConfigMap
     */
    protected static Number normalizeValue(Value<?> value, ConfigMap config) {
        long numericValue = value.asLong();
        // Only a config with offState set to true maps the marker to 0; every other value passes
        // through as its long form.
        return (config.containsKey("offState") && ((Boolean) config.get("offState")).booleanValue() && (numericValue == -9007199254740991L)) ? 0L : numericValue;
    }


    /**
     * Publishes a value update for the given {@code ValueId} and {@code value}.
     * @param valueId Identity of the value
     * @param value Value to be published
     */
    protected void publishValue(ValueId valueId, Value<?> value) {
        notifyValueChanged(new ValueUpdate(valueId, value));
    }

    /**
     * Returns the category id at the given index of the configuration of {@code valueId}.
     */
    protected String categoryIdForIndex(ValueId valueId, int categoryN) {
        return categoryIdAt(categoryN, getConfig(valueId));
    }


    /**
     * Notifies the registered event listeners of a device event.
     */
    protected void notifyCommand(String name, List<String> names, ValueId valueId, NotificationType notificationType) {
        // The event carries this device's type as its source.
        DeviceErrorEvent event = new DeviceErrorEvent(name, names, deviceType.toString(), valueId, notificationType);
        // Make a shallow copy of the list so that added listeners do not
        // cause calling of the newly added listeners on already existing
        // events that are still being processed.
        Set<EventListener> copy;
        synchronized (this.eventListeners) {
            copy = new HashSet<EventListener>(this.eventListeners);
        }
        for (EventListener listener : copy) {
            listener.onEvent(event);
        }
    }

    /**
     * A default handling method that reads the last stored value of the given value and compares it
     * with the new reading of results to acknowledge only a change.
     *
     * @param deviceName name of the device
     * @param value name of the updated property
     * @param names list of component names that are somehow related to the given value property
     * @param valueId valueId
     * @param isError error state
     * @param store implementation of the device storage each device implements its storing logic
     */
    protected void reportError(String deviceName, String value, List<String> names, ValueId valueId, boolean isError,
                               DeviceStore store) {
        // Two sources decide the outcome: the in-memory previous state and the stored flag. An
        // event needs a false-to-true change in memory and a stored flag that differs or is
        // absent, so a stored true is not reported again once the in-memory map starts empty.
        boolean previousState = false;
        synchronized (this.errorStates) {
            if (!this.errorStates.containsKey(value)) {
                this.errorStates.put(value, false);
            }
            previousState = this.errorStates.get(value);
            this.errorStates.put(value, isError);
        }

        boolean isNew = false;
        final Boolean lastError = StoreHelper.readBoolean(deviceName, value, store, this.logger);
        // For example, the first true with an empty store emits an event and stores "true"; a
        // second true emits nothing and writes nothing.
        if (lastError == null || (lastError != null && lastError != isError)) {
            isNew = true;
        }

        // False -> True
        if (!previousState && isError && isNew) {
            this.emitEvent(value, names, valueId, NotificationType.NOTIFICATION_TYPE_DEVICE_ERROR);
        }

        // Update store
        if (isNew) {
            // The store is written only when it disagrees, so repeated equal readings cause no
            // writes.
            StoreHelper.writeValue(deviceName, value, String.valueOf(isError), store);
        }
    }

    protected void reportError(String value, List<String> names, ValueId valueId, boolean isError,
                               DeviceStore store) {
        // Uses the text of the device type as the device name in the store.
        reportError(this.deviceType.toString(), value, names, valueId, isError, store);
    }


    /**
     * Forwards the given {@code command} to the command listeners, which report the result to {@code onResult}.
     *
     * @param command command to forward
     * @param onResult receives the execution result
     */
    protected void notifyStateChanged(Command command, Callback<Response> onResult) {
        // Copied under the lock so listeners can register during callbacks without a
        // ConcurrentModificationException. Every listener gets the same onResult, so it can
        // receive more than one result.
        Set<CommandListener> copy;
        synchronized (this.stateListeners) {
            copy = new HashSet<>(this.stateListeners);
        }
        for (CommandListener listener : copy) {
            listener.onCommand(command, onResult);
        }
    }

    protected void setPollInterval(long interval) {
        this.pollIntervalMs = interval;
    }

    /**
     * Publishes the category at index {@code newState} if it differs from the previous one
     *
     * @param newState new value to be updated
     * @param id id of the updated property
     */
    protected void updateInteger(Integer newState, ValueId id) {
        // newState is a category index, not a category id.
        if (newState == null) {
            this.logger.info("updateValue() for {} failed, because value is NULL", id);
            return;
        }

        // Deduplication is on the index; an index outside the configured categories throws
        // IllegalArgumentException from categoryIdAt.
        if (!newState.equals(this.lastValues.get(id))) {
            this.lastValues.put(id, newState);
            this.logger.debug("Updating device {} with value {}", id, newState);
            String categoryId = categoryIdForIndex(id, newState);
            notifyValueChanged(new ValueUpdate(id, new Value<String>(categoryId)));
        }
    }

    /**
     * Publishes one ValueUpdate with the categories of all changed {@code values}.
     *
     * @param values Id value map
     */
    protected void updateIntegers(Map<ValueId, Integer> values) {
        // Null entries are skipped, and all changes go out as one ValueUpdate; nothing is
        // published when none changed.
        if (values.size() == 0) return;

        final HashMap<ValueId, Value<?>> updatedValues = new HashMap<ValueId, Value<?>>();

        Set<Map.Entry<ValueId, Integer>> entries = values.entrySet();
        for (Map.Entry<ValueId, Integer> entry : entries) {
            Integer newState = entry.getValue();
            ValueId id = entry.getKey();

            if (newState == null) {
                continue;
            }

            if (!newState.equals(lastValues.get(id))) {
                lastValues.put(id, newState);
                this.logger.debug("Updating device {} with value {}", id, newState);
                String categoryId = categoryIdForIndex(id, newState);
                updatedValues.put(id, new Value<String>(categoryId));
            }
        }

        if (updatedValues.size() != 0) {
            notifyValueChanged(new ValueUpdate(updatedValues));
        }
    }

    /**
     * Updates the given {@code id} with the {@code newState} value
     */
    protected void updateDouble(Double newState, ValueId id) {
        if (newState == null) {
            this.logger.info("updateValue() for {} failed, because value is NULL", id);
            return;
        }

        // Double.equals compares bit patterns, so 0.0 and -0.0 count as a change while repeated
        // NaN does not.
        if (!newState.equals(lastValues.get(id))) {
            lastValues.put(id, newState);
            this.logger.debug("Updating device {} with value {}", id, newState);
            notifyValueChanged(new ValueUpdate(id, new Value<Double>(newState)));
        }
    }

    protected void updateIntegerValue(Integer newState, ValueId id) {
        if (newState == null) {
            this.logger.info("updateValue() for {} failed, because value is NULL", id);
            return;
        }

        if (!newState.equals(lastValues.get(id))) {
            lastValues.put(id, newState);
            this.logger.debug("Updating device {} with value {}", id, newState);
            notifyValueChanged(new ValueUpdate(id, new Value<Integer>(newState)));
        }
    }

    protected void updateLong(Long newState, ValueId id) {
        if (newState == null) {
            this.logger.info("updateValue() for {} failed, because value is NULL", id);
            return;
        }

        if (!newState.equals(lastValues.get(id))) {
            lastValues.put(id, newState);
            this.logger.debug("Updating device {} with value {}", id, newState);
            notifyValueChanged(new ValueUpdate(id, new Value<Long>(newState)));
        }
    }

    protected void updateString(String newState, ValueId id) {
        if (newState == null) {
            this.logger.info("updateValue() for {} failed, because value is NULL", id);
            return;
        }

        if (!newState.equals(lastValues.get(id))) {
            lastValues.put(id, newState);
            this.logger.debug("Updating device {} with value {}", id, newState);
            notifyValueChanged(new ValueUpdate(id, new Value<String>(newState)));
        }
    }

    /**
     * Updates the given value to the new supplied one
     *
     * @param values Id value map
     */
    protected void updateValues(Map<ValueId, Value<?>> values) {
        if (values.size() == 0) return;

        final HashMap<ValueId, Value<?>> updatedValues = new HashMap<ValueId, Value<?>>();

        Set<Map.Entry<ValueId, Value<?>>> entries = values.entrySet();
        for (Map.Entry<ValueId, Value<?>> entry : entries) {
            Value<?> newState = entry.getValue();
            ValueId id = entry.getKey();

            // Each branch stores the unwrapped value so that later comparisons match; values of
            // any other type are dropped without notice.
            if (newState.isString()) {
                String value = (String) newState.asString();
                if (!value.equals(lastValues.get(id))) {
                    lastValues.put(id, value);
                    this.logger.debug("Updating device {} with value {}", id, newState);
                    updatedValues.put(id, newState);
                }
            } else if (newState.isLong()) {
                Long value = newState.asLong();
                if (!value.equals(lastValues.get(id))) {
                    lastValues.put(id, value);
                    this.logger.debug("Updating device {} with value {}", id, newState);
                    updatedValues.put(id, newState);
                }
            } else if (newState.isInteger()) {
                Integer value = newState.asInteger();
                if (!value.equals(lastValues.get(id))) {
                    lastValues.put(id, value);
                    this.logger.debug("Updating device {} with value {}", id, newState);
                    updatedValues.put(id, newState);
                }
            } else if (newState.isDouble()) {
                Double value = newState.asDouble();
                if (!value.equals(lastValues.get(id))) {
                    lastValues.put(id, value);
                    this.logger.debug("Updating device {} with value {}", id, newState);
                    updatedValues.put(id, newState);
                }
            }
        }

        if (updatedValues.size() != 0) {
            notifyValueChanged(new ValueUpdate(updatedValues));
        }
    }


    /**
     * Ensures that every configured value is one of the values this device supports.
     */
    @Override
    public void initialize() {
        try {
            // Checked against getChannels, not valueIds. Any failure, including one from
            // getChannels, is rethrown as a RuntimeException.
            final Collection<ValueId> availableIds = getChannels();
            // Check that all configured values are available as (allowed)
            // values that this device can represent.
            for (final ValueId id : this.configs.keySet()) {
                if (availableIds.contains(id)) {
                    continue;
                }
                throw new IllegalArgumentException("Invalid valueId `" + id + " for device `" + getDeviceType() + "`!");
            }
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    @Override
    public boolean writeValue(ValueId valueId, Value<?> val) {
        throw new IllegalStateException("Not implemented!");
    }


    @Override
    public void setRequestSink(CommandListener listener) {
        synchronized (this.stateListeners) {
            this.stateListeners.add(listener);
        }
    }


    @Override
    public void request(ValueId id, Value<?> value, Callback<Boolean> onStatus) {
        onStatus.onError(new IllegalStateException("Not implemented!"));
    }


    @Override
    public void setScanListener(ValueListener listener) {
        synchronized (this.valueListeners) {
            this.valueListeners.add(listener);
        }
    }


    @Override
    public DeviceType getDeviceType() {
        return this.deviceType;
    }

    @Override
    public long getSampleInterval() {
        return this.pollIntervalMs;
    }

    @Override
    public void sample() {
        // Perform sampling and updating the internal state of the
        // device. Update all the registered listeners about state change.
        this.sampler.sample();
    }

    @Override
    public boolean isWriteAsync() {
        return false;
    }

    @Override
    public boolean reset() {
        return false;
    }

    @Override
    public Set<ValueId> getActiveChannels() {
        // Returns the live set, so later addValueId calls show through it.
        return valueIds;
    }

    @Override
    public void setNotificationSink(EventListener listener) {
        synchronized (this.eventListeners) {
            this.eventListeners.add(listener);
        }
    }

    @Override
    public void update(ValueId valueId, Value<?> value) {
        throw new IllegalStateException("Not implemented!");
    }

    @Override
    public ConfigMap getConfig(ValueId valueId) {
        // Two distinct failures: the id is not a channel of this device, or the device has no
        // config for it.
        if (!getChannels().contains(valueId)) {
            throw new IllegalArgumentException("Invalid valueId: " + valueId + "!");
        }

        if (!this.configs.containsKey(valueId)) {
            throw new IllegalArgumentException("Configuration for valueId: " + valueId +
                    " missing even though the valueId is defined in device!");
        }

        return this.configs.get(valueId);
    }

    public void addValueId(ValueId valueId) {
        synchronized (this.valueIds) {
            this.valueIds.add(valueId);
        }
    }




    /**
     * Validates the given {@code value} of the property specified by the given {@code id}
     *
     * @param id value id to validate
     * @param value the value to be validated
     * @throws IllegalArgumentException If the device does not contain a value configuration for a given value id
     * @throws IllegalStateException If the type does not match with the request type specified in the device
     * configuration
     */
    protected void validateValue(ValueId id, Value<?> value) {
        // Throws before any type check when the id is not a channel.
        checkValueId(id);

        final ConfigMap config = getConfig(id);
        final ValueType valueType = ValueType.fromName((String) config.get("type"));

        // Arrow cases do not fall through, so INTEGER, FLOAT and CATEGORICAL finish when their
        // block ends.
        switch (valueType) {
            case INTEGER -> {
                // Long values are accepted as INTEGER too; the range check uses the long form.
                if (!value.isInteger() && !value.isLong()) {
                    throw new IllegalStateException("Value " + id + " expected to be INTEGER but is not!");
                }

                long numericValue = value.asLong();

                // ignore 'range' check if offState flag is set and last value is MIN_INT (in JavaScript/JSON)
                if (config.containsKey("offState") && (Boolean) config.get("offState") && (numericValue == -9007199254740991L)) {
                    return;
                }

                // Bounds are inclusive and must be Long entries; with a range of [0, 100], both 0
                // and 100 pass and 101 throws.
                if (config.containsKey("range")) {
                    final ConfigList range = (ConfigList) config.get("range");
                    final long min = (Long) range.get(0);
                    final long max = (Long) range.get(1);

                    if (numericValue < min || numericValue > max) {
                        throw new IllegalArgumentException("Value <" + id + ", " + numericValue + "> out of range!");
                    }
                }
            }

            case STRING -> {
                if (!value.isString()) {
                    throw new IllegalStateException("Value " + id + " expected to be STRING but is not!");
                }
                return;
            }

            case FLOAT -> {
                if (!value.isDouble()) {
                    throw new IllegalStateException("Value " + id + " expected to be FLOAT but is not!");
                }

                if (config.containsKey("range")) {
                    final ConfigList range = (ConfigList) config.get("range");
                    // Bounds here must be Double entries, or the casts throw.
                    final double min = (Double) range.get(0);
                    final double max = (Double) range.get(1);

                    final double numericValue = value.asDouble();

                    if (numericValue < min || numericValue > max) {
                        throw new IllegalArgumentException("Value <" + id + ", " + numericValue + "> out of range!");
                    }
                }
            }

            case CATEGORICAL -> {
                if (!value.isString()) {
                    throw new IllegalStateException("Value " + id + " expected to be CATEGORICAL but is not!");
                }

                boolean found = false;
                final String stringValue = value.asString();
                final ConfigList categories = (ConfigList) config.get("categories");

                for (int i = 0; i < categories.size(); i++) {
                    // Matches on the text of each category id, the same ids that categoryIdAt
                    // returns.
                    if (((ConfigMap) categories.get(i)).get("id").toString().equals(stringValue)) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    throw new IllegalArgumentException("Unknown category for " + id + ": " + stringValue);
                }
            }
            default -> throw new IllegalArgumentException("Invalid value type: " + valueType);
        }
    }


    /**
     * Forgets all registered listeners.
     *
     * @return always true
     */

    @Override
    public boolean shutdown() {
        // Each set is cleared under its own lock, matching how it is guarded elsewhere. Sampler
        // state and lastValues are kept.
        synchronized (this.valueListeners) {
            this.valueListeners.clear();
        }
        synchronized (this.eventListeners) {
            this.eventListeners.clear();
        }
        synchronized (this.stateListeners) {
            this.stateListeners.clear();
        }
        return true;
    }

    /**
     * Verifies that the id is one of the ids supported by this device.
     *
     * @param id value id to check
     */
    protected void checkValueId(ValueId id) {
        if (!getChannels().contains(id)) {
            throw new IllegalArgumentException("Invalid valueId `" + id + "` for device " + getDeviceType());
        }
    }

    /**
     * Returns a text representation of this object
     */
    @Override
    public String toString() {
        return "[AbstractDevice=" + getDeviceType() + "]";
    }

    /**
     * Sends a {@code DeviceErrorEvent} defined by the given {@code ValueId} to an {@code EventListener} listeners for a further processing.
     *
     * @param name Name of the property that issued the error
     * @param names Names of the components that could be related to the error
     * @param id Id of the property that issued the error
     * @param notificationType Type of error
     */
    protected void emitEvent(String name, List<String> names, ValueId id, NotificationType notificationType) {
        // Goes through EventForwarder into notifyCommand, so events reach the eventListeners from
        // a copied set.
        eventForwarder.onEvent(new DeviceErrorEvent(name, names, getDeviceType().toString(), id, notificationType));
    }

    /**
     * Sends the given {@code update} to the registered {@code ValueListener} listeners.
     * @param update ValueUpdate
     */
    protected void notifyValueChanged(ValueUpdate update) {
        // Listeners run outside the lock, so a listener may add listeners without deadlock; ones
        // added during a round are first called on the next update.
        Set<ValueListener> copy;
        synchronized (this.valueListeners) {
            copy = new HashSet<ValueListener>(this.valueListeners);
        }
        for (ValueListener listener : copy) {
            listener.onValueChanged(update);
        }
    }


    /**
     * Called by Sampler on each polled tick; throwing counts as a failure for backoff.
     */
    protected abstract void readValues();

    /**
     * Returns the configuration of this device.
     */
    public abstract ConfigMap getDeviceConfig();

    public abstract boolean isConnected2();

    /**
     * Polls the device, skipping ticks after repeated failures when backoff is enabled.
     */
    private class Sampler {

        private int tick = 0;
        private int period = 1;
        private int failures = 0;

        Sampler() {
        }

        /**
         * Executes the polling request
         */
        void sample() {
            logger.traceArgs("AbstractDevice.sample()");

            // period stays at least 1, so the modulo never divides by zero; skipped ticks still
            // advance tick.
            if (this.tick % this.period == 0) {
                logger.traceArgs("sampling device `{}`", getDeviceType());
                try {
                    readValues();

                    // TODO: should this be here ??!?
                    if (this.failures != 0) {
                        // One successful read clears the backoff.
                        this.failures = 0;
                        this.period = 1;
                    }
                } catch (Throwable e) {
                    // Catching Throwable keeps a failing read from propagating to the caller of
                    // sample.
                    if (backoffEnabled) {
                        // Exponential backoff: poll only every 2^failures - 1 ticks
                        this.failures++;
                        // Failures cap at 6, so period runs 1, 3, 7, 15, 31, 63: after the first
                        // failure polling is still every tick, and after the sixth or later it is
                        // every 63rd tick.
                        final int max = 6;
                        if (this.failures > max) this.failures = max;
                        this.period = (int) (Math.pow(2, this.failures) - 1);
                    }
                    logger.error("Polling thread caught error:", e);
                }
            }
            this.tick++;

            logger.traceArgs("AbstractDevice.sample() end");
        }
    }

    /**
     * An event listener implementation that publishes device events
     * to the listeners registered to listen to events.
     */
    private class EventForwarder implements EventListener {

        EventForwarder() {
        }

        @Override
        public void onEvent(DeviceErrorEvent event) {
            String componentName = event.getName();
            List<String> componentNames = event.getNames();

            ValueId eventValueId = event.getValueId();
            notifyCommand(componentName, componentNames, eventValueId, event.getNotificationType());
        }
    }

}
