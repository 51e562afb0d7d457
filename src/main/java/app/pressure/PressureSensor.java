/*
 * Polls a pressure sensor over a UART link and caches its readings. readValues sends one
 * PressureRequest info frame and decodes a 4-byte reply into a signed 16-bit pressure and a
 * sign-magnitude temperature. It hands both to updateValues, and getValue later reads them back
 * from lastValues. isConnected2 probes with the same request, and writeValue rejects every write.
 */
package app.pressure;

import app.protocol.PressureRequest;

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

import codec.BitUtils;
import codec.HexUtil;
import app.config.ValueConfigs.DeviceType;
import app.config.ValueConfigs.ValueId;
import app.device4.AbstractDevice;
import config.ConfigMap;
import logging3.LoggerFactory;
import transport.UartCommunicator;
import value.Value;

public class PressureSensor extends AbstractDevice{

	/*======================================*
	 *        S T A T I C   I T E M S       *
	 *======================================*/
	private static final Set<ValueId> supportedValueIds = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(ValueId.MEASURED_PRESSURE, ValueId.MACH_TEMPERATURE)));
	
	/*======================================*
	 *        F I E L D S                   *
	 *======================================*/
	private final UartCommunicator communicator;

	/*======================================*
	 *        C O N S T R U C T O R S       *
	 *======================================*/
	public PressureSensor(
			UartCommunicator communicator,
			ConfigMap solverConfig,
			ConfigMap deviceConfig,
			LoggerFactory loggerFactory) {
		super(DeviceType.PRESSURE_SENSOR, deviceConfig, loggerFactory.getLogger(PressureSensor.class));
		super.setPollInterval(600000L); // every ten minutes
		this.communicator = communicator;
	}

	/*======================================*
	 *           P R I V A T E   M E T H O D S  *
	 *======================================*/
	private Integer readMachTemperature() {
		return (Integer)lastValues.get(ValueId.MACH_TEMPERATURE);
	}
	
	private Integer readMeasuredPressure() {
		return (Integer)lastValues.get(ValueId.MEASURED_PRESSURE);
	}
	
	@Override
	public ConfigMap getDeviceConfig() {
		// Nothing is put into the map, so callers always get an empty configuration.
		ConfigMap result = new ConfigMap();
		return result;
	}
	
	@Override
	public boolean isConnected2() {
		// Tries at most twice. A null reply, a reply that is not exactly 4 bytes, or any Throwable
		// counts as a failed attempt, and only a 4-byte reply returns true.
		int i = 0;
		while(i < 2) {
			try {
				PressureRequest request = new PressureRequest();
				byte[] response = communicator.sendInfoFrame(request);
				if(response == null || response.length != 4) {
					i++;
					continue;
				}
				return true;
			} catch(Throwable t) {}
			i++;
		}
		return false;
	}
	
	@Override
	public boolean writeValue(ValueId valueId, Value<?> value) {
		// If validateValue returns normally, the write still fails on the next line, so no value
		// id can be written to this sensor.
		validateValue(valueId, value);
		throw new IllegalArgumentException(getClass().getSimpleName() + ": valueId: " + valueId + " cannot be set!");
	}
	
	@Override
	public Value<?> getValue(ValueId valueId) {
		checkValueId(valueId);
		Integer result;
		// The switch covers both supported channels, and any other id that reaches it throws
		// IllegalArgumentException.
		switch(valueId) {
			case MEASURED_PRESSURE:
				result = readMeasuredPressure();
				break;
			case MACH_TEMPERATURE:
				result = readMachTemperature();
				break;
			default:
				throw new IllegalArgumentException(getClass().getSimpleName() + ": valueId: " + valueId + " not supported!");
		}
		return new Value<>(result);
	}
	
	@Override
	public Set<ValueId> getChannels() {
		return supportedValueIds;
	}
	@Override
	protected void readValues() {
		try {
			PressureRequest request = new PressureRequest();
			byte[] response = communicator.sendInfoFrame(request);
			// Only a reply of exactly 4 bytes is decoded: bytes 0-1 carry the pressure, byte 2 the
			// temperature, and byte 3 is not read.
			if(response != null && response.length == 4) {
				Map<ValueId, Value<?>> valueMap = new HashMap<>();
				//pressure:
				int pressure = combineBytes(response[0], response[1]);
				valueMap.put(ValueId.MEASURED_PRESSURE, new Value<Integer>(pressure));
				
				//temperature:
				int temperature = response [2];
				// Byte 2 is sign-magnitude, with bit 7 as the sign and the low seven bits as the
				// size, so 0x85 gives -5 rather than the two's-complement -123.
				if(BitUtils.isBitSet(response[2], 7))
					temperature = -(response[2] & 0x7F);

				valueMap.put(ValueId.MACH_TEMPERATURE, new Value<Integer>(temperature));
				updateValues(valueMap);
			} else if(response != null) {
				logger.info("Wrong response received from Pressure sensor. Response: " + HexUtil.toHexString(response));
			} else {
				logger.info("Response from pressure sensor is NULL!");
			}
		} catch(RequestFailedException | MalformedMessageException | DeviceTimedoutException  e) {
			// No channel is updated on any failure path or on a wrong-length reply; each case only
			// logs.
			logger.warn("Error polling pressure sensor values.", e.getMessage());
		} catch(UartCommunicatorBlockedException e) {
			logger.warn("Error polling pressure sensor values, because UART is blocked.");
		} catch(Throwable t) {
			logger.warn("Error while polling pressure sensor values.", t.getMessage());
		}
	}
	
	private int combineBytes(byte highByte, byte lowByte) {
		// Joins the bytes big-endian and casts through short so the result is signed: 0x01,0x2C
		// gives 300, while 0xFF,0xFE gives 65534 before the cast and -2 after it.
		return (int) (short) ((highByte & 0xFF) << 8 | (lowByte & 0xFF));
	}
}
