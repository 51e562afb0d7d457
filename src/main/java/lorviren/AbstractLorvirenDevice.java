/*
 * Base class for a LIN-attached electroblock adapter. It holds the bus, the UART communicator and
 * a device store, and provides the byte decoders a subclass applies to polled response frames.
 * Diagnostic queries are built by buildDiagnosticRequest, sent by sendDiagnosticFrame, then
 * checked by isDeviceVersionResponse or isFirmwareResponse. The only writable channel is
 * PANEL_VALUE: setValue, applyPanelValue and sendPanelValue lead to setValueWithRetry. That method
 * confirms a write by reading lastValues, so the subclass's polling must keep that map current.
 * The device version is cached after the first matching reply.
 */
package lorviren;

import com.misarex.lib.mach.devices.error.DeviceException;
import com.misarex.lib.mach.devices.error.DeviceTimedoutException;
import com.misarex.lib.mach.devices.error.MalformedMessageException;
import com.misarex.lib.mach.devices.error.RequestFailedException;
import com.misarex.lib.mach.devices.error.UartCommunicatorBlockedException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import config.ConfigMap;
import app.device4.AbstractDevice;
import app.device4.BusType;
import app.devicestore.DeviceStore;
import app.devicestore.DeviceStoreFactory;
import logging3.LoggerFactory;
import lombok.SneakyThrows;
import mapping.ConditionParser;
import app.protocol.LinFrame;
import task.scheduler.BoundedExecutor;
import transport.UartCommunicator;
import codec.BitUtils;
import app.config.ValueConfigs;
import app.config.ValueConfigs.ValueId;

