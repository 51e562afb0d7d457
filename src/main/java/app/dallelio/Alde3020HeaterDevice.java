package app.dallelio;

import app.protocol.LinFrame;

import app.device4.BusType;

import codec.BitUtils;

import config.ConfigMap;

import app.devicestore.DeviceStoreFactory;

import logging3.LoggerFactory;

import app.config.ValueConfigs;

import transport.UartCommunicator;

/**
 * Device logic for Alde Heaters 3020
 */
public class Alde3020HeaterDevice extends AldeHeaterDevice {

    private final BusType connection;
    private final UartCommunicator communicator;

    /**
     * The Alde Heater device is LIN slave that provides information over LIN bus.
     *
     * @param uartCommunicator provider of UART
     * @param busType          bus at which device listens
     * @param deviceConfig     config of device - most probably generated during detection
     */
    public Alde3020HeaterDevice(UartCommunicator uartCommunicator, BusType busType, ConfigMap deviceConfig, ConfigMap initialConfig, DeviceStoreFactory deviceStoreFactory, LoggerFactory loggerFactory, Long pollInterval) {
        super(ValueConfigs.DeviceType.ALDE_HEATERS_3020, uartCommunicator, busType, deviceConfig, initialConfig, deviceStoreFactory, loggerFactory, pollInterval);
        this.connection = busType;
        this.communicator = uartCommunicator;
    }

    @Override
    public boolean isConnected2() {
        // Makes at most two attempts. Exceptions are swallowed, and an invalid response also leads
        // to the second attempt.
        for (int i = 0; i < 2; ++i) {
            try {
                // This is the same LIN frame address that AldeHeaterDevice polls.
                byte address = (byte) 0b00011011;
                LinFrame request = new LinFrame(connection, address);

                byte[] response = communicator.sendInfoFrame(request);
                if (BitUtils.verifyChecksum(response, true)) {
                    // reads the heater version into detectedType
                    getHeaterVersion();
                    // Only detectedType 1 counts as this model. getDeviceConfig labels that type
                    // "3020_HE".
                    return detectedType == 1;
                }
            } catch (Throwable e) {
                // ignore it
            }
        }
        return false;
    }


}
