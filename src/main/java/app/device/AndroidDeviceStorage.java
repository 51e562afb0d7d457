/*
 * Implements the device key-value store by picking a backend for each device id and key. The four
 * gas-sensor keys of the gas sensor device go to MachBasicDeviceStorage, and every other pair goes
 * to the MachRepository database. Reads run on the caller's thread and come back wrapped in a
 * ConfigList. Writes are handed to a BoundedExecutor and run later, so a read made right after a
 * write may still see the old value.
 */
package app.device;

import android.util.Log;

import app.devicestore.DeviceStore;

import com.misarex.app.database.MachRepository;

import config.ConfigList;
import config.ConfigMap;

import logging2.LogcatLoggerFactory;

import logging3.Logger2;

import task.scheduler.BoundedExecutor;

public class AndroidDeviceStorage implements DeviceStore {
    private final MachRepository database;
    private final MachBasicDeviceStorage machBasic;
    private final BoundedExecutor executor;

    AndroidDeviceStorage(MachRepository database, MachBasicDeviceStorage machBasic) {
        this.database = database;
        this.machBasic = machBasic;
        LogcatLoggerFactory factory = new LogcatLoggerFactory();
        Logger2 logger = factory.getLogger(AndroidDeviceStorage.class);
        // Every putValue call queues its write on this one executor, which uses the
        // THROW_EXCEPTION queue-full policy.
        this.executor = new BoundedExecutor(30L, 100,
                BoundedExecutor.QueueFullPolicy.THROW_EXCEPTION, logger);
    }

    private void storeInMachBasic(String deviceId, String key, String value) {
            machBasic.writeValue(deviceId, key, value);
    }

    private void storeInDatabase(String deviceId, String key, String value) {
            database.saveKeyValue(deviceId, key, value);
    }

    @Override
    public ConfigList getValues(String deviceId, String key) {
        String value;
        // isGasSensorKey accepts exactly the pairs that MachBasicDeviceStorage can map to a key
        // code, so its read never hits the null-key path.
        if (machBasic.isGasSensorKey(deviceId, key)) {
            value = machBasic.readValue(deviceId, key);
        } else {
            value = database.getKeyValue(deviceId, key);
        }
        // A missing value from either backend yields an empty list rather than null. This includes
        // a gas-sensor read that failed and was logged.
        if (value == null) {
            Log.d("AndroidDeviceStorage", "No device value for " + deviceId + ", " + key + " in device storage.");
            return new ConfigList();
        }
        // Otherwise the result holds one map: deviceId "d1", key "k" and value "v" give
        // [{deviceId=d1, key=k, value=v}].
        ConfigMap map = new ConfigMap();
        map.put("deviceId", deviceId);
        map.put("key", key);
        map.put("value", value);
        ConfigList list = new ConfigList();
        list.add(map);
        return list;
    }

    @Override
    public void putValue(String deviceId, String key, String value) {
        if (machBasic.isGasSensorKey(deviceId, key)) {
            // The lambda captures the arguments, so the queued write uses the values passed at
            // this call.
            executor.execute(() -> storeInMachBasic(deviceId, key, value));
        } else {
            executor.execute(() -> storeInDatabase(deviceId, key, value));
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public boolean shutdown() {
        return true;
    }
}
