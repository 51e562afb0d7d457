package app.alberio;

import app.config.ValueConfigs;
import app.config.ValueConfigs.DeviceType;
import app.config.ValueConfigs.ValueId;
import app.config.ValueConfigs.ValueType;
import app.device4.AbstractDevice;
import app.device4.BusType;
import app.devicestore.DeviceStore;
import app.protocol.LinFrame;

import codec.BitUtils;
import codec.RetryPolicy;

import com.misarex.lib.mach.devices.error.DeviceException;
import com.misarex.lib.mach.devices.error.DeviceTimedoutException;
import com.misarex.lib.mach.devices.error.MalformedMessageException;
import com.misarex.lib.mach.devices.error.RequestFailedException;
import com.misarex.lib.mach.devices.error.UartCommunicatorBlockedException;

import config.ConfigList;
import config.ConfigMap;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import logging3.Logger2;
import logging3.LoggerFactory;

import mapping.ConditionParser;

import notification.NotificationType;

import transport.UartCommunicator;

import value.Value;

public class AlberioAirConditioner extends AbstractDevice {

	private static final Set<ValueId> supportedValueIds = Collections.unmodifiableSet(new HashSet<ValueId>(Arrays.asList(
			ValueId.LIVING_MEASURED_TEMPERATURE,
			ValueId.AIR_CONDITION_TEMPERATURE,
			ValueId.AIR_CONDITION_FAN_MODE,
			ValueId.AIR_CONDITION_MODE,
			ValueId.AIR_CONDITION_COMPRESSOR_VALUE,
			ValueId.AIR_CONDITION_VALUE,
			ValueId.INSIDE_TEMP_SENSOR_WORKING,
			ValueId.AIR_CONDITION_SLEEP_MODE,
			ValueId.AC_WORKING
	)));
	private final UartCommunicator uart;
	private final BusType deviceId;
	private final DeviceStore connection;
	private final boolean enabled = true;
	private final Logger2 logger11;
	private final ConfigMap properties;
	private ConcurrentHashMap<ValueId, Object> lastSetValues;

	private AtomicBoolean ventilationActive = new AtomicBoolean(true);

	private int consecutiveFailures = 0;
	private boolean valuesPublished = false;
	private boolean mainsSupplyConnected = true;


	public AlberioAirConditioner(UartCommunicator uart, BusType deviceId, ConfigMap properties, ConfigMap messageConfig, DeviceStore connection, LoggerFactory loggerFactory, Long pollInterval) {
		super(DeviceType.ALBERIO_AIR_CONDITIONING_FRESHJET_FJX, messageConfig, loggerFactory.getLogger(AlberioAirConditioner.class));

		this.lastSetValues = new ConcurrentHashMap<ValueId, Object>();
		super.setPollInterval(pollInterval);
		this.uart = uart;
		this.connection = connection;
		this.properties = messageConfig;
		this.deviceId = deviceId;
		this.logger11 = loggerFactory.getLogger(AlberioAirConditioner.class);

		// Listen to the mains supply value; no messages are sent to the device while it is disconnected
		addValueId(ValueId.MAINS_SUPPLY_VALUE);

		// Initial values until the AC reports its state
		lastValues.put(ValueId.AIR_CONDITION_TEMPERATURE, -9007199254740991l);
		lastValues.put(ValueId.AIR_CONDITION_SLEEP_MODE, 0);
		lastValues.put(ValueId.AIR_CONDITION_FAN_MODE, 0);
		lastValues.put(ValueId.AIR_CONDITION_MODE, 0);
		lastValues.put(ValueId.AIR_CONDITION_COMPRESSOR_VALUE, 0);
		lastValues.put(ValueId.AIR_CONDITION_VALUE, 0);
		lastValues.put(ValueId.INSIDE_TEMP_SENSOR_WORKING, 0);
		lastValues.put(ValueId.AC_WORKING, 0);

		// Create default values for cache
		this.lastSetValues.put(ValueId.AIR_CONDITION_TEMPERATURE, 16);
		this.lastSetValues.put(ValueId.AIR_CONDITION_MODE, 0);
		this.lastSetValues.put(ValueId.AIR_CONDITION_FAN_MODE, 1);

	}


