/*
 * Data holder that Gson fills from a device's JSON config record, mapping the JSON keys id and
 * type onto deviceId and deviceType. Only the config object has a getter, and toString prints
 * every field.
 */
package app.config2;

import com.google.gson.JsonObject;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

public class MachConfigDto implements Serializable {

    @SerializedName("id")
    String deviceId;
    @SerializedName("config")
    JsonObject config;

    @SerializedName("driver")
    String driver;

    @SerializedName("driverVersion")
    String driverVersion;

    @SerializedName("type")
    String deviceType;


    public JsonObject getConfig() {
        return config;
    }

    @Override
    public String toString() {
        return "MachConfigDTO{" +
                "driver='" + driver + '\'' +
                ", driverVersion='" + driverVersion + '\'' +
                ", id='" + deviceId + '\'' +
                ", type='" + deviceType + '\'' +
                ", config=" + config +
                '}';
    }
}
