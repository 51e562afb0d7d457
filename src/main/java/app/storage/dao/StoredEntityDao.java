/*
 * Declares persistence operations for DeviceInfo2 entities, including removal and lookup by a
 * String key.
 */
package app.storage.dao;

import app.model.DeviceInfo2;

public interface StoredEntityDao {
    void insert(DeviceInfo2 entity);

    void update(DeviceInfo2 entity);

    void delete(DeviceInfo2 entity);

    void deleteByKey(String key);

    DeviceInfo2 getByKey(String key);
}