	/**
	 * Returns an empty payload.
	 *
	 * @return empty payload
	 */
	private byte[] emptyPayload() {
		byte[] payload = {};
		return payload;
	}

	/**
	 * Clears bit 0 of byte 7 of the passed payload and sends it as a request frame.
	 *
	 * @param payload to send
	 */
	private void disableCibusComm(byte[] payload) throws DeviceTimedoutException, MalformedMessageException {
		payload[7] = BitUtils.clearBit(payload[7], 0);
		LinFrame msg = new LinFrame(this.deviceId, (byte) 8, payload);
		this.uart.sendControlFrame(msg);
	}

	/**
	 * Sends the "info" frame to the device and returns the received response if everything is okay.
	 *
	 * @return response
	 */
	private byte[] readInfoFrame() {
		byte info[] = null;
		LinFrame infoFrame;

		byte response[] = null;

		try {
			infoFrame = new LinFrame(this.deviceId, (byte) 23);
			response = this.uart.sendInfoFrame(infoFrame);
			if (BitUtils.verifyChecksum(response, true)) {
				return response;
			}
		} catch (Throwable e) {
			this.logger11.error("Error while sending Alberio info frame!", e);
			info = response;
		}

		return info;
	}

	/**
	 * Sends the diagnostic request to the device and returns the received response.
	 *
	 * @param payload to send
	 * @return response
	 */
	private byte[] sendDiagnosticRequest(byte[] payload) throws DeviceTimedoutException, MalformedMessageException, RequestFailedException, UartCommunicatorBlockedException {
		LinFrame diagFrameResponse, diagFrameRequest;
		diagFrameRequest = new LinFrame(this.deviceId, (byte) 60, payload);
		this.uart.sendControlFrame(diagFrameRequest);
		diagFrameResponse = new LinFrame(this.deviceId, (byte) 61);
		return this.uart.sendInfoFrame(diagFrameResponse);
	}

	/**
	 * Gets the current model.
	 * throws DeviceException if device is not connected
	 *
	 * @return Model of the AirConDevice
	 */
	public AlberioAc.FreshMode getModel() throws DeviceException {

		if (!this.isConnected()) {
			throw new DeviceException("Alberio FreshJetFJX si not connected!");
		}

		// Note: the only supported model is the FreshJetFJX.
		return AlberioAc.FreshMode.FreshJetFJX;
	}

	/**
	 * Get the cached value for Alberio AC mode from when it was last set
	 *
	 * @return The last value used to set the AC mode
	 */
	private Integer getCachedMode() {

		return (Integer) this.lastSetValues.get(ValueId.AIR_CONDITION_MODE);
	}

	/**
	 * Get the cached value for Alberio AC fan mode from when it was last set
	 *
	 * @return The last value used to set the AC fan mode
	 */
	private Integer getCachedFanMode() {

		return (Integer) this.lastSetValues.get(ValueId.AIR_CONDITION_FAN_MODE);
	}

	/**
	 * Get the cached value for Alberio AC temperature from when it was last set
	 *
	 * @return the last value used to set the AC temperature
	 */
	private Integer getCachedTemperature() {

		return (Integer) this.lastSetValues.get(ValueId.AIR_CONDITION_TEMPERATURE);
	}

	/**
	 * Update config to remove inapplicable categories for some models
	 *
	 * @param isVentilationMode true if ventilation mode is currently active
	 * @param properties        Config object for the Value(particularly in this case Mode)
	 * @return a config with updated categories
	 */
	private ConfigMap updateCategories(boolean isVentilationMode, ConfigMap properties) {
		ConfigList categories = (ConfigList) properties.get("categories");

		if (isVentilationMode) {
			// Keep all categories
		} else {
			String filterList[] = {"heat"};
			categories = filterCategories(categories, filterList);
		}
		properties.put("categories", categories);
		return properties;
	}

