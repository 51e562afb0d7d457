/*
 * Captures the store factory, UART link, IO-board firmware model and version, and logger factory
 * once. Each create call then forwards them, together with the device id and its two configs, to
 * DeviceFactory.createCalrilixDieselHeater.
 */
package device;

import app.device4.DeviceChannel;
import app.devicestore.DeviceStoreFactory;
import config.ConfigMap;
import logging3.LoggerFactory;
import transport.UartCommunicator;

/**
 * Builds the Calrilix diesel heater driver; unlike the other drivers it also gets the firmware
 * model and version of the IO board.
 */
class CalrilixDieselDriverFactory implements DeviceFactory.DriverFactory {

    private final DeviceStoreFactory storeFac;
    private final UartCommunicator uart;
    private final String firmwareModel;
    private final String firmwareVersion;
    private final LoggerFactory context;

    CalrilixDieselDriverFactory(DeviceStoreFactory storeFac, UartCommunicator uart, String firmwareModel,
                                String firmwareVersion, LoggerFactory context) {
        this.storeFac = storeFac;
        this.uart = uart;
        this.firmwareModel = firmwareModel;
        this.firmwareVersion = firmwareVersion;
        this.context = context;
    }

    /**
     * Called once per device; deviceConfig and config are passed through untouched, and the result
     * is whatever the static factory builds.
     */
    @Override
    public DeviceChannel create(String id, ConfigMap deviceConfig, ConfigMap config) {
        return DeviceFactory.createCalrilixDieselHeater(storeFac, uart, firmwareModel, firmwareVersion, context, id, deviceConfig, config);
    }
}
