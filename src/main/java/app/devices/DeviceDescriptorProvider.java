/*
 * Supplies the device descriptors to scan for a given source-type string.
 */
package app.devices;

import java.util.List;

public interface DeviceDescriptorProvider {
    List<DeviceDescriptor> getDescriptors(String sourceType);
}