	/**
	 * Once a certain count of AC messages are not received then reset values
	 * constant value of acceptable failures = 5
	 *
	 * @param consecutiveFailures: Count of consecutive failures of getting AC messages
	 */
	private void resetValuesAfterFailures(int consecutiveFailures) {
		if (consecutiveFailures >= 5) {

			HashMap<ValueId, Value<?>> longValues = new HashMap<>();
			longValues.put(ValueId.AIR_CONDITION_TEMPERATURE, new Value<>(-9007199254740991l));
			updateValues(longValues);

			HashMap<ValueId, Integer> integerValues = new HashMap<>();
			integerValues.put(ValueId.INSIDE_TEMP_SENSOR_WORKING, 0);
			integerValues.put(ValueId.AC_WORKING, 0);
			integerValues.put(ValueId.AIR_CONDITION_MODE, 0);
			integerValues.put(ValueId.AIR_CONDITION_SLEEP_MODE, 0);
			integerValues.put(ValueId.AIR_CONDITION_FAN_MODE, 0);
			integerValues.put(ValueId.AIR_CONDITION_COMPRESSOR_VALUE, 0);
			integerValues.put(ValueId.AIR_CONDITION_VALUE, 0);
			updateIntegers(integerValues);
		}
	}


	/**
	 * Checks if the air conditioner answers the diagnostic request with an empty payload as expected.
	 *
	 * @return True if device is connected, false otherwise
	 */
	private boolean isConnected() {

		return checkDiagnosticResponse(this.emptyPayload());
	}

	/**
	 * Checks if the diagnostic response, taking the given payload, matches the expected response.
	 *
	 * @param payload to be sent
	 * @return true if response equals expected response, false otherwise
	 */
	private boolean checkDiagnosticResponse(byte[] payload) {
		byte response[] = null;
		byte expectedResponse[] = {};
		try {
			response = this.sendDiagnosticRequest(payload);
		} catch (DeviceTimedoutException | MalformedMessageException | RequestFailedException e) {
			this.logger11.debug("Error receiving diagnostic response from Alberio FreshJetFJX. Error {}", e);
			return false;
		} catch (UartCommunicatorBlockedException e) {
			this.logger11.errorArgs("Uart is blocked. Cannot get Alberio diagnostic response.");
			return false;
		} catch (Throwable e) {
			this.logger11.error("Error caught getting diagnostic response from Alberio FreshJetFJX.", e);
			return false;
		}

		if (Arrays.equals(expectedResponse, Arrays.copyOfRange(response, 3, response.length - 1))) {
			// Device is a freshjet
			return true;
		}
		// Device is probably not present
		return false;
	}

	/**
	 * Removes any elements from a list of config maps whose id matches any item in a
	 * filter list.
	 *
	 * @param categories A list of category configs of the AC mode
	 * @param filterList A list of category ids to exclude from the list.
	 * @return the list with filtered values removed.
	 */

	private ConfigList filterCategories(ConfigList categories, String[] filterList) {

		ConfigList temp = new ConfigList();

		temp.addAll(categories);

		for (Object category : categories) {
			String id = (String) ((ConfigMap) category).get("id");
			for (String s : filterList) {
				if (id.equals(s)) {
					temp.remove(category);
				}
			}
		}
		categories = temp;
		return categories;
	}


