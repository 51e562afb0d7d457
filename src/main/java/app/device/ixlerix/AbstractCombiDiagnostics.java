/*
 * Talks to one bus address over a UartCommunicator: exchangeFrame writes request bytes in a
 * control frame and then reads the reply through an info frame. readCombiDiagnostic sends a fixed
 * request, rejects replies without the expected acknowledgement bytes and returns one reply byte,
 * which isAccEnabled reduces to a boolean. The static parse helpers each decode one field of a
 * reply frame, and the getters read values cached in the inherited lastValues map.
 */
package app.device.ixlerix;

import codec.BitUtils;

import app.config.ValueConfigs;
import app.device4.AbstractDevice;
import app.device4.BusType;
import app.devicestore.DeviceStore;
import app.protocol.LinFrame;
import app.rallatro.IxlerixHeater;

import com.misarex.lib.mach.devices.error.DeviceException;

import config.ConfigMap;

import logging3.Logger2;

import lombok.SneakyThrows;

import transport.UartCommunicator;

public abstract class AbstractCombiDiagnostics extends AbstractDevice {

    private final DeviceStore protocol;
    private final UartCommunicator transport;
    private final BusType address;
    private final Logger2 logger5;

    AbstractCombiDiagnostics(
            ValueConfigs.DeviceType deviceType,
            UartCommunicator transport,
            BusType address,
            ConfigMap globalConfig,
            ConfigMap deviceConfig,
            DeviceStore protocol,
            Logger2 logger5
    ) {
        super(deviceType, deviceConfig, logger5);
        this.protocol = protocol;
        this.transport = transport;
        this.address = address;
        this.logger5 = logger5;
    }

    /**
     * Keeps only the low four bits of byte 6, so the result lies in 0 to 15.
     */
    static int parseStatus(byte[] frame) {
        return BitUtils.extractLowBits(frame[6], 4);
    }

    @SneakyThrows
    private byte[] exchangeFrame(byte[] data) {
        transport.sendControlFrame(new LinFrame(address, (byte) 0x3C, data));
        return transport.sendInfoFrame(new LinFrame(address, (byte) 0x3D));
    }

    static int parseUnitType(byte[] frame) {
        return BitUtils.extractLowBits(frame[4], 4);
    }

    /**
     * A reading of 0 maps to 18; otherwise integer division truncates toward zero, e.g. 214 gives
     * (214-94)/10 = 12, so 30, and 50 gives -4, so 14.
     */
    static int parseTemperature(byte[] frame) {
        int tempRaw = frame[5] & 0xFF;

        int temperature;

        if (tempRaw == 0)
            temperature = 0;
        else
            temperature = (tempRaw - 94) / 10;

        return 18 + temperature;
    }

    /**
     * Joins the decimal text of two fields into a lookup key, e.g. frame[4] 0x25 and frame[3] 7
     * give "2" + "7", key 27; returns element 1 of the table entry, or the fixed negative value
     * when the key is absent.
     */
    static long parseSettingValue(byte[] frame) {
        String errorCode = Integer.toString(frame[4] >> 4);
        errorCode += Integer.toString(frame[3] & 0xFF);

        Integer[] deviceError = IxlerixHeater.errorTable.get(Integer.parseInt(errorCode));
        return deviceError == null ? -9007199254740991L : deviceError[1];
    }

    private static boolean isAckFrame(byte[] frame) {
        return frame[4] == 0x06 && frame[5] == (byte) 0xF2;
    }

    /**
     * A missing entry yields null, and a stored value of another type throws ClassCastException on
     * the cast.
     */
    protected Integer getAutomaticClimateControlRange() {
        return  (Integer) lastValues
                .get(ValueConfigs.ValueId.AUTOMATIC_CLIMATE_CONTROL_RANGE);
    }

    protected Integer getAccWorking() {
        return  (Integer) lastValues
                .get(ValueConfigs.ValueId.ACC_WORKING);
    }

    protected Integer getAutomaticClimateControlSetting() {
        return  (Integer) lastValues
                .get(ValueConfigs.ValueId.AUTOMATIC_CLIMATE_CONTROL_SETTING);
    }

    @SneakyThrows
    int readCombiDiagnostic() {

        byte[] data = buildDiagnosticRequest((byte) 0);

        byte[] rawResponse = exchangeFrame(data);

        if (!isAckFrame(rawResponse))
            throw new DeviceException("Wrong response from Ixlerix COMBI diagnostic frame!");

        return rawResponse[10] & 0xFF;
    }

    /**
     * Any failure, a rejected reply included, is logged and counted as 0, so this returns false
     * instead of throwing.
     */
    protected boolean isAccEnabled() {
        int val;
        try {
            val = this.readCombiDiagnostic();
        } catch (Throwable e) {
            logger5.error("Error checking if ACC is enabled on panel.", e);
            val = 0;
        }

        return (val == 1);
    }

    private byte[] buildDiagnosticRequest(byte sel) {
        return new byte[] { 0x04, 0x06, (byte) 0xB2, sel, 0x17, 0x46, 0x00, 0x20 };
    }
}
