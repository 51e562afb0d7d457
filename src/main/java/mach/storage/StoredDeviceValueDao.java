/*
 * Declares storing a device value and looking one up by device and value id.
 */
package mach.storage;

import app.model.StoredDeviceValue;

public interface StoredDeviceValueDao {

    void insert(StoredDeviceValue storedDeviceValue);

    StoredDeviceValue get(String deviceId, String valueId);
}