	/**
	 * Sets the AC mode.
	 *
	 * @param mode of the ac
	 */
	private boolean setAirConditionMode(int mode) {
		int fanMode;
		byte infoBytes[];
		byte controlBytes[];
		infoBytes = this.readInfoFrame();
		if (null != infoBytes) {

			this.ventilationActive.set(BitUtils.isBitSet(infoBytes[8], 3));

			if (AlberioAc.isAcOn(infoBytes) == 1) {
				fanMode = this.decodeFanMode(infoBytes[3], this.ventilationActive.get());
				// Already in the requested mode
				if (mode == fanMode) {
					return true;
				}
			}

			try {
				controlBytes = this.requestControlFrame();
				if (controlBytes != null) {
					controlBytes[0] = BitUtils.clearBit(controlBytes[0], 3);
					controlBytes[0] = BitUtils.setBit(controlBytes[0], 7);
					// Clear the mode bits
					byte tempByte = BitUtils.clearBit(controlBytes[0], 0);
					tempByte = BitUtils.clearBit(tempByte, 1);
					tempByte = BitUtils.clearBit(tempByte, 2);

					if (mode == 0) {
						// Nothing to do
					} else if (mode == 1) {
						tempByte = BitUtils.setBit(tempByte, 0);
					} else if (mode == 2) {
						tempByte = BitUtils.setBit(tempByte, 1);
					} else if (mode == 3 && this.ventilationActive.get()) {
						tempByte = BitUtils.setBit(tempByte, 0);
						tempByte = BitUtils.setBit(tempByte, 1);
					} else if (mode == 3 || mode == 4) {
						tempByte = BitUtils.setBit(tempByte, 2);
					}

					controlBytes[0] = tempByte;

					// Set internal value
					this.rememberValue(mode, ValueId.AIR_CONDITION_MODE);

					// Send the new message
					return this.sendWithRetry(ValueId.AIR_CONDITION_MODE, mode, controlBytes, 1000, 3);
				}

			} catch (Throwable e) {
				this.logger11.error("Error while sending Alberio ctrl frame!", e);
			}
		}
		return false;
	}


	/**
	 * Switches the AC off, or on with the last set temperature, fan mode and mode.
	 *
	 * @param value to convert
	 */
	private boolean setAirConditionValue(int value) {
		boolean temp = false;
		boolean fan = false;
		boolean modeChange = false;

		// If the value is "0" then only switch the AC off
		if (value == 0) {
			return setTemperature(0);
		} else {
			// Turn the AC on
			temp = this.setTemperature(this.getCachedTemperature());
			fan = this.setFanMode(this.getCachedFanMode());
			modeChange = this.setAirConditionMode(this.getCachedMode());

			if (temp && fan && modeChange) {
				return true;
			}

		}

		return false;
	}

	/**
	 * Sets the fan mode.
	 *
	 * @param mode to write
	 */
	private boolean setFanMode(int mode) {
		// This is the current mode
		int fanMode;
		byte infoBytes[];
		byte controlBytes[];
		infoBytes = this.readInfoFrame();

		if (infoBytes != null) {

			// Check the current fan mode
			if (AlberioAc.isAcOn(infoBytes) == 1) {
				fanMode = this.decodeMode(infoBytes);
				// Already in the requested fan mode
				if (mode == fanMode) {
					return true;
				}
			}

			try {
				controlBytes = this.requestControlFrame();
				if (controlBytes != null) {
					controlBytes[0] = BitUtils.clearBit(controlBytes[0], 3);
					controlBytes[0] = BitUtils.setBit(controlBytes[0], 7);
					byte tempByte = BitUtils.clearBit(controlBytes[1], 1);
					tempByte = BitUtils.clearBit(tempByte, 2);
					tempByte = BitUtils.clearBit(tempByte, 3);

					if (mode == 0) {
						//auto, don't change
					} else if (mode == 1) {
						tempByte = BitUtils.setBit(tempByte, 1);
					} else if (mode == 2) {
						tempByte = BitUtils.setBit(tempByte, 2);
					} else if (mode == 3) {
						tempByte = BitUtils.setBit(tempByte, 1);
						tempByte = BitUtils.setBit(tempByte, 2);
					} else if (mode == 4) {
						tempByte = BitUtils.setBit(tempByte, 3);
					}

					controlBytes[1] = tempByte;

					boolean ventilationBit = BitUtils.isBitSet(infoBytes[8], 3);
					if (decodeFanMode(infoBytes[3], ventilationBit) == 2) {
						// Not possible to set the fan speed in this mode
						this.emitEvent("alberioAcCannotSetFanSpeedInDryMode", null, ValueId.AIR_CONDITION_FAN_MODE, NotificationType.NOTIFICATION_TYPE_DEVICE_RESPONSE);
						return false;
					}

					this.rememberValue(mode, ValueId.AIR_CONDITION_FAN_MODE);

					return this.sendWithRetry(ValueId.AIR_CONDITION_FAN_MODE, mode, controlBytes, 1000, 3);
				}
			} catch (Throwable e) {
				this.logger11.error("Error while sending Alberio ctrl frame!", e);
			}
		}
		return false;
	}

