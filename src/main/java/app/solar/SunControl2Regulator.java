/*
 * Base class for a solar charge regulator reached over a LIN bus; subclasses supply createRequest
 * and isValidResponse. readValues polls a status frame, decodes voltage, current and a status
 * byte, and publishes current and power only when they change enough against lastCurrent and
 * lastPower. Version queries go through sendRequest, and getDeviceVersion caches its answer for
 * isConnected2 and getDeviceConfig. Three or more consecutive communication failures zero every
 * channel through handlePollError.
 */
package app.solar;

import app.protocol.LinFrame;

import com.misarex.lib.mach.devices.error.DeviceException;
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

import app.config.ValueConfigs;
import app.config.ValueConfigs.DeviceType;
import app.config.ValueConfigs.ValueId;
import app.config.ValueConfigs.ValueType;
import app.device4.AbstractDevice;
import app.device4.BusType;
import codec.BitUtils;
import codec.HexUtil;
import config.ConfigMap;
import logging3.LoggerFactory;
import lombok.SneakyThrows;
import transport.UartCommunicator;
import value.Value;

public abstract class SunControl2Regulator extends AbstractDevice {
	
	/**
	 * getLastNumber relies on power and current being stored as Double and the three status
	 * channels as Integer.
	 */
	private static final Set<ValueId> supportedValueIds = Collections.unmodifiableSet(new HashSet<ValueId>(Arrays.asList(ValueId.SOLAR_PANEL_POWER, ValueId.SOLAR_PANEL_CURRENT, ValueId.SOLAR_PANEL_CHARGING_PHASE, ValueId.SOLAR_PANEL_POWER_STATE, ValueId.SOLAR_PANEL_REDUCED_POWER_STATE)));
	
	/**
	 * Counts consecutive polls that threw a request, message or timeout exception; any poll whose
	 * reply passes the checksum resets it.
	 */
	private int pollErrorCount = 0;
	/**
	 * Set by getDeviceVersion after its first valid reply and null until then.
	 */
	private Integer deviceVersion = null;
	/**
	 * Both start at -1, so the first current reading always differs by at least 1 and is
	 * published.
	 */
	private double lastPower = -1;
	private double lastCurrent = -1;
	
	// fields
	private final BusType context;
	private final UartCommunicator communicator;
	
	public SunControl2Regulator(UartCommunicator communicator, BusType context, ConfigMap mainConfig, ConfigMap deviceConfig, LoggerFactory loggerFactory, Long pollInterval) {
		super(DeviceType.NDS_SUN_CONTROL_2_SOLAR_REGULATOR, deviceConfig, loggerFactory.getLogger(SunControl2Regulator.class));
		super.setPollInterval(pollInterval);
		
		this.communicator = communicator;
		this.context = context;
		
		// Seeds the status channels with 0, so getLastNumber finds an Integer for them before the
		// first poll.
		lastValues.put(ValueId.SOLAR_PANEL_CHARGING_PHASE, 0);
		lastValues.put(ValueId.SOLAR_PANEL_POWER_STATE, 0);
		lastValues.put(ValueId.SOLAR_PANEL_REDUCED_POWER_STATE, 0);
	}
	
	private Number getLastNumber(ValueId valueId) {
		switch (valueId) {
			case SOLAR_PANEL_POWER:
			case SOLAR_PANEL_CURRENT:
				return (Double) lastValues.get(valueId);
			default:
				return (Integer) lastValues.get(valueId);
		}
	}
	
	@Override
	public Value<?> getValue(ValueId valueId) {
		checkValueId(valueId);
		Number num = getLastNumber(valueId);
		ConfigMap val = getConfig(valueId);
		ValueType type = ValueConfigs.getValueType(val);
		// For a categorical channel, the stored integer selects a configured category, and that
		// category id string is returned instead of the number.
		if (type == ValueType.CATEGORICAL) {
			String s = categoryIdAt(num.intValue(), val);
			return new Value<>(s);
		}
		return new Value<>(num);
	}
	
	@Override
	public Set<ValueId> getChannels() {
		return supportedValueIds;
	}
	
	// Writes the request frame, then reads the answer with a separate frame.
	private byte[] sendRequest(byte[] request) throws DeviceTimedoutException, RequestFailedException, MalformedMessageException, UartCommunicatorBlockedException {
		LinFrame lin = new LinFrame(context, (byte) 60, request);
		communicator.sendControlFrame(lin);
		LinFrame lin2 = new LinFrame(context, (byte) 61);
		return communicator.sendInfoFrame(lin2);
	}
	
