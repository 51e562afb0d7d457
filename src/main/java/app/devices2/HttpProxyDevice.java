/*
 * Exposes a remote HTTP endpoint as a device whose channels are the value ids listed in the device
 * config's valueMappings. Writes are form-encoded posts to host/api/set, and the calling thread
 * waits until the response arrives. Reads are polled: readValues queues one pollHttpDevice job on
 * pollQueue, which posts a JSON array of remote ids to host/api/get and hands the reply to
 * PollResponseHandler. That handler feeds each returned number to applyRawValue, which publishes
 * only values that differ from lastValues. The handler also clears the shared polling flag so the
 * next readValues can start another poll.
 */
package app.devices2;

import app.callback2.Callback;
import app.callback2.MessageSender;
import app.config.ValueConfigs;
import app.config.ValueConfigs.DeviceType;
import app.config.ValueConfigs.ValueId;
import app.config.ValueConfigs.ValueType;
import app.device4.AbstractDevice;
import config.ConfigMap;
import logging3.Logger2;
import logging3.LoggerFactory;
import task.scheduler.BoundedExecutor;
import value.Value;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public class HttpProxyDevice extends AbstractDevice {

    private MessageSender httpClient;
    private ConfigMap properties;
    /**
     * Being an EnumMap, it iterates in enum declaration order, and that order fixes the sequence
     * of ids in each poll request and in the reply.
     */
    private Map<ValueId, String> remoteIds;
    private String host;
    private BoundedExecutor pollQueue;
    Logger2 log;
    /**
     * Set by readValues and cleared by PollResponseHandler or by the catch in pollHttpDevice;
     * while it is true, readValues queues nothing, so polls never overlap.
     */
    boolean polling;

    public HttpProxyDevice(ConfigMap deviceConfig, ConfigMap properties, MessageSender httpClient, LoggerFactory loggerFactory) {
        super(DeviceType.HTTP_PROXY_DEVICE, deviceConfig, loggerFactory.getLogger(HttpProxyDevice.class));
        // The nested config must hold a Number under pollingInterval and a map under
        // valueMappings, or construction throws.
        ConfigMap config = (ConfigMap) deviceConfig.get("config");
        this.properties = properties;
        this.httpClient = httpClient;
        this.host = (String) config.get("host");
        this.remoteIds = new EnumMap<>(ValueId.class);
        this.pollQueue = new BoundedExecutor(1);
        this.polling = false;
        this.log = loggerFactory.getLogger(HttpProxyDevice.class);
        this.setPollInterval(((Number) config.get("pollingInterval")).longValue());
        ConfigMap valueMappings = (ConfigMap) config.get("valueMappings");
        for (Object key : valueMappings.keySet()) {
            String remoteId = (String) valueMappings.get(key);
            // Mapping keys must be exact ValueId constant names; valueOf throws
            // IllegalArgumentException for any other string.
            remoteIds.put(ValueId.valueOf((String) key), remoteId);
        }
        // Seeds lastValues with each channel's configured default, so storeValueIfChanged always
        // has a prior value to compare against.
        for (ValueId valueId : remoteIds.keySet()) {
            ConfigMap type = getConfig(valueId);
            Value<?> defaultValue = ValueConfigs.getDefaultValue(type);
            lastValues.put(valueId, defaultValue);
        }
    }

    @Override
    public ConfigMap getDeviceConfig() {
        return new ConfigMap();
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public boolean writeValue(ValueId valueId, Value<?> value) {
        // Validation runs before any request, so an invalid value throws without contacting the
        // host.
        validateValue(valueId, value);
        log.errorArgs("setting value in device `{}`: <{}, {}>", getDeviceType(), valueId, value);
        String url = host + "/api/set";
        String body;
        ConfigMap config = getConfig(valueId);
        ValueType dataType = ValueConfigs.getValueType(config);
        String remoteId = remoteIds.get(valueId);
        switch (dataType) {
            case CATEGORICAL:
                // Categorical values are sent as their category index, the inverse of categoryIdAt
                // in applyRawValue.
                body = "id=" + remoteId + "&value=" + categoryIndexOf(value.asString(), config);
                break;
            case STRING:
                throw new IllegalArgumentException("Http proxy device does not support string state types!");
            case INTEGER:
                // For remote id x and value 5 the body is id=x&value=5; a FLOAT channel would send
                // value=5.0.
                body = "id=" + remoteId + "&value=" + value.asLong();
                break;
            case FLOAT:
                body = "id=" + remoteId + "&value=" + value.asDouble();
                break;
            default:
                throw new IllegalArgumentException("Unknown data type: " + dataType);
        }
        // block until the request has completed
        CountDownLatch latch = new CountDownLatch(1);
        // The one-element array lets the anonymous callback hand a failure to the waiting thread;
        // a null entry after await means success.
        Throwable[] errors = {null};
        httpClient.sendWithHeaders(url, body, "application/x-www-form-urlencoded", null,
                new Callback<String>() {
                    @Override
                    public void onSuccess(String data) {
                        latch.countDown();
                    }

                    @Override
                    public void onError(Throwable t) {
                        errors[0] = t;
                        latch.countDown();
                    }
                }
        );
        try {
            // Waits with no timeout until either callback counts down; an interrupt is rethrown as
            // a RuntimeException.
            latch.await();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        return errors[0] == null;
    }

    @Override
    public Value<?> getValue(ValueId valueId) {
        this.checkValueId(valueId);
        log.traceArgs("getting value of " + valueId);
        // Returns the value cached by the last poll, or the constructor's default; the host is not
        // contacted.
        return (Value<?>) lastValues.get(valueId);
    }

    @Override
    public Set<ValueId> getChannels() {
        return new HashSet<>(remoteIds.keySet());
    }

    @Override
    public boolean shutdown() {
        // The poll executor is stopped first, and because && short-circuits, super.shutdown is
        // skipped if that wait returns false.
        return pollQueue.shutdownAndAwait() && super.shutdown();
    }

    @Override
    protected void readValues() {
        if (!polling) {
            polling = true;
            HttpProxyDevice self = this;
            pollQueue.execute(() -> {
                self.pollHttpDevice();
            });
        }
    }

    /**
     * Builds a JSON array such as ["a","b"] for two mapped ids and sends it asynchronously; the
     * same valueIds list goes to PollResponseHandler so that reply elements can be matched by
     * position.
     */
    private void pollHttpDevice() {
        try {
            log.traceArgs("polling HTTP device");
            List<ValueId> valueIds = new ArrayList<>(remoteIds.keySet());
            StringBuilder body = new StringBuilder();
            body.append('[');
            for (int i = 0; i < valueIds.size(); i++) {
                ValueId valueId = valueIds.get(i);
                String remoteId = this.remoteIds.get(valueId);
                body.append("\"").append(remoteId).append("\"");
                if (i < valueIds.size() - 1) {
                    body.append(',');
                }
            }
            body.append(']');
            String url = host + "/api/get";
            String bodyStr = body.toString();
            log.errorArgs("sending request with body: {}", bodyStr);
            httpClient.sendWithHeaders(url, bodyStr, "application/json", null,
                new PollResponseHandler(this, valueIds)
            );
        } catch (Throwable e) {
            log.error("Exception while polling HTTP device!", e);
            // Clears the flag when building or sending fails synchronously; otherwise every later
            // readValues would skip polling.
            polling = false;
        }
    }

    @Override
    public boolean isConnected2() {
        return true;
    }

    /**
     * Receives each polled number truncated to int; the channel's type decides its meaning, so raw
     * 3 becomes long 3, double 3.0, or the category id at index 3.
     */
    final void applyRawValue(ValueId valueId, int intValue) {
        ConfigMap config = getConfig(valueId);
        ValueType type = ValueConfigs.getValueType(config);
        Value<?> value;
        switch (type) {
            case STRING:
                throw new IllegalArgumentException("String type not supported!");
            case INTEGER:
                value = new Value<>((long) intValue);
                break;
            case CATEGORICAL:
                String element = categoryIdAt(intValue, config);
                value = new Value<>(element);
                break;
            case FLOAT:
                value = new Value<>((double) intValue);
                break;
            default:
                throw new IllegalArgumentException("Unknown value type: " + type);
        }
        storeValueIfChanged(valueId, value);
    }

    private void storeValueIfChanged(ValueId valueId, Value<?> value) {
        Value<?> lastValue = (Value<?>) lastValues.get(valueId);
        // Changed values are both cached and published, while equal values are dropped so
        // listeners see only changes.
        if (!lastValue.equals(value)) {
            log.errorArgs("value `{}` changed to `{}`", valueId, value);
            lastValues.put(valueId, value);
            publishValue(valueId, value);
        }
    }
}
