/*
 * Declares a per-device channel whose values are addressed by ValueConfigs.ValueId: lifecycle
 * calls (initialize, reset, shutdown), a boolean writeValue next to callback-based request, per-ID
 * value and configuration lookups, and setters that hand it listeners for requests, scans and
 * notifications.
 */
package app.device4;

import app.callback2.Callback;
import app.config.ValueConfigs;
import config.ConfigMap;
import events.CommandListener;
import events.ValueListener;
import events.EventListener;
import java.util.Set;
import value.Value;

/**
 * Channel for one device, addressed per ValueConfigs.ValueId. request reports its outcome through
 * the callback.
 */
public interface DeviceChannel {
    void initialize();
    boolean isWriteAsync();
    boolean writeValue(ValueConfigs.ValueId valueId, Value<?> value);
    void setRequestSink(CommandListener listener);
    void request(ValueConfigs.ValueId valueId, Value<?> value, Callback<Boolean> callback);
    boolean reset();
    void setScanListener(ValueListener listener);
    ValueConfigs.DeviceType getDeviceType();
    Value<?> getValue(ValueConfigs.ValueId valueId);

    Set<ValueConfigs.ValueId> getChannels();
    Set<ValueConfigs.ValueId> getActiveChannels();

    void setNotificationSink(EventListener listener);
    void update(ValueConfigs.ValueId valueId, Value<?> value);
    ConfigMap getConfig(ValueConfigs.ValueId valueId);

    boolean shutdown();
}
