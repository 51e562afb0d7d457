/*
 * Polls a one-wire humidity and temperature sensor on a UART bus port, turning each four-byte
 * reply into values kept in the base class's lastValues. The connection check and the periodic
 * readValues send the same one-byte request, and a reply of any other length is treated as no
 * answer. A config flag decides whether temperature is read at all. getValue serves the stored
 * values back, and writeValue accepts nothing.
 */
package sensors2;

import codec.HexUtil;
import app.config.ValueConfigs.DeviceType;
import app.config.ValueConfigs.ValueId;
import app.device4.AbstractDevice;
import app.device4.BusType;
import app.protocol.OneWireRequest;
import config.ConfigMap;
import logging3.LoggerFactory;
import transport.UartCommunicator;
import value.Value;

import com.misarex.lib.mach.devices.error.DeviceTimedoutException;
import com.misarex.lib.mach.devices.error.MalformedMessageException;
import com.misarex.lib.mach.devices.error.RequestFailedException;
import com.misarex.lib.mach.devices.error.UartCommunicatorBlockedException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class OneWireTemperatureHumiditySensor extends AbstractDevice {

    private static final Set<ValueId> SUPPORTED_VALUE_IDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            ValueId.LIVING_MEASURED_TEMPERATURE,
            ValueId.INSIDE_TEMP_SENSOR_WORKING,
            ValueId.LIVING_MEASURED_HUMIDITY
    )));
    private final UartCommunicator uartCommunicator;

    /**
     * Static and shared by every instance; sent unchanged on each request.
     */
    private static final byte[] request = new byte[]{0};

    private final BusType port;
    /**
     * True unless the config says otherwise; fixed after construction and read on every poll.
     */
    private boolean hasTemperature = true;

    public OneWireTemperatureHumiditySensor(UartCommunicator uartCommunicator, BusType port, ConfigMap config,ConfigMap deviceConfig, LoggerFactory loggerFactory) {
        super(DeviceType.TEMPERATURE_HUMIDITY_SENSOR, deviceConfig, loggerFactory.getLogger(OneWireTemperatureHumiditySensor.class));
        setPollInterval(1000 * 60);

        this.uartCommunicator = uartCommunicator;
        this.port = port;

        // A missing key keeps the default true; a present key must hold a non-null Boolean, or the
        // cast or unboxing makes the constructor throw.
        if(config.containsKey("contains_LIVING_MEASURED_TEMPERATURE")) {
            this.hasTemperature = (Boolean)config.get("contains_LIVING_MEASURED_TEMPERATURE");
        }

        // Seeds values so getValue works before the first poll: humidity and temperature start at
        // 0, and the working flag starts at 1 only when temperature is enabled.
        lastValues.put(ValueId.LIVING_MEASURED_TEMPERATURE, 0);
        lastValues.put(ValueId.LIVING_MEASURED_HUMIDITY, 0);
        lastValues.put(ValueId.INSIDE_TEMP_SENSOR_WORKING, hasTemperature ? 1 : 0);

    }

    /**
     * Joins the two bytes high byte first into a signed 16-bit number and divides by 10, dropping
     * the remainder. Example: 0x01,0xF4 → 500 → 50; 0xFF,0x9C → -100 → -10; 0x00,0x07 → 7 → 0.
     */
    private int toTenths(byte ms, byte ls) {
        short value = (short)((ms & 0xFF) << 8 | (ls & 0xFF));
        return value / 10;
    }

    private Integer getInsideTempSensorWorking() {
        return (Integer)lastValues.get(ValueId.INSIDE_TEMP_SENSOR_WORKING);
    }

    private Integer getLivingMeasuredHumidity() {
        return (Integer)lastValues.get(ValueId.LIVING_MEASURED_HUMIDITY);
    }

    private Integer getLivingMeasuredTemperature() {
        return (Integer)lastValues.get(ValueId.LIVING_MEASURED_TEMPERATURE);
    }

    @Override
    public ConfigMap getDeviceConfig() {
        // Always a new empty map, so the scanner stores an empty config for this sensor.
        return new ConfigMap();
    }

    @Override
    public boolean isConnected2() {
        // Tries at most twice; any exception or a reply not exactly four bytes long counts as a
        // failed try, and the first good reply returns true.
        int counter = 0;
        do {
            try {
                OneWireRequest oneWireRequest = new OneWireRequest(port, request);
                byte[] response = uartCommunicator.sendInfoFrame(oneWireRequest);
                if (response != null && response.length == 4) {
                    return true;
                }
            } catch (Throwable ex) {
                // failed attempt, try again
            }
            counter++;
        } while(counter < 2);
        return false;
    }

    @Override
    public boolean writeValue(ValueId valueId, Value<?> value) {
        // validateValue runs first, so its own errors take precedence; otherwise every call ends
        // in the exception below.
        validateValue(valueId, value);
        throw new IllegalArgumentException(getClass().getSimpleName() + ": valueId: " + valueId + " cannot set value!");
    }

    @Override
    public Value<?> getValue(ValueId valueId) {
        checkValueId(valueId);
        switch (valueId) {
            // The stored 1 or 0 is mapped to a category id through this value's config rather than
            // returned as a number.
            case INSIDE_TEMP_SENSOR_WORKING: {
                Number number = getInsideTempSensorWorking();
                ConfigMap config = getConfig(valueId);
                String categoryId = AbstractDevice.categoryIdAt(number.intValue(), config);
                return new Value<>(categoryId);
            }
            case LIVING_MEASURED_HUMIDITY:
                return new Value<>(getLivingMeasuredHumidity());
            case LIVING_MEASURED_TEMPERATURE:
                return new Value<>(getLivingMeasuredTemperature());
        }
        // Reached for any id not handled in the switch above.
        throw new IllegalArgumentException(getClass().getSimpleName() + ": valueId: " + valueId + " not supported!");
    }

    @Override
    public Set<ValueId> getChannels() {
        return SUPPORTED_VALUE_IDS;
    }

    @Override
    protected void readValues() {
        // send request
        try {
            OneWireRequest oneWireRequest = new OneWireRequest(port, request);
            byte[] response = uartCommunicator.sendInfoFrame(oneWireRequest);

            // A missing or wrong-length reply returns without touching stored values, so the
            // previous readings remain.
            if(response == null || response.length != 4) {
                if(response == null) logger.trace("Response from OneWire sensor is NULL!");
                else logger.trace("Wrong response from One wire sensor. Response: " + HexUtil.toHexString(response));
                return;
            }

            Map<ValueId, Value<?>> map = new HashMap<>();

            // Bytes 0 and 1 carry humidity and bytes 2 and 3 carry temperature. Humidity is capped
            // at 100 but has no lower bound.
            int humidity = toTenths(response[0], response[1]);
            if(humidity > 100) humidity = 100;
            map.put(ValueId.LIVING_MEASURED_HUMIDITY, new Value<>(humidity));

            // With temperature disabled, neither the temperature nor the working flag is updated,
            // so both keep their seeded 0 values.
            if(hasTemperature) {
                updateInteger(0x01, ValueId.INSIDE_TEMP_SENSOR_WORKING);

                int temperature = toTenths(response[2], response[3]);
                map.put(ValueId.LIVING_MEASURED_TEMPERATURE, new Value<>(temperature));
            }

            // The collected values are applied in one call at the end, and only when parsing got
            // this far.
            updateValues(map);
        } catch (RequestFailedException | MalformedMessageException | DeviceTimedoutException ex) {
            logger.warn("Error polling one-wire temperature and humidity sensor values.", ex.getMessage());
        } catch (UartCommunicatorBlockedException ex) {
            logger.errorArgs("Error polling one-wire temperature and humidity sensor values, because UART is blocked.");
        } catch (Throwable ex) {
            logger.warn("Error while polling values of temperature and humidity one-wire sensor.", ex.getMessage());
        }
    }

}
