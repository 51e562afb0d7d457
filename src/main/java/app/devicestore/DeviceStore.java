/*
 * Interface for storing string values keyed by device id and value id.
 */
package app.devicestore;

import config.ConfigList;

public interface DeviceStore {
    void flush();

    ConfigList getValues(String deviceId, String valueId);

    boolean shutdown();

    void putValue(String deviceId, String valueId, String val);
}
