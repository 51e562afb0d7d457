/*
 * Handles the reply to HttpProxyDevice's poll: parses it as a JSON array, pairs element i with the
 * i-th value id of the list the poll was built from, and applies each value to the device.
 */
package app.devices2;

import app.callback2.Callback;
import app.config.ValueConfigs.ValueId;
import config.ConfigList;
import json.JsonParser;

import java.util.List;

class PollResponseHandler implements Callback<String> {

    final HttpProxyDevice device;
    final List valueIds;

    PollResponseHandler(HttpProxyDevice self, List valueIds) {
        this.device = self;
        this.valueIds = valueIds;
    }

    @Override
    public void onSuccess(String response) {
        try {
            device.log.traceArgs("received response: `{}`", response);
            JsonParser parser = new JsonParser();
            ConfigList values = (ConfigList) parser.parse(response);
            // Elements are matched by position, so the reply must list values in the same order as
            // the requested ids; each number is truncated to int before applyRawValue.
            for (int i = 0; i < values.size(); i++) {
                ValueId valueId = (ValueId) valueIds.get(i);
                Number value = (Number) values.get(i);
                int intValue = value.intValue();
                device.log.debug("received value `{}` for valueId `{}`", intValue, valueId);
                device.applyRawValue(valueId, intValue);
            }
            device.polling = false;
        } catch (Throwable e) {
            onError(e);
        }
    }

    @Override
    public void onError(Throwable e) {
        device.log.error("Exception while making HTTP value request!", e);
        // The flag is cleared on both success and failure, which is what lets the device's next
        // readValues start a new poll.
        device.polling = false;
    }

}
