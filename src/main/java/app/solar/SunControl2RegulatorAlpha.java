/*
 * Fills in the two diagnostic hooks of SunControl2Regulator. createRequest returns an array with
 * the same contents for every command byte, and isValidResponse compares part of a reply against
 * fixed bytes.
 */
package app.solar;

import java.util.Arrays;

import app.device4.BusType;
import config.ConfigMap;
import logging3.LoggerFactory;
import transport.UartCommunicator;

public class SunControl2RegulatorAlpha
extends SunControl2Regulator {
    public SunControl2RegulatorAlpha(UartCommunicator comm, BusType context, ConfigMap mainConfig, ConfigMap deviceConfig, LoggerFactory logger, Long pollInterval) {
        super(comm, context, mainConfig, deviceConfig, logger, pollInterval);
    }

    @Override
    boolean isValidResponse(byte[] response) {
        byte[] expected = new byte[]{};
        // Takes the bytes after the first three, excluding the last one; a reply shorter than four
        // bytes makes copyOfRange throw.
        byte[] actual = Arrays.copyOfRange(response, 3, response.length - 1);
        return Arrays.equals(expected, actual);
    }

    @Override
    byte[] createRequest(byte command) {
        byte[] requestRaw = new byte[]{};
        return requestRaw;
    }
}
