/*
 * Declares storage for registered devices: writes, lookups by machId or by the selected flag, and
 * a bulk delete that falls back to a default selection.
 */
package app.storage.dao;

import app.model.RegisteredDevice;

import java.util.List;

public interface RegisteredDeviceDao {
    void insertAll(List<RegisteredDevice> devices);

    void insert(RegisteredDevice devices);


    List<RegisteredDevice> getByMachIds(final List<String> machIds);

    void delete(RegisteredDevice... devices);

    void update(RegisteredDevice... devices);

    RegisteredDevice getSelected();

    RegisteredDevice findByMachId(String machId);

    List<RegisteredDevice> getAll();

    void deleteAllAndSelectDefault(List<RegisteredDevice> devices);
}
