/*
 * Contract for a device scan whose result arrives through a callback.
 */
package app.devices;

import app.callback2.Callback;
import config.ConfigMap;

public interface DeviceScanner {

    void scan(boolean extended, Callback<ConfigMap> callback);

}