	/**
	 * Sets sleep mode "on" or "off" based on the value passed.
	 *
	 * @param onOff on/off value
	 */
	private boolean setSleepMode(int onOff) {
		int airConMode;
		byte controlBytes[];

		// When switching sleep mode on, check the current AC mode from lastValues
		if (onOff == 1) {
			airConMode = (Integer) this.lastValues.get(ValueId.AIR_CONDITION_MODE);
			if (airConMode == 0) {
				// Sleep mode cannot be set in auto mode
				this.emitEvent("alberioAcCannotSetSleepModeInAutoMode", null, ValueId.AIR_CONDITION_SLEEP_MODE, NotificationType.NOTIFICATION_TYPE_DEVICE_RESPONSE);
				return false;
			} else if (airConMode == 2) {
				this.emitEvent("alberioAcCannotSetSleepModeInDryMode", null, ValueId.AIR_CONDITION_SLEEP_MODE, NotificationType.NOTIFICATION_TYPE_DEVICE_RESPONSE);
				return false;
			} else if ((airConMode == 3 && !this.ventilationActive.get()) || airConMode == 4) {
				this.emitEvent("alberioAcCannotSetSleepModeInVentilationMode", null, ValueId.AIR_CONDITION_SLEEP_MODE, NotificationType.NOTIFICATION_TYPE_DEVICE_RESPONSE);
				return false;
			}
		}
		try {
			controlBytes = this.requestControlFrame();
			if (controlBytes != null) {
				if (onOff == 0) {
					controlBytes[0] = BitUtils.clearBit(controlBytes[0], 3);
				} else {
					controlBytes[0] = BitUtils.setBit(controlBytes[0], 3);
				}
				ValueId id = ValueId.AIR_CONDITION_SLEEP_MODE;
				this.rememberValue(onOff, id);
				return this.sendWithRetry(id, onOff, controlBytes, 1000, 3);
			}
		} catch (Throwable e) {
			this.logger11.error("Error while sending Alberio ctrl frame!", e);
		}
		return false;
	}

	/**
	 * Sets the target temperature; 0 switches the AC off. The temperature is written as a half-byte offset from 16.
	 *
	 * @param temp to write
	 */
	private boolean setTemperature(int temp) {

		byte infoBytes[];
		byte controlBytes[];
		infoBytes = this.readInfoFrame();
		if (infoBytes != null) {
			// If the AC is already on with this temperature there is nothing to do
			if (AlberioAc.isAcOn(infoBytes) == 1) {
				if (temp == AlberioAc.decodeTemperature(infoBytes)) {
					return true;
				}
			}
			try {
				controlBytes = this.requestControlFrame();
				if (controlBytes != null) {
					controlBytes[0] = BitUtils.clearBit(controlBytes[0], 3);
					if (temp == 0) {
						controlBytes[0] = BitUtils.clearBit(controlBytes[0], 7);
					} else {
						controlBytes[0] = BitUtils.setBit(controlBytes[0], 7);
						// Temp HalfByte
						controlBytes[1] = (byte) BitUtils.setBits(controlBytes[1], 4, 4, temp - 16);
					}

					// 0 switches the AC off; the temperature to switch on with stays
					if (temp != 0) {
						this.rememberValue(temp, ValueId.AIR_CONDITION_TEMPERATURE);
					}

					return this.sendWithRetry(ValueId.AIR_CONDITION_TEMPERATURE, temp, controlBytes, 1000, 3);
				}
			} catch (Throwable e) {
				this.logger11.error("Error while sending Alberio ctrl frame!", e);
			}
		}
		return false;
	}

