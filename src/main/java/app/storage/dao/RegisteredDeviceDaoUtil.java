package app.storage.dao;

import app.model.RegisteredDevice;

import java.util.List;

public final class RegisteredDeviceDaoUtil {
    // Deletes the given devices, then marks the first stored device as selected if none is selected.
    public static void deleteAllAndSelectDefault(RegisteredDeviceDao deviceDao, List<RegisteredDevice> devices) {
        for (RegisteredDevice device : devices){
            deviceDao.delete(device);
        }

        // A device that is already selected is kept. One is only chosen when none is selected.
        RegisteredDevice selectedDevice = deviceDao.getSelected();
        if (null == selectedDevice) {
            List<RegisteredDevice> devicesDb = deviceDao.getAll();

            if ((null == devicesDb) || devicesDb.isEmpty()) {
                return;
            }

            // This is the first row getAll returns. That query has no ORDER BY, so which device is
            // first depends on the database.
            selectedDevice = devicesDb.get(0);
            // State 1 is what getSelected filters on ("selected == 1"). Setting it here makes this
            // device the one getSelected returns afterwards.
            selectedDevice.setState(1);

            // update matches rows by id, which this device has because it was just read back from
            // the table.
            deviceDao.update(selectedDevice);
        }
    }
}
