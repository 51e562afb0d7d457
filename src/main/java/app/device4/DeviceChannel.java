package app.device4;

import app.callback2.Callback;
import app.config.ValueConfigs;
import config.ConfigMap;
import channel.ChannelListener;
import channel.DeviceConfig;
import channel.MessageListener;
import java.util.Set;
import value.Value;

/**
 * Channel for one device, addressed per ValueConfigs.ValueId. request reports its outcome through
 * the callback. addListener takes a ChannelListener, while removeListener takes a MessageListener.
 */
public interface DeviceChannel {
    void clearMessageHandlers();
    boolean clearUiHandlers();
    boolean supports(ValueConfigs.ValueId valueId, Value<?> value);
    void addListener(ChannelListener listener);
    void request(ValueConfigs.ValueId valueId, Value<?> value, Callback<Boolean> callback);
    boolean reset();
    void setConfig(DeviceConfig config);
    ValueConfigs.DeviceType getStatus();
    Value<?> getValue(ValueConfigs.ValueId valueId);

    Set<ValueConfigs.ValueId> getChannels();
    Set<ValueConfigs.ValueId> getActiveChannels();

    void removeListener(MessageListener listener);
    void update(ValueConfigs.ValueId valueId, Value<?> value);
    ConfigMap getConfig(ValueConfigs.ValueId valueId);

    boolean shutdown();
}
