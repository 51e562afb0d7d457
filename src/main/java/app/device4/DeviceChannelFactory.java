/*
 * Builds a DeviceChannel from a path, device type, serial and configuration.
 */
package app.device4;

import app.config.ValueConfigs;
import config.ConfigMap;

public interface DeviceChannelFactory {
   DeviceChannel create(String path, ValueConfigs.DeviceType type, String serial, ConfigMap config);
}