	/**
	 * Function stores new AC values in a hashmap to keep track of them
	 *
	 * @param newValue to be set
	 * @param id       key to be set
	 */
	private void rememberValue(int newValue, ValueId id) {

		if (!Integer.valueOf(newValue).equals(this.lastSetValues.get(id))) {
			this.lastSetValues.put(id, newValue);
		}

	}


	/**
	 * Retrieves a configmap for the Device
	 *
	 * @return Config Map
	 */
	@Override
	public ConfigMap getDeviceConfig() {
		// Try getting the model up to 2 times
		ConfigMap cfgMap = new ConfigMap();

		// Get the hardwareId
		cfgMap.put("", BusType.toNumber(this.deviceId));

		for (int trial = 0; trial < 2; ++trial) {
			try {
				cfgMap.put("model", this.getModel().toString());
				break;

			} catch (Throwable e) {
				this.logger11.trace("Error extracting Alberio AC model.");
			}
		}
		return cfgMap;
	}

	/**
	 * Checks if Alberio AC is connected to the LinBus
	 *
	 * @return true if connected
	 */
	@Override
	public boolean isConnected2() {
		LinFrame msg;
		byte response[];

		for (int trial = 0; trial < 2; ++trial) {
			try {
				// Send "info"(0x17 or 23) frame
				msg = new LinFrame(this.deviceId, (byte) 23);
				response = this.uart.sendInfoFrame(msg);
				// Check that it is correct and that is a FreshJetFJX
				if (BitUtils.verifyChecksum(response, true) && this.getModel() == AlberioAc.FreshMode.FreshJetFJX) {
					return true;
				}
			} catch (Throwable e) {
			}
		}

		return false;
	}

	/**
	 * Reads the control frame for the Air condition.
	 *
	 * @return the control bytes, or null if the response was incorrect or could not be read
	 */
	private byte[] requestControlFrame() {
		byte response[] = null;

		try {
			LinFrame infoFrame = new LinFrame(deviceId, (byte) 23);
			response = this.uart.sendInfoFrame(infoFrame);
			if (response.length != 11) {
				this.logger11.traceArgs("Alberio response was incorrect. Length: " + response.length + "instead of 11");
				return null;
			}
			response = Arrays.copyOfRange(response, 3, 11);
		} catch (Throwable ex) {
			this.logger11.error("Error while sending Alberio ctrl frame!", ex);
		}
		return response;
	}

	/**
	 * Sets the given value on the device.
	 *
	 * @param valueId of the value to set
	 * @param value   to set
	 * @return true if the value was set
	 */
	@Override
	public boolean writeValue(ValueConfigs.ValueId valueId, Value<?> value) {
		validateValue(valueId, value);
		ConfigMap cfg = this.getConfig(valueId);
		ValueType valueType = ValueConfigs.getValueType(cfg);
		if (valueType == ValueType.CATEGORICAL) {
			return dispatchSet(valueId, categoryIndexOf(value.asString(), cfg));
		}
		return dispatchSet(valueId, normalizeValue(value, cfg));
	}

