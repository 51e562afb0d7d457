package app.config2;

import com.google.gson.JsonObject;

import java.io.Serializable;

import serialization.JsonKey;

public class MachConfigDto implements Serializable {

    @JsonKey("id")
    String deviceId;
    @JsonKey("config")
    JsonObject config;

    @JsonKey("driver")
    String driver;

    @JsonKey("driverVersion")
    String driverVersion;

    @JsonKey("type")
    String deviceType;


    public JsonObject getConfig() {
        return config;
    }

    @Override
    public String toString() {
        // Prints the whole config object, so the output grows with the size of the config.
        return "MachConfigDTO{" +
                "driver='" + driver + '\'' +
                ", driverVersion='" + driverVersion + '\'' +
                ", id='" + deviceId + '\'' +
                ", type='" + deviceType + '\'' +
                ", config=" + config +
                '}';
    }
}