	private void handlePollError(int pollErrors) {
		// Acts only from the third consecutive failure on: counts 1 and 2 return, while 3 and
		// every later count zero all channels again.
		if (pollErrors < 3) {
			return;
		}
		Map<ValueId, Integer> map = new HashMap<>();
		map.put(ValueId.SOLAR_PANEL_CHARGING_PHASE, 0);
		map.put(ValueId.SOLAR_PANEL_POWER_STATE, 0);
		map.put(ValueId.SOLAR_PANEL_REDUCED_POWER_STATE, 0);
		updateIntegers(map);
		Map<ValueId, Value<?>> valueMap = new HashMap<>();
		valueMap.put(ValueId.SOLAR_PANEL_POWER, new Value<Double>(0d));
		valueMap.put(ValueId.SOLAR_PANEL_CURRENT, new Value<Double>(0d));
		updateValues(valueMap);
		// The baselines drop to 0, so the next good reading is compared against zero; for example,
		// a current of 0.15 differs by only 0.15 and is not republished.
		lastPower = 0;
		lastCurrent = 0;
	}
	
	private boolean isFirmwareResponse(byte[] response) {
		// Requires byte 4 to be 6 and byte 5 to be -14 (0xF2); a reply shorter than six bytes
		// throws instead of returning false.
		if (response[4] != 6 || response[5] != -14) {
			return false;
		}
		return true;
	}
	
	@Override
	public ConfigMap getDeviceConfig() {
		ConfigMap map = new ConfigMap();
		map.put("", BusType.toNumber(context));
		// Each version read gets at most two attempts, and if both throw, its key is simply left
		// out of the map.
		int i = 0;
		while (i < 2) {
			try {
				int version = getDeviceVersion();
				map.put("deviceVersion", version);
				break;
			}
			catch (Throwable e) {
				logger.info("Error extracting NDS SunControl2 version.");
				++i;
			}
		}
		i = 0;
		while (i < 2) {
			try {
				String fwVersion = getFirmwareVersion();
				if (fwVersion != null) {
					map.put("firmwareVersion", fwVersion);
				}
				break;
			}
			catch (Throwable e) {
				logger.info("Error extracting NDS SunControl2 firmware version.");
				++i;
			}
		}
		return map;
	}
	
	@Override
	public boolean isConnected2() {
		// An attempt succeeds only if the checksum verifies and getDeviceVersion then returns
		// without throwing, which also fills the version cache.
		int i = 0;
		while (i < 2) {
			try {
				LinFrame lin = new LinFrame(context, (byte) 32, (long)1000);
				byte[] response = communicator.sendInfoFrame(lin);
				if (BitUtils.verifyChecksum(response, true)) {
					getDeviceVersion();
					return true;
				}
			}
			catch (Throwable e) {
				// empty catch block
			}
			++i;
		}
		return false;
	}

	/**
	 * SneakyThrows lets the DeviceException thrown below propagate without being declared.
	 */
	@SneakyThrows
	public int getDeviceVersion() {
		// Once a valid reply has been seen, no further bus traffic is sent; failures are not
		// cached, so the next call asks again.
		if (deviceVersion != null) {
			return deviceVersion;
		}
		byte[] request = createRequest((byte) 0);
		logger.info("==============================");
		logger.info("Created NDS info request: " + HexUtil.toHexString(request));
		byte[] val = null;
		try {
			val = sendRequest(request);
			logger.info("Received NDS diagnostic response: " + HexUtil.toHexString(val));
			logger.info("==============================");
		}
		catch (DeviceTimedoutException | RequestFailedException | MalformedMessageException e) {
			// Send errors are only logged, which leaves val null, so the check below turns each of
			// them into a DeviceException.
			logger.error("Error getting diagnostic response from NDS SunControl2. Error {}", e);
		}
		catch (UartCommunicatorBlockedException e) {
			logger.warn("UART is blocked. Cannot get NDS SunControl2 device version.");
		}
		catch (Throwable t) {
			logger.error("Error caught getting diagnostic response from NDS SunControl2.", t);
		}
		if (val == null || !isValidResponse(val)) {
			throw new DeviceException("NDS SunControl2 is not connected!");
		}
		// Byte 10 is read unsigned, so 0x83 gives 131 rather than -125.
		deviceVersion = val[10] & 0xFF;
		return deviceVersion;
	}
	
