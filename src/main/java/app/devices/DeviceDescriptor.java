/*
 * Immutable holder that pairs one device with its scan mode, config map, maintained flag and
 * category, which the scanner reads to decide whether and how to probe it. The fields are final,
 * but getConfig returns the map itself, so the scanner's writes land in it.
 */
package app.devices;

import app.device4.AbstractDevice;
import config.ConfigMap;

public class DeviceDescriptor {

    /**
     * The scanner probes ALWAYS and SOMETIMES entries; NEVER entries are skipped.
     */
    public enum ScanMode {
        ALWAYS,NEVER,SOMETIMES;
    }

    private final AbstractDevice device;
    private final ConfigMap config;
    private final DeviceLoader.DeviceCategory deviceType;
    private final boolean maintained;
    private final ScanMode scanMode;

    public DeviceDescriptor(AbstractDevice device, ScanMode scanMode, ConfigMap config, boolean maintained, DeviceLoader.DeviceCategory deviceType) {
        this.device = device;
        this.config = config;
        this.scanMode = scanMode;
        this.maintained = maintained;
        this.deviceType = deviceType;
    }

    public ScanMode getScanMode() {
        return scanMode;
    }

    public AbstractDevice getDevice() {
        return device;
    }

    public ConfigMap getConfig() {
        return config;
    }

    public DeviceLoader.DeviceCategory getDeviceType() {
        return deviceType;
    }

    public boolean isMaintained() {
        return maintained;
    }
}
