package app.lightsystem;

import app.device4.BusType;
import config.ConfigMap;
import logging3.LoggerFactory;
import transport.UartCommunicator;

public class LightSystemVariantH extends LorvirenLis112 {


    public LightSystemVariantH(UartCommunicator connection, BusType lin, ConfigMap defaultConfig, ConfigMap myConfig,
                               LoggerFactory loggingFacility, boolean hasMainSwitch, Long updateInterval) {
        // The four byte values and hasMainSwitch are passed through unchanged, so their order must
        // follow LorvirenLis112's constructor parameters.
        super(connection, lin, defaultConfig,
                myConfig, loggingFacility,
                (byte) 1, (byte) 3,
                (byte) 2, (byte) 4,
                hasMainSwitch,
                updateInterval);
    }
}
