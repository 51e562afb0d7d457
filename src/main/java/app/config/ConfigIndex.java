/*
 * Answers device-configuration lookups over data built elsewhere: a driver-template map keyed by
 * device type and version, a map of device entries by id, and a list of built device configs. It
 * also keeps its own id index over that list. Lookups by id go through the map or the index, and
 * `getDeviceRef` yields the (type, version) key that `getConfigByRef` resolves to a driver
 * template. `listNames` and `listDeviceNames` filter the list in its order.
 */
package app.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import config.ConfigMap;
import mapping.VirtualDevice;
import util.Pair;

public class ConfigIndex extends ValueConfigs {
    private Map<Pair<DeviceType, String>, ConfigMap> driverConfigs;
    private Map<String, ConfigMap> devicesById;
    private List<ConfigMap> deviceList;
    private Map<String, ConfigMap> idIndex;

    public ConfigIndex(Map<Pair<DeviceType, String>, ConfigMap> driverConfigs,
                       Map<String, ConfigMap> devicesById,
                       List<ConfigMap> deviceList) {
        this.driverConfigs = driverConfigs;
        this.devicesById = devicesById;
        this.deviceList = deviceList;
        // make 1:1 map for implicit ID access of devices by their ID
        this.idIndex = new HashMap<>();
        // Entries are keyed by their "id" value; if two entries share an id, the later one in the
        // list replaces the earlier.
        for (ConfigMap dev: deviceList) {
            idIndex.put((String) dev.get("id"), dev);
        }
    }

    @Override
    public ConfigMap getConfig(String id) {
        // Any failure, including a missing entry, surfaces as a RuntimeException naming the id,
        // without the original cause attached.
        try {
            ConfigMap result = devicesById.get(id);
            if (result == null) {
                throw new IllegalArgumentException("Configuration for device " + id + " missing!");
            }
            return result;
        } catch (Throwable e) {
            throw new RuntimeException("Cannot find device config for " + id);
        }
    }

    @Override
    public Collection<String> listIds() {
        // Returns the map's live key view, so later changes to the map show through it.
        return devicesById.keySet();
    }

    @Override
    public List<String> listNames() {
        List<String> result = new ArrayList<>();
        for (ConfigMap device2: deviceList) {
            if (VirtualDevice.isRawWrapper(device2)) {
                result.add((String) device2.get("id"));
            }
        }
        return result;
    }

    @Override
    public Pair<DeviceType, String> getDeviceRef(String deviceId) {
        try {
            // A missing device, a null or unknown driver string, or a wrong value type all end in
            // the RuntimeException below, which carries the cause.
            ConfigMap config = this.getConfig(deviceId);
            // The stored driver string is upper-cased, as in populate, to match a constant name.
            DeviceType driverId = DeviceType.valueOf(((String) config.get("driver")).toUpperCase(Locale.ROOT));
            String driverVersionId = (String) config.get("driverVersion");
            // The pair has the same shape as the keys `DeviceConfigSet` builds from template "id"
            // and "version", so it can be passed straight to `getConfigByRef`.
            return new Pair<>(driverId, driverVersionId);
        } catch (Throwable e) {
            throw new RuntimeException("Failed to find driver for device " + deviceId, e);
        }
    }

    @Override
    public ConfigMap getConfigByRef(Pair<DeviceType, String> ref) {
        return driverConfigs.get(ref);
    }

    @Override
    public List<String> listDeviceNames() {
        List<String> result = new ArrayList<>();
        for (ConfigMap device: deviceList) {
            if (VirtualDevice.isSupportedType(device)) {
                result.add((String) device.get("id"));
            }
        }
        return result;
    }

    @Override
    public ConfigMap getConfigById(String id) {
        // Unlike `getConfig`, this reads the index built from the device list, and it returns null
        // instead of throwing when the id is absent.
        return this.idIndex.get(id);
    }
}
