package app.devicestore;

/**
 * Interface that opens a DeviceStore for a given address string.
 */
public interface DeviceStoreFactory {
    DeviceStore open(String address);
}
