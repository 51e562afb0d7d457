/*
 * Reads up to nine temperatures over a UART link, one per bus address kept as hex in storage. The
 * constructor fixes the value ids and loads each one's address. readValues runs a bus scan and,
 * when the scan answers with data, polls every address and stores each decoded reading under the
 * matching id. getDeviceConfig writes address status and the scan result into that storage map,
 * isConnected2 reuses the scan as a presence check, and values cannot be written.
 */
package device.onewire;

import app.protocol.OneWireRequest;

import com.misarex.lib.mach.devices.error.DeviceTimedoutException;
import com.misarex.lib.mach.devices.error.MalformedMessageException;
import com.misarex.lib.mach.devices.error.RequestFailedException;
import com.misarex.lib.mach.devices.error.UartCommunicatorBlockedException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import codec.BitUtils;
import codec.HexUtil;
import app.device4.AbstractDevice;
import app.device4.BusType;
import app.config.ValueConfigs.DeviceType;
import app.config.ValueConfigs.ValueId;
import config.ConfigList;
import config.ConfigMap;
import logging3.LoggerFactory;
import transport.UartCommunicator;
import value.Value;

public class OneWireTemperatureSensor  extends AbstractDevice {
	/**
	 * Index-parallel with sensorIds; a null entry marks a sensor that polling skips.
	 */
	private final ArrayList<byte[]> addresses;
	private final ArrayList<ValueId> sensorIds;
	private final ConfigMap storage;
	private final UartCommunicator uart;
	private final BusType channel;
	private final java.util.Set<ValueId> valueIds2;
	
	public OneWireTemperatureSensor(UartCommunicator uart, BusType channel, ConfigMap storage, ConfigMap serverConfig, LoggerFactory loggerFactory) {
		super(DeviceType.TEMPERATURE_ONE_WIRE_SENSOR, serverConfig, loggerFactory.getLogger(OneWireTemperatureSensor.class));
		
		java.util.Set<ValueId> providedValueIds = new HashSet<>(Arrays.asList(
            ValueId.LIVING_MEASURED_TEMPERATURE,
            ValueId.ACTUAL_TEMPERATURE_BED_SENSOR,
            ValueId.OUTSIDE_MEASURED_TEMPERATURE,
            ValueId.WASTE_WATER_TEMPERATURE,
            ValueId.ROOM_1_MEASURED_TEMPERATURE,
            ValueId.ROOM_2_MEASURED_TEMPERATURE,
            ValueId.ROOM_3_MEASURED_TEMPERATURE,
            ValueId.ROOM_4_MEASURED_TEMPERATURE,
            ValueId.ROOM_5_MEASURED_TEMPERATURE));
		
		valueIds2 = providedValueIds;
		
		addresses = new ArrayList<byte[]>();
		sensorIds = new ArrayList<ValueId>();
		
		setPollInterval(60000);
		
		this.storage = storage;
		this.uart = uart;
		this.channel = channel;
		
		// Both lists follow HashSet iteration order, so index i in each names the same sensor.
		sensorIds.addAll(providedValueIds);
		for(int i = 0; i < sensorIds.size(); i++) {
			addresses.add(null);
			addresses.set(i, readAddress(storage, "address_" + sensorIds.get(i).toString()));
		}
	}
	
	/**
	 * Rewrites a parsable stored address as lowercase hex. Otherwise it adds "contains_<id>" =
	 * false and leaves any old address entry as it was.
	 */
	private ConfigMap putAddressStatus(ConfigMap storage, ValueId valueId) {
		String address = lookupAddress(storage, valueId.toString());
		if (address != null){
			storage.put("address_" + valueId, address);
		} else {
			storage.put("contains_" + valueId, false);
		}
		return storage;
	}
	
	/**
	 * Takes high-byte bits shifted left four places, plus low-byte bits. Bit 3 of the high byte
	 * negates the result, a sign-magnitude form rather than two's complement.
	 */
	private int decodeTemperature(byte high, byte low) {
		int value = BitUtils.extractLowBits(high, 3) << 4;
		value += BitUtils.extractTopBits(low, 4);
		if (BitUtils.isBitSet(high, 3)) value = -value;
		return value;
	}
	
	/**
	 * Formatter treats a negative byte as unsigned, so {0x28, (byte)0xFF} becomes "28ff".
	 */
	private String toHex(byte[] bytes) {
		StringBuilder builder = new StringBuilder(bytes.length * 2);
		for(byte b:bytes) {
			builder.append(String.format("%02x", b));
		}
		return builder.toString();
	}
	
