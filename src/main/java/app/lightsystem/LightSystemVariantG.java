package app.lightsystem;

import app.device4.BusType;
import config.ConfigMap;
import logging3.LoggerFactory;
import transport.UartCommunicator;

public class LightSystemVariantG extends LorvirenLis112 {


    public LightSystemVariantG(UartCommunicator connection, BusType lin, ConfigMap defaultConfig, ConfigMap myConfig,
                               LoggerFactory loggingFacility, boolean hasMainSwitch, Long updateInterval) {
        // The four byte values and hasMainSwitch are passed through unchanged, so their order must
        // follow LorvirenLis112's constructor parameters.
        super(connection, lin, defaultConfig,
                myConfig, loggingFacility,
                (byte) 32, (byte) 34,
                (byte) 33, (byte) 35,
                hasMainSwitch,
                updateInterval);
    }
}
