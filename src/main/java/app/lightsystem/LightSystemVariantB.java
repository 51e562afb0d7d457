package app.lightsystem;

import app.device4.BusType;
import config.ConfigMap;
import logging3.LoggerFactory;
import transport.UartCommunicator;

public class LightSystemVariantB extends LorvirenLightSystem {

    public LightSystemVariantB(UartCommunicator connection, BusType lin, ConfigMap defaultConfig, ConfigMap myConfig,
                               LoggerFactory loggingFacility, Long updateInterval) {
        // The six byte values are passed through unchanged, so their order must follow the
        // parameter order of LorvirenLightSystem's constructor.
        super(connection, lin, defaultConfig,
                myConfig, loggingFacility,
                (byte) 32, (byte) 36, (byte) 40,
                (byte) 33, (byte) 37, (byte) 41,
                updateInterval);
    }
}