	/**
	 * A parse failure returns null just like a missing key, so bad configuration only leaves that
	 * sensor unpolled.
	 */
	private byte[] readAddress(ConfigMap storage, String key) {
		String hexString = (String) storage.get(key);
		byte[] address = null;
		if(hexString != null) {
			try {
				address = HexUtil.hexToBytes(hexString);
			} catch(Throwable t) {
				address = null;
			}
		}
		return address;
	}
	
	private String lookupAddress(ConfigMap storage, String key) {
		String hexString = null;
		if(storage.containsKey("address_" + key)) {
			byte[] address = readAddress(storage, "address_" + key);
			if (address != null) {
				hexString = toHex(address);
			}
		}
		
		return hexString;
	}

	private void pollSensor(byte[] address, ValueId valueId) {
		try {
			if (address == null) return;

			byte[] data = uart.sendInfoFrame(new OneWireRequest(channel, address));
			// Replies of any other length are dropped without a log entry.
			if (data != null && data.length == 2) {
				int decodedTemperature = decodeTemperature(data[0], data[1]);
				updateIntegerValue(decodedTemperature, valueId);
			}
		} catch(DeviceTimedoutException | MalformedMessageException | RequestFailedException e){
            logger.error("Error retrieving temperature from ONE-WIRE sensor. Sensor might not be working correctly.", e);
		} catch(UartCommunicatorBlockedException e) {
            logger.errorArgs("Cannot poll one-wire sensor value, because UART is blocked.");
        } catch(Throwable e) {
            logger.error("Error while polling one-wire temperature sensor values.", e);
        }
	}
	
	@Override
	public ConfigMap getDeviceConfig() {
		// Same object as storage, so the loops below change the stored map itself.
		ConfigMap result = storage;
		for(int i = 0; i < sensorIds.size(); i++) {
			result = putAddressStatus(result, sensorIds.get(i));
		}
		
		// Retries only if the scan throws. An empty reply, or one that is not a multiple of 8
		// bytes, ends the loop without setting "detected".
		for(int i = 0; i < 2; i++) {
			try {
				byte[] response = uart.sendInfoFrame(new OneWireRequest(channel));
				if (response != null && response.length > 0 && response.length % 8 == 0) {
					// Each 8 bytes is one address, so a 16-byte reply gives two 16-character hex
					// strings.
					int countOfDevices = response.length / 8;
					ConfigList addressList = new ConfigList();
					for (int j = 0; j < countOfDevices; j++) {
						byte[] address = new byte[8];
						System.arraycopy(response, j * 8, address, 0, 8);
						addressList.add(toHex(address));
					}
				
					result.put("detected", addressList);
				}
				break;
			} catch(Throwable t) {
                logger.error("Error retrieving connected ONE-WIRE temperature sensors.", t);
			}
		}
		return result;
	}

	@Override
	public boolean isConnected2() {
		// An exception, or an empty or null reply, falls through to the second try; only a
		// non-empty reply returns true.
		for (int i = 0; i < 2; i++) {
			try {
				byte[] response = uart.sendInfoFrame(new OneWireRequest(channel));
				if (response != null && response.length > 0) {
					return true;
				}
			} catch (Throwable t) {
				// ignore
			}
		}
		return false;
	}
	
	@Override
	public boolean writeValue(ValueId valueId, Value<?> value) {
		// validateValue runs first; if it returns, the method throws anyway, as no value here is
		// writable.
		validateValue(valueId, value);
		throw new IllegalArgumentException(getClass().getSimpleName() + ": valueId: " + valueId + " cannot set value!");
	}
	
	@Override
	public Value<?> getValue(ValueId valueId) {
		checkValueId(valueId);
		Integer value = (Integer) lastValues.get(valueId);
		return new Value<>(value);
	}
	@Override
	public java.util.Set<ValueId> getChannels() {
		return valueIds2;
	}
	
	@Override
	protected void readValues() {
		try {
			// An empty scan reply skips all sensors. A null one throws here and is logged by the
			// catch.
			if(uart.sendInfoFrame(new OneWireRequest(channel)).length == 0) {
				logger.errorArgs("No temperature one-wire maxim integrated sensor detected. Returning from doPolling method.");
				return;
			}
		} catch (Throwable e) {
            logger.error("Exception trying to retrieve connected one-wire temperature sensors.", e);
			return;
		}
		
		for(int i = 0; i < sensorIds.size(); i++) {
			pollSensor(addresses.get(i), sensorIds.get(i));
		}
	}
}