	@SneakyThrows
	public String getFirmwareVersion() {
		byte[] request = createRequest((byte) 32);
		byte[] val = null;
		try {
			val = sendRequest(request);
		}
		catch (DeviceTimedoutException | RequestFailedException | MalformedMessageException e) {
			logger.error("Error getting diagnostic response from NDS SunControl2. Error {}", e);
		}
		catch (UartCommunicatorBlockedException e) {
			logger.warn("UART is blocked. Cannot get NDS SunControl2 firmware version.");
		}
		catch (Throwable t) {
			logger.error("Error caught getting diagnostic response from NDS SunControl2.", t);
		}
		if (val == null || !isFirmwareResponse(val)) {
			throw new DeviceException("NDS SunControl2 is not connected!");
		}
		// Reads bytes 6 to 8 unsigned and joins them with dots, so 1, 4 and 0xFA give "1.4.250";
		// the result is not cached.
		String version = (val[6] & 0xFF) + "." + (val[7] & 0xFF) + "." + (val[8] & 0xFF);
		return version;
	}

	@Override
	protected void readValues() {
		try {
			Map<ValueId, Value<?>> map = new HashMap<ValueId, Value<?>>();
			Map<ValueId, Integer> integerMap = new HashMap<ValueId, Integer>();
			LinFrame lin = new LinFrame(context, (byte) 32);
			byte[] response = communicator.sendInfoFrame(lin);
			// A reply that fails the checksum changes nothing, neither counting as a failure nor
			// resetting pollErrorCount.
			if (!BitUtils.verifyChecksum(response, true)) {
				return;
			}
			pollErrorCount = 0;
			// Values are little-endian, low byte first: 0xB0,0x04 is 1200 * 0.01 = 12.0 V, and a
			// current of 0x32,0x00 is 50 * 0.1 = 5.0 A, giving 60.0 W.
			double voltage = Math.abs((double)((response[3] & 0xFF | (response[4] & 0xFF) << 8) * 0.01));
			double I = Math.abs((double)((response[5] & 0xFF | (response[6] & 0xFF) << 8) * 0.1));
			double delta = Math.abs((double)(lastCurrent - I));
			// Publishes on a change of at least 0.2 from the last published current, or 0.01 below
			// 0.1. Smaller steps leave lastCurrent unchanged, so slow drift builds up until it
			// crosses the threshold.
			if (delta >= 0.2 || I < 0.1 && delta >= 0.01) {
				lastCurrent = I;
				map.put(ValueId.SOLAR_PANEL_CURRENT, new Value<Double>(I));
			}
			double power = voltage * I;
			double deltaPow = Math.abs((double)(lastPower - power));
			// Power uses thresholds of 10, or 1 below 5. A first reading from 5 up to 9 is not
			// published, because its distance from -1 stays under 10.
			if (deltaPow >= 10.0 || power < 5.0 && deltaPow >= 1.0) {
				lastPower = power;
				map.put(ValueId.SOLAR_PANEL_POWER, new Value<Double>(power));
			}
			byte status = response[7];
			// From status byte 7, the phase comes from the low two bits, the power state from bit
			// 2 and the reduced-power state from bit 3.
			int phase = BitUtils.extractLowBits(status, 2);
			integerMap.put(ValueId.SOLAR_PANEL_CHARGING_PHASE, phase);
			int powerState = BitUtils.isBitSet(status, 2) ? 1 : 0;
			integerMap.put(ValueId.SOLAR_PANEL_POWER_STATE, powerState);
			int reducedState = BitUtils.isBitSet(status, 3) ? 1 : 0;
			integerMap.put(ValueId.SOLAR_PANEL_REDUCED_POWER_STATE, reducedState);
			updateValues(map);
			updateIntegers(integerMap);
		}
		catch (RequestFailedException | MalformedMessageException | DeviceTimedoutException e) {
			logger.warn("Error polling values from NDS SunControl2.", e.getMessage());
			// Only these three exception types count toward handlePollError; a blocked UART or any
			// other Throwable leaves the count unchanged.
			handlePollError(++pollErrorCount);
		}
		catch (UartCommunicatorBlockedException e) {
			logger.warn("Error communicating with NDS SunControl2, because UART is blocked.");
		}
		catch (Throwable e) {
			logger.warn("Error while polling NDS SunControl2 values.", e.getMessage());
		}
	}
	
	/**
	 * Builds the diagnostic request for a command byte; getDeviceVersion passes 0 and
	 * getFirmwareVersion passes 32.
	 */
	abstract byte[] createRequest(byte read_command);
	
	abstract boolean isValidResponse(byte[] response);
}