	@Override
	public void initialize() {
		super.initialize();

		try {
			this.connection.flush();
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public Value<?> getValue(ValueId valueId) {
		checkValueId(valueId);
		Number value = readValue(valueId);
		ConfigMap valueConfig = getConfig(valueId);
		ValueType valueType = ValueConfigs.getValueType(valueConfig);
		if (valueType == ValueType.CATEGORICAL) {
			String selection = categoryIdAt(value.intValue(), valueConfig);
			return new Value<String>(selection);
		}
		return new Value<Number>(value);
	}

	@Override
	public Set<ValueId> getChannels() {
		return supportedValueIds;
	}


	@Override
	public void update(ValueId valueId, Value<?> value) {
		if (valueId == ValueId.MAINS_SUPPLY_VALUE) {
			String valueText = value.asString();
			if (valueText != null) {
				this.mainsSupplyConnected = valueText.equals("");
			}
		} else {
			logger11.warn("Received value update for {} which should not be received by this device!", valueId);
		}
	}


	/**
	 * Sends the message and retries up to maxTries times until the value reads back as expected.
	 *
	 * @param id            of the value
	 * @param value         to be written
	 * @param message       to be sent to the bus
	 * @param sleepInterval time interval before retrying
	 * @param maxTries      try sending the message
	 * @return true for the operation to succeed in retry, and false otherwise
	 */
	protected boolean sendWithRetry(ValueId id, int value, byte[] message, long sleepInterval, int maxTries) {
		logger11.debug("setting {} to `{}`", id, value);

		LinFrame msg;

		for (int retry = 0; retry < maxTries; ++retry) {
			try {
				msg = new LinFrame(deviceId, (byte) 8, message);
				this.uart.sendControlFrame(msg);
				// Give the device time to apply the request before reading the values back
				Thread.sleep(1000);

				this.readValues();
				if (ConditionParser.getIntOrZero(id, lastValues) == value) {
					logger11.debug("successfully set {} to {}", id, value);
					try {
						disableCibusComm(message);
					} catch (Throwable ex) {
						logger11.warn("Error disabling CIBUS comm after successful set of {} to {}", id, value);
					} // don't propagate on failure of non-essential
					return true;
				}

				Thread.sleep(sleepInterval);
			} catch (Throwable e) {
				logger11.warn("Error setting new {} value in retry {}", this.getDeviceType(), retry, e);
			}
		}
		logger11.info("failed to set value of {}", id);
		try {
			disableCibusComm(message);
		} catch (Throwable ex) {
			logger11.warn("Error disabling CIBUS comm after successful set of {} to {}", id, value);
		} // don't propagate on failure of non-essential
		return false;
	}

	@Override
	protected void readValues() {

		if (!this.mainsSupplyConnected) {
			logger11.errorArgs("Mains supply is not connected. Will not attempt to send messages to the device.");
			this.resetValuesAfterFailures(5);
			return;
		}

		HashMap<ValueId, Integer> integerValues;
		LinFrame msg;
		boolean remoteControlEnabled, isHeaterRunning;
		try {
			msg = new LinFrame(this.deviceId, (byte) 23);
			byte[] response = this.uart.sendInfoFrame(msg);

			if (BitUtils.verifyChecksum(response, true)) {
				integerValues = new HashMap<ValueId, Integer>();
				HashMap<ValueId, Value<?>> longValues = new HashMap<ValueId, Value<?>>();

				integerValues.put(ValueId.INSIDE_TEMP_SENSOR_WORKING, 1);
				integerValues.put(ValueId.AC_WORKING, 1);

				this.ventilationActive.set(BitUtils.isBitSet(response[8], 3));

				// Adjust the mode categories once, based on the first valid response
				if (!valuesPublished) {
					ConfigMap valueMap = (ConfigMap) this.properties.get("values");
					ConfigMap modeProperties = this.getConfig(ValueId.AIR_CONDITION_MODE);
					modeProperties = this.updateCategories(this.ventilationActive.get(), modeProperties);
					valueMap.put(ValueId.AIR_CONDITION_MODE.toString(), modeProperties);

					valuesPublished = true;
				}

				int reading = this.decodeFanMode(response[3], this.ventilationActive.get());
				integerValues.put(ValueId.AIR_CONDITION_MODE, reading);

				reading = BitUtils.isBitSet(response[3], 3) ? 1 : 0;
				integerValues.put(ValueId.AIR_CONDITION_SLEEP_MODE, reading);

				reading = AlberioAc.getCompressorFlag(response[9]);
				if (reading >= 0 && reading <= 63) {
					longValues.put(ValueId.LIVING_MEASURED_TEMPERATURE, new Value<Number>(reading));
				}

				reading = AlberioAc.isAcOn(response);
				integerValues.put(ValueId.AIR_CONDITION_VALUE, reading);

				if (reading == 1) {
					long temperature = AlberioAc.decodeTemperature(response);
					longValues.put(ValueId.AIR_CONDITION_TEMPERATURE, new Value<Number>(temperature));
				} else {
					longValues.put(ValueId.AIR_CONDITION_TEMPERATURE, new Value<Number>(-9007199254740991l));
				}

				reading = this.decodeMode(response);
				integerValues.put(ValueId.AIR_CONDITION_FAN_MODE, reading);

				reading = decodeOnOff(response);
				integerValues.put(ValueId.AIR_CONDITION_COMPRESSOR_VALUE, reading);

				remoteControlEnabled = BitUtils.isBitSet(response[8], 5);
				logger11.debug("remoteControlEnabled: " + remoteControlEnabled);

				isHeaterRunning = BitUtils.isBitSet(response[9], 0);
				logger11.debug("isHeaterRunning: " + isHeaterRunning);

				updateIntegers(integerValues);
				updateValues(longValues);

				this.consecutiveFailures = 0;
			} else {
				this.resetValuesAfterFailures(++this.consecutiveFailures);
			}
		} catch (RequestFailedException | MalformedMessageException | DeviceTimedoutException e) {
			this.resetValuesAfterFailures(++this.consecutiveFailures);
			if (RetryPolicy.isPowerOfTwo(this.consecutiveFailures)) {
				this.logger11.debug("Polling Alberio AC values failed. ", e);
			}
		} catch (UartCommunicatorBlockedException e) {
			this.logger11.errorArgs("Error communicating with Alberio FreshJet AC, because UART is blocked.");
		} catch (Throwable e) {
			this.logger11.debug("Error while polling values of Alberio AC.", e);
		}
	}

	/**
	 * Dispatches the value to the setter of the given value id.
	 */
	protected boolean dispatchSet(ValueId valueId, Number number) {
		int valueToSet = number.intValue();
		switch (valueId) {
			case AIR_CONDITION_FAN_MODE:
				return this.setFanMode(valueToSet);
			case AIR_CONDITION_MODE:
				return this.setAirConditionMode(valueToSet);
			case AIR_CONDITION_SLEEP_MODE:
				return this.setSleepMode(valueToSet);
			case AIR_CONDITION_VALUE:
				return this.setAirConditionValue(valueToSet);
			case AIR_CONDITION_TEMPERATURE:
				return this.setTemperature(valueToSet);
			default:
				throw new IllegalArgumentException(getClass().getSimpleName() + ": valueId: " + valueId + " not supported!");
		}
	}

	/**
	 * Returns the last read value for the given value id.
	 */
	Number readValue(ValueId valueId) {
		switch (valueId) {
			case AIR_CONDITION_TEMPERATURE:
				return (Long) this.lastValues.get(valueId);
			case LIVING_MEASURED_TEMPERATURE:
			case AC_WORKING:
			case INSIDE_TEMP_SENSOR_WORKING:
			case AIR_CONDITION_FAN_MODE:
			case AIR_CONDITION_MODE:
			case AIR_CONDITION_COMPRESSOR_VALUE:
			case AIR_CONDITION_SLEEP_MODE:
			case AIR_CONDITION_VALUE:
				return (Integer) this.lastValues.get(valueId);
			default:
				throw new IllegalArgumentException(this.getClass().getSimpleName() + ": valueId: " + valueId + " not supported!");
		}
	}

	/**
	 * Parses the compressor state (bit 1 of byte 9) from msgBytes
	 *
	 * @return decoded value
	 */
	int decodeOnOff(byte[] msgBytes) {
		return BitUtils.isBitSet(msgBytes[9], 1) ? 1 : 0;
	}

	/**
	 * Parses the AC mode from the given byte. Without ventilation support, values above 3 are shifted down by one.
	 *
	 * @return decoded value
	 */
	int decodeFanMode(byte value, boolean hasVentilationMode) {
		int bits = BitUtils.extractLowBits(value, 3);
		int fanMode = Math.min(bits, 4);
		return !hasVentilationMode && fanMode > 3 ? fanMode - 1 : fanMode;
	}

	/**
	 * Parses the fan mode from the message bytes.
	 *
	 * @return decoded value
	 */
	int decodeMode(byte[] msgBytes) {
		byte modeByte = msgBytes[4];
		int mode = BitUtils.extractBits(modeByte, 1, 3);
		return Math.min(mode, 4);
	}

}
