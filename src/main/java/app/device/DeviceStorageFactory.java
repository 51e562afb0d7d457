/*
 * Creates device stores that all share the one database repository and MachBasicDeviceStorage
 * passed in at construction.
 */
package app.device;

import com.misarex.app.database.MachRepository;

import app.devicestore.DeviceStore;
import app.devicestore.DeviceStoreFactory;

public class DeviceStorageFactory implements DeviceStoreFactory {
    private final MachRepository database;
    private final MachBasicDeviceStorage machBasic;

    public DeviceStorageFactory(MachRepository database, MachBasicDeviceStorage machBasic) {
        this.database = database;
        this.machBasic = machBasic;
    }

    @Override
    public DeviceStore open(String databaseName) {
        // The database name is not used, and each call builds a new store with its own write
        // executor.
        return new AndroidDeviceStorage(this.database, this.machBasic);
    }
}
