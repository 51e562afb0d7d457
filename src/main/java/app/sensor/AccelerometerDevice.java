/*
 * Reads three acceleration axes from a sensor over UART. A polling loop in the base class calls
 * readValues, which sends an AccelerometerRequest, decodes the reply into X, Y and Z, and stores
 * them with updateValues. getValue reads those cached values back from lastValues. The device is
 * read-only, and isConnected2 treats a 7- or 8-byte reply to the same request as proof of a link.
 */
package app.sensor;

import app.config.ValueConfigs.DeviceType;
import app.config.ValueConfigs.ValueId;
import app.device4.AbstractDevice;
import app.protocol.AccelerometerRequest;
import codec.HexUtil;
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

public class AccelerometerDevice extends AbstractDevice {
	
	/**
	 * The fixed, unmodifiable set of the three axis channels that getChannels hands out.
	 */
	private static final Set<ValueId> supportedValueIds = Collections.unmodifiableSet(new HashSet<ValueId>(Arrays.asList(
			new ValueId[] { ValueId.ACCELERATION_X, ValueId.ACCELERATION_Y, ValueId.ACCELERATION_Z })));
	
    private final UartCommunicator uart;
	
	public AccelerometerDevice(UartCommunicator uart, ConfigMap config, ConfigMap deviceConfig, LoggerFactory loggerFactory) {
		super(DeviceType.ACCELEROMETER, deviceConfig, loggerFactory.getLogger(AccelerometerDevice.class));
		setPollInterval(600 * 1000);

        this.uart = uart;
        
		// Seeding with 0.0 makes getValue return zero, not a null-backed Value, before the first
		// successful poll.
		lastValues.put(ValueId.ACCELERATION_X, 0.0D);
		lastValues.put(ValueId.ACCELERATION_Y, 0.0D);
		lastValues.put(ValueId.ACCELERATION_Z, 0.0D);
	}

	private Double getAccelerationX() {
		return (Double) lastValues.get(ValueId.ACCELERATION_X);
	}

	private Double getAccelerationY() {
		return (Double) lastValues.get(ValueId.ACCELERATION_Y);
	}

	private Double getAccelerationZ() {
		return (Double) lastValues.get(ValueId.ACCELERATION_Z);
	}
	
	@Override
	public ConfigMap getDeviceConfig() {
		// A new, empty ConfigMap is returned on each call.
		return new ConfigMap();
	}

	@Override
	public boolean isConnected2() {
        // Makes at most two attempts, and any exception counts as a failed attempt. It returns
        // true on the first reply of 7 or 8 bytes, the same lengths readValues decodes, and false
        // after two misses.
        for( int i = 0; i < 2; ++i) {
            try {
                final AccelerometerRequest request = new AccelerometerRequest();
                final byte[] bytes = uart.sendInfoFrame(request);
                if(bytes != null && (bytes.length == 7 || bytes.length == 8)) {
                    return true;
                }
            } catch (Throwable t) {
                // failed attempts are retried
            }
        }

        return false;
    }

	@Override
	public boolean writeValue(ValueId valueId, Value<?> value) {
        // validateValue runs first, so its own errors take precedence; otherwise every write ends
        // in IllegalArgumentException, since no channel is writable.
        validateValue(valueId, value);

		throw new IllegalArgumentException(getClass().getSimpleName() + ": valueId: " + valueId + " cannot be set!");
	}

	@Override
	public Value<?> getValue(ValueId valueId) {
		// An id that passes checkValueId but is not one of the three axes still ends in the
		// default branch's exception.
		checkValueId(valueId);

        Double tmp;
        switch (valueId) {
        
            case ACCELERATION_X:
                tmp = getAccelerationX();
                break;
            case ACCELERATION_Y:
                tmp = getAccelerationY();
                break;
            case ACCELERATION_Z:
                tmp = getAccelerationZ();
                break;
                
            default:
                throw new IllegalArgumentException(getClass().getSimpleName() + ": valueId: " + valueId + " not supported!");
        }
        
        return new Value<Double>(tmp);
    }

	@Override
	public Set<ValueId> getChannels() {
		return supportedValueIds;
	}
	
	@Override
	protected void readValues() {
		// The reply carries three big-endian signed 16-bit axis readings in bytes 0 to 5, then a
		// scale factor. A reply of 6 bytes or fewer is logged and dropped, and the previous values
		// stay cached.
		try {
            final AccelerometerRequest request = new AccelerometerRequest();
            final byte[] bytes = uart.sendInfoFrame(request);

            if(bytes != null && bytes.length > 6) {
                // scale factor: one byte, or a signed 16-bit value when the response has 8 bytes
                int scale;
                // With 7 bytes the scale is byte 6 read unsigned, giving 0 to 255. Replies longer
                // than 8 bytes also use this single byte.
                scale = ((int) bytes[6]) & 0xFF;

                if (bytes.length == 8) {
                    // Bytes 0x01, 0x2C give a scale of 300, while 0xFF, 0xFF give -1 because of
                    // the short cast.
                    scale = (short) (( ((int) bytes[6]) & 0xFF) << 8 | ( ((int) bytes[7]) & 0xFF) );
                }

                double x = toAcceleration(bytes[0], bytes[1], scale);
                double y = toAcceleration(bytes[2], bytes[3], scale);
                double z = toAcceleration(bytes[4], bytes[5], scale);

                Map<ValueId, Value<?>> values = new HashMap<ValueId, Value<?>>();
                values.put(ValueId.ACCELERATION_X, new Value<Double>(x));
                values.put(ValueId.ACCELERATION_Y, new Value<Double>(y));
                values.put(ValueId.ACCELERATION_Z, new Value<Double>(z));

                // The cache is updated only after all three axes decode, so the stored values
                // always come from the same reply.
                updateValues(values);
            } else {
                if (bytes != null) {
                    logger.warn("Wrong response received from Accelerometer. Response: " + HexUtil.toHexString(bytes));
                } else {
                    logger.warn("Response from accelerometer is NULL!");
                }
            }
        } catch (DeviceTimedoutException | RequestFailedException | MalformedMessageException e) {
            // Exceptions from the request and decoding are all caught and only logged, so one
            // failed poll does not stop later polls.
            logger.info("Accelerometer unresponsive: " + e.getMessage());
        } catch (UartCommunicatorBlockedException e) {
            logger.debug("Error polling Accelerometer values, because UART is blocked.");
        } catch (Throwable t) {
            logger.errorArgs("Error polling accelerometer values.", t.getMessage());
        }
    }

    /**
     * Combines b1 as the high byte and b2 as the low byte into a signed 16-bit reading, then
     * multiplies it by 0.000001 and the scale. For example, 0x03, 0xE8 is 1000, and with scale
     * 1000 that gives 1000 * 0.000001 * 1000 = 1.0. 0xFF, 0x38 is -200 and gives -0.2.
     */
    public static double toAcceleration(byte b1, byte b2, int z) {
        short mg = (short)(((int)b1) & 0xFF);
        // The short cast turns bit 15 into the sign; without it, 0xFF38 would read as 65336.
        mg = (short)(mg << 8 | ((int)b2) & 0xFF);
        return mg * 0.000001D * z;
    }
}
