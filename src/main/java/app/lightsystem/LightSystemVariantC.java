package app.lightsystem;

import app.device4.BusType;
import config.ConfigMap;
import logging3.LoggerFactory;
import transport.UartCommunicator;

public class LightSystemVariantC extends LorvirenLightSystem {

    public LightSystemVariantC(UartCommunicator connection, BusType lin, ConfigMap defaultConfig, ConfigMap myConfig,
                               LoggerFactory loggingFacility, Long updateInterval) {
        // The six byte values are passed through unchanged, so their order must follow the
        // parameter order of LorvirenLightSystem's constructor.
        super(connection, lin, defaultConfig,
                myConfig, loggingFacility,
                (byte) 1, (byte) 3, (byte) 5,
                (byte) 2, (byte) 4, (byte) 59,
                updateInterval);
    }
}
