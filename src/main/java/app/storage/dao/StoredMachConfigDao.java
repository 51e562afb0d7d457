/*
 * Declares saving, machId lookup and wholesale clearing of DeviceInfo records.
 */
package app.storage.dao;

import app.model.DeviceInfo;

public interface StoredMachConfigDao {

    void save(DeviceInfo deviceInfo);

    DeviceInfo findByMachId(String machId);

    void clear();
}
