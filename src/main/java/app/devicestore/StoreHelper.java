/*
 * Static helpers around a DeviceStore. Reads fetch the records for a device and value id and
 * return the value of the first record whose key and deviceId fields both match, or null on
 * failure. Writes go straight to putValue, and the DeviceType and ValueId overloads use the enums'
 * toString() results as ids.
 */
package app.devicestore;

import config.ConfigList;
import config.ConfigMap;
import app.config.ValueConfigs.DeviceType;
import app.config.ValueConfigs.ValueId;
import java.util.AbstractMap;
import java.util.Iterator;
import logging3.Logger2;

public class StoreHelper  {
    /**
     * Returns null when readString finds nothing; otherwise Boolean.valueOf gives true only for
     * "true" in any letter case, so "TRUE" yields true and "yes" yields false.
     */
    public static Boolean readBoolean(String address, String valueId, DeviceStore backend, Logger2 logger) {
        String strVal = readString(address, valueId, backend, logger);
        if (strVal == null) {
            return null;
        } else {
            try {
                return Boolean.valueOf(strVal);
            } catch (ClassCastException e) {
                logger.warn("Error casting string value: {} to boolean.", strVal);
                return null;
            }
        }
    }

    /**
     * A null backend gives null without any lookup. A null record list, an entry that is not a
     * ConfigMap, or a value that is not a String throws inside the try. Such failures are logged
     * and fall through to null, as does finding no match.
     */
    public static String readString(String address, String valueId, DeviceStore backend, Logger2 logger) {
        if (backend == null) {
            return null;
        }
        try {
            ConfigList records = backend.getValues(address, valueId);
            Iterator entryIt = records.iterator();

            // Only a record whose key and device both match the request is returned.
            while (entryIt.hasNext()) {
                AbstractMap entry = (ConfigMap) entryIt.next();
                if (entry.containsKey("key") && entry.get("key").equals(valueId) && entry.containsKey("deviceId") && entry.get("deviceId").equals(address)) {
                    String value = (String) entry.get("value");
                    return value;

                }
            }
        } catch (Throwable e) {
            logger.warn( "Error retrieving stored value. Device: {}, valId: {}, Err: {}.", address, valueId,e.getMessage(), e);
        }
        return null;
    }

    public static String readStringForDevice(DeviceType deviceType, String valueId, DeviceStore backend, Logger2 logger) {
        return StoreHelper.readString(deviceType.toString(), valueId, backend, logger);
    }

    /**
     * A null backend is not checked here, so the putValue call throws NullPointerException.
     */
    public static void writeValue(String address, String valueName, String val, DeviceStore backend) {
        backend.putValue(address, valueName, val);
    }

    public static void writeValueForDevice(DeviceType deviceType, String valueName, String val, DeviceStore backend) {
        backend.putValue(deviceType.toString(), valueName, val);
    }

    public static void  writeValueForId(DeviceType deviceType, ValueId valueId, String val, DeviceStore backend) {
        backend.putValue(deviceType.toString(), valueId.toString(), val);
    }

}