//todo REFACTOR: duplicated code!!
//todo REFACTOR: code dublication -> dry
public abstract class AbstractLorvirenDevice extends AbstractDevice {
    /**
     * Shared by every instance and returned directly by getChannels, so it is wrapped as
     * unmodifiable to stop callers from changing it.
     */
    private static final Set<ValueId> supportedValueIds = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            ValueId.FRESH_WATER_LEVEL, ValueId.WASTE_WATER_LEVEL,
            ValueId.MAINS_SUPPLY_VALUE, ValueId.WATER_PUMP_VALUE,
            ValueId.CAR_BATTERY_VOLTAGE, ValueId.CAR_BATTERY_SOC,
            ValueId.LIVING_BATTERY_VOLTAGE, ValueId.LIVING_BATTERY_SOC,
            ValueId.PANEL_VALUE,
            ValueId.LIVING_MEASURED_TEMPERATURE, ValueId.OUTSIDE_MEASURED_TEMPERATURE,
            ValueId.OUTSIDE_TEMP_SENSOR_WORKING, ValueId.INSIDE_TEMP_SENSOR_WORKING,
            ValueId.CAR_BATTERY_INSTALLED, ValueId.LIVING_BATTERY_INSTALLED)));

    /**
     * Opened once in the constructor. Every parser passes it to reportError, and initialize
     * flushes it.
     */
    private final DeviceStore storage;
    private final UartCommunicator uart;
    private final BusType bus;
    /**
     * This byte starts every diagnostic request and is also expected at index 3 of a device
     * version reply. It is never reassigned here.
     */
    private byte LORVIREN_DIAGNOSTIC_DEVICE_ADDRESS_FOR_D_LSFOOT_SERIES = 0x04;
    /**
     * Stays null until getDeviceVersion receives a matching reply. After that, calls return this
     * value without bus traffic. Nothing here clears it.
     */
    private Integer cachedDeviceVersion = null;
    /**
     * shutdown only calls the superclass shutdown if this executor's shutdownAndAwait returns
     * true.
     */
    private BoundedExecutor shutdownLock;

    /**
     * The device type and the logger are fixed here for every subclass, so log lines are tagged
     * with this abstract class.
     */
    AbstractLorvirenDevice(UartCommunicator uart, BusType bus, ConfigMap deviceConfig, DeviceStoreFactory deviceStoreFactory, LoggerFactory loggingFactory) {
        super(ValueConfigs.DeviceType.LORVIREN_ELECTROBLOCK_AD_50_ADAPTER, deviceConfig, loggingFactory.getLogger(AbstractLorvirenDevice.class));
        storage = deviceStoreFactory.open("lorviren_ebl");
        this.uart = uart;
        this.bus = bus;
        shutdownLock = new BoundedExecutor(3L);
    }

    /**
     * Builds the 8-byte diagnostic request, with the target address as the fourth byte.
     * getDeviceVersion passes 0x00 and getFirmwareVersion passes 0x20; the other bytes are the
     * same for both.
     */
    private byte[] buildDiagnosticRequest(byte targetDeviceAddress){
        return new byte[]{
                LORVIREN_DIAGNOSTIC_DEVICE_ADDRESS_FOR_D_LSFOOT_SERIES,
                (byte)0x06,
                (byte)0xB2,
                targetDeviceAddress,
                (byte)0x19, (byte) 0x05, 0x00, 0x0C
        };
    }

    /**
     * The request goes out as a control frame, and the reply is fetched afterwards with a separate
     * info frame that carries no payload, so the two sends must stay in this order. Exceptions
     * propagate, and each caller handles them in its own way.
     */
    private byte[] sendDiagnosticFrame(byte[] request) throws DeviceTimedoutException, RequestFailedException,
            MalformedMessageException, UartCommunicatorBlockedException {
        LinFrame diagnosticRequestLinFrame = new LinFrame(bus, (byte) 0x3C, request);
        uart.sendControlFrame(diagnosticRequestLinFrame);
        LinFrame diagnosticResponseLinFrame = new LinFrame(bus, (byte)0x3D);
        return uart.sendInfoFrame(diagnosticResponseLinFrame);
    }

    /**
     * The requested value picks the second byte of the frame: 0 gives 0x3F and any other value
     * gives 0x7F, so 1 and 5 send the same frame. setValueWithRetry treats the first byte, 0x05,
     * as the frame identifier and the remaining eight bytes as payload.
     */
    private boolean sendPanelValue(int decodedValue) {
        int type = 0x3F;
        if (decodedValue != 0){
            type = 0x7F;
        }
        try {
        byte[] data = {
                0x05, (byte) type, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
            return setValueWithRetry(ValueId.PANEL_VALUE, decodedValue,
                    data);
        } catch (Throwable t) {
            logger.error("Error sending Lorviren ctrl frame!", t);
        }
        return false;
    }


    /**
     * Only indexes 4 and 5 are checked, so any array of six or more bytes with those values
     * passes. A shorter array throws ArrayIndexOutOfBoundsException.
     */
    private boolean isFirmwareResponse(byte[] diagnosticResponse) {
        return diagnosticResponse[4] == 0x06 && diagnosticResponse[5] == (byte) 0xF2;
    }

    /**
     * The slice runs from index 3 up to, but not including, the last byte. Equality with the seven
     * expected bytes therefore needs a reply of exactly 11 bytes. The final byte, index 10, is
     * left out of the comparison because it carries the version itself.
     */
    private boolean isDeviceVersionResponse(byte[] diagnosticResponse) {
        return Arrays.equals(new byte[]{
                LORVIREN_DIAGNOSTIC_DEVICE_ADDRESS_FOR_D_LSFOOT_SERIES,
                0x06,
                (byte) 0xF2,
                0x19, (byte)0x05, 0x01, 0x05
        }, Arrays.copyOfRange(diagnosticResponse, 3, diagnosticResponse.length - 1));
    }

    private boolean applyPanelValue(int requestedValue) {
            return sendPanelValue(requestedValue);
    }

    /**
     * Makes up to three attempts, each sending the frame and then waiting 2 s. The attempt
     * succeeds only if lastValues already shows the requested value, which depends on a poll
     * updating that map during the wait. Any throwable, including an interrupted sleep, is logged
     * and counts as one attempt. A failing call therefore blocks for about 6 s. For example,
     * requesting 1 while polls keep reporting 0 sends three frames and returns false.
     */
    private boolean setValueWithRetry(ValueId valueId, int requestedValue, byte[] requestData) {
        logger.info("setting {} to `{}`", valueId, requestedValue);
        int tries = 0;
        int maxRetries = 3;
        while (tries < maxRetries) {
            try {
                byte[] value = Arrays.copyOfRange(requestData, 1, requestData.length);
                LinFrame diagnosticLinFrame = new LinFrame(bus, requestData[0], value);
                uart.sendControlFrame(diagnosticLinFrame);
                // give the device time before checking the reported value
                Thread.sleep(2000L);
                int intTypeValue = ConditionParser.getIntOrZero(valueId, lastValues);
                if (intTypeValue == requestedValue){
                    logger.info("successfully set {} to {}", valueId, requestedValue);
                    return true;
                }
            } catch (Throwable t) {
                logger.warn("Error setting new {} value in retry {}", getDeviceType(), tries, t);
            }
            tries++;
        }
        logger.errorArgs("failed to set value of {}", valueId);
        return false;
    }

    /**
     * Returns the cached object cast to Integer or Double, according to the channel, or null if
     * nothing is stored yet. An id not listed throws IllegalArgumentException, and a null id
     * throws NullPointerException in the switch.
     */
    Number getCachedValue(ValueId valueId){
        switch (valueId) {
            case FRESH_WATER_LEVEL:
            case WASTE_WATER_LEVEL:
            case PANEL_VALUE:
            case MAINS_SUPPLY_VALUE:
            case WATER_PUMP_VALUE:
            case CAR_BATTERY_SOC:
            case LIVING_BATTERY_SOC:
            case LIVING_MEASURED_TEMPERATURE:
            case OUTSIDE_MEASURED_TEMPERATURE:
            case INSIDE_TEMP_SENSOR_WORKING:
            case OUTSIDE_TEMP_SENSOR_WORKING:
            case CAR_BATTERY_INSTALLED:
            case LIVING_BATTERY_INSTALLED:
                return (Integer) lastValues.get(valueId);
            case CAR_BATTERY_VOLTAGE:
            case LIVING_BATTERY_VOLTAGE:
                return (Double) lastValues.get(valueId);
        }
        throw new IllegalArgumentException(getClass().getName() + ": valueId: " + valueId + " not " +
                "supported!");
    }

    /**
     * Byte 4, read unsigned, is tenths of a volt: 126 gives 12.6. reportError runs on every parse
     * with the current flag, true or false. 0xFF is flagged as undefined but is still returned as
     * 25.5.
     */
    double parseCarBatteryVoltage(byte[] gatheredValues) {
        int rawValue = gatheredValues[4] & 0xFF;
        boolean undefined = rawValue == 0xFF; // NOT AVAILABLE
        reportError("lorvirenCarBatteryVoltageUndefined", null,
                ValueId.CAR_BATTERY_VOLTAGE, undefined, storage);
        return rawValue / 10.0;
    }

    /**
     * SneakyThrows lets the DeviceException escape without being declared. Communication errors
     * are only logged and leave the response null, which falls through to that exception. Only a
     * matching reply is cached.
     */
    @SneakyThrows
    public int getDeviceVersion() {
        if (cachedDeviceVersion != null) {
            return cachedDeviceVersion;
        }
        byte[] request = buildDiagnosticRequest((byte) 0x00);
        byte[] diagnosticResponse = null;
        try {
            diagnosticResponse = sendDiagnosticFrame(request);
        } catch (DeviceTimedoutException | RequestFailedException | MalformedMessageException e) {
            logger.info("Error getting diagnostic response from Lorviren EBL. Error {}", e);
        }  catch (UartCommunicatorBlockedException e) {
            logger.warn("UART is blocked. Cannot get Lorviren device version.");
        }  catch (Throwable t) {
            logger.error( "Error caught getting diagnostic response from Lorviren EBL.", t);
        }
        if (diagnosticResponse != null && isDeviceVersionResponse(diagnosticResponse)) {
            // The version is the unsigned final byte of the 11-byte reply.
            cachedDeviceVersion = diagnosticResponse[10] & 0xFF;
            return cachedDeviceVersion;
        }
        throw new DeviceException("Lorviren EBL is not connected!");
    }

    /**
     * This result is not cached. Communication errors return null, while a reply of the wrong
     * shape throws DeviceException.
     */
    @SneakyThrows
    public String getFirmwareVersion() {
        byte[] request = buildDiagnosticRequest((byte) 0x20);
        byte[] diagnosticResponse = null;
        try {
            diagnosticResponse = sendDiagnosticFrame(request);
        } catch (DeviceTimedoutException | RequestFailedException | MalformedMessageException e) {
            logger.info("Error getting diagnostic response from Lorviren electroblock.");
            return null;
        }  catch (UartCommunicatorBlockedException e) {
            logger.warn("UART is blocked. Cannot get Lorviren firmware version.");
            return null;
        }  catch (Throwable t) {
            logger.error( "Error caught getting diagnostic response from Lorviren EBL.", t);
            return null;
        }
        if (isFirmwareResponse(diagnosticResponse)) {
            // Joins bytes 6, 7 and 8, read unsigned, with dots: 1, 2 and 3 give "1.2.3". The empty
            // strings add nothing.
            return (diagnosticResponse[6] & 0xFF) + "." + (diagnosticResponse[7] & 0xFF) + "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "." + (diagnosticResponse[8] & 0xFF);
        }
        throw new DeviceException("Lorviren EBL is not connected!");
    }

    /**
     * Byte 7, read unsigned, is the fresh water level. Anything above 100 is flagged as a sensor
     * defect, and 0xFF is flagged both as undefined and as a defect. Values of 110 and above have
     * 110 subtracted: 115 gives 5 and 0xFF gives 145. Values 101 to 109 are returned unchanged
     * while flagged.
     */
    int parseFreshWaterLevel(byte[] gatheredValues) {
        int rawValue = gatheredValues[7] & 0xFF;
        boolean undefined = rawValue == 0xFF; // NOT AVAILABLE
        reportError("lorvirenFreshWaterUndefined", null,
                ValueId.FRESH_WATER_LEVEL, undefined, storage);
        boolean sensorDefect = rawValue > 100;
        reportError("lorvirenFreshWaterSensorDefect",
                null, ValueId.FRESH_WATER_LEVEL, sensorDefect,
                storage);
        return rawValue >= 110 ? rawValue - 110 : rawValue;
    }

    /**
     * Bytes 9 and 10 form a signed big-endian 16-bit value, because the high byte is sign-extended
     * before shifting: 0xFF and 0xF6 give -10. The value 10000 marks a disconnected sensor and is
     * returned as 0.
     */
    int parseLivingTemperature(byte[] gatheredValues) {
        int tempValue = ((gatheredValues[9] << 8) | (gatheredValues[10] & 0xFF));
        boolean sensorNotConnected = tempValue == 10000;
        reportError("lorvirenInsideTemperatureSensorNotConnected", null,
                ValueId.LIVING_MEASURED_TEMPERATURE, sensorNotConnected, storage);
        return sensorNotConnected ? 0 : tempValue;
    }

    /**
     * Byte 3, read unsigned, is tenths of a volt, decoded the same way as the car battery.
     */
    double parseLivingBatteryVoltage(byte[] gatheredValues) {
        int rawValue = gatheredValues[3] & 0xFF;
        boolean undefined = rawValue == 0xFF; // NOT AVAILABLE
        reportError("lorvirenLivingBatteryVoltageUndefined",
                null, ValueId.LIVING_BATTERY_VOLTAGE, undefined,
                storage);
        return rawValue / 10.0;
    }

    /**
     * Flushes the store after the base initialization. Any failure is rethrown unchecked, so
     * initialization fails as a whole.
     */
    @Override
    public void initialize() {
        super.initialize();
        try {
            storage.flush();
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Bit 3 of byte 9, returned as 1 or 0 so it can go into the integer cache.
     */
    int isMainsSupplyOn(byte[] gatheredValues) {
        return BitUtils.isBitSet(gatheredValues[9], 3) ? 1 : 0;
    }

    /**
     * Bit 0 of byte 9, returned as 1 or 0.
     */
    int isPanelOn(byte[] gatheredValues) {
        return BitUtils.isBitSet(gatheredValues[9], 0) ? 1 : 0;
    }

    /**
     * Bytes 5 and 6 use the same signed 16-bit scheme and the same 10000 marker as the living
     * temperature.
     */
    int parseOutsideTemperature(byte[] gatheredValues) {
        int tempValue = (((gatheredValues[5]) << 8) | (gatheredValues[6] & 0xFF));
        boolean sensorNotConnected = tempValue == 10000;
        reportError("lorvirenOutdoorTemperatureSensorNotConnected",
                null, ValueId.OUTSIDE_MEASURED_TEMPERATURE,
                sensorNotConnected, storage);
        return sensorNotConnected ? 0 : tempValue;
    }

    /**
     * Decoded exactly like the fresh water level, but from byte 8.
     */
    int parseWasteWaterLevel(byte[] gatheredValues) {
        int rawValue = gatheredValues[8] & 0xFF;
        boolean undefined = rawValue == 0xFF; // NOT AVAILABLE
        reportError("lorvirenWasteWaterUndefined", null,
                ValueId.WASTE_WATER_LEVEL, undefined, storage);
        boolean sensorDefect = rawValue > 100;
        reportError("lorvirenWasteWaterSensorDefect", null,
                ValueId.WASTE_WATER_LEVEL, sensorDefect, storage);
        return rawValue >= 110 ? rawValue - 110 : rawValue;
    }

    /**
     * Bit 5 of byte 9, returned as 1 or 0.
     */
    int isWaterPumpOn(byte[] gatheredValues) {
        return BitUtils.isBitSet(gatheredValues[9], 5) ? 1 : 0;
    }

    /**
     * The battery counts as installed unless byte 4 is 0x00 or 0xFF. The mask is needed because
     * the signed byte 0xFF equals -1.
     */
    boolean isCarBatteryInstalled(byte[] gatheredValues) {
        byte data = gatheredValues[4];
        return (data & 0xFF) != 0xFF && data != 0x00;
    }

    /**
     * The same test as for the car battery, applied to byte 3.
     */
    boolean isLivingBatteryInstalled(byte[] gatheredValues) {
        byte data = gatheredValues[3];
        return (data & 0xFF) != 0xFF && data != 0x00;
    }

    /**
     * Rebuilds the same signed value as parseLivingTemperature; any value other than 10000 counts
     * as connected.
     */
    boolean isLivingTemperatureConnected(byte[] gatheredValues) {
        int data = (gatheredValues[9] << 8 | (gatheredValues[10] & 0xFF));
        return data != 10000;
    }

    @Override
    public Set<ValueId> getChannels() {
        return supportedValueIds;
    }

    /**
     * The same test on bytes 5 and 6.
     */
    boolean isOutsideTemperatureConnected(byte[] gatheredValues) {
        int data = ((gatheredValues[5] << 8) | (gatheredValues[6] & 0xFF));
        return data != 10000;
    }

    /**
     * Only PANEL_VALUE is accepted; any other id throws before a frame is sent. intValue
     * truncates, so 1.9 becomes 1.
     */
    protected boolean setValue(ValueId valueId, Number newValue) {
        int decodedValue = newValue.intValue();
        if (valueId != ValueId.PANEL_VALUE) {
            throw new IllegalArgumentException(getClass().getName() + ": valueId: " + valueId + " not " +
                    "supported!");
        }
        return applyPanelValue(decodedValue);
    }

    /**
     * The && short-circuits: if the executor does not finish, the superclass shutdown is skipped
     * and false is returned.
     */
    @Override
    public boolean shutdown() {
        return shutdownLock.shutdownAndAwait() && super.shutdown();
    }
}
